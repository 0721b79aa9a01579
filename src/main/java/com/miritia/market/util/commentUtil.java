/*
 * Hides the soft keyboard through the window token of the focused view, or of the window's decor
 * view when nothing has focus.
 */
package com.miritia.market.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers around text input.
 */
public class commentUtil {

	/** Hides the soft keyboard of the activity. */
	public static void hidePan(Activity activity) {
		if (activity == null)
			return;
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null)
			return;
		View view = activity.getCurrentFocus();
		if (view == null) {
			// The decor view carries the same window token, so the call still works with no
			// focused field.
			view = activity.getWindow().getDecorView();
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
