/*
 * Receives push messages and turns their custom field into actions on the main thread: "0" starts
 * an update check and "1" shows a test toast. The update check reads every saved package and
 * version from the local database. It posts them to the market server with Ion, and when the
 * reply's data array is non-empty it shows a notification with that count. onMessage hands the
 * work to a short-lived thread, which messages the handler. The handler starts an AsyncTask whose
 * onPostExecute sends the request, and the request's callback calls the static
 * showUpdateNotification.
 */
package com.miritia.market;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;
import com.miritia.market.ctrl.SDK11;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.NavAppInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知推送服务
 * 
 */
public class MyPushIntentService extends UmengBaseIntentService {
 
	/**
	 * Holds the custom value of the latest message whose body parsed.
	 */
	private String custom;

	/**
	 * Built while the service is constructed, so it is bound to the main looper; the toast and the
	 * AsyncTask start therefore run there, not on the worker thread that sends the messages.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				RefreshUpdateNum();//推送事件
				break;
            case 1:
            	Toast.makeText(getApplicationContext(), "友盟发来的测试消息！", 
            			Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
    @Override
    protected void onMessage(final Context context, Intent intent) {
        super.onMessage(context, intent); 
        
        // The "body" extra carries the message as JSON text; if it does not parse, received stays
        // null and neither case in the thread fires.
        String message = intent.getStringExtra("body"); 
        String received = null;
        try {
        	UMessage msg;
			msg = new UMessage(new JSONObject(message));
			custom = msg.custom;
			received = msg.custom;
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        // Copied into a final local so the anonymous thread can read it; equals makes "0" and "1"
        // exact matches, and any other value is ignored.
        final String pushCustom = received;
        new Thread(){
			@Override
			public void run() {
				if(pushCustom != null&&pushCustom.equals("0"))
					handler.sendEmptyMessage(0);
				if(pushCustom != null&&pushCustom.equals("1")){
					handler.sendEmptyMessage(1); 
				}
			}
		}.start();
	}
    private void RefreshUpdateNum() {
		UpgradeAsync mUpdatetask = new UpgradeAsync();
		// API 11 and above runs the task through the SDK11 pool helper; older versions use plain
		// execute.
		if(android.os.Build.VERSION.SDK_INT >= 11){
			SDK11.executeOnThreadPool(mUpdatetask, new Void[0]);
		}else{
			mUpdatetask.execute();
		}
	}
    class UpgradeAsync extends AsyncTask<Void, Void, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Void... params) {
			// Builds "package:version;" for each saved app, e.g. a.b at 1.0 and c.d at 2.1 give
			// "a.b:1.0;c.d:2.1;"; with no saved apps it stays empty.
			String resultString = "";
			DbFun mDbFun = DbFun.instance(getApplicationContext());
			ArrayList<NavAppInfo> cnavAppInfos = mDbFun.getNavAppInfos();
			for (int i = 0; i < cnavAppInfos.size(); i++) {
				NavAppInfo info = cnavAppInfos.get(i);
				resultString = resultString + info.packageString + ":"
						+ info.versionString + ";";
			}
			return resultString;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty list skips the request, so no notification appears when nothing is saved.
			if (!TextUtils.isEmpty(result)) {
				Ion.with(getApplicationContext(), "https://www.appmarket.example/shouji/index.php")
						.noCache()
						.setBodyParameter("upinfo", result)
						.setBodyParameter("m", "catlist")
						.setBodyParameter("c", "index")
						.setBodyParameter("a", "upgrade")
						.asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception arg0,
                                    JsonObject arg1) {
                                // Only a call without error is handled; the length of the reply's
                                // data array is taken as the number of apps to update, and zero
                                // shows nothing.
                                if (arg0 == null) {
                                    JsonArray datas = arg1
                                            .getAsJsonArray("data");
                                    if (datas.size() > 0) {
                                        showUpdateNotification(
                                                getApplicationContext(),
                                                datas.size());
                                    }
                                }
                            }
                        });
			}
		}

		
	}
    /**
     * 显示更新通知消息
     * 
     * @param context
     * @param num 需要更新的应用数量
     */
    public static void showUpdateNotification(Context context, int num) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The UPDATE_MSG action is the only marker this notification carries to MainActivity.
        Intent notificationIntent = new Intent(context, MainActivity.class);// 通知跳转到的界面
        notificationIntent.setAction("UPDATE_MSG");
        // Request code 0 and no flags, so repeated calls match the same PendingIntent for this
        // intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(contentIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(
                        BitmapFactory.decodeResource(context.getResources(),
                                android.R.drawable.stat_sys_download))
                .setTicker("你有应用需要更新").setWhen(System.currentTimeMillis())// 通知产生的时间，会在通知信息里显示
                .setAutoCancel(true).setContentTitle("有应用更新，请升级！")
                .setContentText("您有"+num+"个应用需要更新！");

        Notification notification = builder.build();
        // Fixed id 1, so a newer count replaces the earlier notification instead of adding a
        // second one.
        nm.notify(1, notification);
    }
}
