package com.miritia.market;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowViewGroup;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

/**
 * Host support for MainActivity's tabs. Robolectric's own TabHost shadow keeps each tab's intent without
 * starting it; the {@link RealTabHost} and {@link RealTabSpec} shadows below give the real TabHost back.
 * Robolectric cannot launch an embedded activity through ActivityThread.startActivityNow (SDK 35), which
 * MainActivity's TabHost does for each tab. This host shadow starts the tab's activity through Robolectric
 * instead, up to started (resumed once the host has dispatched its resume) but not added to a window of its own,
 * hands its window to the TabHost and moves the tabs with the host's dispatched pause, resume and destroy, as
 * Android's LocalActivityManager does.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	private final Map<String, ActivityController<? extends Activity>> activities =
			new HashMap<String, ActivityController<? extends Activity>>();
	private String currentId;
	private boolean resumed;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> activity = activities.get(id);
		if (activity == null) {
			try {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				activity = Robolectric.buildActivity(type, intent).create().start().postCreate(null);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			if (resumed) {
				activity.resume();
			}
			activities.put(id, activity);
		}
		currentId = id;
		return activity.get().getWindow();
	}

	@Implementation
	protected void dispatchResume() {
		resumed = true;
		for (ActivityController<? extends Activity> activity : activities.values()) {
			activity.resume();
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		for (ActivityController<? extends Activity> activity : activities.values()) {
			activity.pause();
		}
		resumed = false;
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> activity : activities.values()) {
			(resumed ? activity.pause() : activity).stop().destroy();
		}
		activities.clear();
	}

	@Implementation
	protected Activity getActivity(String id) {
		return activities.containsKey(id) ? activities.get(id).get() : null;
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return activities.containsKey(currentId) ? activities.get(currentId).get() : null;
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}

	/** Android's own TabHost code, instead of Robolectric's shadow of it. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** Android's own TabSpec code, instead of Robolectric's shadow of it. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
