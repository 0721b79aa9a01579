/*
 * Shows a three-tab ranking of hot items, and each tab hosts its own child GameFragement list.
 * onCreate builds three query URLs that differ only in the order value. onCreateView looks up the
 * tab frames, radio buttons and underline views, and onActivityCreated wires the radio group and
 * adds the child lists. Switching tabs only toggles which frame is visible and recolors the labels
 * and underlines, so all three lists stay attached at once. findView has to run before bindView,
 * because the listener and setSelectSection use the views it stores.
 */
package com.miritia.market.fragment.game;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.util.BaseUtil;

import java.util.ArrayList;

public class RankingFragement extends BaseFragment {

	RadioGroup mRadioGroup;
	FrameLayout mSectionFrameLayout0;
	FrameLayout mSectionFrameLayout1;
	RadioButton radioButton0;
	RadioButton radioButton1;
	FrameLayout mSectionFrameLayout2;
	RadioButton radioButton2;
	TextView ranking_subline0;
	TextView ranking_subline1;
	TextView ranking_subline2;
	/**
	 * Scratch list shared by all three URL builds; it is cleared before each build, so every URL
	 * gets exactly its own five parameters.
	 */
	ArrayList<String> params = new ArrayList<String>();

	private String week_url;
	private String mooth_url;
	private String total_url;

	/**
	 * The arguments bundle stays empty; the URLs are built in onCreate rather than passed in.
	 */
	public static RankingFragement newInstance() {
		RankingFragement f = new RankingFragement();
		Bundle b = new Bundle();
		f.setArguments(b);
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initdata();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.rankingfragment, container, false);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();
	}

	// Builds the weekly, monthly and all-time hot game list URLs
	private void initdata() {
		// Clearing first keeps leftovers from an earlier call out of the week URL. For example,
		// the three builds all use type=2, page 1 and 20 rows, and differ only in order=1, 2 and
		// 3.
		params.clear();
		params.add("&a=type_hot");
		params.add("&type=2");
		params.add("&order=1");
		params.add("&page=1");
		params.add("&pagesize=20");
		week_url = BaseUtil.getURLString(params);
		params.clear();
		params.add("&a=type_hot");
		params.add("&type=2");
		params.add("&order=2");
		params.add("&page=1");
		params.add("&pagesize=20");
		mooth_url = BaseUtil.getURLString(params);
		params.clear();
		params.add("&a=type_hot");
		params.add("&type=2");
		params.add("&order=3");
		params.add("&page=1");
		params.add("&pagesize=20");
		total_url = BaseUtil.getURLString(params);
	}

	/**
	 * Runs for every newly inflated view, so these fields always point at the current view's
	 * widgets.
	 */
	void findView(View view) {
		mRadioGroup = ((RadioGroup) view.findViewById(R.id.ranking_radiogroup));
		mSectionFrameLayout0 = (FrameLayout) view
				.findViewById(R.id.ranking_tab0);
		mSectionFrameLayout1 = (FrameLayout) view
				.findViewById(R.id.ranking_tab1);
		mSectionFrameLayout2 = (FrameLayout) view
				.findViewById(R.id.ranking_tab2);
		radioButton0 = (RadioButton) view.findViewById(R.id.tab_week);
		radioButton1 = (RadioButton) view.findViewById(R.id.tab_month);
		radioButton2 = (RadioButton) view.findViewById(R.id.tab_total);
		ranking_subline0 = (TextView) view.findViewById(R.id.ranking_subline0);
		ranking_subline1 = (TextView) view.findViewById(R.id.ranking_subline1);
		ranking_subline2 = (TextView) view.findViewById(R.id.ranking_subline2);
	}

	void bindView() {
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						RadioButton radioButton = (RadioButton) group
								.findViewById(checkedId);
						// Every label and underline is reset first, then only the checked one is
						// highlighted, so a single tab stands out; an unrecognised checkedId
						// leaves everything reset and the frame visibility unchanged.
						radioButton0.setTextColor(0xFF666666);
						radioButton1.setTextColor(0xFF666666);
						radioButton2.setTextColor(0xFF666666);
						ranking_subline0.setBackgroundColor(0x00000000);
						ranking_subline1.setBackgroundColor(0x00000000);
						ranking_subline2.setBackgroundColor(0x00000000);
						if (checkedId == R.id.tab_week) {
							setSelectSection(0);
							radioButton.setTextColor(0xFF01C9AF);
							ranking_subline0.setBackgroundColor(0xFF01C9AF);
						} else if (checkedId == R.id.tab_month) {
							radioButton.setTextColor(0xFF01C9AF);
							setSelectSection(1);
							ranking_subline1.setBackgroundColor(0xFF01C9AF);
						} else if (checkedId == R.id.tab_total) {
							radioButton.setTextColor(0xFF01C9AF);
							setSelectSection(2);
							ranking_subline2.setBackgroundColor(0xFF01C9AF);
						}
					}
				});
		// The child lists survive a rebuilt view or a restored state; only add them the first time.
		if (getChildFragmentManager().findFragmentByTag("" + R.id.ranking_tab0) == null) {
			// The three lists are added together, so the check on the first tag stands for all
			// three.
			loadFragment(
					GameFragement.newInstance(week_url, true, false),
					R.id.ranking_tab0);
			loadFragment(
					GameFragement.newInstance(mooth_url, true, false),
					R.id.ranking_tab1);
			loadFragment(
					GameFragement.newInstance(total_url, true, false),
					R.id.ranking_tab2);
		}
		// Always starts on the week frame, even after a restore; the radio group's checked button
		// is not changed here, so no change event fires.
		setSelectSection(0);
	}

	/**
	 * For index 0 this also paints the week label and underline, which covers the first call from
	 * bindView where no check event has fired; for 1 and 2 only visibility changes, and any other
	 * index does nothing.
	 */
	void setSelectSection(int index) {
		if (index == 0) {
			radioButton0.setTextColor(0xFF01C9AF);
			ranking_subline0.setBackgroundColor(0xFF01C9AF);
			mSectionFrameLayout0.setVisibility(View.VISIBLE);
			mSectionFrameLayout1.setVisibility(View.GONE);
			mSectionFrameLayout2.setVisibility(View.GONE);

		} else if (index == 1) {
			mSectionFrameLayout0.setVisibility(View.GONE);
			mSectionFrameLayout1.setVisibility(View.VISIBLE);
			mSectionFrameLayout2.setVisibility(View.GONE);
		} else if (index == 2) {
			mSectionFrameLayout0.setVisibility(View.GONE);
			mSectionFrameLayout1.setVisibility(View.GONE);
			mSectionFrameLayout2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Tags each child with its container id as text, the same tag bindView looks up; commit is
	 * asynchronous, so the child may not be findable by tag until the transaction has run.
	 */
	void loadFragment(BaseFragment baseFragment, int framgeid) {
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.add(framgeid, baseFragment, ""
				+ framgeid);
		fragmentTransaction.commit();
	}

}
