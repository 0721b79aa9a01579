/*
 * Lists installed apps, except the market's own package, with their storage size, version and an
 * uninstall button, and keeps the list in step with add and remove broadcasts. bindView starts
 * AppAsync, which loads the app list off the main thread. Its onPostExecute fills navAppInfos and
 * asks PackageManager, through a reflected getPackageSizeInfo, for each package's stats. Each
 * PkgSizeObserver callback writes a formatted size into the matching entry and bumps count under
 * the fragment's lock. When count equals the list size, handler hands navAppInfos to the adapter
 * and switches the empty view to normal.
 */
package com.miritia.market.fragment;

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

import com.miritia.market.R;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.SDK11;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.member.NavAppInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 
 * @className: UnInstalledFragment
 * @classDescription: 卸载应用Fragment
 */
public class UnInstalledFragment extends BaseFragment {

	ListView mListView;

	EmptyViewManager mEmptyViewManager;

	UnInstalledAdapter mAdapter;
	
	ProgressBroadcastReceiver mBroadcastReceiver;

	ArrayList<NavAppInfo> appInfos = new ArrayList<NavAppInfo>();


	public static UnInstalledFragment newInstance() {
		UnInstalledFragment f = new UnInstalledFragment();
		Bundle b = new Bundle();
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the two calls must stay paired across
		// the fragment's life.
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
		View view = inflater.inflate(R.layout.uninstalledfragment, container,
				false);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();
	}

	void findView(View view) {
		mListView = (ListView) view.findViewById(R.id.installed_list);
		// Starts in no particular style; AppAsync sets loading and the handler sets normal through
		// setType.
		mEmptyViewManager = new EmptyViewManager(view, mListView);
	}

