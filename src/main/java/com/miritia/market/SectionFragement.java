/*
 * Three-tab section: two HotFragment lists loaded from two URLs, plus a TypeFragment category
 * list. All three child fragments are added once, each into its own frame, and the radio buttons
 * only switch which frame is visible, so each child keeps its state. The type argument chooses the
 * category URL. As in the other fragments, findView in onCreateView must come before bindView in
 * onActivityCreated.
 */
package com.miritia.market;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.miritia.market.ctrl.UrlGet;

public class SectionFragement extends BaseFragment {
	String mUrlString0;
	String mUrlString1;

	FrameLayout mSectionFrameLayout0;
	FrameLayout mSectionFrameLayout1;
	FrameLayout mSectionFrameLayout2;

	RadioGroup mRadioGroup;

	/**
	 * A value of 1 picks UrlGet.URL_DATA_TYPE and any other value picks URL_DATA_WEBTYPE; the
	 * value itself is also passed on to TypeFragment.
	 */
	int mType;

	public static SectionFragement newInstance(String url0, String url1, int type) {
		SectionFragement tf = new SectionFragement();
		Bundle b = new Bundle();
		b.putString(EXTRA_URL0, url0);
		b.putString(EXTRA_URL1, url1);
		b.putInt(EXTRA_TYPE, type);
		tf.setArguments(b);
		return tf;
	}

	public static final String EXTRA_URL0 = "EXTRA_URL0";
	public static final String EXTRA_URL1 = "EXTRA_URL1";
	public static final String EXTRA_TYPE = "EXTRA_TYPE";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUrlString0 = getArguments().getString(EXTRA_URL0);
		mUrlString1 = getArguments().getString(EXTRA_URL1);
		mType = getArguments().getInt(EXTRA_TYPE);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sectionfragment, container,
				false);
		findView(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		bindView();
	}

	void findView(View v) {
		mRadioGroup = (RadioGroup) v.findViewById(R.id.lp_radiogroup);
		mSectionFrameLayout0 = (FrameLayout) v.findViewById(R.id.section_tab0);
		mSectionFrameLayout1 = (FrameLayout) v.findViewById(R.id.section_tab1);
		mSectionFrameLayout2 = (FrameLayout) v.findViewById(R.id.section_tab2);

	}

	/**
	 * 适配界面
	 */
	void bindView() {
		// Maps the three radio ids to frame indexes 0, 1 and 2; any other id leaves the visible
		// frame unchanged.
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						if (checkedId == R.id.tab_new) {
							setSelectSection(0);
						} else if (checkedId == R.id.tab_hot) {
							setSelectSection(1);
						} else if (checkedId == R.id.tab_type) {
							setSelectSection(2);
						}
					}
				});

		// 加载第一个标签页
		loadFragment(HotFragment.newInstance(mUrlString0, true, false),
				R.id.section_tab0);

		// 加载第二个标签页
		loadFragment(HotFragment.newInstance(mUrlString1, true, false),
				R.id.section_tab1);

		// 加载分类
		if (mType == 1) {
			loadFragment(
					TypeFragment.newInstance(UrlGet.URL_DATA_TYPE, mType),
					R.id.section_tab2);
		} else {
			loadFragment(TypeFragment.newInstance(UrlGet.URL_DATA_WEBTYPE,
					mType), R.id.section_tab2);
		}

		// 按选中的按钮显示对应标签页,默认第一个
		int checkedId = mRadioGroup.getCheckedRadioButtonId();
		// The first frame shown follows the button already checked. With no button checked,
		// getCheckedRadioButtonId returns -1 and frame 0 is shown; with tab_type checked, frame 2
		// is shown.
		setSelectSection(checkedId == R.id.tab_hot ? 1
				: checkedId == R.id.tab_type ? 2 : 0);
	}

	/**
	 * Exactly one frame is made visible for 0, 1 or 2; any other index changes nothing.
	 */
	void setSelectSection(int index) {
		if (index == 0) {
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
		// The tag is the container id as a string. If a fragment with that tag already exists, for
		// example one restored after recreation, the add is skipped so the container never holds
		// two copies.
		if (fragmentManager.findFragmentByTag(framgeid + "") != null) {
			return;
		}
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.add(framgeid, baseFragment, framgeid + "");
		// commit only schedules the transaction; the child is attached later on the main thread.
		fragmentTransaction.commit();
	}

}
