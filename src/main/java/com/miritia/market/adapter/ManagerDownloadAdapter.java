/*
 * Backs an expandable list whose groups are a list of lists: index 0 holds apps still downloading
 * and index 1 finished ones. getChildView draws either the plain details or a progress block
 * depending on each app's download status, and wires the row's action and delete buttons to
 * DownloadManager. While registered through registerReceivers, onDownloadBroadcast applies delete
 * and progress broadcasts to the same AppInfo objects in place and redraws. A download in group 0
 * that reaches status 5 or 9 moves to the top of group 1. unregisterReceivers stops these updates.
 */
package com.miritia.market.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.commonlib.utils.AppLauncher;
import com.commonlib.utils.FormatUtils;
import com.lib.download.contact.DownloadStatusFormatter;
import com.miritia.market.DownloadManager;
import com.miritia.market.R;
import com.miritia.market.broadcast.BCDownloadCounter;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.manager.install.ApkInstallChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * The download manager's two groups, 0 downloading and 1 downloaded: each app with its progress or
 * size, a button that pauses, resumes, installs or opens it, and a delete button. Between
 * registerReceivers and unregisterReceivers the rows follow the download broadcasts; a finished
 * download moves to the downloaded group.
 */
public class ManagerDownloadAdapter extends BaseExpandableListAdapter {

    /**
     * Titles for groups 0 and 1; getGroupView shows an empty title for any further group.
     */
    private static final String[] GROUP_TITLES = {"正在下载", "已下载"};

    private final Context context;
    private final LayoutInflater inflater;
    private final ApkInstallChecker installChecker;
    /**
     * Shared with the caller: setGroups keeps the given list itself, and delete clicks and
     * broadcasts remove and move items inside it.
     */
    private List<List<AppInfo>> groups = new ArrayList<List<AppInfo>>();

    /**
     * Forwards each broadcast to onDownloadBroadcast; keeping one instance lets registration and
     * unregistration refer to the same receiver.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            onDownloadBroadcast(intent);
        }
    };

    public ManagerDownloadAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Used by the install case of onButtonClick.
        this.installChecker = new ApkInstallChecker(context);
    }

    /** Group 0 the downloading apps, group 1 the downloaded ones. */
    public void setGroups(List<List<AppInfo>> groups) {
        // null becomes an empty outer list, which also makes onDownloadBroadcast ignore every
        // broadcast until real groups arrive.
        this.groups = groups == null ? new ArrayList<List<AppInfo>>() : groups;
        notifyDataSetChanged();
    }

    public void registerReceivers() {
        DownloadManager.registerReceiver(downloadReceiver);
    }

