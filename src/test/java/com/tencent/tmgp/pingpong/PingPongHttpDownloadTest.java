/*
 * Checks two downloader helpers directly against StubServer and a temp file. GetStringFromHTTP
 * follows a 302 to the body of stubs/version.txt and gives an empty string for a 500. GetMD5 gives
 * upper-case hex for a file and an empty string for a path that does not exist.
 */
package com.tencent.tmgp.pingpong;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingPongHttpDownloadTest {
	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void getStringFollowsRedirectAndGivesEmptyOnFailure() throws Exception {
		server.handlers.put("/moved", exchange -> {
			// The Location target has no registered handler, so StubServer's default branch serves
			// stubs/version.txt from disk.
			exchange.getResponseHeaders().add("Location", "http://localhost:8765/version.txt");
			StubServer.send(exchange, 302, new byte[0]);
		});
		server.handlers.put("/broken", exchange -> StubServer.send(exchange, 500, new byte[0]));
		PingPongResourceDownloader downloader = new PingPongResourceDownloader();

		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/version.txt"))), downloader.GetStringFromHTTP("http://localhost:8765/moved"));
		assertEquals("", downloader.GetStringFromHTTP("http://localhost:8765/broken"));
	}

	@Test
	public void md5IsUpperCaseHexAndEmptyForMissingFile() throws Exception {
		File file = File.createTempFile("md5", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "abc".getBytes());

		// This is the standard MD5 of "abc", written in upper case.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", PingPongHttpDownload.GetMD5(file.getPath()));
		assertEquals("", PingPongHttpDownload.GetMD5(file.getPath() + ".missing"));
	}
}
