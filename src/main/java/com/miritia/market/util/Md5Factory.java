package com.miritia.market.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * MD5 helpers: the sign/claim secret keys (md5 of md5) and the apimd parameter of the openbox
 * requests.
 */
public class Md5Factory {

	/** Lower-case hex MD5 of the UTF-8 bytes of str ("" for null). */
	public static String encryption(String str) {
		if (str == null)
			str = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				int v = b & 0xff;
				if (v < 0x10)
					builder.append('0');
				builder.append(Integer.toHexString(v));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** MD5 of the current date as yyyyMMdd: the apimd parameter, valid for the day. */
	public static String getCurrentTimeMD5() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		return encryption(format.format(new Date()));
	}
}
