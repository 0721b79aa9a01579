package com.miritia.market.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.member.UserBaseInfo;

/**
 * Login right after a registration.
 */
public class LoginUtil {

	/**
	 * Opens a sign-on link handed out by the register answer ("bbs", "9669": op=synlogin for the
	 * new account). When it answers "用户登陆成功！" with userinfo, the user is saved and
	 * logged in as LoginActivity does: stored through DbFun, set on MyApplication, ACITON_LOGINOK
	 * broadcast. Other answers (e.g. a partner site's page) are ignored. The request runs on the
	 * application context, because the calling activity finishes right away.
	 */
	public static void synchronousLogin(Activity activity, String url) {
		if (activity == null || TextUtils.isEmpty(url) || !url.startsWith("http"))
			return;
		final Context context = activity.getApplicationContext();
		Ion.with(context).load(url).setTimeout(15 * 1000).noCache().asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						if (e != null || TextUtils.isEmpty(result)) {
							Debugs.e("LoginUtil", "synchronousLogin " + e);
							return;
						}
						JsonObject json;
						try {
							JsonElement element = new JsonParser().parse(result);
							if (!element.isJsonObject())
								return;
							json = element.getAsJsonObject();
						} catch (RuntimeException ex) {
							return;
						}
						JsonElement mesage = json.get("mesage");
						JsonElement userinfo = json.get("userinfo");
						if (mesage == null || mesage.isJsonNull()
								|| !"用户登陆成功！".equals(mesage.getAsString())
								|| userinfo == null || !userinfo.isJsonObject())
							return;
						saveLogin(context, UserBaseInfo.getUserBaseInfofromJson(userinfo
								.getAsJsonObject()));
					}
				});
	}

	static void saveLogin(Context context, UserBaseInfo user) {
		DbFun dbFun = DbFun.instance(context);
		if (dbFun.isExistUserAccount(user.account) == null) {
			dbFun.addUserInfoIntoDB(user);
		} else {
			dbFun.upDataUserbaseinfo(user);
		}
		MyApplication application = MyApplication.getInstance();
		boolean already = application.isIsloginOK() && application.getUserInfo() != null
				&& user.account.equals(application.getUserInfo().account);
		application.setUserInfo(user);
		application.setIsloginOK(true);
		if (!already) {
			context.sendBroadcast(new Intent("ACITON_LOGINOK"));
		}
	}
}
