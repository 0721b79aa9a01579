/*
 * Sets up a title bar titled 关于我们 with a back arrow that finishes the screen, then fills two text
 * views with the app_name string and the package's versionName, the latter behind the prefix 版本：.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;

/**
 * 关于我们: shows the app name and the installed version.
 */
public class AboutActivity extends BaseActivity {

	public static void launch(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, AboutActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initTitle("关于我们");
		initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
			@Override
			public void onClick() {
				finish();
			}
		});
		setTitleBackgroup(R.color.manage_title);

		TextView nameTextView = (TextView) findViewById(R.id.about_app_name);
		TextView versionTextView = (TextView) findViewById(R.id.about_app_version);
		nameTextView.setText(getString(R.string.app_name));
		// getVersionName never returns null, so at worst the label reads only the prefix.
		versionTextView.setText("版本：" + getVersionName());
	}

	/**
	 * The versionName of this package, or "" when the package manager cannot tell it.
	 */
	private String getVersionName() {
		try {
			String versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			// versionName can be null when the manifest sets none; mapping it to "" keeps the word
			// null out of the label.
			return versionName == null ? "" : versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
