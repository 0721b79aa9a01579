/*
 * Hosts a single web-view fragment, placed into the layout's container when the activity is
 * created.
 */
package com.miritia.market.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.fragment.WebviewFragment;

public class WebviewFragmentActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_fragment);

		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.webviewfragment_container, new WebviewFragment());
		// Allows the commit after state is saved, at the risk of the change being lost on restore.
		t.commitAllowingStateLoss();
	}

}
