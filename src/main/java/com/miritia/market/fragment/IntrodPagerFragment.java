/*
 * Shows one page of the introduction pager: an image resource, tagged with the page's position.
 * Only on the last page does a start button become visible and clickable; a tap opens the main
 * screen and closes the introduction.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miritia.market.R;
import com.miritia.market.activity.MainActivity;
import com.miritia.market.base.BaseFragment;

/**
 * 介绍页的一页：显示一张图片；最后一页有“立即体验”按钮，进入主界面并关闭介绍页。
 */
public class IntrodPagerFragment extends BaseFragment implements View.OnClickListener {
	private static final String EXTRA_IMAGE = "EXTRA_IMAGE";
	private static final String EXTRA_ISLAST = "EXTRA_ISLAST";
	private static final String EXTRA_POSITION = "EXTRA_POSITION";

	/**
	 * All three fields come from the arguments written by newInstance.
	 */
	private int mImageRes;
	private boolean mIsLast;
	private int mPosition;

	public static IntrodPagerFragment newInstance(int imageRes, boolean isLast, int position) {
		IntrodPagerFragment fragment = new IntrodPagerFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_IMAGE, imageRes);
		args.putBoolean(EXTRA_ISLAST, isLast);
		args.putInt(EXTRA_POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// getArguments is null for an instance not made by newInstance, and this line would then
		// fail.
		mImageRes = args.getInt(EXTRA_IMAGE);
		mIsLast = args.getBoolean(EXTRA_ISLAST);
		mPosition = args.getInt(EXTRA_POSITION);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.introd_pager_fragment, container, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.introd_page_image);
		imageView.setImageResource(mImageRes);
		// The position is stored as an Integer tag on the image view.
		imageView.setTag(mPosition);
		View start = view.findViewById(R.id.introd_page_start);
		// On other pages the button keeps the visibility and the lack of a click listener it has
		// in the layout.
		if (mIsLast) {
			start.setVisibility(View.VISIBLE);
			start.setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.introd_page_start) {
			MainActivity.launch(mContext);
			// Finishing the host activity means Back from the main screen does not return to the
			// introduction.
			mContext.finish();
		}
	}
}
