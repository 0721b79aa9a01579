/*
 * Shows one pager page with four app tiles. newInstance stores the app list as a parcelable
 * argument, onCreate reads it back, and onCreateView fills each tile's title and thumbnail through
 * FinalBitmap. A tile click opens DetailActivity for the app at the same position. The list must
 * hold at least four items, or get throws IndexOutOfBoundsException; any items after the fourth
 * are ignored.
 */
package com.miritia.market;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritia.market.member.AppInfo;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

/**
 * 显示ViewPager一屏4小项的Fragment
 */
public class SearchPagerFragment extends BaseFragment implements View.OnClickListener {

	private ImageView search_pager_item_imageview1;
	private ImageView search_pager_item_imageview2;
	private ImageView search_pager_item_imageview3;
	private ImageView search_pager_item_imageview4;

	private TextView search_pager_item_textview1;
	private TextView search_pager_item_textview2;
	private TextView search_pager_item_textview3;
	private TextView search_pager_item_textview4;

	/**
	 * Argument key under which the whole AppInfo list is stored.
	 */
	private static final String EXTRA_URL = "url";

	private ArrayList<AppInfo> appInfos;

	public static SearchPagerFragment newInstance(ArrayList<AppInfo> appInfos) {
		SearchPagerFragment rf = new SearchPagerFragment();
		Bundle b = new Bundle();
		b.putParcelableArrayList(EXTRA_URL, appInfos);
		rf.setArguments(b);
		return rf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A single loader is created per view and is used for the four thumbnail display calls
		// below.
		FinalBitmap fb = FinalBitmap.create(mContext);
		// Inflated without a parent, so the root's layout parameters from the XML are not resolved
		// against the container.
		View v = inflater.inflate(R.layout.search_pager_item, null);

		search_pager_item_imageview1 = (ImageView) v
				.findViewById(R.id.search_pager_item_imageview1);
		search_pager_item_imageview2 = (ImageView) v
				.findViewById(R.id.search_pager_item_imageview2);
		search_pager_item_imageview3 = (ImageView) v
				.findViewById(R.id.search_pager_item_imageview3);
		search_pager_item_imageview4 = (ImageView) v
				.findViewById(R.id.search_pager_item_imageview4);

		search_pager_item_textview1 = (TextView) v
				.findViewById(R.id.search_pager_item_textview1);
		search_pager_item_textview2 = (TextView) v
				.findViewById(R.id.search_pager_item_textview2);
		search_pager_item_textview3 = (TextView) v
				.findViewById(R.id.search_pager_item_textview3);
		search_pager_item_textview4 = (TextView) v
				.findViewById(R.id.search_pager_item_textview4);

		View search_pager_item_layout1 = v
				.findViewById(R.id.search_pager_item_layout1);
		View search_pager_item_layout2 = v
				.findViewById(R.id.search_pager_item_layout2);
		View search_pager_item_layout3 = v
				.findViewById(R.id.search_pager_item_layout3);
		View search_pager_item_layout4 = v
				.findViewById(R.id.search_pager_item_layout4);

		// All four tiles share this fragment as their listener; onClick tells them apart by view
		// id.
		search_pager_item_layout1.setOnClickListener(this);
		search_pager_item_layout2.setOnClickListener(this);
		search_pager_item_layout3.setOnClickListener(this);
		search_pager_item_layout4.setOnClickListener(this);

		// 加载数据
		search_pager_item_textview1.setText(appInfos.get(0).titleString);
		// Tile n shows list index n-1; the same mapping is used in onClick, so the displayed tile
		// and the opened app always match.
		search_pager_item_textview2.setText(appInfos.get(1).titleString);
		search_pager_item_textview3.setText(appInfos.get(2).titleString);
		search_pager_item_textview4.setText(appInfos.get(3).titleString);

		fb.display(search_pager_item_imageview1, appInfos.get(0).thumbUrlString);
		fb.display(search_pager_item_imageview2, appInfos.get(1).thumbUrlString);
		fb.display(search_pager_item_imageview3, appInfos.get(2).thumbUrlString);
		fb.display(search_pager_item_imageview4, appInfos.get(3).thumbUrlString);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so the list is ready by the time the tiles are
		// filled.
		appInfos = getArguments().getParcelableArrayList(EXTRA_URL);
	}

	@Override
	public void onClick(View v) {

		// Each layout id maps to a fixed list index from 0 to 3; other ids are ignored.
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
