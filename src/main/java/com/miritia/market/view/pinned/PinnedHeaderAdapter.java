/*
 * Turns a mixed list of section titles and app entries into rows for a pinned-header list, and
 * keeps each app's download button in step with download broadcasts. setData keeps only title and
 * app entries, in their order, and getView, getItemViewType and isSectionHeader all read that one
 * list by position. A button click goes to onButtonClick, which picks a DownloadManager, installer
 * or launcher call by the app's download status. Broadcasts received between register and
 * unregister go to onDownloadBroadcast, which writes status and sizes into the AppInfo objects
 * held in the list and then redraws the rows.
 */
package com.miritia.market.view.pinned;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.commonlib.utils.AppLauncher;
import com.lib.download.contact.DownloadStatusFormatter;
import com.miritia.market.DownloadManager;
import com.miritia.market.R;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.element.AppData.ItemAdapterInfo;
import com.miritia.market.manager.install.ApkInstallChecker;
import com.miritia.market.view.PinnedListview.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Sections of apps for PinnedHeaderListView: a title row per section (pinned while its apps
 * scroll), then its apps with a download button that follows the download broadcasts between
 * register() and unregister(). getItem gives the AppInfo of an app row, the title String of a
 * header.
 */
public class PinnedHeaderAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedSectionAdapter {

    /**
     * View type ids returned by getItemViewType; ListView requires them to lie in
     * 0..getViewTypeCount()-1, so adding a third row kind also means raising getViewTypeCount.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_APP = 1;

    private final Context context;
    private final LayoutInflater inflater;
    private final ApkInstallChecker installChecker;
    /**
     * Never null: setData assigns a new list rather than clearing this one, and the broadcast
     * loops always walk whichever list is current.
     */
    private List<ItemAdapterInfo> items = new ArrayList<ItemAdapterInfo>();
    /**
     * One receiver per adapter, so unregister removes the same object that register added.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            onDownloadBroadcast(intent);
        }
    };

    public PinnedHeaderAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.installChecker = new ApkInstallChecker(context);
    }

    /** Shows these rows (titles and apps) in their order. */
    public void setData(List<ItemAdapterInfo> data) {
        // A null data list leaves the adapter empty, and entries of any other type are dropped.
        // Positions here can therefore differ from positions in data: with [title, other, app],
        // the app is at position 1.
        items = new ArrayList<ItemAdapterInfo>();
        if (data != null) {
            for (ItemAdapterInfo item : data) {
                if (item.getType() == ItemAdapterInfo.TYPE_TITLE || item.getType() == ItemAdapterInfo.TYPE_APP) {
                    items.add(item);
                }
            }
        }
        // Needed after replacing the list, or the list view would keep showing rows for the old
        // positions.
        notifyDataSetChanged();
    }

    /** Starts following the download broadcasts; pair with unregister. */
    public void register() {
        DownloadManager.registerReceiver(downloadReceiver);
    }

