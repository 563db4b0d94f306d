/*
 * Wraps the JDK HttpServer as a JUnit rule on loopback port 8765. It logs each request path, then
 * dispatches on the exact path: a registered handler wins, otherwise the matching file under stubs
 * is sent, otherwise a 404. Test threads, server threads and install threads all touch requests
 * and handlers, hence the concurrent collections. The static helpers write responses, give the
 * install folder, find progress views and pump the main looper while an install runs elsewhere.
 */
package com.tencent.tmgp.pingpong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

// The game's resource server for tests, started and stopped around each test: serves stubs/ on the port that VersionTxtAddress names,
// or a test's own handler for a path, and records every path asked for.
class StubServer extends ExternalResource {
	/**
	 * Paths only, without the query, in arrival order. Tests clear it between installs.
	 */
	final List<String> requests = new CopyOnWriteArrayList<>();
	final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
	private HttpServer server;

	@Override
	protected void before() throws IOException {
		// The fixed port must match VersionTxtAddress, and start fails if another process holds
		// it.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
		// A cached pool lets a handler that blocks on a latch hold one download while other
		// requests are still answered.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			HttpHandler handler = handlers.get(path);
			if (handler != null) {
				handler.handle(exchange);
				return;
			}
			// Resolved against the working directory. For example, /1/PYGame/ETC/Readme.txt reads
			// stubs/1/PYGame/ETC/Readme.txt.
			File file = new File("stubs" + path);
			if (file.isFile()) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, new byte[0]);
			}
		});
		server.start();
	}

	@Override
	protected void after() {
		server.stop(0);
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		// For this server a length of -1 means no body at all, whereas 0 would mean a chunked body
		// of unknown length.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String contentRoot() {
		// The external-storage folder for this package, under which the tests expect PYGame/ETC
		// and zipped.
		return android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/Data/com.tencent.tmgp.pingpong";
	}

	// The downloader's progress views now on the activity's screen.
	static List<PingPongResourceDownloader.FullScreenProgressBar> progressViews(Activity activity) {
		List<PingPongResourceDownloader.FullScreenProgressBar> views = new ArrayList<>();
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof PingPongResourceDownloader.FullScreenProgressBar) {
				views.add((PingPongResourceDownloader.FullScreenProgressBar) content.getChildAt(i));
			}
		}
		return views;
	}

	// Runs the main looper, as the app's own thread would, until the condition holds.
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 60 s. Each idle runs the tasks posted to the main looper,
		// such as InstallDone.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				// Runs any tasks posted during the idle that made the condition true, before the
				// caller asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("timed out");
	}
}
