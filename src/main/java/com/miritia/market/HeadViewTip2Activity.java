/*
 * Shows a single HotFragment for a URL under a given title, with a back button that closes the
 * screen. launch passes the title and URL as extras; initData reads them, adds the fragment only
 * if the container is empty, then sets up the title bar.
 */
package com.miritia.market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class HeadViewTip2Activity extends BaseActivity {
	private static final String TITLE_KEY = "title";
	private static final String URL_KEY = "url";

	public static void launch(Activity context, String title, String url) {
		Intent intent = new Intent();
		intent.setClass(context, HeadViewTip2Activity.class);
		intent.putExtra(URL_KEY, url);
		intent.putExtra(TITLE_KEY, title);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_head_view_tip2);
		initData();
	}
	private void initData() {
		String title = getIntent().getStringExtra(TITLE_KEY);
		// On recreation the fragment manager restores the earlier fragment into this container,
		// and this check keeps a second one from being added.
		if (getSupportFragmentManager().findFragmentById(R.id.headviewtip2_fragmentlayout) == null) {
			HotFragment fragment = HotFragment
					.newInstance(getIntent().getStringExtra(URL_KEY), true, false);
			loadFragment(fragment);
		}
		initTitle(title);

		initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {

			@Override
			public void onClick() {
				HeadViewTip2Activity.this.finish();
			}
		});
	}

	void loadFragment(BaseFragment baseFragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.headviewtip2_fragmentlayout, baseFragment, "");
		// Commits even after the state has been saved, accepting that this transaction may be lost
		// on restore.
		transaction.commitAllowingStateLoss();
	}

}
