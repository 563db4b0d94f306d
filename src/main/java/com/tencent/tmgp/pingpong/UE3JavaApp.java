// Stands in for the game engine's main activity, whose native code and renderer are not part of
// this project: it shows the install splash and runs only the resource install.
package com.tencent.tmgp.pingpong;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class UE3JavaApp extends Activity {
	
	/**
	 * The screen's content view. It is set to 0 at start and to 1.0 only when the install
	 * succeeds, and tests poll its Progress to see that the run has finished.
	 */
	FullScreemProgressBar m_splash;
	PingPongResourceDownloader m_downloader;
	private Handler m_handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_splash = new FullScreemProgressBar(this);
		setContentView(m_splash);
		m_splash.SetProgress(0, true);
		
		// Bound to the main looper so that work posted from the install thread runs on the UI
		// thread, including InstallDone.
		m_handler = new Handler(Looper.getMainLooper());
		m_downloader = new PingPongResourceDownloader();
		
		final String versionName;
		final int versionCode;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Looking up the app's own package should not fail, so a failure here aborts onCreate.
			throw new IllegalStateException(e);
		}
		
		// The install blocks on network and disk, so it runs on its own thread and reports back by
		// posting to m_handler.
		new Thread(new Runnable(){
			public void run(){
				// The final false keeps point-version differences significant: in the tests a
				// served 1.0.1 gives updateRecommended.
				final boolean installed = m_downloader.InstallGameResources(UE3JavaApp.this, getPackageName(), "ETC", getString(R.string.VersionTxtAddress), m_handler, versionName, versionCode, false);
				m_handler.post(new Runnable(){
					public void run(){
						InstallDone(installed);
					}
				});
			}
		}).start();
	}
	
	private void InstallDone(boolean installed) {
		if (installed) {
			m_downloader.HideUnzipProgress();
			m_splash.SetProgress(1.0f, true);
		} else if (m_downloader.m_errorCode.equals("updateRequired") || m_downloader.m_errorCode.equals("updateRecommended")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_downloader.m_apkURL)));
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The tests show this makes the downloader put a new progress view on screen after the
		// activity returns.
		m_downloader.m_refreshProgressSignal = true;
	}
}
