package com.miritia.market.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritia.market.R;

/**
 * Switches a screen between its content and the state layout (R.layout.empty_layout) that
 * BaseActivity / BaseFragment add to the container just before creating this: the content shown
 * ({@link LoadState#LOAD_STATE_COMPLETE}), loading, a retry prompt whose button calls
 * {@link OnRetry#onReload()}, or an empty message.
 */
public class StateViewController {

	public interface OnRetry {
		void onReload();
	}

	private final View contentView;
	private View stateLayout;
	private View loadingLayout;
	private View retryLayout;
	private TextView retryText;
	private View retryButton;
	private View emptyLayout;
	private TextView emptyText;
	private OnRetry onRetry;
	private int state = LoadState.LOAD_STATE_COMPLETE;

	public StateViewController(ViewGroup container, View contentView) {
		this.contentView = contentView;
		// the state layout added last to the container
		for (int i = container.getChildCount() - 1; i >= 0 && stateLayout == null; i--) {
			if (container.getChildAt(i).getId() == R.id.state_layout) {
				stateLayout = container.getChildAt(i);
			}
		}
		if (stateLayout == null) {
			stateLayout = container.findViewById(R.id.state_layout);
		}
		ViewGroup.LayoutParams lp = stateLayout.getLayoutParams();
		if (lp != null) {
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			stateLayout.setLayoutParams(lp);
		}
		loadingLayout = stateLayout.findViewById(R.id.state_loading_layout);
		retryLayout = stateLayout.findViewById(R.id.state_retry_layout);
		retryText = (TextView) stateLayout.findViewById(R.id.state_retry_text);
		retryButton = stateLayout.findViewById(R.id.state_retry_button);
		emptyLayout = stateLayout.findViewById(R.id.state_empty_layout);
		emptyText = (TextView) stateLayout.findViewById(R.id.state_empty_text);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onRetry != null) {
					setState(LoadState.LOAD_STATE_LOADING);
					onRetry.onReload();
				}
			}
		});
		show(state);
	}

	public void setOnRetryListener(OnRetry onRetry) {
		this.onRetry = onRetry;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
		show(state);
	}

	/** Like setState, with msg as the text of the retry or empty prompt. */
	public void setState(int state, String msg) {
		if (msg != null) {
			if (state == LoadState.LOAD_STATE_EMPTY) {
				emptyText.setText(msg);
			} else {
				retryText.setText(msg);
			}
		}
		setState(state);
	}

	private void show(int state) {
		boolean complete = state == LoadState.LOAD_STATE_COMPLETE;
		if (contentView != null) {
			contentView.setVisibility(complete ? View.VISIBLE : View.GONE);
		}
		stateLayout.setVisibility(complete ? View.GONE : View.VISIBLE);
		loadingLayout.setVisibility(state == LoadState.LOAD_STATE_LOADING ? View.VISIBLE : View.GONE);
		retryLayout.setVisibility(state == LoadState.LOAD_STATE_RETRYLOADNING ? View.VISIBLE : View.GONE);
		emptyLayout.setVisibility(state == LoadState.LOAD_STATE_EMPTY ? View.VISIBLE : View.GONE);
	}
}
