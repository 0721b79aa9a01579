/*
 * Receives the app's broadcasts and turns each known action into one call on the registered
 * listener, first loading what the listener needs from the database or the application: update and
 * download lists, download progress, added or removed apps, login changes, profile edits and
 * connectivity changes. Intents without an action, or that arrive before a listener is set, are
 * dropped.
 */
package com.miritia.market.behindservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miritia.market.base.MyApplication;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.interfaceholder.OnBroadcastReviceListener;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.UserBaseInfo;

import java.util.ArrayList;

public class MainBroadcastReceiver extends BroadcastReceiver {

	OnBroadcastReviceListener listener = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent == null || TextUtils.isEmpty(intent.getAction())
				|| listener == null)
			return;
		String action = intent.getAction();
		if (action.equals("ACTION_UPGRADENUMBER")) {

			ArrayList<AppInfo> appInfos = DbFun.instance(context)
					.getUpdataAppInfos();
			
			listener.AppUpgradeNum(appInfos);

		} 	else if (action.equals("ACTION_DOWNLOAD_NUMBER")) {

				ArrayList<AppInfo> appInfos = DbFun.instance(context)
						.getAllAppInfos();
				
				listener.downlistnum(appInfos);

			} 	
		else if (action.equals("ACTION_PROGRESS")) {
			AppInfo mAppInfo = intent
					.getParcelableExtra("EXTRA_DOWN_APPINFO");
			listener.downloadProgress(mAppInfo);
		} else if (action.equals("ACTION_REFRESH")) {
			AppInfo mAppInfo = intent
					.getParcelableExtra("EXTRA_DOWN_APPINFO");
			listener.downRefesh(mAppInfo);
		} else if (action.equals("ACTION_NAVAPP_ADD")) {
			NavAppInfo navAppInfo = intent
					.getParcelableExtra("EXTRA_NAME");
			// Only the add branch checks its extra for null; the other branches pass the extra
			// they read to the listener as is.
			if (navAppInfo != null) {
				listener.addApp(navAppInfo);
			}
		} else if (action.equals("ACTION_DELETAPK_AFTERINSTALL")) {
			AppInfo appInfo = intent.getParcelableExtra("EXTRA_NAME");
			listener.deletAPK(appInfo);

		} else if (action.equals("ACTION_NAVAPP_REMOVE")) {
			String packageString = intent
					.getStringExtra("EXTRA_NAME");
			listener.removeApp(packageString);

		} else if (action.equals("ACITON_LOGINOK")) {
			UserBaseInfo info = MyApplication.getInstance().getUserInfo();

			listener.loginOK(info);
		} else if (action.equals("ACITON_UNLOGIN")) {
			// Logout clears the in-memory flag, sets the current user's status to "1", saves it,
			// and then notifies the listener; a user must already be set, or the status write
			// fails on null.
			MyApplication.getInstance().setIsloginOK(false);
			UserBaseInfo info = MyApplication.getInstance().getUserInfo();
			info.status = "1";
			DbFun.instance(context).upDataUserbaseinfo(info);

			listener.unlogin();
		}   else if (action.equals("ACTION_MODIF")) {
		UserBaseInfo	info = MyApplication.getInstance().getUserInfo();
		String key=	intent.getStringExtra("MODFI_KEY");

		listener.modif(key,info);
		} else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			// A network change reports the apps that have updates pending, read fresh from the
			// database.
			ArrayList<AppInfo> updataAppInfos=	DbFun.instance(context).getUpdataAppInfos();
			listener.netchange(updataAppInfos);
		}

	}

	public void setOnBroadcastReviceListener(
			OnBroadcastReviceListener broadcastReviceListener) {
		this.listener = broadcastReviceListener;

	}
	/**
	 * Another name for setOnBroadcastReviceListener; each call replaces the previous listener.
	 */
	public void setListener(OnBroadcastReviceListener broadcastReviceListener) {
		setOnBroadcastReviceListener(broadcastReviceListener);
	}
}
