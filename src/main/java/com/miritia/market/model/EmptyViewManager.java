package com.miritia.market.model;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miritia.market.R;

/**
 * Shows a loading, no-data or retry placeholder instead of a content view (a list, a grid or a
 * layout).
 * <p>
 * The placeholder takes the place of the content view in its parent (same layout params) while
 * the content is hidden; when the content's parent cannot hold a second child (a ScrollView, an
 * AdapterView) it is laid over the container view instead. Built with an Activity and no content
 * view, it covers the activity's content below the title bar. EmptyStyle_NORMAL shows the
 * content again and hides the placeholder. A tap on the retry view calls
 * {@link EmptyInterface#doRetry()}.
 */
public class EmptyViewManager {

	public interface EmptyInterface {
		void doRetry();
	}

	public enum EmptyStyle {
		/** content shown, placeholder hidden */
		EmptyStyle_NORMAL,
		/** spinner while the first data is loading */
		EmptyStyle_LOADING,
		/** the request worked but returned nothing */
		EmptyStyle_NODATA,
		/** the request failed: message and a retry button */
		EmptyStyle_RETRY
	}

	private Context mContext;
	private View mContainer;
	private View mContentView;

	private View mEmptyView;
	private View mLoadingLayout;
	private View mRetryLayout;
	private TextView mRetryTextView;
	private TextView mRetryButton;
	private TextView mNoDataTextView;
	private boolean mOverActivity;
	/** laid over its host instead of taking the content's place */
	private boolean mOverlay;

	private EmptyInterface mEmptyInterface;
	private EmptyStyle mType = EmptyStyle.EmptyStyle_NORMAL;

	private String mNoDataString = "暂无数据";
	private String mRetryString = "加载失败，请检查网络后重试";
	private String mButtonString = "重新加载";

	/**
	 * @param context an Activity; with a null content view the placeholder covers the activity's
	 *            content
	 * @param contentView the view to hide while the placeholder is shown, or null
	 */
	public EmptyViewManager(Context context, View contentView) {
		mContext = context;
		mContentView = contentView;
	}

	/**
	 * @param container the layout holding the content view (used when the placeholder cannot
	 *            take the content's place)
	 * @param contentView the list, grid or layout to hide while the placeholder is shown
	 */
	public EmptyViewManager(View container, View contentView) {
		mContainer = container;
		mContentView = contentView;
		if (contentView != null) {
			mContext = contentView.getContext();
		} else if (container != null) {
			mContext = container.getContext();
		}
	}

	public void setEmptyInterface(EmptyInterface emptyInterface) {
		mEmptyInterface = emptyInterface;
	}

	/** Text shown for EmptyStyle_NODATA. */
	public void setNoDataDefault(String noData) {
		mNoDataString = noData;
		if (mNoDataTextView != null) {
			mNoDataTextView.setText(noData);
		}
	}

	/** Message shown for EmptyStyle_RETRY. */
	public void setRetryStringDefault(String retry) {
		mRetryString = retry;
		if (mRetryTextView != null) {
			mRetryTextView.setText(retry);
		}
	}

	/** Label of the retry button. */
	public void setButtonStringDefault(String button) {
		mButtonString = button;
		if (mRetryButton != null) {
			mRetryButton.setText(button);
		}
	}

