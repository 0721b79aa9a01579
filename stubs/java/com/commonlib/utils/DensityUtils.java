// Stand-in for com.commonlib's DensityUtils, written from this project's callers: dp2px turns a
// size in dp into pixels for the device's screen density.
package com.commonlib.utils;

import android.content.Context;

public class DensityUtils {

	private DensityUtils() {
	}

	public static int dp2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
