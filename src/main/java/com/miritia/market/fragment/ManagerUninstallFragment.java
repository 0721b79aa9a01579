/*
 * Lists installed apps with icon, version and size, each row with a button that opens the system
 * uninstall screen for its package. The list is read again from AppDownloadDao on every resume and
 * whenever a broadcast matching the app-change filter arrives. The receiver is registered in
 * onActivityCreated and unregistered in onDestroy. The adapter is created on the first non-null
 * query and reused after that.
 */
package com.miritia.market.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.commonlib.utils.AppLauncher;
import com.commonlib.utils.FormatUtils;
import com.miritia.market.base.MyApplication;
import com.miritia.market.R;
import com.miritia.market.model.BaseListAdapter;
import com.miritia.market.io.db.AppDownloadDao;
import com.miritia.market.io.db.table.NavAppInfo;
import com.miritia.market.manager.install.ApkInstallChecker;
import com.miritia.market.service.DownloadIntentFilters;

import java.util.List;

public class ManagerUninstallFragment extends BaseFragment {


    UninstallAdapter adapter;
    private ListView listView;
    ApkInstallChecker uninstallManager;
    private AppChangeReceiver appChangeReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLauncher.setStatusBarColor(getActivity(), getResources().getColor(R.color.colorSystemBar));
    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_manager_uninstall, null);
        initViews(v);
        return v;
    }

    @Override
    public void onActivityCreated(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupManager();
    }

    private void initViews(View v) {

        listView = (ListView) v.findViewById(R.id.fragment_manager_uninstall_listview);
    }

    private void setupManager() {
        uninstallManager = new ApkInstallChecker(context);
        appChangeReceiver = new AppChangeReceiver(this);
        // Registered with the app-wide local broadcast manager, which outlives the fragment, so
        // onDestroy must unregister it.
        MyApplication.localBroadcastManager.registerReceiver(appChangeReceiver, DownloadIntentFilters.createAppChangeFilter());


    }

    @Override
    public void onResume() {
        super.onResume();
        loadApps();
    }

    @Override
    public void onDestroy() {
        // The null check lets onDestroy run even when setup never happened, and clearing the field
        // prevents a second unregister.
        if (appChangeReceiver != null) {
            MyApplication.localBroadcastManager.unregisterReceiver(appChangeReceiver);
            appChangeReceiver = null;
        }
        super.onDestroy();
    }

    class UninstallAdapter extends BaseListAdapter<NavAppInfo> {


        public UninstallAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup _parent) {
            ViewHolder holder = null;
            // Row views are recycled: a new row builds its holder and stores it as the tag, and a
            // reused row takes its holder back from the tag.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.layout_manager_uninstall_item, null);
                holder.icon = (ImageView) view.findViewById(R.id.manager_uninstall_item_icon);
                holder.uninstallButton = (Button) view.findViewById(R.id.manager_uninstall_item_btn_uninstall);
                holder.nameText = (TextView) view.findViewById(R.id.manager_uninstall_item_appname);
                holder.versionText = (TextView) view.findViewById(R.id.manager_uninstall_item_version);
                holder.sizeText = (TextView) view.findViewById(R.id.manager_uninstall_item_size);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }


            NavAppInfo item = getItem(i);
            holder.icon.setImageDrawable(item.getIconDrawable());
            holder.nameText.setText(item.getTitle());
            holder.versionText.setText(item.getVersion());
            holder.sizeText.setText("占用空间 " + FormatUtils.formatFileSize(item.getFileSize()));
            // A new listener is set on every bind, so a recycled row's button acts on the app it
            // shows now.
            holder.uninstallButton.setOnClickListener(new UninstallClickListener(this, item));
            return view;
        }

        class ViewHolder {
            ImageView icon;
            Button uninstallButton;
            TextView nameText, versionText, sizeText;
        }
    }

    private void loadApps() {

        // A null result leaves the current list as it is.
        List<NavAppInfo> installedApps = AppDownloadDao.getInstance().queryNavApps(true);
        if (installedApps != null) {
            if (adapter == null) {
                adapter = new UninstallAdapter(context);
                listView.setAdapter(adapter);
            }
            adapter.setData(installedApps);
        }
    }

    /** An app installed or removed: the list is read again. */
    static class AppChangeReceiver extends BroadcastReceiver {
        private final ManagerUninstallFragment fragment;

        AppChangeReceiver(ManagerUninstallFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads only while the view is built and the fragment is attached, since loadApps
            // needs listView and the context.
            if (fragment.listView != null && fragment.isAdded()) {
                fragment.loadApps();
            }
        }
    }

    /** Asks the system to uninstall the row's app. */
    static class UninstallClickListener implements View.OnClickListener {
        private final UninstallAdapter adapter;
        private final NavAppInfo app;

        UninstallClickListener(UninstallAdapter adapter, NavAppInfo app) {
            this.adapter = adapter;
            this.app = app;
        }

        @Override
        public void onClick(View v) {
            // ACTION_DELETE with a "package:" URI asks the system to uninstall that package; the
            // system shows its own confirmation.
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.getPackageName()));
            v.getContext().startActivity(intent);
        }
    }
}
