package com.miritia.market.model.listener;

import com.miritia.market.coustomview.ObservableScrollView;

/** Told of every scroll of an ObservableScrollView. */
public interface ObservableScrollListener {
	void onScrollChanged(ObservableScrollView view, int x, int y, int oldX, int oldY);
}
