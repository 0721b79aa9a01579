/*
 * Offers the actions for one ignored update, given through setAppInfo before the dialog is shown.
 * Both action buttons toggle the app's ignore flag in the upgrade table, and 更新 also starts its
 * download. After either action, every attached ManagerUpdateIgnoreFragment reloads, and the
 * dialog is dismissed after every click.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritia.market.DownloadManager;
import com.miritia.market.R;
import com.miritia.market.io.DAO.AppInfoDao;
import com.miritia.market.io.element.AppData.AppInfo;

/**
 * The dialog of an ignored update (from ManagerUpdateIgnoreFragment): 更新 takes the app back into
 * the updates and starts downloading its new version through the download engine; 取消忽略 takes it
 * back into the updates only; 取消 closes. Either of the first two refreshes the ignored list.
 */
public class UpdateDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Held only in this field, not in the arguments; while it is null the texts stay as the layout
     * has them and every button just closes the dialog.
     */
    private AppInfo appInfo;

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_update, container, false);
        if (appInfo != null) {
            ((TextView) v.findViewById(R.id.update_dialog_title)).setText(appInfo.getTitle());
            ((TextView) v.findViewById(R.id.update_dialog_info)).setText(
                    "新版本 " + appInfo.getVersion() + "  大小 " + appInfo.getApkSize());
        }
        v.findViewById(R.id.update_dialog_update).setOnClickListener(this);
        v.findViewById(R.id.update_dialog_unignore).setOnClickListener(this);
        v.findViewById(R.id.update_dialog_cancel).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // AppInfoDao.update flips the stored flag, so for an app taken from the ignored list both
        // buttons move it back to the upgrades.
        if (appInfo != null && (id == R.id.update_dialog_update || id == R.id.update_dialog_unignore)) {
            AppInfoDao.update(appInfo);
            if (id == R.id.update_dialog_update) {
                // The download starts only after the flag is flipped, so the app is already listed
                // among the upgrades while it downloads.
                DownloadManager.getInstance().startDownload(getActivity(), appInfo, null);
            }
            refreshIgnoredLists();
        }
        // Runs for every button, including when appInfo is null.
        dismiss();
    }

    private void refreshIgnoredLists() {
        if (getActivity() == null) {
            return;
        }
        // Every attached fragment of the host is scanned, so each ignored list on screen is
        // refreshed; a null entry fails the instanceof test.
        for (Fragment f : getActivity().getSupportFragmentManager().getFragments()) {
            if (f instanceof ManagerUpdateIgnoreFragment && f.isAdded()) {
                ((ManagerUpdateIgnoreFragment) f).refreshList();
            }
        }
    }
}
