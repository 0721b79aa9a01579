/*
 * Hosts one fragment, chosen by an integer key from the launch extras, under a title bar with a
 * back action. launch packs the key, title and a Parcelable GiftInfo under the same keys that
 * onCreate reads back.
 */
package com.miritia.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.miritia.market.member.GiftInfo;

public class GiftPackageDetailActivity extends BaseActivity {

	public static final String FRAGMENT_KEY = "FRAGMENT_KEY";
	public static final int FRAGMENT_NUM_GETGIFTPACKER = 1;

	public static final String TITLE_KEY = "TITLE_KEY";
	public static final String TITLE_GETGIFTPACKER = "领号";

	/**
	 * The "giftInfo" key here must match the key read in onCreate, and GiftInfo must be Parcelable
	 * for putParcelable to accept it.
	 */
	public static void launch(Context context, int fragment_key, String title, GiftInfo giftInfo) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt(FRAGMENT_KEY, fragment_key);
		bundle.putString(TITLE_KEY, title);
		bundle.putParcelable("giftInfo", giftInfo);
		intent.putExtras(bundle);
		intent.setClass(context, GiftPackageDetailActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_giftpackage);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String title = bundle.getString(TITLE_KEY);
		// getInt yields 0 when the key is absent, which matches no case, so the container stays
		// empty.
		int fragment_key = bundle.getInt(FRAGMENT_KEY);
		GiftInfo giftInfo = bundle.getParcelable("giftInfo");
		initTitle(title);
		initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {

			@Override
			public void onClick() {
				finish();
			}
		});

		switch (fragment_key) {
		case FRAGMENT_NUM_GETGIFTPACKER:
			// Adding only on first creation avoids a duplicate fragment, because the
			// FragmentManager restores the earlier one after recreation.
			if (savedInstanceState == null) {
				loadFragment(GiftPackagefragment.newInstance(giftInfo));
			}
			break;
		}
	}

	void loadFragment(BaseFragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.giftpackageactivity_container, fragment);
		// commitAllowingStateLoss lets the add proceed even after state has been saved, at the
		// cost of that transaction not being kept in the saved state.
		transaction.commitAllowingStateLoss();
	}

}
