/*
 * Shows one of three ranking lists under a row of three radio sub-tabs, each list a GameFragement
 * loaded from one of three URLs passed in along with three tab titles. newInstance stores them in
 * the arguments, onCreate copies them into fields, and onCreateView binds the views and sets the
 * titles. onActivityCreated then adds the three child lists to their own FrameLayouts and shows
 * the first. Switching tabs only toggles which container is visible, so all three lists stay
 * loaded.
 */
package com.miritia.market.fragment.ranking;

import android.os.Bundle;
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
import com.miritia.market.fragment.game.GameFragement;

import java.util.ArrayList;

/**
 * 排行榜子分层
 *
 */
public class SublayerFragement extends BaseFragment {
	
	/**
	 * newInstance writes and onCreate reads these keys, so both sides must use the same constants.
	 */
	public static final String KEY_URL1 = "EXTRA_URL1";
	public static final String KEY_URL2 = "EXTRA_URL2";
	public static final String KEY_URL3 = "EXTRA_URL3";
	
	public static final String KEY_TITLE1="TITLE1";
	public static final String KEY_TITLE2="TITLE2";
	public static final String KEY_TITLE3="TITLE3";
		
	RadioButton tabWeek,tabMonth,tabTotal;
	TextView rankingSubline0,rankingSubline1,rankingSubline2;
	
	/**
	 * Week, month and total are positional names holding the first, second and third URL and
	 * title, whatever the caller passes, e.g. 飙升, 男生 and 女生.
	 */
	String urlWeek,urlMonth,urlTotal;
	String titleWeek,titleMonth,titleTotal;
	
	RadioGroup tabGroup;
	FrameLayout tabContainer0,tabContainer1,tabContainer2;
	ArrayList<String> tabList = new ArrayList<String>();
	
	public static SublayerFragement newInstance(String urlWeek,String urlMonth,String urlTotal,String titleWeek,String titleMonth,String titleTotal) {
		SublayerFragement f = new SublayerFragement();
		Bundle args = new Bundle();
		args.putString(KEY_URL1, urlWeek);
		args.putString(KEY_URL2, urlMonth);
		args.putString(KEY_URL3, urlTotal);
		args.putString(KEY_TITLE1,titleWeek);
		args.putString(KEY_TITLE2, titleMonth);
		args.putString(KEY_TITLE3, titleTotal);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are only set by newInstance; a fragment made with the bare constructor gets
		// null here and fails with a NullPointerException.
		urlWeek = getArguments().getString(KEY_URL1);
		urlMonth = getArguments().getString(KEY_URL2);
		urlTotal = getArguments().getString(KEY_URL3);
		titleWeek=getArguments().getString(KEY_TITLE1);
		titleMonth=getArguments().getString(KEY_TITLE2);
		titleTotal=getArguments().getString(KEY_TITLE3);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sublayer_fragment, container, false);
		bindViews(v);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupTabs();
	}
	
	void bindViews(View v) {
		tabGroup = (RadioGroup) v.findViewById(R.id.ranking_radiogroup);
		tabContainer0 = (FrameLayout) v.findViewById(R.id.ranking_tab0);
		tabContainer1 = (FrameLayout) v.findViewById(R.id.ranking_tab1);
		tabContainer2 = (FrameLayout) v.findViewById(R.id.ranking_tab2);
		
		tabWeek = (RadioButton) v.findViewById(R.id.tab_week);
		tabMonth= (RadioButton) v.findViewById(R.id.tab_month);
		tabTotal = (RadioButton) v.findViewById(R.id.tab_total);
		
		rankingSubline0=(TextView)v.findViewById(R.id.ranking_subline0);
		rankingSubline1=(TextView)v.findViewById(R.id.ranking_subline1);
		rankingSubline2=(TextView)v.findViewById(R.id.ranking_subline2);
		
		// The titles are already filled because onCreate runs before onCreateView.
		tabWeek.setText(titleWeek);
		tabMonth.setText(titleMonth);
		tabTotal.setText(titleTotal);
		
	}
	
	void setupTabs() {
		// The listener is installed before any tab is shown, and showTab checks no radio button,
		// so no callback fires during setup.
		tabGroup.setOnCheckedChangeListener(new TabCheckListener(this));
		addTabFragment(GameFragement.newInstance(urlWeek,false,false), R.id.ranking_tab0);
		addTabFragment(GameFragement.newInstance(urlMonth,false,false), R.id.ranking_tab1);
		addTabFragment(GameFragement.newInstance(urlTotal,false,false), R.id.ranking_tab2);
		showTab(0);
	}
	
	void showTab(int position){
		if(position==0){
			// Only position 0 is coloured here; for the other positions TabCheckListener does the
			// colouring before it calls showTab.
			tabWeek.setTextColor(0xFF1BBEE1);
			rankingSubline0.setBackgroundColor(0xFF1BBEE1);
			tabContainer0.setVisibility(View.VISIBLE);
			tabContainer1.setVisibility(View.GONE);
			tabContainer2.setVisibility(View.GONE);
		}else if(position==1){
			tabContainer0.setVisibility(View.GONE);
			tabContainer1.setVisibility(View.VISIBLE);
			tabContainer2.setVisibility(View.GONE);
		}else if(position==2){
			tabContainer0.setVisibility(View.GONE);
			tabContainer1.setVisibility(View.GONE);
			tabContainer2.setVisibility(View.VISIBLE);
		}
	}
	void addTabFragment(BaseFragment f, int container) {
		// The tag is the container id as a decimal string, one per container; when the child
		// manager already holds a fragment under it, as after the fragment is recreated, the
		// instance passed in is dropped so the container never gets a second list.
		if (getChildFragmentManager().findFragmentByTag(container+"") != null) return;
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(container, f, container+"");
		// commit schedules the add rather than running it at once.
		ft.commit();
	}
	

	/** A tapped sub-tab is highlighted and shows its list. */
	class TabCheckListener implements RadioGroup.OnCheckedChangeListener {
		TabCheckListener(SublayerFragement fragment) {
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Ids other than tab_month or tab_total map to position 0.
			int position = checkedId == R.id.tab_month ? 1 : checkedId == R.id.tab_total ? 2 : 0;
			RadioButton[] tabs = { tabWeek, tabMonth, tabTotal };
			TextView[] lines = { rankingSubline0, rankingSubline1, rankingSubline2 };
			for (int i = 0; i < tabs.length; i++) {
				// Each tab is painted in one pass: blue text and underline for the chosen one,
				// grey text and a transparent underline for the rest.
				tabs[i].setTextColor(i == position ? 0xFF1BBEE1 : 0xFF6E6E6E);
				lines[i].setBackgroundColor(i == position ? 0xFF1BBEE1 : 0x00000000);
			}
			showTab(position);
		}
	}
}
