/*
 * Shows one topic's item list in a single SpecialHotFragment. launch passes a title and a topic
 * id, and onCreate turns the id into a request URL and sets up the title bar with back and search
 * actions. findView and bindView then build the fragment, and openFragment puts it into the
 * container.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.fragment.SpecialHotFragment;
import com.miritia.market.util.BaseUtil;

import java.util.ArrayList;

/**
 * @Description 专题
 * 
 */
public class SpecialActivity extends BaseActivity {
	/**
	 * Despite its name, the EXTRA_URL value carries the topic id, not a URL; onCreate appends it
	 * as the id query value.
	 */
	public static String EXTRA_URL = "EXTRA_URL", EXTRA_TITLE = "EXTRA_TITLE";
	private String urlString;
	String id;

	public static void launch(Context context, String titleString, String id) {
		Intent intent = new Intent();
		intent.setClass(context, SpecialActivity.class);
		intent.putExtra(EXTRA_TITLE, titleString);
		intent.putExtra(EXTRA_URL, id);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.specialactivity);
		Intent intent = getIntent();
		String titleString = intent.getStringExtra(EXTRA_TITLE);
		id = intent.getStringExtra(EXTRA_URL);
		ArrayList<String> list = new ArrayList<String>();
		list.add("&a=special");
		// When the extra is absent, id is null and string concatenation appends the text null.
		list.add("&id=" + id);
		list.add("&page=1");
		list.add("&pagesize=20");
		urlString = BaseUtil.getURLString(list);
		initTitle(titleString);
		initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
			@Override
			public void onClick() {
				finish();
			}
		});
		setTitleBackcolor(0xff21b4df);
		initRightAction(R.drawable.ic_title_search, new BtnOnClickListen() {
			@Override
			public void onClick() {
				SearchActivity.launch(mActivity);
			}
		});
		findView();
	}

	void findView() {
		bindView();
	}

	void bindView() {
		SpecialHotFragment specialHotFragment = SpecialHotFragment.newInstance(
				urlString, false, false);
		openFragment(specialHotFragment);
	}

	// 打开专题列表
	private void openFragment(BaseFragment fragment) {
		if (fragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction t = fm.beginTransaction();
			// Uses replace rather than add: onCreate calls this on every creation, so a fragment
			// restored into fragment_game is swapped for the new one instead of stacking under it.
			t.replace(R.id.fragment_game, fragment);
			t.commit();
		}
	}
}
