// Stand-in for Umeng push's PushAgent, written from this project's callers: getInstance(Context),
// setDebugMode, enable, disable, setMessageHandler. No network: it keeps the enabled state and the
// handler, and deliverMessage(UMessage) hands a message to that handler (as a push arriving would).
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class PushAgent {

	private static final String TAG = "PushAgent";
	private static PushAgent sInstance;

	private final Context mContext;
	private boolean mDebugMode;
	private boolean mEnabled;
	private UmengMessageHandler mMessageHandler;

	private PushAgent(Context context) {
		mContext = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushAgent(context);
		}
		return sInstance;
	}

	public void setDebugMode(boolean debugMode) {
		mDebugMode = debugMode;
	}

	public void enable() {
		mEnabled = true;
		log("push enabled");
	}

	public void disable() {
		mEnabled = false;
		log("push disabled");
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setMessageHandler(UmengMessageHandler handler) {
		mMessageHandler = handler;
	}

	public UmengMessageHandler getMessageHandler() {
		return mMessageHandler;
	}

	/**
	 * Hands a message to the registered handler on the main thread, as an arriving push would.
	 * Returns false (and drops it) when push is disabled or no handler is set.
	 */
	public boolean deliverMessage(final UMessage msg) {
		final UmengMessageHandler handler = mMessageHandler;
		if (!mEnabled || handler == null || msg == null) {
			log("message dropped (enabled=" + mEnabled + ")");
			return false;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			handler.handleMessage(mContext, msg);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					handler.handleMessage(mContext, msg);
				}
			});
		}
		return true;
	}

	private void log(String text) {
		if (mDebugMode) {
			Log.d(TAG, text);
		}
	}
}