    public void unregisterReceivers() {
        DownloadManager.unregisterReceiver(downloadReceiver);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // groupPosition must be below getGroupCount().
        return groups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Child ids are positions, which change after a delete or a move between groups, so the
        // ids are not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_download_group, parent, false);
        }
        // Example: group 1 holding three apps shows 已下载(3).
        String title = groupPosition < GROUP_TITLES.length ? GROUP_TITLES[groupPosition] : "";
        ((TextView) convertView.findViewById(R.id.download_group_title))
                .setText(title + "(" + getChildrenCount(groupPosition) + ")");
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_app_item, parent, false);
        }
        final AppInfo app = groups.get(groupPosition).get(childPosition);
        Glide.with(context).load(app.getThumb()).placeholder(R.mipmap.def_special_icon)
                .into((ImageView) convertView.findViewById(R.id.item_icon));
        ((TextView) convertView.findViewById(R.id.item_title)).setText(app.getTitle());
        ((TextView) convertView.findViewById(R.id.item_desc)).setText(app.getDesc());
        ((TextView) convertView.findViewById(R.id.item_size)).setText(app.getApkSize());
        View normal = convertView.findViewById(R.id.item_layout_normal);
        View progressLayout = convertView.findViewById(R.id.item_layout_progress);
        int status = app.getDownloadStatus();
        // Statuses 1, 2, 3 and 7 show the progress block instead of the normal description and
        // size.
        boolean loading = status == 1 || status == 2 || status == 3 || status == 7;
        normal.setVisibility(loading ? View.GONE : View.VISIBLE);
        progressLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.item_progress);
            // Guarded against a zero total. Example: 512 loaded of 2048 gives 512*100/2048 = 25;
            // multiplying first matters because 512/2048 in integer division would give 0.
            bar.setProgress(app.getTotalSize() > 0 ? (int) (app.getLoadedSize() * 100 / app.getTotalSize()) : 0);
            ((TextView) convertView.findViewById(R.id.item_loadsize)).setText(
                    FormatUtils.formatSize(app.getLoadedSize()) + "/" + FormatUtils.formatSize(app.getTotalSize()));
            ((TextView) convertView.findViewById(R.id.item_speed)).setText(
                    FormatUtils.formatSpeed(app.getDownloadSpeed()) + "/S");
            // Status 3 is the only loading status that hides the speed and shows item_pause_desc
            // instead.
            convertView.findViewById(R.id.item_speed).setVisibility(status == 3 ? View.GONE : View.VISIBLE);
            convertView.findViewById(R.id.item_pause_desc).setVisibility(status == 3 ? View.VISIBLE : View.GONE);
        }
        Button button = (Button) convertView.findViewById(R.id.item_button);
        button.setText(DownloadStatusFormatter.getStatusText(status));
        // Focusable buttons inside a list row stop the row itself from taking clicks, so both
        // buttons are made unfocusable.
        button.setFocusable(false);
        // A new listener is set on each bind because a recycled row must act on the app it now
        // shows, not the one it showed before.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick((Button) v, app);
            }
        });
        View delete = convertView.findViewById(R.id.item_delete);
        delete.setVisibility(View.VISIBLE);
        delete.setFocusable(false);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the task, removes the same object from the group it was drawn in,
                // redraws, and sends BCDownloadCounter's download broadcast.
                DownloadManager.getInstance().deleteTask(app);
                groups.get(groupPosition).remove(app);
                notifyDataSetChanged();
                BCDownloadCounter.sendDownloadBroadcast();
            }
        });
        return convertView;
    }

    private void onButtonClick(final Button button, AppInfo app) {
        final int status = app.getDownloadStatus();
        switch (status) {
            case 0:
            case 3:
            case 4:
                // The label switches to status 1's text at once; if the check reports that the
                // download cannot start, the old status's label is restored.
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
            case 1:
            case 2:
            case 7:
                // Statuses 1, 2 and 7 pause; the label shows status 3's text without waiting for a
                // broadcast.
                button.setText(DownloadStatusFormatter.getStatusText(3));
                DownloadManager.getInstance().pauseDownload(app);
                break;
            case 5:
                // Installs from the file DownloadManager.apkFile names; the label changes to
                // status 9's text only when installApk returns true.
                if (installChecker.installApk(app, DownloadManager.apkFile(app).getAbsolutePath())) {
                    button.setText(DownloadStatusFormatter.getStatusText(9));
                }
                break;
            case 8:
                // Status 8 opens the installed app by package name; any other status does nothing.
                AppLauncher.launchApp(context, app.getPackageName());
                break;
            default:
                break;
        }
    }

    private void onDownloadBroadcast(Intent intent) {
        // Also returns while there are no groups, so broadcasts that arrive before setGroups are
        // dropped.
        if (intent == null || intent.getAction() == null || groups.isEmpty()) {
            return;
        }
        if (DownloadManager.ACTION_DOWNLOAD_DELETE.equals(intent.getAction())) {
            // Removes every row with a matching appId from all groups; walking backwards keeps the
            // remaining indices valid while removing. A missing extra gives -1.
            int appId = intent.getIntExtra("appid", -1);
            for (List<AppInfo> group : groups) {
                for (int i = group.size() - 1; i >= 0; i--) {
                    if (group.get(i).getAppId() == appId) {
                        group.remove(i);
                    }
                }
            }
            notifyDataSetChanged();
            return;
        }
        // Any other action is read as a progress update carrying a list under obj; only its first
        // element is applied.
        ArrayList<AppInfo> changed = intent.getParcelableArrayListExtra("obj");
        if (changed == null || changed.isEmpty()) {
            return;
        }
        AppInfo update = changed.get(0);
        for (int g = 0; g < groups.size(); g++) {
            List<AppInfo> group = groups.get(g);
            for (int i = 0; i < group.size(); i++) {
                AppInfo app = group.get(i);
                // Rows are matched by apk URL, and rows without one never match. The first match
                // takes the new status, sizes and speed on its existing object, so the next
                // getChildView draws them.
                if (app.getApkUrl() != null && app.getApkUrl().equals(update.getApkUrl())) {
                    app.setDownloadStatus(update.getDownloadStatus());
                    app.setTotalSize(update.getTotalSize());
                    app.setLoadedSize(update.getLoadedSize());
                    app.setDownloadSpeed(update.getDownloadSpeed());
                    int status = update.getDownloadStatus();
                    // a finished download moves to the downloaded group
                    if (g == 0 && (status == 5 || status == 9) && groups.size() > 1) {
                        group.remove(i);
                        groups.get(1).add(0, app);
                    }
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }
}
