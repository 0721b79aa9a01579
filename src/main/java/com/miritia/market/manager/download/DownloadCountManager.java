package com.miritia.market.manager.download;

import android.view.View;
import android.widget.TextView;

import com.miritia.market.broadcast.BCDownloadCounter;
import com.miritia.market.io.db.AppDownloadDao;

/**
 * Keeps a badge showing how many downloads are unfinished: bound to a TextView, it shows the count
 * now and again after every download-count broadcast, and hides itself at 0. Each screen gets its own
 * (getInstance) and unbinds or releases it when it goes.
 */
public class DownloadCountManager implements BCDownloadCounter.LocalReceiver.CountListener {

    private TextView countView;
    private BCDownloadCounter.LocalReceiver receiver;

    public static DownloadCountManager getInstance() {
        return new DownloadCountManager();
    }

    public void bindCountView(TextView view) {
        unbind();
        countView = view;
        receiver = BCDownloadCounter.registerLocalReceiver();
        receiver.setListener(this);
        onCount(AppDownloadDao.getInstance().getDownloadingCount());
    }

    @Override
    public void onCount(int count) {
        if (countView == null) {
            return;
        }
        if (count > 0) {
            countView.setText(String.valueOf(count));
            countView.setVisibility(View.VISIBLE);
        } else {
            countView.setVisibility(View.GONE);
        }
    }

    public void unbind() {
        if (receiver != null) {
            BCDownloadCounter.unregisterLocalReceiver(receiver);
            receiver = null;
        }
        countView = null;
    }

    public void release() {
        unbind();
    }
}
