/*
 * Lists the installed apps, each with its size on disk and an uninstall button. Once the activity
 * exists, a background task loads the installed-app list and drops this app's own package. It then
 * asks the package manager for the size of every remaining package, using one observer per
 * package. Each observer writes a formatted size into the matching entry and counts replies; when
 * the count reaches the list length, or the size query fails, a handler gives the list to the
 * adapter and ends the loading state. A broadcast receiver, registered from onCreate to onDestroy,
 * adds or removes single rows on the two app-change actions.
 */
package com.miritia.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritia.market.ctrl.SDK11;
import com.miritia.market.ctrl.TypedListAdapter;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.member.NavAppInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class UnInstalledFragment extends BaseFragment {

    ListView mListView;
    UnInstalledAdapter mAdapter;
    EmptyViewManager mEmptyViewManager;
    ProgressBroadcastReceiver mBroadcastReceiver;
    /**
     * Size from the most recent stats reply, in cache plus data plus code bytes; the size
     * observers write it only inside the fragment lock.
     */
    private long totalsize;
    ArrayList<NavAppInfo> appInfos = new ArrayList<NavAppInfo>();
    /**
     * Entries the list shows. It is rebuilt on each load, and the observers fill in size strings
     * before the handler passes it to the adapter.
     */
    ArrayList<NavAppInfo> navAppInfos = new ArrayList<NavAppInfo>();
    /**
     * Number of size replies received for the current navAppInfos. It is reset along with the list
     * and compared against the list's size to detect the last reply.
     */
    int count = 0;

    public static UnInstalledFragment newInstance() {
        UnInstalledFragment unInstalledFragment = new UnInstalledFragment();
        Bundle args = new Bundle();
        unInstalledFragment.setArguments(args);
        return unInstalledFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered against the activity and paired with the unregister in onDestroy; both calls
        // need getActivity() to be non-null.
        registerProgressReceiver();
    }

    @Override
    public void onDestroy() {
        unregisterProgressReceiver();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.uninstalledfragment, container, false);
        findView(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindView();
    }

    void findView(View view) {
        mListView = (ListView) view.findViewById(R.id.installed_list);
        mEmptyViewManager = new EmptyViewManager(view, mListView);
    }

    void bindView() {
        mAdapter = new UnInstalledAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        AppAsync task = new AppAsync();
        // From API 11 the task runs on the shared thread pool through a helper; older versions use
        // the plain execute call.
        if (Build.VERSION.SDK_INT >= 11) {
            SDK11.executeOnThreadPool(task);
        } else {
            task.execute();
        }
    }

    void registerProgressReceiver() {
        mBroadcastReceiver = new ProgressBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_NAVAPP_ADD");
        intentFilter.addAction("ACTION_NAVAPP_REMOVE");
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    void unregisterProgressReceiver() {
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    class UnInstalledAdapter extends TypedListAdapter<NavAppInfo> {
        class ViewHolder {
            ImageView thumbImageView;
            TextView titleTextView;
            TextView sizeTextView;
            TextView uninstalled_version;
            RelativeLayout rightLayout;

        }

        public UnInstalledAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A fresh row inflates and looks up its views; a recycled row reuses the holder stored
            // as its tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = cInflater.inflate(R.layout.uninstalled_item, parent, false);
                viewHolder.thumbImageView = (ImageView) convertView
                        .findViewById(R.id.uninstalled_icon);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.uninstalled_name);
                viewHolder.sizeTextView = (TextView) convertView.findViewById(R.id.uninstalled_size);
                viewHolder.rightLayout = (RelativeLayout) convertView
                        .findViewById(R.id.uninstalled_button);
                viewHolder.uninstalled_version = (TextView) convertView
                        .findViewById(R.id.uninstalled_version);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final NavAppInfo info = getItem(position);
            // Sizes are filled in asynchronously, so a row drawn before its reply, or whose query
            // failed, shows an empty size instead of a recycled row's value.
            if (info.totalsize != null) {
                viewHolder.sizeTextView.setText(info.totalsize);
            } else {
                viewHolder.sizeTextView.setText("");
            }

            viewHolder.thumbImageView.setImageDrawable(info.iconDrawable);
            viewHolder.titleTextView.setText(info.titleString);
            if (info.versionString != null) {
                if (info.versionString.length() > 6) {
                    viewHolder.uninstalled_version.setText("版本："
                            + info.versionString.substring(0, 6));
                } else {
                    viewHolder.uninstalled_version.setText("版本：" + info.versionString);
                }
            }

            /**
             * 卸载
             */
            viewHolder.rightLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // info is captured per row, so each button uninstalls the package of the row
                    // it was bound with.
                    UrlGet.unInstalledApp(UnInstalledFragment.this.mContext, info.packageString);
                }
            });
            return convertView;
        }
    }

    class ProgressBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    if (action.equals("ACTION_NAVAPP_ADD")) {
                        NavAppInfo info = intent.getParcelableExtra("EXTRA_NAME");
                        // A new app is inserted at the top of the list.
                        mAdapter.addElement(info, 0);
                    } else if (action.equals("ACTION_NAVAPP_REMOVE")) {
                        String packageName = intent.getStringExtra("EXTRA_NAME");
                        // Only the first row whose package matches is removed; a missing or
                        // unmatched name leaves the list unchanged.
                        for (int i = 0; i < mAdapter.getCount(); i++) {
                            NavAppInfo info = mAdapter.getItem(i);
                            if (info.packageString.equals(packageName)) {
                                mAdapter.removeElement(i);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    class AppAsync extends AsyncTask<Void, Void, ArrayList<NavAppInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading state stays until the handler sets the normal style after the sizes are
            // in.
            mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
        }

        @Override
        protected ArrayList<NavAppInfo> doInBackground(Void... params) {
            return MyApplication.getInstance(getActivity())
                    .getInstalledAppInfos(true);
        }

        @Override
        protected void onPostExecute(ArrayList<NavAppInfo> result) {
            super.onPostExecute(result);
            // Reset under the same lock the size observers hold while updating count, so a new
            // load starts counting from zero.
            synchronized (UnInstalledFragment.this) {
                navAppInfos = new ArrayList<NavAppInfo>();
                count = 0;
            }
            for (int i = 0; i < result.size(); i++) {
                String packageName = result.get(i).packageString;
                // This app's own package is left out of both the shown list and the result.
                if (!"com.miritia.market".equals(packageName)) {
                    navAppInfos.add(result.get(i));
                } else {
                    result.remove(i);
                    // the next element moved into slot i
                    i--;
                }
            }
            try {
                queryPacakgeSize(navAppInfos);
            } catch (Exception e) {
                e.printStackTrace();
                // If the size lookup cannot be made, the list is still shown, without sizes.
                handler.sendEmptyMessage(9);
            }
        }
    }

    public void queryPacakgeSize(ArrayList<NavAppInfo> pkgs) throws Exception {
        if (pkgs != null) {
            PackageManager pm = mContext.getPackageManager();
            try {
                // getPackageSizeInfo is not part of the public PackageManager API, so it is looked
                // up by reflection on the runtime class; results arrive later through the observer
                // passed to each call.
                Method method = pm.getClass().getMethod("getPackageSizeInfo",
                        String.class, IPackageStatsObserver.class);
                for (int i = 0; i < pkgs.size(); i++) {
                    method.invoke(pm, pkgs.get(i).packageString,
                            new PkgSizeObserver());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Rethrown after logging so the caller can fall back to showing the list without
                // sizes.
                throw ex;
            }
        }
    }

    public class PkgSizeObserver extends IPackageStatsObserver.Stub {

        @Override
        public void onGetStatsCompleted(PackageStats stats, boolean succeeded)
                throws RemoteException {
            long cachesize = stats.cacheSize;
            long datasize = stats.dataSize;
            long codesize = stats.codeSize;
            synchronized (UnInstalledFragment.this) {
                // Example: 1,000 cache, 20,000 data and 300,000 code bytes give 321,000 bytes,
                // which UrlGet.FormatFileSize turns into the size string.
                totalsize = cachesize + datasize + codesize;
                /**
                 * 字符装换大小
                 */
                for (int i = 0; i < navAppInfos.size(); i++) {
                    // Replies are matched to entries by package name rather than by call order;
                    // only the first match is updated.
                    if (navAppInfos.get(i).packageString.equals(stats.packageName)) {
                        navAppInfos.get(i).totalsize = UrlGet.FormatFileSize(totalsize);
                        break;
                    }
                }
                count++;
                // Every reply counts, whether it matched or not; the list is handed over when
                // replies equal entries, e.g. on the third reply for three entries.
                if (navAppInfos.size() == count) {
                    handler.sendEmptyMessage(9);
                }
            }
        }
    }

    /**
     * Created with the looper of the thread that constructs the fragment, so the list update runs
     * there and not on the thread delivering the size replies.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message code is not checked; any message publishes navAppInfos and ends the
            // loading state.
            mAdapter.setElements(navAppInfos);
            mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
        };
    };
}
