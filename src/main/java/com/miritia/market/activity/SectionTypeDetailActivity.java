/*
 * Shows one category as two swipeable tabs, hot and new, each a SectionFragement list. launch
 * carries a server id, type id and title as extras, and onCreate closes the screen when the server
 * id is missing. Otherwise it wires a ViewPager to a RadioGroup, so swiping restyles the tabs and
 * tapping a tab moves the pager. The pager adapter builds each page's request URL on demand from
 * the two ids, reusing the activity's params list.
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
import com.miritia.market.fragment.section.SectionFragement;
import com.miritia.market.util.BaseUtil;

import java.util.ArrayList;

/**
 * @Description 分类==》页面跳转
 * 
 */
public class SectionTypeDetailActivity extends BaseActivity{

	/**
	 * Extra names written by launch and read in onCreate, where both numeric extras default to -1
	 * when absent.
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
	 * Shared by both pager pages; getItem clears it before each build, so a page's URL never
	 * carries the other page's fragments.
	 */
	ArrayList<String>params=new ArrayList<String>();
	/**
	 * 启动本页面
	 * @param context
	 */
	public static void launch(Context context,long serverid,int typeId,String titleString){
		Intent i=new Intent();
		i.setClass(context, SectionTypeDetailActivity.class);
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
		// Only the server id is checked; returning before setContentView means none of the view
		// lookups below run for a finished screen. A missing type id stays -1 and goes into the
		// fltype query value.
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
		setTitleBackgroup(R.color.section_title);
		mRadioGroup=(RadioGroup)findViewById(R.id.type_radiogroup);
		tab_hot =(RadioButton)findViewById(R.id.tab_hot);
		tab_new =(RadioButton)findViewById(R.id.tab_new);
		type_subline0=(TextView)findViewById(R.id.type_subline0);
		type_subline1=(TextView)findViewById(R.id.type_subline1);
		MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());
		final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(adapter);
		//设置默认选中第一个
		tab_hot.setTextColor(0xfffea737);
		type_subline0.setBackgroundColor(0xfffea737);
		//设置Tab滑动监听
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int position) {
				 // Both tabs are reset to the unselected look first, then only the selected one is
				 // highlighted, so exactly one tab is marked at a time.
				 tab_hot.setTextColor(0xff666666);
				 tab_new.setTextColor(0xff666666);
				 type_subline0.setBackgroundColor(0x00000000);
				 type_subline1.setBackgroundColor(0x00000000);
				if (position == 0) {
					// Checking the button fires the check listener below, which asks the pager for
					// the page it is already on.
					mRadioGroup.check(R.id.tab_hot);
					 tab_hot.setTextColor(0xfffea737);
					 type_subline0.setBackgroundColor(0xfffea737);
				} else {
					mRadioGroup.check(R.id.tab_new);
					 tab_new.setTextColor(0xfffea737);
					 type_subline1.setBackgroundColor(0xfffea737);				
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
				// Any checked id other than tab_hot, which here is the new tab, maps to page 1.
				if (checkedId == R.id.tab_hot) {
					viewPager.setCurrentItem(0);
				} else { 
					viewPager.setCurrentItem(1); 
				} 
			} 
		});	
	}
	public class MyPagerAdapter extends FragmentStatePagerAdapter {

		private String urlString;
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
			if(position==0){
				// The two pages differ only in the action value, liststop for page 0 and lists for
				// page 1; each asks for page 1 with 20 items.
				params.clear();
				params.add("&a=liststop"); 
				params.add("&fltype="+mTypeId); 
				params.add("&serverid="+mServerId);
				params.add("&page=1");
				params.add("&pagesize=20");
				urlString=BaseUtil.getURLString(params);
				fragment=  SectionFragement.newInstance(urlString,false,false); 
			}else if(position==1){
				params.clear();
				params.add("&a=lists"); 
				params.add("&fltype="+mTypeId); 
				params.add("&serverid="+mServerId);
				params.add("&page=1");
				params.add("&pagesize=20");
				urlString=BaseUtil.getURLString(params);
				fragment=  SectionFragement.newInstance(urlString,false,false); 
			} 
			// getCount is 2, so only positions 0 and 1 are requested and the null default is not
			// returned.
			return fragment;
		}
	}
}
