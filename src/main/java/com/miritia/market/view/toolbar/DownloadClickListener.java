package com.miritia.market.view.toolbar;

import android.view.View;

import com.miritia.market.activity.ManagerDLActivity;

/**
 * Download item of MarketToolBar: opens the download manager (downloading and finished apps).
 */
public class DownloadClickListener implements View.OnClickListener {

    private final MarketToolBar toolBar;

    public DownloadClickListener(MarketToolBar toolBar) {
        this.toolBar = toolBar;
    }

    @Override
    public void onClick(View v) {
        ManagerDLActivity.start(toolBar.getContext());
    }
}
