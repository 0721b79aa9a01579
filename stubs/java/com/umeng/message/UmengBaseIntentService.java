// Stand-in for Umeng push's UmengBaseIntentService, written from this project's callers: the app's
// push service extends it and overrides onMessage(Context, Intent), reading the "body" extra.
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class UmengBaseIntentService extends IntentService {

	public UmengBaseIntentService() {
		super("UmengBaseIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			onMessage(this, intent);
		}
	}

	/** Called for every push intent (the message JSON is in the "body" extra). */
	protected void onMessage(Context context, Intent intent) {
	}
}
