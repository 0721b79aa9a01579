/*
 * Shows search results for a keyword passed in by launch. onCreate reads the keyword and a mode
 * number from the intent and sets the title and back action. For FRAGMENT_NUM_DETAIL, which is
 * also used when the extra is absent, it builds a results URL for a HotFragment. For
 * FRAGMENT_NUM_SEARCH it hands the raw keyword to GiftSearchFragment. openFragment then places the
 * chosen fragment in the single container, and other mode numbers open nothing.
 */
package com.miritia.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.miritia.market.ctrl.UrlGet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 搜索详细信息的activity
 * 
 */
public class SearchDetailActivity extends BaseActivity {

	private static final String EXTRA_KEY = "DETAILSEARCHKEY";
	public final static String FRAGMENT_KEY = "FRAGMENT_KEY";
	public static final int FRAGMENT_NUM_DETAIL = 0;
	public static final int FRAGMENT_NUM_SEARCH = 1;

	String mSearchString;

	/**
	 * Puts the mode and keyword into the intent that onCreate reads.
	 */
	public static void launch(Context context, int fragment_num, String key) {
		Intent it = new Intent();
		it.setClass(context, SearchDetailActivity.class);
		it.putExtra(FRAGMENT_KEY,fragment_num);
		it.putExtra(EXTRA_KEY, key);
		context.startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_detail);
		Intent intent = getIntent();
		String searchString = intent.getStringExtra(EXTRA_KEY);
		int num = intent.getIntExtra(FRAGMENT_KEY, FRAGMENT_NUM_DETAIL);
		initTitle(searchString);
		initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
			@Override
			public void onClick() {
				finish();
			}
		});
		switch (num) {
		case FRAGMENT_NUM_DETAIL:
			requestSearch(searchString);
			break;
		case FRAGMENT_NUM_SEARCH:
			// This mode passes the keyword untrimmed and unencoded.
			GiftSearchFragment giftSearchFragment = GiftSearchFragment
					.newInstance(searchString);
			openFragment(giftSearchFragment);
		default:
			break;
		}

	}

	/**
	 * Trims the keyword. If nothing remains, it shows a toast and adds no fragment. Otherwise it
	 * URL-encodes as UTF-8, e.g. "a b " becomes "a b", then "a+b", and substitutes the result into
	 * URL_DATA_SEARCH with String.format. mSearchString keeps the encoded form.
	 */
	void requestSearch(String searchString) {

		searchString = searchString.trim();
		if (TextUtils.isEmpty(searchString)) {
			Toast.makeText(getApplicationContext(), "请输入搜索关键字",
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				searchString = URLEncoder.encode(searchString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mSearchString = searchString;
			String searchUrl = String.format(UrlGet.URL_DATA_SEARCH,
					searchString);
			HotFragment searchFragment = HotFragment.newInstance(searchUrl,
					false, false);
			openFragment(searchFragment);
		}
	}

	/**
	 * replace removes any fragment already in the container. A null fragment does nothing.
	 */
	private void openFragment(BaseFragment searchFragment) {
		if (null != searchFragment) {
			FragmentManager supportF = getSupportFragmentManager();
			FragmentTransaction transaction = supportF.beginTransaction();

			transaction
					.replace(R.id.searchDetailActivity_fragment_game,searchFragment);
			transaction.commit();
		}

	}

}
