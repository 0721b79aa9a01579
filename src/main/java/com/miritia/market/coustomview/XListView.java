package com.miritia.market.coustomview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miritia.market.R;

/**
 * ListView with pull-down-to-refresh and load-more.
 * <p>
 * A header above the first row grows while the list, scrolled to its top, is pulled down; let go
 * past the header's full height it calls {@link IXListViewListener#onRefresh()} and stays open
 * until {@link #stopRefresh()}. A footer after the last row calls
 * {@link IXListViewListener#onLoadMore()} when it is tapped or when the user scrolls the list
 * to its end; it shows a spinner until {@link #stopLoadMore()}. Both are off when disabled with
 * setPullRefreshEnable / setPullLoadEnable (pull refresh is on, load-more off by default).
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		/** the header was let go fully open, or manualRefresh() was called */
		void onRefresh();

		/** the footer was tapped or the list scrolled to its end */
		void onLoadMore();

		/** the user started pulling the header down */
		void onStartPullDown();
	}

	/** pull distance : header growth */
	private static final float OFFSET_RADIO = 1.8f;
	private static final int RESET_DURATION = 250;

	private static final int HEADER_NORMAL = 0;
	private static final int HEADER_READY = 1;
	private static final int HEADER_REFRESHING = 2;

	private IXListViewListener mListViewListener;
	private OnScrollListener mScrollListener;

	private LinearLayout mHeaderView;
	/** holds the header's content; its height is the part of the header on show */
	private View mHeaderContainer;
	private View mHeaderContent;
	private TextView mHeaderArrow;
	private ProgressBar mHeaderProgressBar;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private int mHeaderContentHeight;
	private int mHeaderState = -1;
	private ValueAnimator mHeaderAnimator;

	private View mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterHint;
	private boolean mFooterAdded;

	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;

	private float mLastY = -1;
	private boolean mPullStarted;
	/** part of a pull step smaller than one pixel, carried to the next move */
	private float mPullRemainder;
	private int mScrollState = SCROLL_STATE_IDLE;

	private String mRefreshTimeString;
	private long mRefreshTimeMillis;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContainer = mHeaderView.findViewById(R.id.xlistview_header_container);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (TextView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = (ProgressBar) mHeaderView
				.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderContentHeight = mHeaderContent.getLayoutParams().height;
		if (mHeaderContentHeight <= 0) {
			mHeaderContentHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		}
		setVisibleHeight(0);
		setHeaderState(HEADER_NORMAL);
		addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = (ProgressBar) mFooterView
				.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooterContent.setVisibility(View.GONE);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added once, here, so that it stays after any footer of the caller.
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	/** Turns pull-down refresh on or off. */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable && !mPullRefreshing) {
			setVisibleHeight(0);
		} else {
			setVisibleHeight(getVisibleHeight());
		}
	}

	/** Turns load-more (footer) on or off; turning it on ends a pending load-more state. */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mPullLoading = false;
		if (enable) {
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterLoading(false);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	/** Turns both pull refresh and load-more on or off. */
	public void setPullEnable(boolean enable) {
		setPullRefreshEnable(enable);
		setPullLoadEnable(enable);
	}

	/** Ends the refresh: the header closes. */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(HEADER_NORMAL);
			resetHeaderHeight();
		}
	}

	/** Ends the load-more: the footer shows its hint again. */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterLoading(false);
		}
	}

	/** Shows time as the last refresh time in the header. */
	public void setRefreshTime(String time) {
		mRefreshTimeString = time;
		mRefreshTimeMillis = System.currentTimeMillis();
		mHeaderTime.setText(time);
	}

	/** Shows the time since the last refresh ("5分钟前") in the header. */
	public void calculateTime() {
		if (mRefreshTimeMillis <= 0) {
			if (mRefreshTimeString == null) {
				mHeaderTime.setText("暂无");
			}
			return;
		}
		long minutes = (System.currentTimeMillis() - mRefreshTimeMillis) / 60000L;
		String text;
		if (minutes < 1) {
			text = "刚刚";
		} else if (minutes < 60) {
			text = minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			text = (minutes / 60) + "小时前";
		} else {
			text = (minutes / (24 * 60)) + "天前";
		}
		mHeaderTime.setText(text);
	}

	/** Opens the header and refreshes as if the user had pulled it down. */
	public void manualRefresh() {
		if (mPullRefreshing) {
			return;
		}
		if (mEnablePullRefresh) {
			cancelHeaderAnimation();
			setSelection(0);
			calculateTime();
			setVisibleHeight(mHeaderContentHeight);
			mPullRefreshing = true;
			setHeaderState(HEADER_REFRESHING);
		}
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startRefresh() {
		mPullRefreshing = true;
		setHeaderState(HEADER_REFRESHING);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading || mPullRefreshing) {
			return;
		}
		mPullLoading = true;
		setFooterLoading(true);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	// ---------------------------------------------------------------- touch

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mPullStarted = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getVisibleHeight() > 0 || deltaY > 0)) {
				if (!mPullStarted && deltaY > 0) {
					mPullStarted = true;
					cancelHeaderAnimation();
					if (!mPullRefreshing && mListViewListener != null) {
						mListViewListener.onStartPullDown();
					}
				}
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			}
			break;
		default:
			mLastY = -1;
			mPullStarted = false;
			if (ev.getAction() == MotionEvent.ACTION_UP && mEnablePullRefresh
					&& !mPullRefreshing && getFirstVisiblePosition() == 0
					&& getVisibleHeight() > mHeaderContentHeight) {
				startRefresh();
			}
			resetHeaderHeight();
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void updateHeaderHeight(float delta) {
		float total = delta + mPullRemainder;
		int step = (int) total;
		mPullRemainder = total - step;
		setVisibleHeight(step + getVisibleHeight());
		if (!mPullRefreshing) {
			setHeaderState(getVisibleHeight() > mHeaderContentHeight ? HEADER_READY
					: HEADER_NORMAL);
		}
		// keep the header on top while it is being pulled
		setSelection(0);
	}

	/** Closes the header, or brings it back to its full height while refreshing. */
	private void resetHeaderHeight() {
		int height = getVisibleHeight();
		if (height == 0) {
			return;
		}
		if (mPullRefreshing && height <= mHeaderContentHeight) {
			return;
		}
		int finalHeight = mPullRefreshing ? mHeaderContentHeight : 0;
		cancelHeaderAnimation();
		mHeaderAnimator = ValueAnimator.ofInt(height, finalHeight);
		mHeaderAnimator.setDuration(RESET_DURATION);
		mHeaderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setVisibleHeight((Integer) animation.getAnimatedValue());
			}
		});
		mHeaderAnimator.start();
	}

	private void cancelHeaderAnimation() {
		if (mHeaderAnimator != null) {
			mHeaderAnimator.cancel();
			mHeaderAnimator = null;
		}
	}

	private int getVisibleHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	/**
	 * Sets the container's height (the header row wraps it: a list measures a row of height 0
	 * unbounded); the content is hidden while the header is closed or pull refresh is off.
	 */
	private void setVisibleHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		lp.height = height;
		mHeaderContainer.setLayoutParams(lp);
		mHeaderContent.setVisibility(height > 0 && mEnablePullRefresh ? View.VISIBLE : View.INVISIBLE);
	}

	private void setHeaderState(int state) {
		if (state == mHeaderState) {
			return;
		}
		switch (state) {
		case HEADER_READY:
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderArrow.setRotation(180f);
			mHeaderProgressBar.setVisibility(View.GONE);
			mHeaderHint.setText("松开刷新数据");
			break;
		case HEADER_REFRESHING:
			mHeaderArrow.setVisibility(View.GONE);
			mHeaderProgressBar.setVisibility(View.VISIBLE);
			mHeaderHint.setText("正在刷新...");
			break;
		default:
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderArrow.setRotation(0f);
			mHeaderProgressBar.setVisibility(View.GONE);
			mHeaderHint.setText("下拉刷新");
			break;
		}
		mHeaderState = state;
	}

	private void setFooterLoading(boolean loading) {
		mFooterProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		mFooterHint.setText(loading ? "正在加载..." : "查看更多");
	}

	// ---------------------------------------------------------------- scrolling

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		if (scrollState == SCROLL_STATE_IDLE && isLastRowVisible()) {
			startLoadMore();
		}
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Only scrolling by the user loads more: layout passes also report onScroll and must not
		// start a new load after a failed one.
		if (mScrollState != SCROLL_STATE_IDLE && isLastRowVisible()) {
			startLoadMore();
		}
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/** The footer (the last row) is on screen and there is at least one data row. */
	private boolean isLastRowVisible() {
		int total = getCount();
		int dataCount = total - getHeaderViewsCount() - getFooterViewsCount();
		return dataCount > 0 && getChildCount() > 0 && getLastVisiblePosition() >= total - 1;
	}

	// ---------------------------------------------------------------- the newer screens' names

	/** The listener of the newer screens; they are told nothing of the pull itself. */
	public interface XListViewListener extends IXListViewListener {
		@Override
		default void onStartPullDown() {
		}

		/** a load-more has been taken in */
		default void onLoadDone() {
		}

		/** a load has finished */
		default void onLoadFinished() {
		}
	}

	/** Ends a refresh and a load-more. */
	public void stopLoading() {
		stopRefresh();
		stopLoadMore();
	}

	public void loadDone() {
		stopLoadMore();
	}

	public void refreshDone() {
		stopRefresh();
	}

	public void finishRefreshing() {
		stopRefresh();
	}
}
