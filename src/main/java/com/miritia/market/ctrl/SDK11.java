package com.miritia.market.ctrl;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Calls that exist from API level 11 (Honeycomb) on; callers check Build.VERSION.SDK_INT first.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SDK11 {

	/** Runs the task on the shared thread pool, so it does not wait behind other AsyncTasks. */
	@SafeVarargs
	public static <Params> void executeOnThreadPool(AsyncTask<Params, ?, ?> task,
			Params... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
