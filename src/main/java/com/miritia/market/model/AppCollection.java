package com.miritia.market.model;

import android.content.Context;
import android.os.AsyncTask;

import com.miritia.market.ctrl.UrlGet;

/**
 * The app's settings as one object (install after download, delete the package after install,
 * message notifications), read from the settings the manage screen writes. fetch reads them off
 * the main thread and hands them over on it.
 */
public class AppCollection {

	public interface OnFetchListener {
		void onFetched(AppCollection config);
	}

	private final Context context;
	public boolean installAfterDownload = true;
	public boolean deleteAfterInstall = false;
	public boolean messageNotif = true;

	public AppCollection(Context context) {
		this.context = context.getApplicationContext();
	}

	public void fetch(final OnFetchListener listener) {
		new AsyncTask<Void, Void, AppCollection>() {
			@Override
			protected AppCollection doInBackground(Void... params) {
				installAfterDownload = UrlGet.getShareBoolean(context, "SHARE_INSTALL_AFTER_DOWNLOAD", true);
				deleteAfterInstall = UrlGet.getShareBoolean(context, "SHARE_DELETE_AFTER_INSTALL", false);
				messageNotif = UrlGet.getShareBoolean(context, "SHARE_MESSAGE_NOTIF", true);
				return AppCollection.this;
			}

			@Override
			protected void onPostExecute(AppCollection config) {
				if (listener != null) {
					listener.onFetched(config);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
