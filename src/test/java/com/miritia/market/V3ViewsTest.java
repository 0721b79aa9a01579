/*
 * Robolectric tests of the state layout that BaseActivity lays over a screen's content, and of an
 * AppListAdapter row through one download. host() builds a Screen whose ListView sits under the
 * state container, and close() stops the V3Engine before tearing the activity down. The first test
 * moves showState through loading, retry and complete and clicks the retry button. The second
 * fills the list with one app, clicks its button and polls the engine until the item's status
 * settles.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.download.contact.DownloadStatusFormatter;
import com.miritia.market.activity.BaseActivity;
import com.miritia.market.adapter.baseAdapter.AppListAdapter;
import com.miritia.market.fragment.LoadState;
import com.miritia.market.io.element.AppData.AppInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The newest version's views: the state layout every V3 screen shows while it loads
 * (BaseActivity / StateViewController), and an app row that follows its download through the
 * download engine's broadcasts (AppListAdapter).
 */
@RunWith(RobolectricTestRunner.class)
public class V3ViewsTest {

	/** A V3 screen: its content under the state layout, loadData counting the reloads. */
	public static class Screen extends BaseActivity {
		FrameLayout root;
		View content;
		int loads;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			root = new FrameLayout(this);
			content = new ListView(this);
			root.addView(content);
			setContentView(root);
			// The tests find the state views by id through the activity, so they are placed inside
			// root next to content.
			setStateContainer(root, content);
		}

		@Override
		protected void loadData() {
			// The retry test expects 1 after a single click, so building the screen must leave
			// this at 0.
			loads++;
		}

		void state(int state) {
			showState(state);
		}
	}

	private ActivityController<Screen> controller;
	private final V3Engine engine = new V3Engine();

	@Before
	public void host() {
		// Storage is reported as mounted before any screen is built, so code run during setup or
		// the download sees it as available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() carries the activity through create, start and resume, so its views exist before
		// each test.
		controller = Robolectric.buildActivity(Screen.class).setup();
	}

	@After
	public void close() {
		// The engine is stopped first, then the activity goes through the rest of its lifecycle.
		engine.stop();
		controller.pause().stop().destroy();
	}

	@Test
	public void stateLayoutStandsInForTheContentWhileLoadingAndRetryReloads() {
		Screen screen = controller.get();
		View loading = screen.findViewById(R.id.state_loading_layout);
		View retry = screen.findViewById(R.id.state_retry_layout);

		screen.state(LoadState.LOAD_STATE_LOADING);
		assertEquals(View.GONE, screen.content.getVisibility());
		assertEquals(View.VISIBLE, loading.getVisibility());

		screen.state(LoadState.LOAD_STATE_RETRYLOADNING);
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(View.VISIBLE, retry.getVisibility());
		// The click both calls loadData and puts the loading view back, as the next two checks
		// show.
		screen.findViewById(R.id.state_retry_button).performClick();
		assertEquals(1, screen.loads);
		// the reload shows the loading state again until the screen says how it went
		assertEquals(View.VISIBLE, loading.getVisibility());

		screen.state(LoadState.LOAD_STATE_COMPLETE);
		assertEquals(View.VISIBLE, screen.content.getVisibility());
		// Complete hides the whole state layout, not just its loading and retry children.
		assertEquals(View.GONE, screen.findViewById(R.id.state_layout).getVisibility());
	}

	@Test
	public void appRowFollowsItsDownloadFromTheButtonToTheEnd() throws Exception {
		Screen screen = controller.get();
		final AppInfo info = V3Engine.homeApp(3);
		List<AppInfo> apps = new ArrayList<AppInfo>();
		apps.add(info);
		ListView list = (ListView) screen.content;
		AppListAdapter adapter = new AppListAdapter(screen);
		adapter.setData(apps);
		list.setAdapter(adapter);
		// Receivers are registered before the click so the row hears the download's progress; the
		// finally block unregisters them even when an assertion fails.
		adapter.registerReceivers();
		try {
			// The ListView lays out its row only once content is visible again, so the wait for
			// one child comes after this.
			screen.state(LoadState.LOAD_STATE_COMPLETE);
			Screens.waitFor(() -> list.getChildCount() == 1);
			View row = list.getChildAt(0);
			final Button button = (Button) row.findViewById(R.id.applist_downloadbtn);
			final View progress = row.findViewById(R.id.applist_progress_layot);
			final TextView title = (TextView) row.findViewById(R.id.applist_title);
			assertEquals(info.getTitle(), title.getText().toString());
			// Before any download, the button shows the text for status 0.
			assertEquals(DownloadStatusFormatter.getStatusText(0).toString(), button.getText().toString());

			button.performClick();
			// The flag is held in an array because the lambda can only capture effectively final
			// locals; the |= keeps it true once any poll has seen the progress.
			final boolean[] progressShown = new boolean[1];
			engine.waitFor(() -> {
				progressShown[0] |= progress.getVisibility() == View.VISIBLE;
				AppInfo shown = adapter.getItem(0);
				// Polling ends once the item's status is 5 or 9.
				return shown.getDownloadStatus() == 5 || shown.getDownloadStatus() == 9;
			});
			assertTrue(progressShown[0]);
			// When the download has finished, the progress layout is left INVISIBLE rather than
			// GONE, and the button shows the text for the final status.
			assertEquals(View.INVISIBLE, progress.getVisibility());
			assertEquals(DownloadStatusFormatter.getStatusText(adapter.getItem(0).getDownloadStatus()).toString(),
					button.getText().toString());
		} finally {
			adapter.unregisterReceivers();
		}
	}
}
