package com.miritia.market;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.miritia.market.ctrl.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part for the main version's ctrl/DownloadService in a test: runs the commands the app started, as
 * Android would (one service lives until it stops itself). V3Engine does the same for the newest version's engine.
 */
final class DownloadServiceHost {
	private DownloadService service;

	/** Runs the DownloadService commands the app started and returns their actions. */
	List<String> runStartedServices() {
		List<String> actions = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (!DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			if (service == null || shadowOf(service).isStoppedBySelf()) {
				service = Robolectric.buildService(DownloadService.class).create().get();
			}
			service.onStartCommand(intent, 0, 1);
			actions.add(intent.getAction());
		}
		return actions;
	}

	/** Screens.waitFor, running the services the app starts meanwhile. */
	void waitFor(final Callable<Boolean> condition) throws Exception {
		Screens.waitFor(() -> {
			runStartedServices();
			return condition.call();
		});
	}
}
