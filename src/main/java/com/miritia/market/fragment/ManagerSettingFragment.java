/*
 * Settings screen: five toggles mirror flags of the shared AutoInstallConfig instance, and text
 * rows open feedback or start a version check. onResume copies the stored values into the toggles
 * and shows the download path. Listeners are bound in onActivityCreated, before the first
 * onResume, so a setChecked call that changes a toggle also reaches onCheckedChanged and writes
 * the stored value back unchanged. The fast-install toggle is turned off again, with a toast, when
 * the config refuses it.
 */
package com.miritia.market.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.commonlib.utils.AppLauncher;
import com.commonlib.utils.ToastUtils;
import com.lib.download.DownloadDirectory;
import com.miritia.market.R;
import com.miritia.market.activity.FeedbackActivity;
import com.miritia.market.manager.setting.AutoInstallConfig;

public class ManagerSettingFragment extends BaseFragment implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private ToggleButton wifiUpdateSwitch, notifyAfterDownloadSwitch,
			fastInstallSwitch, deleteAfterInstallSwitch, showPicSwitch;

	AutoInstallConfig settings;

	private TextView feedbackText, checkVersionText, onlineAppText,
			appPathText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLauncher.setStatusBarColor(getActivity(), getResources().getColor(R.color.colorSystemBar));
		// One shared config object; the toggles read it and write to it.
		settings = AutoInstallConfig.getInstance();
	}

	@android.support.annotation.Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_manager_setting, null);
		initViews(v);
		return v;
	}


	@Override
	public void onActivityCreated(@android.support.annotation.Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindListeners();
	}

	private void initViews(View v) {
		notifyAfterDownloadSwitch = (ToggleButton) v
				.findViewById(R.id.setting_notifiafterdownloded);
		deleteAfterInstallSwitch = (ToggleButton) v
				.findViewById(R.id.setting_deletafterinstall);
		showPicSwitch = (ToggleButton) v.findViewById(R.id.setting_showpic_mode);
		wifiUpdateSwitch = (ToggleButton) v
				.findViewById(R.id.setting_updatebywifi);
		fastInstallSwitch = (ToggleButton) v.findViewById(R.id.setting_fastinstall);
		feedbackText = (TextView) v.findViewById(R.id.feed_back);
		checkVersionText = (TextView) v.findViewById(R.id.setting_checkversion);
		onlineAppText = (TextView) v.findViewById(R.id.handonAPP);
		
		appPathText = (TextView) v.findViewById(R.id.setting_app_path);
	}

	private void bindListeners() {
		notifyAfterDownloadSwitch.setOnCheckedChangeListener(this);
		deleteAfterInstallSwitch.setOnCheckedChangeListener(this);
		showPicSwitch.setOnCheckedChangeListener(this);
		wifiUpdateSwitch.setOnCheckedChangeListener(this);
		fastInstallSwitch.setOnCheckedChangeListener(this);

		feedbackText.setOnClickListener(this);
		checkVersionText.setOnClickListener(this);
		 onlineAppText.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so values changed elsewhere show up when the screen returns.
		syncSettings();
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}


	private void syncSettings() {
		notifyAfterDownloadSwitch.setChecked(settings.isNotifyAfterDownload());
		deleteAfterInstallSwitch.setChecked(settings.isDeleteAfterInstall());
		showPicSwitch.setChecked(settings.isShowPicMode());
		wifiUpdateSwitch.setChecked(settings.isUpdateByWifi());
		fastInstallSwitch.setChecked(settings.isFastInstall());

		// The download path is shown as text only.
		appPathText.setText(DownloadDirectory.getDownloadPath());
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feed_back:// 意见反馈页面
			FeedbackActivity.start((Activity)context, "");
			break;
		case R.id.setting_checkversion:// 检查版本更新
			// The loading indicator stays until CheckVersionListener receives the answer.
			showLoading(true);
			com.umeng.update.UmengUpdateAgent.forceUpdate(context);
			com.umeng.update.UmengUpdateAgent.setUpdateListener(new CheckVersionListener(this));
			break;

		default:
			break;
		}

	}

	public static boolean handleBackKey(int keyCode, KeyEvent event) {
		// Back is never handled here; the caller always gets false.
		return false;
	}

	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.setting_notifiafterdownloded:// 下载完成通知
			
			settings.setNotifyAfterDownload(isChecked);
			break;
		case R.id.setting_deletafterinstall:// 删除安装包
			settings.setDeleteAfterInstall(isChecked);
			break;
		case R.id.setting_showpic_mode:// 图片显示模式
			settings.setShowPicMode(isChecked);
			break;
		case R.id.setting_updatebywifi:// 仅在wifi下更新
			settings.setUpdateByWifi(isChecked);
			break;
		case R.id.setting_fastinstall://快速安装
			// When setFastInstall returns false, the toast says the phone is not rooted, and
			// setChecked(false) re-enters this method with false, which passes that value on to
			// setFastInstall.
			if(!settings.setFastInstall(isChecked)){
				ToastUtils.showToast(context, "您的手机尚未root");
				buttonView.setChecked(false);
			}
			break;
		default:
			break;
		}
	}

	/** The answer of the version check: the loading goes, a toast tells the result. */
	static class CheckVersionListener implements com.umeng.update.UmengUpdateListener {
		private final ManagerSettingFragment fragment;

		CheckVersionListener(ManagerSettingFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onUpdateReturned(int updateStatus, com.umeng.update.UpdateResponse updateInfo) {
			// Hides the loading first, then skips the toast when the fragment no longer has a
			// context.
			fragment.showLoading(false);
			if (fragment.context == null) {
				return;
			}
			switch (updateStatus) {
			case com.umeng.update.UpdateStatus.Yes:
				// The version is appended only when the response carries one; any status other
				// than Yes or No shows the failure toast.
				ToastUtils.showToast(fragment.context, "发现新版本" + (updateInfo != null && updateInfo.version != null ? updateInfo.version : ""));
				break;
			case com.umeng.update.UpdateStatus.No:
				ToastUtils.showToast(fragment.context, "已是最新版本");
				break;
			default:
				ToastUtils.showToast(fragment.context, "检查更新失败，请稍后再试");
				break;
			}
		}
	}

}
