/*
 * Shows three lists in a ViewPager, each a HotFragment whose URL differs only in its types
 * parameter, with a radio group kept in step with the pager. Page changes check the matching radio
 * button, and checking a radio button moves the pager, both in the order all, app, game. The title
 * bar's back action finishes the screen; its search action opens SearchActivity with an empty
 * keyword and then finishes this one.
 */
package com.miritia.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

public class HeadViewTipActivity extends BaseActivity implements
		View.OnClickListener{
	static final String EXTRA_NAME = "EXTRA_NAME";
	
	private TextView app_tab,game_tab,all_tab;
	private ViewPager necessary_pager;
	/**
	 * Each getItem call overwrites this with the URL of the page being built.
	 */
	private String url;
	private MyPagerAdapter mAdapter;
	private RadioGroup mRadioGroup;
	public static void launch(Context context) {
		Intent intent = new Intent();
		intent.setClass(context,HeadViewTipActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_head_view_tip);

		initTitle("装机必备");
		
		initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
			@Override
			public void onClick() {
				HeadViewTipActivity.this.finish();
			}
		});
		
		initRightAction(R.drawable.necessary_search,new BtnOnClickListen() {
			@Override
			public void onClick() {
				// Finishing after the launch leaves the search screen in place of this one.
				SearchActivity.launch(mActivity, "");
				HeadViewTipActivity.this.finish();
			}
		});
		
		findView();
	}
	
	/**
	 * 绑定对象
	 */
	void findView(){
		necessary_pager=(ViewPager) findViewById(R.id.mypager);
		mRadioGroup=(RadioGroup) findViewById(R.id.manage_group);
		bindView();
	}
	

	/**
	 * 绑定数据
	 */
	void bindView() {
		mAdapter = new MyPagerAdapter(getSupportFragmentManager());
		necessary_pager.setAdapter(mAdapter);
		// Setting the limit to the page count keeps all three pages alive, so switching tabs does
		// not destroy and rebuild them.
		necessary_pager.setOffscreenPageLimit(mAdapter.getCount());
		necessary_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageSelected(int arg0) {
				switch (arg0) {
				case 0:
					// Checking a radio button here also runs the group's listener, which sets the
					// pager to the index it already shows.
					mRadioGroup.check(R.id.nece_acti_all_tab);
					break;
				case 1:
					mRadioGroup.check(R.id.nece_acti_app_tab);
					break;
				case 2:
					mRadioGroup.check(R.id.nece_acti_game_tab);
					break;

				default:
					break;
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Ids map to pages in the same order as in onPageSelected; any other id leaves the
				// pager where it is.
				if (checkedId==R.id.nece_acti_all_tab) {
					necessary_pager.setCurrentItem(0);
				}else if (checkedId==R.id.nece_acti_app_tab) {
					necessary_pager.setCurrentItem(1);
				}else if (checkedId==R.id.nece_acti_game_tab) {
					necessary_pager.setCurrentItem(2);
				}
			}
		});
	}
	
	
	
	public class MyPagerAdapter extends FragmentStatePagerAdapter {
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			// Fixed at three pages to match the three radio buttons and the positions handled in
			// getItem.
			return 3;
		}
		@Override
		public Fragment getItem(int position) {
			BaseFragment fragment = null;
			// Any position other than 0, 1 or 2 returns null.
			if (position == 0) {
				url = "http://www.apps.example/shouji/index.php?m=catlist&c=index&a=necessary_new&types=3";
				fragment = HotFragment.newInstance(url, false, false, false,
						false,true);
			} else if (position == 1) {
				url = "http://www.apps.example/shouji/index.php?m=catlist&c=index&a=necessary_new&types=1";
				fragment = HotFragment.newInstance(url, false, false, false,
						false,true);
			} else if (position == 2) {
				url = "http://www.apps.example/shouji/index.php?m=catlist&c=index&a=necessary_new&types=2";
				fragment = HotFragment.newInstance(url, false, false, false,
						false,true);
			}
			return fragment;
		}
	}
	
	/**
	 * Resets all three tabs to a transparent background with black text, then gives the tab at
	 * type (0 all, 1 app, 2 game) the allcorners_blue drawable and white text; any other type
	 * leaves all three plain.
	 */
	void changeTabIcon(int type){
		all_tab.setBackgroundColor(0x00ffffff);
		app_tab.setBackgroundColor(0x00ffffff);
		game_tab.setBackgroundColor(0x00ffffff);
		all_tab.setTextColor(0xff000000);
		app_tab.setTextColor(0xff000000);
		game_tab.setTextColor(0xff000000);
		switch (type) {
		case 0:
			all_tab.setBackgroundResource(R.drawable.allcorners_blue);
			all_tab.setTextColor(0xffffffff);
			break;
		case 1:
			app_tab.setBackgroundResource(R.drawable.allcorners_blue);
			app_tab.setTextColor(0xffffffff);
			break;
		case 2:
			game_tab.setBackgroundResource(R.drawable.allcorners_blue);
			game_tab.setTextColor(0xffffffff);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Maps each tab id to its index for changeTabIcon; other ids do nothing.
		switch (v.getId()) {
		case R.id.nece_acti_all_tab:
			changeTabIcon(0);
			break;
		case R.id.nece_acti_app_tab:
			changeTabIcon(1);
			break;
		case R.id.nece_acti_game_tab:
			changeTabIcon(2);
			break;
		default:
			break;
		}
	}

}
