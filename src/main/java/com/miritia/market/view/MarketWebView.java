/*
 * Every constructor calls init after super, so a view inflated from XML or made in code gets the
 * same settings: JavaScript, UTF-8 text, wide viewport with overview mode, single-column layout
 * and no scrollbars.
 */
package com.miritia.market.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView for the market's articles: JavaScript on, pages fitted to the screen width, links
 * opened inside the view itself.
 */
public class MarketWebView extends WebView {

    public MarketWebView(Context context) {
        super(context);
        init();
    }

    public MarketWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MarketWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // Each clicked link is loaded in this same view, and returning true tells the WebView the
        // load has been handled here.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    /** Shows an HTML fragment (the article's body) in UTF-8. */
    public void loadHtml(String html) {
        // A null html shows an empty page instead of failing.
        loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);
    }
}
