package com.miritia.market;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

/**
 * Host support for MainActivity's tabs. Robolectric's own TabHost shadow keeps each tab's intent without
 * starting it; the {@link RealTabHost} and {@link RealTabSpec} shadows below give the real TabHost back.
 * Robolectric cannot launch an embedded activity through ActivityThread.startActivityNow (SDK 35), which
 * MainActivity's TabHost does for each tab. This host shadow starts the tab's activity through Robolectric
 * instead, up to resumed but not added to a window of its own, and hands its window to the TabHost as Android's
 * LocalActivityManager does.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	private final Map<String, Activity> activities = new HashMap<String, Activity>();
	private String currentId;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		Activity activity = activities.get(id);
		if (activity == null) {
			try {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				activity = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			activities.put(id, activity);
		}
		currentId = id;
		return activity.getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		return activities.get(id);
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return activities.get(currentId);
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
