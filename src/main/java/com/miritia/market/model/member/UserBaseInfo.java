/*
 * Login model that holds a member's account, credentials and profile strings, filled from a Gson
 * JsonObject by getUserBaseInfofromJson. Each server key is read on its own, and a missing key
 * leaves its field as an empty string. Several keys map to fields with different names. The class
 * implements Parcelable, and describeContents reports no file descriptors.
 */
package com.miritia.market.model.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 登录使用的model。
 *
 */
public class UserBaseInfo implements Parcelable {
	public String account;
	public String password;
	public String isAutoLogin; // 是否是自动登录
	/**
	 * Stays 0 when the JSON has no phpssouid key or its value is empty.
	 */
	public int userid;
	public String lastlogindate;
	public String status;
	public String userName;
	public String sex;
	public String email;
	public String point;
	public String mobile;
	public String signature;
	public String userPicUrl;
	public String encrypt;

	/**
	 * Server keys map to fields by position: username to account, nickname to userName, phpssouid
	 * to userid, ucuserid to userPicUrl and lastdate to lastlogindate, while the rest match by
	 * name. A key present with a JSON null comes back from Gson as JsonNull, whose getAsString
	 * throws UnsupportedOperationException, so only absent keys fall back to an empty string.
	 */
	public static UserBaseInfo getUserBaseInfofromJson(JsonObject asJsonObject) {
		UserBaseInfo userBaseInfo = new UserBaseInfo();
		String account = "";
		String password = "";
		String userid = "";
		String username = "";
		String lastlogindate = "";
		String userPicUrl = "";
		String encrypt = "";
		String email = "";
		String point = "";
		String mobile = "";
		String signature = "";
		String sex = "";

		JsonElement usernamejsonElement = asJsonObject.get("username");
		JsonElement passwordjsonElement = asJsonObject.get("password");
		JsonElement phpssouidjsonElement = asJsonObject.get("phpssouid");
		JsonElement nicknamejsonElement = asJsonObject.get("nickname");

		JsonElement emailjsonElement = asJsonObject.get("email");
		JsonElement pointjsonElement = asJsonObject.get("point");
		JsonElement mobilejsonElement = asJsonObject.get("mobile");
		JsonElement lastdatejsonElement = asJsonObject.get("lastdate");
		JsonElement ucuseridjsonElement = asJsonObject.get("ucuserid");
		JsonElement signaturejsonElement = asJsonObject.get("signature");
		JsonElement encryptjsonElement = asJsonObject.get("encrypt");
		JsonElement sexjsonElement = asJsonObject.get("sex");

		// getAsString also accepts JSON numbers, so a value such as 42 is stored as "42".
		if (usernamejsonElement != null) {
			account = usernamejsonElement.getAsString();
		}

		if (passwordjsonElement != null) {
			password = passwordjsonElement.getAsString();
		}

		if (sexjsonElement != null) {
			sex = sexjsonElement.getAsString();
		}

		if (encryptjsonElement != null) {
			encrypt = encryptjsonElement.getAsString();
		}

		if (signaturejsonElement != null) {
			signature = signaturejsonElement.getAsString();
		}

		if (phpssouidjsonElement != null) {
			userid = phpssouidjsonElement.getAsString();
		}

		if (nicknamejsonElement != null) {
			username = nicknamejsonElement.getAsString();
		}

		if (emailjsonElement != null) {
			email = emailjsonElement.getAsString();
		}

		if (pointjsonElement != null) {
			point = pointjsonElement.getAsString();
		}

		if (mobilejsonElement != null) {
			mobile = mobilejsonElement.getAsString();
		}

		if (ucuseridjsonElement != null) {
			userPicUrl = ucuseridjsonElement.getAsString();
		}

		if (lastdatejsonElement != null) {
			lastlogindate = lastdatejsonElement.getAsString();
		}

		userBaseInfo.account = account;
		userBaseInfo.password = password;
		// isAutoLogin and status are set to "0" whatever the JSON holds.
		userBaseInfo.isAutoLogin = "0";
		// Parsed only when non-empty; a non-numeric value such as "12a" makes Integer.valueOf
		// throw NumberFormatException, which reaches the caller.
		if (userid.length() > 0) {
			userBaseInfo.userid = Integer.valueOf(userid);
		}
		userBaseInfo.status = "0";
		userBaseInfo.userName = username;
		userBaseInfo.lastlogindate = lastlogindate;
		userBaseInfo.userPicUrl = userPicUrl;
		userBaseInfo.email = email;
		userBaseInfo.point = point;
		userBaseInfo.mobile = mobile;
		userBaseInfo.signature = signature;
		userBaseInfo.sex = sex;
		userBaseInfo.encrypt = encrypt;

		return userBaseInfo;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	@Override
	public int describeContents() {
		// 0 signals that the parcelled contents contain no file descriptors.
		return 0;
	}
}
