package com.miritia.market.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.miritia.market.ctrl.Debugs;
import com.miritia.market.model.member.UserBaseInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The user's avatar, kept in a MyACache under a key made from the account name.
 */
public class BitmapUtil {
	private static final String KEY_PREFIX = "userphoto_";

	private static String keyOf(String account) {
		return KEY_PREFIX + account;
	}

	/** The cached avatar of the user, or null. */
	public static Bitmap getAcacheBitmap(MyACache aCache, UserBaseInfo userInfo) {
		if (userInfo == null)
			return null;
		return getAcacheBitmap(aCache, userInfo.account);
	}

	/** The cached avatar of the account, or null. */
	public static Bitmap getAcacheBitmap(MyACache aCache, String account) {
		if (aCache == null || TextUtils.isEmpty(account))
			return null;
		return aCache.getAsBitmap(keyOf(account));
	}

	/** Caches bitmap as the avatar of the user. */
	public static void setAcacheBitmap(MyACache aCache, UserBaseInfo userInfo, Bitmap bitmap) {
		if (aCache == null || userInfo == null || TextUtils.isEmpty(userInfo.account)
				|| bitmap == null)
			return;
		aCache.put(keyOf(userInfo.account), bitmap);
	}

	/** Fetches the user's avatar (userPicUrl) on a background thread and caches it. */
	public static void downloadBitmap(final MyACache aCache, final UserBaseInfo userInfo) {
		if (aCache == null || userInfo == null || TextUtils.isEmpty(userInfo.userPicUrl)
				|| !userInfo.userPicUrl.startsWith("http"))
			return;
		final String url = userInfo.userPicUrl;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream in = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(10 * 1000);
					if (conn.getResponseCode() == 200) {
						in = conn.getInputStream();
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						setAcacheBitmap(aCache, userInfo, bitmap);
					}
				} catch (Exception e) {
					Debugs.e("BitmapUtil", "downloadBitmap " + e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
					if (conn != null)
						conn.disconnect();
				}
			}
		}).start();
	}
}
