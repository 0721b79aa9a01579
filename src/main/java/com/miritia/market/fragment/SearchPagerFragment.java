/*
 * Shows one page of four app tiles, each with a thumbnail and a title, and opens the detail screen
 * for the tile that is tapped. The list given to newInstance travels through the fragment
 * arguments and is read back in onCreate. onCreateView then uses it to fill the tiles, and onClick
 * uses it to pick the app to open. Tile slot n maps to list index n, for n from 0 to 3.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.model.member.AppInfo;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class SearchPagerFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Argument key under which the app list is stored; newInstance writes it and onCreate reads it
	 * back.
	 */
	private static final String EXTRA_URL = "url";
	/**
	 * Set in onCreate before onCreateView and onClick read it. It must hold at least four entries,
	 * or the get calls for indexes up to 3 throw IndexOutOfBoundsException.
	 */
	private ArrayList<AppInfo> appInfos;
	private ImageView search_pager_item_imageview1;
	private ImageView search_pager_item_imageview2;
	private ImageView search_pager_item_imageview3;
	private ImageView search_pager_item_imageview4;
	private TextView search_pager_item_textview1;
	private TextView search_pager_item_textview2;
	private TextView search_pager_item_textview3;
	private TextView search_pager_item_textview4;

	/**
	 * Puts the list into the arguments bundle so the system hands it back when it recreates the
	 * fragment; the AppInfo elements must be Parcelable for putParcelableArrayList.
	 */
	public static SearchPagerFragment newInstance(
			ArrayList<AppInfo> appInfos) {
		SearchPagerFragment fragment = new SearchPagerFragment();

		Bundle args = new Bundle();
		args.putParcelableArrayList(EXTRA_URL, appInfos);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// FinalBitmap loads each thumbnail URL into its ImageView through the display calls below.
		FinalBitmap finalBitmap = FinalBitmap.create(mContext);
		View view = inflater.inflate(R.layout.search_pager_item, null);

		search_pager_item_imageview1 = (ImageView) view
				.findViewById(R.id.search_pager_item_imageview1);

		search_pager_item_imageview2 = (ImageView) view
				.findViewById(R.id.search_pager_item_imageview2);
		search_pager_item_imageview3 = (ImageView) view
				.findViewById(R.id.search_pager_item_imageview3);
		search_pager_item_imageview4 = (ImageView) view
				.findViewById(R.id.search_pager_item_imageview4);
		search_pager_item_textview1 = (TextView) view
				.findViewById(R.id.search_pager_item_textview1);
		search_pager_item_textview2 = (TextView) view
				.findViewById(R.id.search_pager_item_textview2);
		search_pager_item_textview3 = (TextView) view
				.findViewById(R.id.search_pager_item_textview3);
		search_pager_item_textview4 = (TextView) view
				.findViewById(R.id.search_pager_item_textview4);
		View search_pager_item_layout1 = view
				.findViewById(R.id.search_pager_item_layout1);
		View search_pager_item_layout2 = view
				.findViewById(R.id.search_pager_item_layout2);
		View search_pager_item_layout3 = view
				.findViewById(R.id.search_pager_item_layout3);
		View search_pager_item_layout4 = view
				.findViewById(R.id.search_pager_item_layout4);

		// All four tile layouts share this fragment as their listener, and onClick tells them
		// apart by view id.
		search_pager_item_layout1.setOnClickListener(this);
		search_pager_item_layout2.setOnClickListener(this);
		search_pager_item_layout3.setOnClickListener(this);
		search_pager_item_layout4.setOnClickListener(this);

		// Slot n shows entry n, so exactly four items fill the page; entries past index 3 are
		// never shown.
		search_pager_item_textview1.setText(appInfos.get(0).titleString);
		search_pager_item_textview2.setText(appInfos.get(1).titleString);
		search_pager_item_textview3.setText(appInfos.get(2).titleString);
		search_pager_item_textview4.setText(appInfos.get(3).titleString);

		finalBitmap.display(search_pager_item_imageview1, appInfos.get(0).thumbUrlString);

		finalBitmap.display(search_pager_item_imageview2, appInfos.get(1).thumbUrlString);

		finalBitmap.display(search_pager_item_imageview3, appInfos.get(2).thumbUrlString);

		finalBitmap.display(search_pager_item_imageview4, appInfos.get(3).thumbUrlString);

		return view;

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before onCreateView in the fragment lifecycle, so appInfos is set by the time the
		// tiles are filled.
		appInfos = getArguments().getParcelableArrayList(EXTRA_URL);
	}
	@Override
	public void onClick(View v) {
		// Each case opens DetailActivity with the same index its tile shows; for example, tapping
		// layout3 opens appInfos.get(2).
		switch (v.getId()) {
		case R.id.search_pager_item_layout1:
			DetailActivity.launch(mContext, appInfos.get(0));
			break;
		case R.id.search_pager_item_layout2:
			DetailActivity.launch(mContext, appInfos.get(1));
			break;
		case R.id.search_pager_item_layout3:
			DetailActivity.launch(mContext, appInfos.get(2));
			break;
		case R.id.search_pager_item_layout4:
			DetailActivity.launch(mContext, appInfos.get(3));
			break;
		default:
			break;
		}
	}
}
