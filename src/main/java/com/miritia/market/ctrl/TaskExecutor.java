package com.miritia.market.ctrl;

import android.os.AsyncTask;

/** Runs AsyncTasks side by side on the thread pool (plain execute() runs them one after another). */
public class TaskExecutor {

	@SafeVarargs
	public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
