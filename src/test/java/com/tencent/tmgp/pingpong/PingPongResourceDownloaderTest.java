/*
 * Runs PingPongResourceDownloader.InstallGameResources against StubServer. It covers the version
 * check, refetching bad downloads, reusing files already installed, re-unzipping from the kept
 * pack, rejecting zip entries that point outside the content root, and the progress view across a
 * restart. Most tests call install on the main thread and read its boolean result. Those that
 * build UE3JavaApp instead pump the looper with StubServer.idleUntil, because there the install
 * runs on its own thread. Within one test, files written by an earlier install stay on disk and
 * change what the next install requests.
 */
package com.tencent.tmgp.pingpong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PingPongResourceDownloaderTest {
	/**
	 * The server path of the pack files. The stubs folder mirrors it, so stub() and the default
	 * handler read the same files.
	 */
	private static final String FILES = "/1/PYGame/ETC/";
	@Rule
	public final StubServer server = new StubServer();
	private Activity activity;

	@Before
	public void startActivity() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	// The install as UE3JavaApp calls it, run here on the main thread.
	private boolean install(PingPongResourceDownloader downloader, String versionTxtAddress, boolean ignorePointVersion) {
		// The app is always version 1.0.0, code 1. The served version.txt matches it unless
		// serveVersion rewrites it.
		return downloader.InstallGameResources(activity, "com.tencent.tmgp.pingpong", "ETC", versionTxtAddress,
				new Handler(Looper.getMainLooper()), "1.0.0", 1, ignorePointVersion);
	}

	private boolean install() {
		return install(new PingPongResourceDownloader(), activity.getString(R.string.VersionTxtAddress), false);
	}

	private void serveVersion(String version) throws Exception {
		// Rewrites each "1.0.0" in the stub. "2.0.0" then differs in the major part, and "1.0.1"
		// only in the point part.
		byte[] body = new String(Files.readAllBytes(Paths.get("stubs/version.txt"))).replace("1.0.0", version).getBytes();
		server.handlers.put("/version.txt", exchange -> StubServer.send(exchange, 200, body));
	}

	private static byte[] stub(String name) throws Exception {
		return Files.readAllBytes(Paths.get("stubs" + FILES + name));
	}

	private static File installed(String name) {
		return new File(StubServer.contentRoot() + "/PYGame/ETC/" + name);
	}

	@Test
	public void otherMajorOrMinorVersionRequiresUpdateAndOpensApkUrl() throws Exception {
		serveVersion("2.0.0");
		UE3JavaApp app = Robolectric.buildActivity(UE3JavaApp.class).setup().get();
		// UE3JavaApp returns nothing to the test, so it waits until InstallDone has started the
		// viewer activity.
		StubServer.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

		assertEquals("updateRequired", app.m_downloader.m_errorCode);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost:8765/PingPong.apk", intent.getDataString());
	}

	@Test
	public void otherPointVersionRecommendsUpdateUnlessIgnored() throws Exception {
		serveVersion("1.0.1");
		PingPongResourceDownloader downloader = new PingPongResourceDownloader();
		assertFalse(install(downloader, activity.getString(R.string.VersionTxtAddress), false));
		assertEquals("updateRecommended", downloader.m_errorCode);
		assertFalse(installed("Readme.txt").exists());

		// The same 1.0.1 server with ignorePointVersion true lets the install go on and write
		// Readme.txt.
		assertTrue(install(new PingPongResourceDownloader(), activity.getString(R.string.VersionTxtAddress), true));
		assertTrue(installed("Readme.txt").isFile());
	}

	@Test
	public void badVersionJsonOrUnreachableServerEndsInstall() throws Exception {
		// This body stops right after a key and cannot be parsed as JSON.
		server.handlers.put("/version.txt", exchange -> StubServer.send(exchange, 200, "{\"Version\": ".getBytes()));
		assertFalse(install());

		// Binding port 0 and then closing the socket leaves a port with nothing listening, so the
		// version fetch cannot connect.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertFalse(install(new PingPongResourceDownloader(), "http://localhost:" + port + "/version.txt", false));
		// Only the broken-JSON run reached StubServer, and it stopped after version.txt without
		// asking for the file list.
		assertEquals(Arrays.asList("/version.txt"), server.requests);
	}

	@Test
	public void badDownloadIsFetchedAgainAFewTimesAndGoodLocalFileReused() throws Exception {
		byte[] good = stub("Readme.txt");
		AtomicInteger served = new AtomicInteger();
		// The first reply flips the low bit of byte 0, giving the same length but wrong content.
		// The second drops the last byte, giving the wrong length. The third is good, so three
		// fetches in total show that each bad copy was detected and fetched again.
		server.handlers.put(FILES + "Readme.txt", exchange -> {
			int attempt = served.getAndIncrement();
			byte[] body = good.clone();
			if (attempt == 0) {
				body[0] ^= 1;
			} else if (attempt == 1) {
				body = Arrays.copyOf(good, good.length - 1);
			}
			StubServer.send(exchange, 200, body);
		});
		assertTrue(install());
		assertEquals(3, served.get());
		assertArrayEquals(good, Files.readAllBytes(installed("Readme.txt").toPath()));

		server.requests.clear();
		// With good files on disk, the second install asks only for version.txt and filelist.txt
		// and downloads no pack file.
		assertTrue(install());
		assertEquals(Arrays.asList("/version.txt", FILES + "filelist.txt"), server.requests);

		// Readme.txt now always gets a 404. The install runs on its own thread under a 60 s limit,
		// so an endless retry loop fails the test instead of hanging it. The false result shows
		// the retries stop.
		server.handlers.put(FILES + "Readme.txt", exchange -> StubServer.send(exchange, 404, new byte[0]));
		assertTrue(installed("Readme.txt").delete());
		FutureTask<Boolean> failing = new FutureTask<>(this::install);
		new Thread(failing).start();
		assertFalse(failing.get(60, TimeUnit.SECONDS));
	}

	@Test
	public void deletedUnpackedFileIsUnzippedAgainFromKeptPackAndNoEntryLeavesContentRoot() throws Exception {
		assertTrue(install());
		File table = installed("Table.txt");
		byte[] unpacked = Files.readAllBytes(table.toPath());
		assertTrue(table.delete());

		server.requests.clear();
		// Table.txt comes back byte for byte without a request for Resources.zip, so it is
		// unzipped again from the pack kept on disk.
		assertTrue(install());
		assertArrayEquals(unpacked, Files.readAllBytes(table.toPath()));
		assertFalse(server.requests.contains(FILES + "Resources.zip"));

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// This entry name points one level above the folder it is unpacked into.
			out.putNextEntry(new ZipEntry("../escaped.txt"));
			out.write(unpacked);
		}
		File pack = File.createTempFile("escape", ".zip");
		Files.write(pack.toPath(), zip.toByteArray());
		// The file list holds a count and entries of [name, size, MD5]. This one matches the pack
		// exactly, so the download passes its checks and only the entry path can fail the install.
		String filelist = "{\"count\": 1, \"files\": [[\"Escape.zip\", " + pack.length() + ", \"" + PingPongHttpDownload.GetMD5(pack.getPath()) + "\"]]}";
		server.handlers.put(FILES + "filelist.txt", exchange -> StubServer.send(exchange, 200, filelist.getBytes()));
		server.handlers.put(FILES + "Escape.zip", exchange -> StubServer.send(exchange, 200, zip.toByteArray()));
		assertFalse(install());
		assertFalse(new File(StubServer.contentRoot() + "/../escaped.txt").exists());
	}

	@Test
	public void progressViewFollowsDownloadIsRebuiltOnReturnAndHiddenAtEnd() throws Exception {
		byte[] readme = stub("Readme.txt");
		CountDownLatch release = new CountDownLatch(1);
		// Sends half the body and then blocks on the latch, holding the download in progress so
		// Progress stays strictly between 0 and 1.
		server.handlers.put(FILES + "Readme.txt", exchange -> {
			exchange.sendResponseHeaders(200, readme.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(readme, 0, readme.length / 2);
				out.flush();
				release.await(30, TimeUnit.SECONDS);
				out.write(readme, readme.length / 2, readme.length - readme.length / 2);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		ActivityController<UE3JavaApp> controller = Robolectric.buildActivity(UE3JavaApp.class).setup();
		UE3JavaApp app = controller.get();
		// The first line of the progress view while Readme.txt is held: the UpdateDownload text
		// followed by "  (2/2)".
		String firstLine = app.getString(R.string.UpdateDownload) + "  (2/2)";
		StubServer.idleUntil(() -> {
			List<PingPongResourceDownloader.FullScreenProgressBar> views = StubServer.progressViews(app);
			return views.size() == 1 && views.get(0).displayTextFirstLine.equals(firstLine) && views.get(0).Progress > 0 && views.get(0).Progress < 1;
		});
		PingPongResourceDownloader.FullScreenProgressBar view = StubServer.progressViews(app).get(0);
		assertTrue(view.bSplash);
		assertEquals(app.getString(R.string.DownloadMsg), view.displayTextSecondLine);
		assertTrue(app.m_downloader.m_needShaderCompile);

		// A full stop and return cycle calls onRestart, which sets m_refreshProgressSignal. The
		// view is then expected to be replaced by a new one with the same text.
		controller.pause().stop().restart().start().resume();
		StubServer.idleUntil(() -> StubServer.progressViews(app).size() == 1 && StubServer.progressViews(app).get(0) != view);
		assertEquals(firstLine, StubServer.progressViews(app).get(0).displayTextFirstLine);
		assertNotSame(view, StubServer.progressViews(app).get(0));

		release.countDown();
		// Releasing the latch lets the install finish. The splash then reaches 1.0 and no progress
		// view is left.
		StubServer.idleUntil(() -> app.m_splash.Progress == 1.0f);
		assertEquals(0, StubServer.progressViews(app).size());
	}
}
