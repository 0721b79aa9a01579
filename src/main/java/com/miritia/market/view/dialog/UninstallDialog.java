/*
 * Lists installed apps from NavAppDao.scan, leaving out this app's own package, in ScanDialog's
 * list with an uninstall button on each row. scan fills apps off the main thread, and onScanned,
 * back on the main thread, attaches the adapter afterwards. clean returns null, which makes
 * ScanDialog close the panel, so the action button only dismisses it.
 */
package com.miritia.market.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonlib.utils.FormatUtils;
import com.miritia.market.R;
import com.miritia.market.io.DAO.NavAppDao;
import com.miritia.market.io.db.table.NavAppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 卸载应用: lists the apps the user installed (not this market) with their size; each one's button
 * asks the system to uninstall it.
 */
public class UninstallDialog extends ScanDialog {

    /**
     * Filled by scan in the background, then read by the adapter on the main thread.
     */
    private final List<NavAppInfo> apps = new ArrayList<NavAppInfo>();

    private UninstallDialog(Context context) {
        super(context, "卸载应用", "完成");
    }

    public static ScanDialog create(Context context) {
        return new UninstallDialog(context);
    }

    @Override
    protected String scan() {
        apps.clear();
        for (NavAppInfo app : NavAppDao.scan(context, true)) {
            // Drops this market's own package, so it is not offered for uninstall.
            if (!context.getPackageName().equals(app.getPackageName())) {
                apps.add(app);
            }
        }
        return "已安装" + apps.size() + "个应用";
    }

    @Override
    protected void onScanned() {
        // An empty result hides the list, leaving only the count text.
        listView.setVisibility(apps.isEmpty() ? View.GONE : View.VISIBLE);
        listView.setAdapter(new AppAdapter());
    }

    /** Nothing to clean: the button closes the panel. */
    @Override
    protected String clean() {
        return null;
    }

    private void uninstall(NavAppInfo app) {
        // ACTION_DELETE with a package: URI opens the system's uninstall confirmation; NEW_TASK is
        // needed when context is not an Activity.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private class AppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so every field and the click listener are set again below,
                // and a reused row shows and uninstalls its current app.
                convertView = LayoutInflater.from(context).inflate(R.layout.list_uninstall_item, parent, false);
            }
            final NavAppInfo app = apps.get(position);
            ((ImageView) convertView.findViewById(R.id.uninstall_icon)).setImageDrawable(app.getIconDrawable());
            ((TextView) convertView.findViewById(R.id.uninstall_title)).setText(app.getTitle());
            ((TextView) convertView.findViewById(R.id.uninstall_size)).setText(FormatUtils.formatFileSize(app.getFileSize()));
            convertView.findViewById(R.id.uninstall_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uninstall(app);
                }
            });
            return convertView;
        }
    }
}
