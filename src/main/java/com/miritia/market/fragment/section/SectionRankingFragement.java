/*
 * Shows a three-tab ranking of hot sections, and each tab hosts a child SectionFragement list.
 * onCreate builds three query URLs with type=1 that differ only in the order value. onCreateView
 * stores the tab frames, buttons and underlines, and onActivityCreated wires the radio group and
 * adds the lists. Tab switches only toggle frame visibility and recolor labels and underlines, so
 * all three lists stay attached. Unlike the game ranking, each tab is guarded separately inside
 * loadFragment rather than by one check in bindView.
 */
package com.miritia.market.fragment.section;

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

public class SectionRankingFragement extends BaseFragment {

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
	 * Scratch list reused by every URL build; it is cleared before each one, so no parameter
	 * carries over.
	 */
	ArrayList<String> params = new ArrayList<String>();

	private String week_url;
	private String mooth_url;
	private String total_url;

	/**
	 * The arguments bundle stays empty; the URLs come from initdata in onCreate.
	 */
	public static SectionRankingFragement newInstance() {
		SectionRankingFragement f = new SectionRankingFragement();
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

		View view = inflater.inflate(R.layout.section_ranking_fragment, container, false);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();
	}

	// Builds the weekly, monthly and all-time hot list URLs
	private void initdata() {
		// Clearing first keeps earlier entries out of the week URL; the three builds share type=1,
		// page 1 and 20 rows and differ only in order=1, 2 and 3.
		params.clear();
		params.add("&a=type_hot");
		params.add("&type=1");
		params.add("&order=1");
		params.add("&page=1");
		params.add("&pagesize=20");
		week_url = BaseUtil.getURLString(params);
		params.clear();
		params.add("&a=type_hot");
		params.add("&type=1");
		params.add("&order=2");
		params.add("&page=1");
		params.add("&pagesize=20");
		mooth_url = BaseUtil.getURLString(params);
		params.clear();
		params.add("&a=type_hot");
		params.add("&type=1");
		params.add("&order=3");
		params.add("&page=1");
		params.add("&pagesize=20");
		total_url = BaseUtil.getURLString(params);
	}

	/**
	 * Runs on each new view so the listener and setSelectSection act on the current widgets.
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
						// Resets all labels and underlines before highlighting the checked tab, so
						// only one tab stands out; an unrecognised id leaves all reset and
						// visibility unchanged.
						radioButton0.setTextColor(0xFF666666);
						radioButton1.setTextColor(0xFF666666);
						radioButton2.setTextColor(0xFF666666);
						ranking_subline0.setBackgroundColor(0x00000000);
						ranking_subline1.setBackgroundColor(0x00000000);
						ranking_subline2.setBackgroundColor(0x00000000);
						if (checkedId == R.id.tab_week) {
							setSelectSection(0);
							radioButton.setTextColor(0xFFFEA737);
							ranking_subline0.setBackgroundColor(0xFFFEA737);
						} else if (checkedId == R.id.tab_month) {
							radioButton.setTextColor(0xFFFEA737);
							setSelectSection(1);
							ranking_subline1.setBackgroundColor(0xFFFEA737);
						} else if (checkedId == R.id.tab_total) {
							radioButton.setTextColor(0xFFFEA737);
							setSelectSection(2);
							ranking_subline2.setBackgroundColor(0xFFFEA737);
						}
					}
				});
		// A new SectionFragement is created on every call, even when loadFragment then drops it
		// because that tab already has a list.
		loadFragment(SectionFragement.newInstance(week_url, true, false),
				R.id.ranking_tab0);
		loadFragment(SectionFragement.newInstance(mooth_url, true, false),
				R.id.ranking_tab1);
		loadFragment(SectionFragement.newInstance(total_url, true, false),
				R.id.ranking_tab2);
		// Starts on the week frame without changing the radio group's checked button, so no change
		// event fires here.
		setSelectSection(0);
	}

	/**
	 * Only index 0 also paints its label and underline, which covers the first call from bindView;
	 * indexes 1 and 2 change visibility only, and other values do nothing.
	 */
	void setSelectSection(int index) {
		if (index == 0) {
			radioButton0.setTextColor(0xFFFEA737);
			ranking_subline0.setBackgroundColor(0xFFFEA737);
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

	void loadFragment(BaseFragment baseFragment, int framgeid) {
		FragmentManager fragmentManager = getChildFragmentManager();
		// If a child already carries this container's tag, for example after the view is rebuilt
		// or state is restored, the new instance is skipped so the frame does not get a second
		// list.
		if (fragmentManager.findFragmentByTag("" + framgeid) != null) {
			return;
		}
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// The tag is the container id as text, which is what the check above searches for.
		fragmentTransaction.add(framgeid, baseFragment, ""
				+ framgeid);
		fragmentTransaction.commit();
	}

}
