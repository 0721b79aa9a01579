// Stand-in for Umeng push's UmengMessageHandler, written from this project's callers: the app
// subclasses it and overrides dealWithCustomMessage(Context, UMessage).
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

	/** Called with a message that carries a custom payload. Does nothing unless overridden. */
	public void dealWithCustomMessage(Context context, UMessage msg) {
	}

	/**
	 * Entry point of the stand-in (used by PushAgent and by tests that hand a message in):
	 * a message with a custom payload goes to dealWithCustomMessage.
	 */
	public void handleMessage(Context context, UMessage msg) {
		if (msg != null && msg.custom != null && msg.custom.length() > 0) {
			dealWithCustomMessage(context, msg);
		}
	}
}
