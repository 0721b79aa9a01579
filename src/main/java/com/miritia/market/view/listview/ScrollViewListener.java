package com.miritia.market.view.listview;

import com.miritia.market.model.listener.ObservableScrollListener;

/**
 * Listener of coustomview.ObservableScrollView's scrolling (onScrollChanged), under the name the
 * newer screens use.
 */
public interface ScrollViewListener extends ObservableScrollListener {
}