    public void unregister() {
        DownloadManager.unregisterReceiver(downloadReceiver);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing; in range, the result is the
        // entry's getData().
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position).getData();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across setData calls.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two recycling pools, for header rows and app rows, so the convertView passed to getView
        // always comes from the same layout as the row being drawn.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? TYPE_HEADER : TYPE_APP;
    }

    @Override
    public boolean isSectionHeader(int position) {
        // After setData every entry is a title or an app, so any non-title position is an app row.
        return items.get(position).getType() == ItemAdapterInfo.TYPE_TITLE;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected, only app rows.
        return !isSectionHeader(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemAdapterInfo item = items.get(position);
        if (item.getType() == ItemAdapterInfo.TYPE_TITLE) {
            // A recycled header view is reused as is; only its title text is set again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_pinned_header_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.pinned_header_title)).setText(item.getTitle());
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_pinned_app_item, parent, false);
        }
        final AppInfo app = item.getAppInfo();
        ImageView icon = (ImageView) convertView.findViewById(R.id.pinned_app_icon);
        // The placeholder icon shows until the thumbnail has loaded into a recycled view.
        Glide.with(context).load(app.getThumb()).placeholder(R.mipmap.def_special_icon).into(icon);
        ((TextView) convertView.findViewById(R.id.pinned_app_title)).setText(app.getTitle());
        ((TextView) convertView.findViewById(R.id.pinned_app_desc)).setText(app.getDesc());
        ((TextView) convertView.findViewById(R.id.pinned_app_size)).setText(app.getApkSize());
        Button button = (Button) convertView.findViewById(R.id.pinned_app_button);
        // The label is recomputed from the status on every bind, so notifyDataSetChanged after a
        // broadcast refreshes it.
        button.setText(DownloadStatusFormatter.getStatusText(app.getDownloadStatus()));
        // A new listener is set on every bind and captures this row's app, so a recycled button
        // never acts on the app it showed before.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick((Button) v, app);
            }
        });
        return convertView;
    }

    /** Download, pause, resume, install or open, by the app's status. */
    private void onButtonClick(final Button button, AppInfo app) {
        // Statuses 0, 3 and 4 start a download. For example, with status 4 the button shows status
        // 1's text at once; if the download check then answers false, the label goes back to
        // status 4's text.
        switch (app.getDownloadStatus()) {
            case 0:
            case 4:
            case 3:
                // The starting status is copied into a final local so the asynchronous check
                // callback can put the label back.
                final int status = app.getDownloadStatus();
                button.setText(DownloadStatusFormatter.getStatusText(1));
                DownloadManager.getInstance().startDownload(context, app, new DownloadManager.OnCheckDownloadListener() {
                    @Override
                    public void onCheck(boolean canDownload) {
                        if (!canDownload) {
                            button.setText(DownloadStatusFormatter.getStatusText(status));
                        }
                    }
                });
                break;
            case 2:
                // The label switches to status 3's text before pauseDownload is called, without
                // waiting for a broadcast.
                button.setText(DownloadStatusFormatter.getStatusText(3));
                DownloadManager.getInstance().pauseDownload(app);
                break;
            case 5:
                // The APK path comes from DownloadManager.apkFile for this app; the label changes
                // to status 9's text only if installApk returns true.
                if (installChecker.installApk(app, DownloadManager.apkFile(app).getAbsolutePath())) {
                    button.setText(DownloadStatusFormatter.getStatusText(9));
                }
                break;
            case 8:
                // Status 8 opens the installed app by its package name.
                AppLauncher.launchApp(context, app.getPackageName());
                break;
            // Any other status leaves the button and the download as they are.
            default:
                break;
        }
    }

    private void onDownloadBroadcast(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        // A delete broadcast names the app by the appid extra, or -1 if it is missing. Every entry
        // with that id goes back to status 0 with zero sizes and speed, and the rows are redrawn
        // even if nothing matched.
        if (DownloadManager.ACTION_DOWNLOAD_DELETE.equals(intent.getAction())) {
            int appId = intent.getIntExtra("appid", -1);
            for (ItemAdapterInfo item : items) {
                // Entries without an AppInfo are skipped.
                AppInfo app = item.getAppInfo();
                if (app != null && app.getAppId() == appId) {
                    app.setDownloadStatus(0);
                    app.setTotalSize(0);
                    app.setLoadedSize(0);
                    app.setDownloadSpeed(0);
                }
            }
            notifyDataSetChanged();
            return;
        }
        // Any other action carries changed apps under the obj extra. Only the first one is
        // applied, and a missing or empty list is ignored.
        ArrayList<AppInfo> changed = intent.getParcelableArrayListExtra("obj");
        if (changed == null || changed.isEmpty()) {
            return;
        }
        AppInfo update = changed.get(0);
        boolean found = false;
        for (ItemAdapterInfo item : items) {
            AppInfo app = item.getAppInfo();
            // Matching is by APK URL here, not by app id, and every entry with that URL is
            // updated, duplicates included.
            if (app != null && app.getApkUrl() != null && app.getApkUrl().equals(update.getApkUrl())) {
                app.setDownloadStatus(update.getDownloadStatus());
                app.setTotalSize(update.getTotalSize());
                app.setLoadedSize(update.getLoadedSize());
                app.setDownloadSpeed(update.getDownloadSpeed());
                found = true;
            }
        }
        // Rows are redrawn only when at least one entry changed.
        if (found) {
            notifyDataSetChanged();
        }
    }
}
