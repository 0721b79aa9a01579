// Stand-in for Umeng's UmengUpdateAgent (self-update check), written from this project's callers:
// update(Context), forceUpdate(Context) and setUpdateListener. A check asks the update server (the
// stand-in server, stubs/server, a=selfupdate) for a version of this app newer than its own
// (package:versionCode, as the market's upgrade check sends them) and tells the listener on the main
// thread: UpdateStatus.Yes with the new version, No, or Timeout when the server can't be reached.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UmengUpdateAgent {

	private static final String UPDATE_URL = "http://s.appupdate.example/index.php";
	private static UmengUpdateListener sListener;

	private UmengUpdateAgent() {
	}

	/** Checks for a new version of the app; the listener, if any, hears the answer. */
	public static void update(Context context) {
		final String packageName = context.getPackageName();
		final int versionCode;
		try {
			versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (Exception e) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = UpdateStatus.No;
				UpdateResponse response = null;
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(UPDATE_URL).openConnection();
					c.setConnectTimeout(10000);
					c.setReadTimeout(10000);
					c.setDoOutput(true);
					OutputStream out = c.getOutputStream();
					out.write(("m=openbox&c=index&a=selfupdate&upinfo="
							+ URLEncoder.encode(packageName + ":" + versionCode, "UTF-8")).getBytes("UTF-8"));
					out.close();
					JsonArray newer = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8"))
							.getAsJsonObject().getAsJsonArray("data");
					if (newer.size() > 0) {
						JsonObject app = newer.get(0).getAsJsonObject();
						response = new UpdateResponse();
						response.hasUpdate = true;
						response.version = app.get("version").getAsString();
						response.updateLog = app.get("description").getAsString();
						response.path = app.get("upurl").getAsString();
						status = UpdateStatus.Yes;
					}
				} catch (Exception e) {
					status = UpdateStatus.Timeout;
				}
				Log.i("UmengUpdateAgent", "update check: " + status);
				tell(status, response);
			}
		}).start();
	}

	/** Checks now, even if a check ran lately; the listener hears the answer. */
	public static void forceUpdate(Context context) {
		update(context);
	}

	/** Told the answer of the next checks. */
	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	private static void tell(final int status, final UpdateResponse response) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UmengUpdateListener listener = sListener;
				if (listener != null) {
					listener.onUpdateReturned(status, response);
				}
			}
		});
	}
}
