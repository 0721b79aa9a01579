package com.miritia.market.util;

/**
 * The signing parameter "apimd" of the openbox and user_box requests of the newer screens: the
 * same day key as Md5Factory.getCurrentTimeMD5 (the three names are spellings used by callers).
 */
public class ApiParamUtil {

	public static String getApiMd() {
		return Md5Factory.getCurrentTimeMD5();
	}

	public static String getApimd() {
		return Md5Factory.getCurrentTimeMD5();
	}

	public static String getApiToken() {
		return Md5Factory.getCurrentTimeMD5();
	}
}
