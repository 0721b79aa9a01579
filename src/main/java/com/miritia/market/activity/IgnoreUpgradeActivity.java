/*
 * Lists the apps whose upgrades the user chose to ignore, read from AppDatabase under type
 * "Ignore". Each row can expand to show two actions: cancelling the ignore, which moves the app
 * back to the upgrade list with type "original", or uninstalling it. checkedStates records per
 * position whether a row is expanded and must stay aligned with the adapter as rows are removed. A
 * receiver for ACTION_NAVAPP_REMOVE drops the row of an uninstalled package. After each removal,
 * the title count is re-read from the database and a "refresh" broadcast is sent.
 */
package com.miritia.market.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.ctrl.SizeFormatter;
import com.miritia.market.db.AppDatabase;
import com.miritia.market.model.BaseListAdapter;
import com.miritia.market.model.member.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class IgnoreUpgradeActivity extends BaseActivity {
    /**
     * Keyed by row position, with true meaning the row's action panel is open. getView unboxes the
     * value for every position it draws, so each position needs an entry.
     */
    HashMap<Integer, Boolean> checkedStates;
    private ArrayList<AppInfo> ignoredApps;
    NavAppRemoveReceiver removeReceiver;
    /**
     * Set to this activity in onCreate; the inner classes use it for database, image and broadcast
     * calls.
     */
    Context context;

    private TextView emptyView;
     ListView listView;
    IgnoreListAdapter adapter;
    AppDatabase appManager;

    public static void start(Context context) {
        Intent starter = new Intent();
        starter.setClass(context, IgnoreUpgradeActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ignore_upgrade);
        context = this;
        setLeftButton(R.drawable.ic_title_back, new IgnoreBackClickListener(this));
        // Every row starts collapsed, with one false entry per loaded app.
        checkedStates = new HashMap<>();
        adapter = new IgnoreListAdapter(IgnoreUpgradeActivity.this.context);
        appManager = AppDatabase.getInstance(IgnoreUpgradeActivity.this.context);
        ignoredApps = appManager.getAppsByType("Ignore");
        adapter.setList(ignoredApps);
        for (int i = 0; i < ignoredApps.size(); i++) {
            checkedStates.put(i, false);
        }
        setTitleText("忽略的应用(" + ignoredApps.size() + ")");
        initViews();
    }


    public void initViews() {
        // Registers the removal receiver here; onDestroy unregisters it.
        registerRemoveReceiver();
        listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(adapter);
        emptyView = (TextView) findViewById(R.id.ignore_nodata);
    }


    class IgnoreListAdapter extends BaseListAdapter<AppInfo> {

        private DisplayImageOptions iconOptions = SizeFormatter.getDisplayOptions(IgnoreUpgradeActivity.this.context, true, R.drawable.ic_default);

        public IgnoreListAdapter(Context c) {
            super(c);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                // Inflating with the parent but not attaching gives the row the parent's layout
                // params without adding it to the list twice.
                convertView = inflater.inflate(R.layout.ignore_upgrade_fragment_item, parent, false);
                holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.updownIcon = (ImageView) convertView.findViewById(R.id.ignore_downup_image);
                holder.appName = (TextView) convertView.findViewById(R.id.app_name);
                holder.versionText = (TextView) convertView.findViewById(R.id.app_version);
                holder.sizeText = (TextView) convertView.findViewById(R.id.app_size);
                holder.cancelIgnoreButton = (RelativeLayout) convertView.findViewById(R.id.cancel_ignore);
                holder.ignoreDownButton = (RelativeLayout) convertView.findViewById(R.id.ignore_down);
                holder.dropLayout = (LinearLayout) convertView.findViewById(R.id.drop_layout);
                holder.uninstalledLayout = (LinearLayout) convertView.findViewById(R.id.unInstalled);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final AppInfo info = getItem(position);
            SizeFormatter.displayImage(IgnoreUpgradeActivity.this.context, holder.appIcon, info.thumbUrlString, iconOptions);
            holder.appName.setText(info.titleString);
            holder.versionText.setText("V" + info.versionString);
            holder.sizeText.setText("新版大小 :" + info.sizeString);
            // Listeners are created on each bind, so they carry this item's AppInfo and position
            // rather than those of an earlier item in a recycled view.
            holder.cancelIgnoreButton.setOnClickListener(new CancelIgnoreClickListener(this, info, position));
            holder.uninstalledLayout.setOnClickListener(new UninstallClickListener(this, info));
            // The panel and the arrow icon follow checkedStates, so flipping a position and
            // notifying the adapter redraws that row.
            if (
                    checkedStates.get(position)) {
                holder.dropLayout.setVisibility(View.VISIBLE);
                holder.updownIcon.setImageResource(R.drawable.manage_download_up);
            } else {
                holder.dropLayout.setVisibility(View.GONE);
                holder.updownIcon.setImageResource(R.drawable.manage_download_down);
            }
            holder.ignoreDownButton.setOnClickListener(new ToggleDropClickListener(this, position));

            return convertView;
        }

        class ViewHolder {
            ImageView updownIcon;
            ImageView appIcon;
            TextView appName;
            TextView versionText;
            TextView sizeText;
            RelativeLayout cancelIgnoreButton;
            RelativeLayout ignoreDownButton;
            LinearLayout uninstalledLayout;
            LinearLayout dropLayout;
        }

    }


    /**
     * Re-reads the ignored apps from the database instead of counting adapter rows, so the title
     * follows the stored list. The empty view is shown when the count reaches 0 and is not hidden
     * again here.
     */
    final void refreshTitle() {
        int currentSize = appManager.getAppsByType("Ignore").size();
        setTitleText("忽略的应用(" + currentSize + ")");
        if (currentSize == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        unregisterRemoveReceiver();
        super.onDestroy();
    }

    void registerRemoveReceiver() {
        removeReceiver = new NavAppRemoveReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NAVAPP_REMOVE");
        registerReceiver(removeReceiver, filter);
    }

    void unregisterRemoveReceiver() {
        unregisterReceiver(removeReceiver);
    }

     class NavAppRemoveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent == null)
                return;

            String action = intent.getAction();
            if (TextUtils.isEmpty(action))
                return;

            // Finds the first row whose package matches EXTRA_NAME and removes it from the
            // database and the adapter. The expanded states of later rows then shift up so they
            // stay with their apps.
            if (action.equals("ACTION_NAVAPP_REMOVE")) {
                String packageName = intent.getStringExtra("EXTRA_NAME");
                for (int i = 0; i < adapter.getCount(); i++) {
                    AppInfo info = adapter.getItem(i);
                    if (info.packageString.equals(packageName)) {
                        appManager.removeApp(info);
                        adapter.removeItem(i);
                        // Example: with 4 rows and row 1 removed, the adapter holds 3. Entries 1
                        // and 2 take the old values of 2 and 3, and the leftover key 3 is removed.
                        for (int j = i; j < adapter.getCount(); j++) {
                            checkedStates.put(j, checkedStates.get(j + 1));
                        }
                        checkedStates.remove(adapter.getCount());
                        adapter.notifyDataSetChanged();
                        refreshTitle();
                        // Sends the same "refresh" broadcast as cancelling an ignore, once per
                        // removed row.
                        Intent refreshIntent = new Intent("refresh");
                        context.sendBroadcast(refreshIntent);
                        break;
                    }
                }
            }

        }
    }

    class IgnoreBackClickListener implements View.OnClickListener {
        IgnoreBackClickListener(IgnoreUpgradeActivity activity) {
        }

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /** Offers the app's upgrade again: it goes back to the upgrade list ("original"). */
    class CancelIgnoreClickListener implements View.OnClickListener {
        private final AppInfo info;

        CancelIgnoreClickListener(IgnoreListAdapter adapter, AppInfo info, int position) {
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            // The stored record is deleted and re-added with type "original", so it leaves the
            // "Ignore" set that refreshTitle re-reads.
            com.miritia.market.db.DbFun db = com.miritia.market.db.DbFun.instance(context);
            db.deleteUpdataAppinfo(info);
            info.typeString = "original";
            db.addUpdataAppData(info);
            adapter.remove(info);
            // Removal shifts positions, so every remaining panel is collapsed instead of states
            // being shifted as the receiver does; the entry for the old last position stays in the
            // map.
            for (int i = 0; i < adapter.getCount(); i++) {
                checkedStates.put(i, false);
            }
            adapter.notifyDataSetChanged();
            refreshTitle();
            context.sendBroadcast(new Intent("refresh"));
        }
    }

    /** Asks the system to uninstall the app. */
    class UninstallClickListener implements View.OnClickListener {
        private final AppInfo info;

        UninstallClickListener(IgnoreListAdapter adapter, AppInfo info) {
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            com.miritia.market.ctrl.UrlGet.unInstalledApp(context, info.packageString);
        }
    }

    /** Opens or closes a row's actions. */
    class ToggleDropClickListener implements View.OnClickListener {
        private final int position;

        ToggleDropClickListener(IgnoreListAdapter adapter, int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Flips the state for the position this listener was bound with; getView re-reads it
            // on the redraw.
            checkedStates.put(position, !checkedStates.get(position));
            adapter.notifyDataSetChanged();
        }
    }
}
