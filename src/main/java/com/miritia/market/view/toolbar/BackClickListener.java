package com.miritia.market.view.toolbar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/**
 * Back item of MarketToolBar: goes back from the screen the toolbar is on, as the back key does.
 */
public class BackClickListener implements View.OnClickListener {

    private final MarketToolBar toolBar;

    public BackClickListener(MarketToolBar toolBar) {
        this.toolBar = toolBar;
    }

    @Override
    public void onClick(View v) {
        Activity activity = findActivity(toolBar.getContext());
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
