/*
 * Shows one game type as two swipeable tabs, hot and new, each a GameFragement list built from a
 * server id and type id passed by launch. onCreate closes the screen when the server id extra is
 * absent. Otherwise it links a ViewPager and a RadioGroup both ways: a page change restyles and
 * checks the matching tab, and a tab check moves the pager. Page URLs are built lazily in the
 * adapter, which reuses the activity's params list.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.fragment.game.GameFragement;
import com.miritia.market.util.BaseUtil;

import java.util.ArrayList;

/**
 * @Description 类型详情，含热门、新品两个标签页
 * 
 */
public class TypeDetailActivity extends BaseActivity{

	/**
	 * Read back in onCreate, with -1 as the default for both numeric extras.
	 */
	static final String EXTRA_SERVERID="EXTRA_SERVERID";
	static final String EXTRA_TYPEID="EXTRA_TYPEID";
	static final String EXTRA_TITLE="EXTRA_TITLE";
	RadioGroup mRadioGroup;
	long mServerId;
	int mTypeId;
	RadioButton tab_hot,tab_new;
	TextView type_subline0,type_subline1;
	/**
	 * Filled by MyPagerAdapter.getItem, which clears it first because both pages write into the
	 * same list.
	 */
	ArrayList<String>params=new ArrayList<String>();
	/**
	 * 启动本页面
	 * @param context
	 */
	public static void launch(Context context,long serverid,int typeId,String titleString){
		Intent i=new Intent();
		i.setClass(context, TypeDetailActivity.class);
		i.putExtra(EXTRA_SERVERID, serverid);
		i.putExtra(EXTRA_TYPEID, typeId);
		i.putExtra(EXTRA_TITLE, titleString);
		context.startActivity(i);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 
		Intent i=getIntent();
		mServerId=i.getLongExtra(EXTRA_SERVERID, -1);
		mTypeId=i.getIntExtra(EXTRA_TYPEID, -1);
		String titleString=i.getStringExtra(EXTRA_TITLE);
		// Closing before setContentView skips every findViewById below; the type id is not
		// checked, and a missing one is sent as fltype=-1.
		if (mServerId==-1) {
			finish();
			return ;
		}
		setContentView(R.layout.typedetailactivity);
		initTitle(titleString);
		initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
			@Override
			public void onClick() {
				finish();
			}
		});
		setTitleBackgroup(R.color.game_title);
		mRadioGroup=(RadioGroup)findViewById(R.id.type_radiogroup);
		tab_hot =(RadioButton)findViewById(R.id.tab_hot);
		tab_new =(RadioButton)findViewById(R.id.tab_new);
		type_subline0=(TextView)findViewById(R.id.type_subline0);
		type_subline1=(TextView)findViewById(R.id.type_subline1);
		MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());
		final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(adapter);
		//设置默认选中第一个
		tab_hot.setTextColor(0xff01c9af);
		type_subline0.setBackgroundColor(0xff01c9af);
		//设置Tab滑动监听
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int position) {
				 // Clearing both tabs before highlighting one keeps a single tab marked, whatever
				 // page was left.
				 tab_hot.setTextColor(0xff666666);
				 tab_new.setTextColor(0xff666666);
				 type_subline0.setBackgroundColor(0x00000000);
				 type_subline1.setBackgroundColor(0x00000000);
				if (position == 0) {
					// This check triggers onCheckedChanged, which requests the page already
					// selected.
					mRadioGroup.check(R.id.tab_hot);
					 tab_hot.setTextColor(0xff01c9af);
					 type_subline0.setBackgroundColor(0xff01c9af);
				} else {
					mRadioGroup.check(R.id.tab_new);
					 tab_new.setTextColor(0xff01c9af);
					 type_subline1.setBackgroundColor(0xff01c9af);				
					}
				}
			@Override
			public void onPageScrollStateChanged(int state) {
			} 
		});
		//设置Tab点击监听
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) { 
				// Any id but tab_hot selects page 1.
				if (checkedId == R.id.tab_hot) {
					viewPager.setCurrentItem(0);
				} else { 
					viewPager.setCurrentItem(1);  
				} 
			} 
		});	
	}
	public class MyPagerAdapter extends FragmentStatePagerAdapter {
		private final String[] TITLES = {"热门","新品"};
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}
		@Override
		public int getCount() {
			return TITLES.length;
		}
		@Override
		public Fragment getItem(int position) {
			BaseFragment fragment = null;
			// Local here, so each call builds its own URL from the ids held by the activity.
			String urlString; 
			if(position==0){
				params.clear();
				// Only the action differs between pages, liststop for the hot tab and lists for
				// the new tab; both request page 1 of 20.
				params.add("&a=liststop");
				params.add("&fltype="+mTypeId);
				params.add("&serverid="+mServerId);
				params.add("&page=1");
				params.add("&pagesize=20");
				urlString=BaseUtil.getURLString(params);
				fragment=  GameFragement.newInstance(urlString,false,false); 
			}else if(position==1){
				params.clear();
				params.add("&a=lists");
				params.add("&fltype="+mTypeId);
				params.add("&serverid="+mServerId);
				params.add("&page=1");
				params.add("&pagesize=20");
				urlString=BaseUtil.getURLString(params);
				fragment=  GameFragement.newInstance(urlString,false,false); 
			} 
			// With getCount returning 2, position is always 0 or 1, so a fragment is always
			// returned.
			return fragment;
		}
	}
}
