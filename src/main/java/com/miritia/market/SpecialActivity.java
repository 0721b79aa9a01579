/*
 * Full-screen host for a single HotFragment loaded from a URL, under a given title. launch packs
 * the title and URL into intent extras. onCreate reads them, sets up the title bar with a back
 * button that finishes the activity, then calls findView, bindView and openFragment in turn, which
 * puts the fragment into the fragment_game container.
 */
package com.miritia.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class SpecialActivity extends BaseActivity {

	String mUrlString;
	/**
	 * Public keys shared by launch and onCreate for the intent extras.
	 */
	public static String EXTRA_URL = "EXTRA_URL";
	public static String EXTRA_TITLE = "EXTRA_TITLE";

	public static void launch(Context context, String titleString,
			String urlString) {
		Intent intent = new Intent();
		intent.setClass(context, SpecialActivity.class);
		intent.putExtra(SpecialActivity.EXTRA_TITLE, titleString);
		intent.putExtra(SpecialActivity.EXTRA_URL, urlString);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.specialactivity);

		// 初始化title
		Intent intent = getIntent();
		String titleString = intent.getStringExtra(EXTRA_TITLE);
		// mUrlString must be read before findView runs, because bindView passes it to the new
		// HotFragment.
		mUrlString = intent.getStringExtra(EXTRA_URL);

		initTitle(titleString);
		initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
			@Override
			public void onClick() {
				finish();
			}
		});

		findView();
	}

	void findView() {
		bindView();

	}

	void bindView() {
		openFragment(HotFragment.newInstance(mUrlString, false, false));
	}

	/**
	 * A null fragment is ignored. Otherwise replace swaps out whatever is in fragment_game, so
	 * each run of onCreate, including after recreation, leaves exactly one fragment there.
	 */
	private void openFragment(BaseFragment baseFragment) {

		FragmentManager fragmentManager = null;
		if (baseFragment != null) {
			fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_game, baseFragment);
			fragmentTransaction.commit();
		}
	}

}
