// Stand-in for ShareSDK's OnekeyShare (one-key share), written from this project's callers:
// the setters they call and show(Context). No network: show() records the share (getLastShared())
// and hands the text to the system share chooser (a toast if nothing can take it).
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class OnekeyShare {

	private static OnekeyShare sLastShared;

	private int notificationIcon;
	private String notificationTitle;
	private String title;
	private String text;
	private String imageUrl;
	private String titleUrl;
	private float latitude;
	private float longitude;
	private boolean silent;
	private boolean dialogMode;

	public void setNotification(int icon, String title) {
		notificationIcon = icon;
		notificationTitle = title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setDialogMode() {
		dialogMode = true;
	}

	/** Records this share as the last one and offers it to the system share chooser. */
	public void show(Context context) {
		synchronized (OnekeyShare.class) {
			sLastShared = this;
		}
		StringBuilder body = new StringBuilder();
		if (text != null) {
			body.append(text);
		}
		if (titleUrl != null && (text == null || !text.contains(titleUrl))) {
			if (body.length() > 0) {
				body.append(' ');
			}
			body.append(titleUrl);
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		if (title != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		send.putExtra(Intent.EXTRA_TEXT, body.toString());
		Intent chooser = Intent.createChooser(send, title != null ? title
				: notificationTitle);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(chooser);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, body.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/** The last OnekeyShare whose show(..) was called, or null (for tests). */
	public static synchronized OnekeyShare getLastShared() {
		return sLastShared;
	}

	public int getNotificationIcon() {
		return notificationIcon;
	}

	public String getNotificationTitle() {
		return notificationTitle;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getTitleUrl() {
		return titleUrl;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public boolean isSilent() {
		return silent;
	}

	public boolean isDialogMode() {
		return dialogMode;
	}
}
