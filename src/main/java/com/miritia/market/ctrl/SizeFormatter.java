package com.miritia.market.ctrl;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * UrlGet under the names the newer screens use: the 9669 API URL and the paging suffix, the image
 * options and loading, and size/time formatting.
 */
public class SizeFormatter {

	/** The app source of the detail pages (POST act=mobilepost ...). */
	public static final String API_URL = UrlGet.URL_DATA_DETAIL_9669;
	/** Paging suffix, a String.format pattern taking the page number. */
	public static final String PAGE_FORMAT = UrlGet.URL_DATA_PAGE;
	public static final String pageFormat = UrlGet.URL_DATA_PAGE;

	public static DisplayImageOptions getDisplayOptions(Context context, boolean bRound, int drawableRes) {
		return UrlGet.getDisplayImageOptions(context, bRound, drawableRes);
	}

	public static DisplayImageOptions getImageOptions(Context context, boolean bRound, int drawableRes) {
		return UrlGet.getDisplayImageOptions(context, bRound, drawableRes);
	}

	public static void displayImage(Context context, ImageView imageView, String url,
			DisplayImageOptions options) {
		UrlGet.loadImage(context, imageView, url, options);
	}

	public static String formatSize(long size) {
		return UrlGet.FormatFileSize(size);
	}

	public static String formatTime(long time) {
		return UrlGet.formatTime(time);
	}
}
