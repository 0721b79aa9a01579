/*
 * Hosts three ranking pages in a ViewPager under a row of three radio tabs, each page a
 * SublayerFragement built from three request URLs and three sub-tab titles. setupPager runs from
 * onActivityCreated, after bindViews has found the views, attaches the adapter, highlights tab 0
 * and then installs two listeners that keep pager and radio group in step. A swipe checks the
 * matching radio button, a tap moves the pager, and both repaint the tabs through selectTab.
 */
package com.miritia.market.fragment.ranking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.util.UrlBuilder;

import java.util.ArrayList;

/**
 * 排行榜首页
 *
 */
public class Rankinghomefragment extends BaseFragment {
	
	RadioGroup rankingRadioGroup;
	/**
	 * Radio buttons 2, 3 and 4 are the tabs for pages 0, 1 and 2, each paired with the subline of
	 * the same page index.
	 */
	RadioButton rankingRadio2,rankingRadio3,rankingRadio4;
	TextView rankingSubline0,rankingSubline1,rankingSubline2;
	ViewPager rankingPager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.rankinghomefragment, container, false);
		bindViews(v);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupPager();
	}
	
	private void bindViews(View v) {
		rankingRadioGroup = (RadioGroup)v.findViewById(R.id.RankingHomeRadioGroup);
		rankingRadio2=(RadioButton)v.findViewById(R.id.RankingHomeRadio2);
		rankingRadio3=(RadioButton)v.findViewById(R.id.RankingHomeRadio3);
		rankingRadio4=(RadioButton)v.findViewById(R.id.RankingHomeRadio4);
		rankingSubline0=(TextView)v.findViewById(R.id.ranking_subline0);
		rankingSubline1=(TextView)v.findViewById(R.id.ranking_subline1);
		rankingSubline2=(TextView)v.findViewById(R.id.ranking_subline2);
		rankingPager=(ViewPager)v.findViewById(R.id.RankingHomepager);
	}
	
	private void setupPager() {
		MyPagerAdapter pagerAdapter=new MyPagerAdapter(getChildFragmentManager());
		rankingPager.setAdapter(pagerAdapter);
		// The limit equals the page count (3), so every page stays attached once created instead
		// of being torn down and restored when the user swipes two pages away.
		rankingPager.setOffscreenPageLimit(pagerAdapter.getCount());
		// The first highlight is applied before the listeners are set, so it fires no callbacks.
		selectTab(0);
		rankingPager.setOnPageChangeListener(new RankingPageListener(this));
		rankingRadioGroup.setOnCheckedChangeListener(new RankingCheckListener(this));
	}
	
	void selectTab(int position){
		// Every tab is first reset to grey text and a transparent underline, then only the one for
		// position turns blue; a position outside 0 to 2 leaves none highlighted.
		rankingRadio2.setTextColor(0xFF6E6E6E);
		rankingRadio3.setTextColor(0xFF6E6E6E);
		rankingRadio4.setTextColor(0xFF6E6E6E);
		rankingSubline0.setBackgroundColor(0x00000000);
		rankingSubline1.setBackgroundColor(0x00000000);
		rankingSubline2.setBackgroundColor(0x00000000);
		if(position==0){
			rankingRadio2.setTextColor(0xFF1BBEE1);
			rankingSubline0.setBackgroundColor(0xFF1BBEE1);
		}else if(position==1){
			rankingRadio3.setTextColor(0xFF1BBEE1);
			rankingSubline1.setBackgroundColor(0xFF1BBEE1);
		}else if(position==2){
			rankingRadio4.setTextColor(0xFF1BBEE1);
			rankingSubline2.setBackgroundColor(0xFF1BBEE1);
		}
	}
	
	
	public class MyPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * The array length sets getCount, so a new title here also needs a branch in getItem and a
		 * tab in selectTab and both listeners.
		 */
		private final String[] titles = {"软件", "游戏", "综合"};
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			SublayerFragement fragment = null;
			// One list is reused for all three URLs and cleared before each, so each build sees
			// only that URL's parameters; the first clear finds it already empty.
			ArrayList<String> list=new ArrayList<String>();
			if(position==0){
				list.clear();
				list.add("&a=rank_single");
				list.add("&type=1");
				list.add("&page=1");
				list.add("&pagesize=20");
				String url0=UrlBuilder.build(list);
				list.clear();
				list.add("&a=rank_single");
				list.add("&type=2");
				list.add("&page=1");
				list.add("&pagesize=20");
				String url1=UrlBuilder.build(list);
				list.clear();
				list.add("&a=rank_single");
				list.add("&type=3");
				list.add("&page=1");
				list.add("&pagesize=20");
				String url2=UrlBuilder.build(list);
				 // URLs and titles pair by order: url0 with 飙升, url1 with 男生, url2 with 女生; only
				 // the type value differs between the three requests.
				 fragment = SublayerFragement.newInstance(url0,url1,url2,"飙升","男生","女生");
			}else if(position==1){
				list.clear();
				list.add("&a=rank_single");
				list.add("&type=4");
				list.add("&page=1");
				list.add("&pagesize=20");
				String url0=UrlBuilder.build(list);
				list.clear();
				list.add("&a=rank_single");
				list.add("&type=5");
				list.add("&page=1");
				list.add("&pagesize=20");
				String url1=UrlBuilder.build(list);
				list.clear();
				list.add("&a=rank_single");
				list.add("&type=6");
				list.add("&page=1");
				list.add("&pagesize=20");
				String url2=UrlBuilder.build(list);
				// Same shape as page 0, with type values 4 to 6 paired with 热门, 网游 and 单机.
				fragment = SublayerFragement.newInstance(url0,url1,url2,"热门","网游","单机");
			}else if(position==2){
				list.clear();
				// This page uses type_hot with a fixed type=1 and varies order from 1 to 3 instead
				// of type, one order per title 日排行, 周排行, 月排行.
				list.add("&a=type_hot");
				list.add("&type=1");
				list.add("&order=1");
				list.add("&page=1");
				list.add("&pagesize=20");
				String url0=UrlBuilder.build(list);
				list.clear();
				list.add("&a=type_hot");
				list.add("&type=1");
				list.add("&order=2");
				list.add("&page=1");
				list.add("&pagesize=20");
				String url1=UrlBuilder.build(list);
				list.clear();
				list.add("&a=type_hot");
				list.add("&type=1");
				list.add("&order=3");
				list.add("&page=1");
				list.add("&pagesize=20");
				String url2=UrlBuilder.build(list);
				fragment = SublayerFragement.newInstance(url0,url1,url2,"日排行","周排行","月排行");
			}
			// Positions other than 0 to 2 return null; getCount keeps the pager from asking for
			// them.
			return fragment;
		}
	}
	
	

	/** A swipe to another ranking highlights and checks its tab. */
	class RankingPageListener extends ViewPager.SimpleOnPageChangeListener {
		/**
		 * The argument is not stored; the methods reach selectTab and the views through the
		 * enclosing fragment.
		 */
		RankingPageListener(Rankinghomefragment fragment) {
		}

		@Override
		public void onPageSelected(int position) {
			selectTab(position);
			int[] tabs = { R.id.RankingHomeRadio2, R.id.RankingHomeRadio3, R.id.RankingHomeRadio4 };
			// The bounds check guards the array, and checking only when the button is not already
			// checked stops a loop: check fires RankingCheckListener, which finds the pager
			// already on this page and leaves it there.
			if (position >= 0 && position < tabs.length && rankingRadioGroup.getCheckedRadioButtonId() != tabs[position]) {
				rankingRadioGroup.check(tabs[position]);
			}
		}
	}

	/** A tapped tab shows its ranking. */
	class RankingCheckListener implements RadioGroup.OnCheckedChangeListener {
		/**
		 * Like RankingPageListener, the argument is not stored and the enclosing fragment's fields
		 * are used directly.
		 */
		RankingCheckListener(Rankinghomefragment fragment) {
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any id other than Radio3 or Radio4 maps to page 0; Radio3 gives 1 and Radio4 gives
			// 2.
			int page = checkedId == R.id.RankingHomeRadio3 ? 1 : checkedId == R.id.RankingHomeRadio4 ? 2 : 0;
			// Tapping Radio4 sets page 2, which fires onPageSelected(2); that finds Radio4 already
			// checked, so the callbacks stop after one round.
			if (rankingPager.getCurrentItem() != page) {
				rankingPager.setCurrentItem(page);
			}
			// selectTab runs even when the pager did not move, so the colours always follow the
			// checked tab.
			selectTab(page);
		}
	}
}
