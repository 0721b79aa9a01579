/*
 * A ScrollView that passes every scroll position change, new and old coordinates, to one optional
 * listener.
 */
package com.miritia.market.coustomview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.miritia.market.model.listener.ObservableScrollListener;

/** ScrollView that reports each scroll position change to its listener. */
public class ObservableScrollView extends ScrollView {

	/**
	 * There is one listener: setting it replaces the previous one, and null stops the reports.
	 */
	private ObservableScrollListener scrollViewListener;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ObservableScrollListener listener) {
		scrollViewListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		// The superclass runs first, then the listener receives this view with the new and old
		// positions.
		super.onScrollChanged(x, y, oldX, oldY);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
		}
	}
}
