package com.miritia.market.model;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.miritia.market.R;

/**
 * EmptyViewManager under the names the newer screens use: setStyle/setEmptyStyle for setType,
 * setEmptyText for the no-data text, the retry listeners, and a click on the no-data text.
 */
public class EmptyStateView extends EmptyViewManager {

	private final Context context;
	private final View container;
	private final View contentView;
	private View.OnClickListener emptyClickListener;

	public EmptyStateView(Context context, View contentView) {
		super(context, contentView);
		this.context = context;
		this.container = null;
		this.contentView = contentView;
	}

	public EmptyStateView(View container, View contentView) {
		super(container, contentView);
		this.context = contentView != null ? contentView.getContext() : container.getContext();
		this.container = container;
		this.contentView = contentView;
	}

	public void setStyle(EmptyStyle style) {
		setType(style);
		if (style == EmptyStyle.EmptyStyle_NODATA && emptyClickListener != null) {
			View noData = findPlaceholder(R.id.empty_nodata_text);
			if (noData != null) {
				noData.setOnClickListener(emptyClickListener);
			}
		}
	}

	public void setEmptyStyle(EmptyStyle style) {
		setStyle(style);
	}

	public void setEmptyText(String text) {
		setNoDataDefault(text);
	}

	/** Called when the no-data text is tapped. */
	public void setOnEmptyClickListener(View.OnClickListener listener) {
		emptyClickListener = listener;
	}

	/** Called when the retry button of the failed state is tapped. */
	public void setOnRetryClickListener(final View.OnClickListener listener) {
		setEmptyInterface(new EmptyInterface() {
			@Override
			public void doRetry() {
				listener.onClick(null);
			}
		});
	}

	public void setListener(EmptyInterface listener) {
		setEmptyInterface(listener);
	}

	public void setOnRetryListener(EmptyInterface listener) {
		setEmptyInterface(listener);
	}

	public void setRetryListener(EmptyInterface listener) {
		setEmptyInterface(listener);
	}

	/** A view of the placeholder, looked up where EmptyViewManager puts it. */
	private View findPlaceholder(int id) {
		if (contentView != null && contentView.getParent() instanceof ViewGroup) {
			View v = ((ViewGroup) contentView.getParent()).findViewById(id);
			if (v != null) {
				return v;
			}
		}
		if (container != null) {
			View v = container.findViewById(id);
			if (v != null) {
				return v;
			}
		}
		if (context instanceof Activity) {
			return ((Activity) context).findViewById(id);
		}
		return null;
	}
}
