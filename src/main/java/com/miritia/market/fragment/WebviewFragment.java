/*
 * Shows the market's web site in a WebView with JavaScript on, and a new WebView is built and
 * loaded each time the view is created. The WebView is destroyed together with the fragment's
 * view.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miritia.market.R;
import com.miritia.market.base.BaseFragment;

/**
 * 网页：在 WebView 中打开市场的网站，链接在本页内打开。
 */
public class WebviewFragment extends BaseFragment {
	public static final String URL = "http://app.market.example/";

	private WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webview_fragment, container, false);
		mWebView = (WebView) view.findViewById(R.id.webview_fragment_web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// With a plain WebViewClient, links are loaded inside this WebView rather than handed to
		// another app.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(URL);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Frees the WebView's resources; it cannot be used afterwards, which is why onCreateView
		// always builds a new one.
		mWebView.destroy();
	}
}