	void bindView() {
		mAdapter = new UnInstalledAdapter(getActivity());
		mListView.setAdapter(mAdapter);

		AppAsync task = new AppAsync();
		// On Honeycomb and later the task is passed to SDK11.executeOnThreadPool; older platforms
		// fall back to plain execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			SDK11.executeOnThreadPool(task);
		} else {
			task.execute();
		}
	}

	/**
	 * register receiver
	 */
	void registerProgressReceiver () {
		mBroadcastReceiver = new ProgressBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		// Senders must use these exact strings; EXTRA_NAME carries a parcelable NavAppInfo for an
		// add and a package-name String for a remove.
		filter.addAction("ACTION_NAVAPP_ADD");
		filter.addAction("ACTION_NAVAPP_REMOVE");
		getActivity().registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * unregiste rreceiver
	 */
	void unregisterProgressReceiver() {
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Number of size callbacks received for the current load; read and written only while holding
	 * the fragment's monitor.
	 */
	int count = 0;

	/**
	 * Filled from the loaded list in onPostExecute; the size callbacks write into it by package name
	 * and the handler publishes it.
	 */
	ArrayList<NavAppInfo> navAppInfos = new ArrayList<NavAppInfo>();

	/**
	 * 获取软件的大小
	 * 
	 * @param pkgNames
	 * @throws Exception
	 */
	public void queryPacakgeSize(ArrayList<NavAppInfo> pkgNames)
			throws Exception {
		// 如果应用程序包名划空，退出方法
		if (pkgNames != null) {
			PackageManager pm = mContext.getPackageManager();
			try {
				// 通过反射机制获得该隐藏函数
				Method getPackageSizeInfo = pm.getClass().getMethod(
						"getPackageSizeInfo", String.class,
						IPackageStatsObserver.class);
				// 调用该函数，并且给其分配参数
				for (int i = 0; i < pkgNames.size(); i++) {
					// Each package gets its own observer, and results arrive later through the
					// observer callbacks, so this loop returns before any size is known.
					getPackageSizeInfo.invoke(pm, pkgNames.get(i).packageString,
							new PkgSizeObserver());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Printed and rethrown; onPostExecute catches it and shows the list without sizes.
				throw ex;
			}
		}
	}

	/**
	 * 所有应用大小获取完成后刷新列表
	 */
	Handler handler = new Handler() {
		// The handler is bound to the looper of the thread that builds the fragment, so the
		// adapter is updated there rather than on the observer's thread; the message's what value
		// is not read.
		public void handleMessage(android.os.Message msg) {
				mAdapter.setElements(navAppInfos);
				mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
		};
	};

	/**
	 * Scratch value shared by all observers and written only inside the synchronized block.
	 */
	private long totalsize;

	/**
	 * app asynctask
	 */
	class AppAsync extends AsyncTask<Void, Void, ArrayList<NavAppInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}

		@Override
		protected ArrayList<NavAppInfo> doInBackground(Void... params) {
			return MyApplication.getInstance()
					.getInstalledAppInfos(true);
		}

		@Override
		protected void onPostExecute(ArrayList<NavAppInfo> result) {
			super.onPostExecute(result);
			// Reset under the same lock the observers use, so a new load starts counting from zero
			// against a fresh list.
			synchronized (UnInstalledFragment.this) {
				navAppInfos = new ArrayList<NavAppInfo>();
				count = 0;
			}
			// After a removal, i is stepped back so the element that shifted into index i is still
			// checked; if the own package sits at index 3, the next entry moves to 3 and is
			// examined on the following pass.
			for (int i = 0; i < result.size(); i++) {
				String packageString = result.get(i).packageString;
				if ("com.miritia.market".equals(packageString)) {
					result.remove(i);
					i--;
				} else {
					navAppInfos.add(result.get(i));
				}
			}
			try {
				queryPacakgeSize(navAppInfos);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(9);
			}
		}
	}
	

	/**
	 * Results are matched to entries by package name; count tracks how many have arrived and is
	 * reset for each load.
	 */
	public class PkgSizeObserver extends IPackageStatsObserver.Stub {

		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
				throws RemoteException {
			// The three byte counts are summed and turned into a display string by
			// UrlGet.FormatFileSize.
			long cachesize = pStats.cacheSize; // 缓存大小
			long datasize = pStats.dataSize;
			long codesize = pStats.codeSize;
			synchronized (UnInstalledFragment.this) {
				totalsize = cachesize + datasize + codesize;
				// Linear scan by package name; only the first match is updated, and a package with
				// no match still counts below.
				for (int i = 0; i < navAppInfos.size(); i++) {
					if (TextUtils.equals(navAppInfos.get(i).packageString, pStats.packageName)) {
						navAppInfos.get(i).totalsize = UrlGet
								.FormatFileSize(totalsize);
						break;
					}
				}
				// count rises on every callback whatever succeeded says, so with 20 entries the
				// message goes out on the 20th callback.
				count++;
				if (navAppInfos.size() == count) {
					handler.sendEmptyMessage(9);
				}
			}
		}
	}

	
    /**
     * 
     * @className: ProgressBroadcastReceiver
     * @classDescription: 应用添加/移除广播
     */
	class ProgressBroadcastReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String actionString = intent.getAction();

			if (TextUtils.isEmpty(actionString)) {
				return;
			}

			
			if(actionString.equals("ACTION_NAVAPP_ADD")){
				NavAppInfo info = intent.getParcelableExtra("EXTRA_NAME");
				// New apps are inserted at index 0, the top of the list.
				mAdapter.addElement(info, 0);				
			}else if (actionString.equals("ACTION_NAVAPP_REMOVE")) {
				NavAppInfo info;
				String packageString = intent.getStringExtra("EXTRA_NAME");
				// Removes only the first row whose package name matches, then stops.
				for (int i = 0; i < mAdapter.getCount(); i++) {
					info = mAdapter.getItem(i);
					if (info.packageString.equals(packageString)) {
						mAdapter.removeElement(i);
						return;
					}
				}
			}
		}
	}
	
    /**
     * 
     * @className: UnInstalledAdapter
     * @classDescription:  卸载应用适配器
     */
	class UnInstalledAdapter extends TypedListAdapter<NavAppInfo>{
		public UnInstalledAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflated rows keep their child views in a ViewHolder tag, so recycled rows skip the
			// findViewById calls.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = cInflater.inflate(
						R.layout.uninstalled_item, parent, false);

				viewHolder.thumbImageView = (ImageView) convertView
						.findViewById(R.id.uninstalled_icon);
				viewHolder.titleTextView = (TextView) convertView
						.findViewById(R.id.uninstalled_name);
				viewHolder.sizeTextView = (TextView) convertView
						.findViewById(R.id.uninstalled_size);
				viewHolder.rightLayout = (RelativeLayout) convertView
						.findViewById(R.id.uninstalled_button);
				viewHolder.uninstalled_version = (TextView) convertView.findViewById(R.id.uninstalled_version);

				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final NavAppInfo info = getItem(position);
			// totalsize stays null until that package's size callback arrives, and a blank is
			// shown until then.
			if (info.totalsize!=null) {
				viewHolder.sizeTextView.setText(info.totalsize);
			} else {
				viewHolder.sizeTextView.setText("");
			}

			viewHolder.thumbImageView.setImageDrawable(info.iconDrawable);
			viewHolder.titleTextView.setText(info.titleString);
			if (info.versionString!=null) {
				// Versions longer than six characters are cut, e.g. "1.2.3.4567" shows as
				// "1.2.3.".
				if (info.versionString.length()>6) {
					viewHolder.uninstalled_version.setText("版本："+info.versionString.substring(0, 6));
				}else {
					viewHolder.uninstalled_version.setText("版本："+info.versionString);
				}
			} else {
				viewHolder.uninstalled_version.setText("");
			}			

			// Set again on every bind, so a recycled row uninstalls the package it now shows, not
			// the one it showed before.
			viewHolder.rightLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					UrlGet.unInstalledApp(mContext, info.packageString);
				}
			});
			return convertView;
		}
		
		class ViewHolder {
			ImageView thumbImageView;
			TextView titleTextView;
			RelativeLayout rightLayout;
			TextView sizeTextView;
			TextView uninstalled_version;
		}
	}
}
