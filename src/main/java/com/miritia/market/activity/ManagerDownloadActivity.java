/*
 * Shows the download center: recorded downloads sorted into two always-expanded groups,
 * downloading and finished, in an ExpandableListView. loadGroups reads the download DAO, splits
 * the apps by status and hands both groups to ManagerDownloadAdapter. A tap on a group title is
 * swallowed; a tap on an app opens its detail. The adapter's receivers are registered in onCreate
 * and unregistered in onDestroy.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.miritia.market.R;
import com.miritia.market.adapter.ManagerDownloadAdapter;
import com.miritia.market.io.db.AppDownloadDao;
import com.miritia.market.io.element.AppData.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 下载中心
 */
public class ManagerDownloadActivity extends BaseActivity  {

    private ExpandableListView expandableList;
    private ManagerDownloadAdapter groupAdapter;

    /**
     * Index 0 is the downloading group and 1 the finished one; the child click handler looks apps
     * up by these indexes.
     */
    List<List<AppInfo>> groups = new ArrayList<List<AppInfo>>();

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ManagerDownloadActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_manager_download);  //页面布局
        expandableList = (ExpandableListView)findViewById(R.id.fragment_manager_download_listview);

        // No expand arrow, since groups cannot be folded.
        expandableList.setGroupIndicator(null);
        expandableList.setFocusable(false);
        expandableList.setOnGroupClickListener(new DownloadGroupClickListener(this));

        expandableList.setOnChildClickListener(new DownloadChildClickListener(this));

        groupAdapter = new ManagerDownloadAdapter(this);
        expandableList.setAdapter(groupAdapter);
        // Paired with unregisterReceivers in onDestroy.
        groupAdapter.registerReceivers();
        loadGroups();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy.
        groupAdapter.unregisterReceivers();
        super.onDestroy();
    }

    private void loadGroups() {
        groups.clear();
        List<AppInfo> downloadings = new ArrayList<AppInfo>();
        List<AppInfo> downloadfinisheds = new ArrayList<AppInfo>();

        List<AppInfo> allApps = AppDownloadDao.getInstance().getDownloadApps();
        // The DAO's list is reversed in place before sorting, so both groups keep the reversed
        // order.
        Collections.reverse(allApps);
        for (AppInfo app : allApps) {
            int state = app.getDownloadStatus();
            // Statuses 5 and 9 go to the finished group, 8 is left out, and every other status
            // counts as downloading.
            if(state == 5 || state == 9){
                downloadfinisheds.add(app);
            } else if(state == 8){
                continue;
            }else {
                downloadings.add(app);
            }
        }
        // Both groups are always added, even when empty, so there are always two groups to expand.
        groups.add(0,downloadings);
        groups.add(1,downloadfinisheds);

        groupAdapter.setGroups(groups);
        int count = groups.size();
        for (int i = 0; i < count; i++) {
            expandableList.expandGroup(i);
        }
    }

    /** The group titles stay open: a tap on one does not fold it. */
    static class DownloadGroupClickListener implements ExpandableListView.OnGroupClickListener {
        private final ManagerDownloadActivity activity;

        DownloadGroupClickListener(ManagerDownloadActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            return true;
        }
    }

    /** A tap on an app opens its detail. */
    static class DownloadChildClickListener implements ExpandableListView.OnChildClickListener {
        private final ManagerDownloadActivity activity;

        DownloadChildClickListener(ManagerDownloadActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // The group and child indexes read the same groups list the adapter was given;
            // returning true marks the tap as handled.
            AppInfo app = activity.groups.get(groupPosition).get(childPosition);
            AppDetailTestActivity.launch(activity, app);
            return true;
        }
    }
}
