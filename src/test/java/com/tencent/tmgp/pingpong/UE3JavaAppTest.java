/*
 * Launches UE3JavaApp, pumps the main looper until the splash reaches 1.0, then checks the
 * finished install. The three unpacked text files must be in PYGame/ETC, the downloaded
 * Resources.zip must remain under zipped, and no progress view may be left on screen.
 */
package com.tencent.tmgp.pingpong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: UE3JavaApp launched as a user launches it, against the server stand-in in stubs/.
@RunWith(RobolectricTestRunner.class)
public class UE3JavaAppTest {
	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void startInstallsStubResources() throws Exception {
		UE3JavaApp app = Robolectric.buildActivity(UE3JavaApp.class).setup().get();
		StubServer.idleUntil(() -> app.m_splash.Progress == 1.0f);

		File installDir = new File(StubServer.contentRoot() + "/PYGame/ETC");
		for (String name : new String[] { "Table.txt", "Ball.txt", "Readme.txt" }) {
			File file = new File(installDir, name);
			assertTrue(name + " installed", file.isFile());
			// Logs each file's path and size in the test output for inspection.
			System.out.println("installed: " + file + " (" + file.length() + " bytes)");
		}
		// The pack is kept after unpacking, which is what later installs unzip from when an
		// unpacked file goes missing.
		assertTrue(new File(StubServer.contentRoot() + "/zipped/Resources.zip").isFile());
		assertEquals(0, StubServer.progressViews(app).size());
	}
}
