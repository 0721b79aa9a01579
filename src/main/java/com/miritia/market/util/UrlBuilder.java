package com.miritia.market.util;

import java.util.ArrayList;

/**
 * Catalogue URLs of the newer screens: the "&a=...&page=..." parts appended to the catalogue entry
 * point, as BaseUtil.getURLString builds them for the older screens.
 */
public class UrlBuilder {

	public static String build(ArrayList<String> params) {
		return BaseUtil.getURLString(params);
	}

	public static String buildUrl(ArrayList<String> params) {
		return BaseUtil.getURLString(params);
	}
}
