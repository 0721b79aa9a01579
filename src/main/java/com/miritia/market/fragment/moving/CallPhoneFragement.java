package com.miritia.market.fragment.moving;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.model.BaseListAdapter;
import com.miritia.market.model.member.NavAppInfo;

import java.util.ArrayList;

/**
 * Phone page of the moving screen: the user's apps installed in the phone's memory. A tap opens
 * the system page of the app, where it can be moved to the SD card.
 */
public class CallPhoneFragement extends BaseFragment {

	ListView listView;
	TextView countText;
	PhoneAppAdapter adapter;

	public static BaseFragment newInstance() {
		return new CallPhoneFragement();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.callphone_fragment, container, false);
		countText = (TextView) v.findViewById(R.id.callphone_count);
		listView = (ListView) v.findViewById(R.id.callphone_listview);
		adapter = bindAppList(listView);
		return v;
	}

	/** Gives the list its adapter; a tap opens the system page of the app, where it can be moved. */
	static PhoneAppAdapter bindAppList(final ListView listView) {
		final PhoneAppAdapter adapter = new PhoneAppAdapter(listView.getContext());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NavAppInfo app = adapter.getItem(position);
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.parse("package:" + app.packageString));
				listView.getContext().startActivity(intent);
			}
		});
		return adapter;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadData();
	}

	/** The installed apps whose package is not on the external storage. */
	void loadData() {
		ArrayList<NavAppInfo> inPhone = installedApps(context, false);
		adapter.setList(inPhone);
		countText.setText("手机内存中的应用(" + inPhone.size() + ")");
	}

	/** The installed apps whose package is on the external storage (onSdcard) or in the phone. */
	static ArrayList<NavAppInfo> installedApps(Context context, boolean onSdcard) {
		PackageManager pm = context.getPackageManager();
		ArrayList<NavAppInfo> apps = new ArrayList<NavAppInfo>();
		for (NavAppInfo app : MyApplication.getInstance().getAppList(false)) {
			try {
				ApplicationInfo info = pm.getApplicationInfo(app.packageString, 0);
				if (((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) == onSdcard) {
					apps.add(app);
				}
			} catch (PackageManager.NameNotFoundException e) {
				// uninstalled since the list was made
			}
		}
		return apps;
	}

	static class PhoneAppAdapter extends BaseListAdapter<NavAppInfo> {

		PhoneAppAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cleanup_listview_item, parent, false);
			}
			NavAppInfo app = getItem(position);
			((ImageView) convertView.findViewById(R.id.cleanup_item_icon)).setImageDrawable(app.iconDrawable);
			((TextView) convertView.findViewById(R.id.cleanup_item_title)).setText(app.titleString);
			((TextView) convertView.findViewById(R.id.cleanup_item_size)).setText("V" + app.versionString);
			return convertView;
		}
	}
}
