// Stand-in for ViewPagerIndicator's IconPageIndicator, written from this project's callers:
// setViewPager(ViewPager), notifyDataSetChanged(), setOnPageChangeListener(..). A horizontal row of
// icons, one per page (IconPagerAdapter.getIconResId), that follows the pager: the current page's
// icon is selected and fully opaque, the others are faded; tapping an icon turns to its page.
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class IconPageIndicator extends HorizontalScrollView {

	private static final float UNSELECTED_ALPHA = 0.4f;

	private final LinearLayout mIconsLayout;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	private final ViewPager.OnPageChangeListener mPagerListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			if (mListener != null) {
				mListener.onPageScrolled(position, positionOffset,
						positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			selectIcon(position);
			if (mListener != null) {
				mListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (mListener != null) {
				mListener.onPageScrollStateChanged(state);
			}
		}
	};

	public IconPageIndicator(Context context) {
		this(context, null);
	}

	public IconPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mIconsLayout = new LinearLayout(context);
		mIconsLayout.setOrientation(LinearLayout.HORIZONTAL);
		mIconsLayout.setGravity(Gravity.CENTER_VERTICAL);
		addView(mIconsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT));
	}

	/** Follows this pager (its adapter must implement IconPagerAdapter) and builds the icons. */
	public void setViewPager(ViewPager view) {
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(mPagerListener);
		}
		mViewPager = view;
		if (view != null) {
			view.addOnPageChangeListener(mPagerListener);
		}
		notifyDataSetChanged();
	}

	/** Rebuilds the icons from the pager's adapter. */
	public void notifyDataSetChanged() {
		mIconsLayout.removeAllViews();
		if (mViewPager == null) {
			return;
		}
		PagerAdapter adapter = mViewPager.getAdapter();
		// A pager whose adapter is null or not an IconPagerAdapter leaves the row empty here. The
		// library's IconPageIndicator instead throws: setViewPager raises IllegalStateException
		// for a pager without an adapter, and another adapter type fails its cast to
		// IconPagerAdapter.
		if (!(adapter instanceof IconPagerAdapter)) {
			return;
		}
		IconPagerAdapter iconAdapter = (IconPagerAdapter) adapter;
		int count = iconAdapter.getCount();
		int pad = (int) (4 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			final int page = i;
			ImageView icon = new ImageView(getContext());
			icon.setImageResource(iconAdapter.getIconResId(i));
			icon.setPadding(pad, pad, pad, pad);
			icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mViewPager != null) {
						mViewPager.setCurrentItem(page);
					}
				}
			});
			mIconsLayout.addView(icon, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		int current = mViewPager.getCurrentItem();
		selectIcon(current < count ? current : count - 1);
		requestLayout();
	}

	/** Listener told of the pager's page changes (the indicator is the pager's listener). */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	private void selectIcon(int index) {
		int count = mIconsLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mIconsLayout.getChildAt(i);
			boolean selected = i == index;
			child.setSelected(selected);
			child.setAlpha(selected ? 1f : UNSELECTED_ALPHA);
		}
		if (index >= 0 && index < count) {
			final View child = mIconsLayout.getChildAt(index);
			post(new Runnable() {
				@Override
				public void run() {
					if (child.getParent() == mIconsLayout) {
						smoothScrollTo(child.getLeft()
								- (getWidth() - child.getWidth()) / 2, 0);
					}
				}
			});
		}
	}
}
