package com.miritia.market;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lib.download.service.DownloadServer;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.AppData.AppInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * The host's part for the V3 download engine in a test: while a test waits, it runs the DownloadServer
 * services the app started, as Android would (one service for the test, created at the first start).
 * Stop it after the test. Also the stand-in's apps to download.
 */
final class V3Engine {
	private DownloadServer server;

	/** Runs the download services the app started, as Android would. */
	private void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (DownloadServer.class.getName().equals(intent.getComponent().getClassName())) {
				if (server == null) {
					server = Robolectric.buildService(DownloadServer.class).create().get();
				}
				server.onStartCommand(intent, 0, 1);
			}
		}
	}

	/** Screens.waitFor, running the download services the app starts meanwhile. */
	void waitFor(final Callable<Boolean> condition) throws Exception {
		Screens.waitFor(() -> {
			runStartedServices();
			return condition.call();
		});
	}

	/** The n-th app of the stand-in's home list, as the newest version's lists hold it. */
	static AppInfo homeApp(int n) throws Exception {
		return Rows.app(StartAppTest.catalogue("&a=init&page=1").getAsJsonArray("data").get(n).getAsJsonObject());
	}

	/** Ends the download service, if one was started. */
	void stop() {
		if (server != null) {
			server.onDestroy();
		}
	}
}
