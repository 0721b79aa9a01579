/*
 * Builds a fresh OnekeyShare for each call, fills in the given title, text, link and image, and
 * shows it as a dialog. The context held since getInstance supplies the app name and hosts the
 * dialog.
 */
package com.miritia.market.share;

import android.content.Context;

import com.miritia.market.R;

import cn.sharesdk.onekeyshare.OnekeyShare;

/** Shares a page through OnekeyShare, as the detail page does. */
public class ShareManager {

	private final Context context;

	private ShareManager(Context context) {
		this.context = context;
	}

	public static ShareManager getInstance(Context context) {
		// Each call returns a new object holding the given context.
		return new ShareManager(context);
	}

	public void share(String title, String text, String url, String imageUrl) {
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, context.getString(R.string.app_name));
		oks.setTitle(title);
		oks.setText(text);
		oks.setTitleUrl(url);
		oks.setImageUrl(imageUrl);
		oks.setSilent(true);
		oks.setDialogMode();
		oks.show(context);
	}
}
