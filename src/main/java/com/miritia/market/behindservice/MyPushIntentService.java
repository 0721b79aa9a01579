/*
 * Handles push messages: it parses the message body, keeps its custom field, and on the handler's
 * thread either starts an update check (custom "0") or shows a test toast (custom "1"). The update
 * check joins the stored apps' package names and versions in the background and posts them to the
 * market server. When the reply's data array is not empty, it shows a notification with the number
 * of apps to update, and tapping it opens MainActivity with the UPDATE_MSG action.
 */
package com.miritia.market.behindservice;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;
import com.miritia.market.activity.MainActivity;
import com.miritia.market.ctrl.SDK11;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.member.NavAppInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushIntentService extends UmengBaseIntentService {

	private String custom;
	/**
	 * Created when the service is constructed, on the main thread, so messages sent from the
	 * worker thread run here, and the toast and the AsyncTask start on that thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 0: 刷新升级数量
				RefreshUpdateNum();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), "友盟发来的测试消息！",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);

		String message = intent.getStringExtra("body");
		String received = null;
		try {
			// A body that is not valid JSON leaves received null, so no message is sent.
			UMessage msg = new UMessage(new JSONObject(message));

			custom = msg.custom;
			received = msg.custom;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Copied into a final local so that the anonymous thread can read it.
		final String pushCustom = received;
		new Thread() {
			public void run() {

				if (pushCustom != null && pushCustom.equals("0")) {
					handler.sendEmptyMessage(0);
				}

				if (pushCustom != null && pushCustom.equals("1")) {
					handler.sendEmptyMessage(1);
				}
			};
		}.start();
	}

	private void RefreshUpdateNum() {
		UpgradeAsync mUpdatetask = new UpgradeAsync();
		// From Honeycomb on, the task goes through SDK11.executeOnThreadPool; older versions call
		// execute directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			SDK11.executeOnThreadPool(mUpdatetask);
		} else {
			mUpdatetask.execute();
		}
	}

	/**
	 * Static so the network callback can call it with only a context. Notification id 1 is fixed,
	 * so a new count replaces the earlier notification, and auto-cancel removes it once tapped;
	 * for example, num 3 puts 3 in the content text.
	 */
	public static void showUpdateNotification(Context context, int num) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setAction("UPDATE_MSG");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);

		builder.setContentIntent(contentIntent)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								android.R.drawable.stat_sys_download))
				.setTicker("你有应用需要更新").setWhen(System.currentTimeMillis())
				.setAutoCancel(true).setContentTitle("有应用更新，请升级！")
				.setContentText("您有" + num + "个应用需要更新！");

		nm.notify(1, builder.build());
	}

	// 检测应用升级
	class UpgradeAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// Builds "package:version;" for each stored app, for example "a.b:1.0;c.d:2.1;" for
			// two apps; an empty table gives "", and onPostExecute then sends no request.
			String UpgradeString = "";
			ArrayList<NavAppInfo> mNavAppInfos = DbFun
					.instance(getApplicationContext()).getNavAppInfos();
			for (int i = 0; i < mNavAppInfos.size(); i++) {
				NavAppInfo tmp = mNavAppInfos.get(i);
				UpgradeString += tmp.packageString + ":" + tmp.versionString
						+ ";";
			}
			return UpgradeString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				Future<JsonObject> loadFuture = Ion
						.with(getApplicationContext(),
								"https://www.appmarket.example/shouji/index.php")
						.noCache().setBodyParameter("upinfo", result)
						.setBodyParameter("m", "catlist")
						.setBodyParameter("c", "index")
						.setBodyParameter("a", "upgrade").asJsonObject();
				loadFuture

						.setCallback(new FutureCallback<JsonObject>() {

							@Override
							public void onCompleted(Exception arg0,
									JsonObject arg1) {
								// Only a reply without an exception is read, and the size of its
								// data array is taken as the number of apps to update.
								if (arg0 == null) {
									JsonArray jsonArray = arg1
											.getAsJsonArray("data");
									if (jsonArray.size() > 0) {
										MyPushIntentService
												.showUpdateNotification(
														getApplicationContext(),
														jsonArray.size());
									}

								}

							}
						});
			}

		}
	}

}