	public void setType(EmptyStyle type) {
		if (type == null) {
			type = EmptyStyle.EmptyStyle_NORMAL;
		}
		mType = type;
		if (type == EmptyStyle.EmptyStyle_NORMAL) {
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.GONE);
			}
			if (mContentView != null) {
				mContentView.setVisibility(View.VISIBLE);
			}
			return;
		}
		if (!attach()) {
			return;
		}
		mLoadingLayout.setVisibility(type == EmptyStyle.EmptyStyle_LOADING ? View.VISIBLE
				: View.GONE);
		mRetryLayout.setVisibility(type == EmptyStyle.EmptyStyle_RETRY ? View.VISIBLE
				: View.GONE);
		mNoDataTextView.setVisibility(type == EmptyStyle.EmptyStyle_NODATA ? View.VISIBLE
				: View.GONE);
		if (mContentView != null) {
			mContentView.setVisibility(View.GONE);
		}
		mEmptyView.setVisibility(View.VISIBLE);
		if (mOverlay) {
			mEmptyView.bringToFront();
		}
		if (mOverActivity) {
			placeBelowTitle();
		}
	}

	/** Inflates the placeholder and puts it into the layout the first time it is needed. */
	private boolean attach() {
		if (mEmptyView != null) {
			return true;
		}
		if (mContext == null) {
			return false;
		}
		ViewGroup host = null;
		int index = -1;
		ViewGroup.LayoutParams params = null;

		if (mContentView != null && mContentView.getParent() instanceof ViewGroup
				&& canHoldSibling((ViewGroup) mContentView.getParent())) {
			host = (ViewGroup) mContentView.getParent();
			index = host.indexOfChild(mContentView) + 1;
			params = copyLayoutParams(mContentView.getLayoutParams());
		} else if (mContainer instanceof ViewGroup && mContainer != mContentView
				&& canHoldSibling((ViewGroup) mContainer)) {
			host = (ViewGroup) mContainer;
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		} else if (mContext instanceof Activity) {
			View content = ((Activity) mContext).findViewById(android.R.id.content);
			if (content instanceof ViewGroup) {
				host = (ViewGroup) content;
				params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				mOverActivity = true;
			}
		}
		if (host == null) {
			return false;
		}

		mEmptyView = LayoutInflater.from(mContext).inflate(R.layout.emptyview_layout, host,
				false);
		mLoadingLayout = mEmptyView.findViewById(R.id.empty_loading_layout);
		mRetryLayout = mEmptyView.findViewById(R.id.empty_retry_layout);
		mRetryTextView = (TextView) mEmptyView.findViewById(R.id.empty_retry_text);
		mRetryButton = (TextView) mEmptyView.findViewById(R.id.empty_retry_button);
		mNoDataTextView = (TextView) mEmptyView.findViewById(R.id.empty_nodata_text);
		mRetryTextView.setText(mRetryString);
		mRetryButton.setText(mButtonString);
		mNoDataTextView.setText(mNoDataString);

		View.OnClickListener retryListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mType == EmptyStyle.EmptyStyle_RETRY && mEmptyInterface != null) {
					mEmptyInterface.doRetry();
				}
			}
		};
		mRetryLayout.setOnClickListener(retryListener);
		mRetryButton.setOnClickListener(retryListener);
		// The placeholder keeps taps away from whatever lies under it.
		mEmptyView.setClickable(true);

		if (index >= 0) {
			host.addView(mEmptyView, index, params);
		} else {
			mOverlay = true;
			host.addView(mEmptyView, params);
		}
		return true;
	}

	/** Parents that take only one child or manage their children through an adapter. */
	private static boolean canHoldSibling(ViewGroup parent) {
		return !(parent instanceof AdapterView) && !(parent instanceof ScrollView)
				&& !(parent instanceof HorizontalScrollView)
				&& !(parent instanceof android.support.v4.view.ViewPager)
				&& !(parent instanceof android.support.v4.widget.NestedScrollView);
	}

	private static ViewGroup.LayoutParams copyLayoutParams(ViewGroup.LayoutParams source) {
		if (source instanceof RelativeLayout.LayoutParams) {
			return new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) source);
		}
		if (source instanceof LinearLayout.LayoutParams) {
			return new LinearLayout.LayoutParams((LinearLayout.LayoutParams) source);
		}
		if (source instanceof FrameLayout.LayoutParams) {
			return new FrameLayout.LayoutParams((FrameLayout.LayoutParams) source);
		}
		if (source instanceof ViewGroup.MarginLayoutParams) {
			return new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) source);
		}
		if (source != null) {
			return new ViewGroup.LayoutParams(source);
		}
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Over an activity the placeholder starts under the title bar (R.id.titleview), so the back
	 * button there stays usable.
	 */
	private void placeBelowTitle() {
		final View title = ((Activity) mContext).findViewById(R.id.titleview);
		if (title == null) {
			return;
		}
		mEmptyView.post(new Runnable() {
			@Override
			public void run() {
				if (title.getVisibility() != View.VISIBLE
						|| !(mEmptyView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
						|| !(mEmptyView.getParent() instanceof View)) {
					return;
				}
				int[] titleLocation = new int[2];
				int[] hostLocation = new int[2];
				title.getLocationInWindow(titleLocation);
				((View) mEmptyView.getParent()).getLocationInWindow(hostLocation);
				int top = titleLocation[1] + title.getHeight() - hostLocation[1];
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mEmptyView
						.getLayoutParams();
				if (top > 0 && lp.topMargin != top) {
					lp.topMargin = top;
					mEmptyView.setLayoutParams(lp);
				}
			}
		});
	}
}
