/*
 * Shows the current user's collection of apps, loaded from the local database, in a list. Each row
 * shows the app's install count, its badges and one action button. The button reads launch,
 * install, download, continue or pause, depending on whether the app is installed at the same
 * version or on its stored download status. Lifecycle order matters: onCreate registers a
 * broadcast receiver, onCreateView finds the views, onActivityCreated fills the adapter, and
 * onResume loads the installed-app map on a background task. The receiver then keeps the adapter's
 * AppInfo objects in step with download and install broadcasts. For progress it patches a visible
 * row in place, which it finds through the apk URL tag set in getView.
 */
package com.miritia.market.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.coustomview.XListView;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.ctrl.SDK11;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.UserBaseInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CollectionFragment extends BaseFragment {

	/**
	 * Obtained in onCreate and used to load the collection, delete entries from it and look up
	 * local records in transAppInfo.
	 */
	private DbFun dbFun;

	private XListView collection_listview;

	/**
	 * Intent extra key read from ACTION_NAVAPP_REMOVE broadcasts; its value is used as a key to
	 * remove from mInstalledHashMap.
	 */
	static final String EXTRA_NAME = "EXTRA_NAME";
	/**
	 * Registered in onCreate and unregistered in onDestroy, both through getActivity(), so the
	 * fragment must be attached at both points.
	 */
	ProgressBroadcastReceiver mBroadcastReceiver;
	private HotAdapter adapter;
	/**
	 * Maps a package string to installed-app info whose versionString getView compares. It starts
	 * empty in findview and is replaced by InstallAsync or by an ACTION_NAVAPP_ADD broadcast.
	 * While it is empty, no row can show the launch button.
	 */
	HashMap<String, NavAppInfo> mInstalledHashMap;

	private List<AppInfo> collectionAppInfos;

	/**
	 * Taken once in onCreate; its userid scopes both the collection query and the delete in the
	 * row button.
	 */
	private UserBaseInfo userInfo;

	private TextView collection_nodata;

	/**
	 * Attaches an empty argument Bundle; the fragment reads nothing from it.
	 */
	public static CollectionFragment newInstance() {
		CollectionFragment f = new CollectionFragment();

		Bundle b = new Bundle();
		f.setArguments(b);

		return f;
	}

	/**
	 * Screen width in pixels, read in onCreateView and applied as the width of each newly inflated
	 * row's left container.
	 */
	private int width;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView and onActivityCreated, so dbFun and userInfo are ready
		// when bindview uses them.
		dbFun = DbFun.instance(mContext);
		userInfo = MyApplication.getInstance().getUserInfo();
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
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		// Inflated without a parent; the fragment framework attaches the returned view itself.
		View view = inflater.inflate(R.layout.collectionfragment_layout, null);
		findview(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// bindview needs the views from findview and the data sources from onCreate, and both are
		// set by this point in the lifecycle.
		bindview();
	}

	private void findview(View view) {
		// A fresh empty map here makes onResume's size check start the background load of
		// installed apps.
		mInstalledHashMap = new HashMap<String, NavAppInfo>();
		collection_listview = (XListView) view
				.findViewById(R.id.collection_listview);
		collection_nodata = (TextView) view.findViewById(R.id.collection_nodata);
	}

	private void bindview() {
		// Both pull gestures are disabled because the list is filled once from the database rather
		// than paged.
		collection_listview.setPullLoadEnable(false);
		collection_listview.setPullRefreshEnable(false);

		adapter = new HotAdapter(mContext);
		collection_listview.setAdapter(adapter);

		collection_listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				AppInfo item = adapter.getItem(arg2);
				DetailActivity.launch(mContext, item);
			}
		});
		// Requires userInfo to be non-null; the result drives both the adapter contents and which
		// of the list or the empty-state text is visible.
		collectionAppInfos = dbFun.getCollectionAppInfos(userInfo.userid);

		int size = collectionAppInfos.size();
		if (size > 0 && collectionAppInfos != null) {
			for (int i = 0; i < size; i++) {
				AppInfo transAppInfo = transAppInfo(collectionAppInfos.get(i));// 用本地数据库中同一 serverId 的记录替换
				// Removing at i and then inserting at i keeps the order and the size. For example,
				// if the item at index 0 has serverId 5 and a local record with serverId 5 exists,
				// index 0 now holds that local record.
				collectionAppInfos.remove(i);
				collectionAppInfos.add(i, transAppInfo);
			}
			adapter.setElements(collectionAppInfos);
			collection_listview.setVisibility(View.VISIBLE);
			collection_nodata.setVisibility(View.GONE);
			
		}else {
			collection_listview.setVisibility(View.GONE);
			collection_nodata.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The load starts only while the map is empty, so later resumes rely on the ACTION_NAVAPP
		// broadcasts. If the device reports no installed apps, the load repeats on each resume.
		if (mInstalledHashMap.size() == 0) {
			InstallAsync task = new InstallAsync();
			// The thread-pool executor is used only on API 11 and above; older versions fall back
			// to plain execute().
			if (Build.VERSION.SDK_INT >= 11)
				SDK11.executeOnThreadPool(task);
			else {
				task.execute();
			}
		}

	}

	/**
	 * Builds the installed-app map off the UI thread, then on the UI thread stores it and
	 * re-renders rows so installed apps switch to the launch button.
	 */
	class InstallAsync extends AsyncTask<Void, Void, HashMap<String, NavAppInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected HashMap<String, NavAppInfo> doInBackground(Void... params) {
			return MyApplication.getInstance().getInstalledHashMap();
		}

		@Override
		protected void onPostExecute(HashMap<String, NavAppInfo> result) {
			super.onPostExecute(result);
			mInstalledHashMap = result;
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Renders each AppInfo with the view-holder pattern. Rows are recycled, so getView resets
	 * every visibility, text and listener that any status branch may have changed.
	 */
	class HotAdapter extends TypedListAdapter<AppInfo> {
		List<String> necetypeStrings;

		public void setStrings(List<String> necetypeStrings) {
			this.necetypeStrings = necetypeStrings;
			notifyDataSetChanged();
		}

		boolean isnecessarry = false;

		public HotAdapter(Context context) {
			super(context);

		}

		/**
		 * Shared image options with the ic_default placeholder, used for every row icon.
		 */
		private DisplayImageOptions displayImageOptions = UrlGet
				.getDisplayImageOptions(mContext, true, R.drawable.ic_default);

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = cInflater.inflate(R.layout.hotfragment_item,
						parent, false);
				viewHolder.download_speed_tv = (TextView) convertView
						.findViewById(R.id.download_speed_tv);
				viewHolder.home_description_tv = (TextView) convertView
						.findViewById(R.id.home_description_tv);
				viewHolder.nece_lv_title_layout = convertView
						.findViewById(R.id.nece_lv_title_layout);
				viewHolder.nece_linetop = convertView
						.findViewById(R.id.nece_linetop);
				viewHolder.nece_lineleft = convertView
						.findViewById(R.id.nece_lineleft);
				viewHolder.nece_lineright = convertView
						.findViewById(R.id.nece_lineright);
				viewHolder.nece_lv_titleitem_typetitle = (TextView) convertView
						.findViewById(R.id.nece_lv_titleitem_typetitle);
				viewHolder.hotfragment_hScrollView = (HorizontalScrollView) convertView
						.findViewById(R.id.hotfragment_hScrollView);

				viewHolder.dismiss = (Button) convertView
						.findViewById(R.id.update_dismiss_btn);
				viewHolder.hotfragment_item_progresstxt = (TextView) convertView
						.findViewById(R.id.hotfragment_item_progresstxt);
				viewHolder.hotfragment_downinglayout = convertView
						.findViewById(R.id.hotfragment_downinglayout);
				viewHolder.hotTextView = (TextView) convertView
						.findViewById(R.id.app_hot);
				viewHolder.selectBox = (CheckBox) convertView
						.findViewById(R.id.app_selected);

				viewHolder.leftContainLayout = (LinearLayout) convertView
						.findViewById(R.id.item_button);
				viewHolder.hotfg_item_fir = (ImageView) convertView
						.findViewById(R.id.hotfg_item_fir);
				viewHolder.hotfg_item_gov = (ImageView) convertView
						.findViewById(R.id.hotfg_item_gov);

				viewHolder.hotfg_item_hot = (ImageView) convertView
						.findViewById(R.id.hotfg_item_hot);
				viewHolder.app_version = (TextView) convertView
						.findViewById(R.id.app_version);
				// Set only when a row is first inflated, since the width does not change for this
				// fragment's rows.
				viewHolder.leftContainLayout
						.setLayoutParams(new LinearLayout.LayoutParams(width,
								LayoutParams.WRAP_CONTENT));

				viewHolder.thumbImageView = (ImageView) convertView
						.findViewById(R.id.app_icon);
				viewHolder.titleTextView = (TextView) convertView
						.findViewById(R.id.app_name);
				viewHolder.sizeTextView = (TextView) convertView
						.findViewById(R.id.app_size);

				viewHolder.rightContainLayout = (RelativeLayout) convertView
						.findViewById(R.id.donwload_button);
				viewHolder.progressView = (ProgressBar) convertView
						.findViewById(R.id.download_progressBar);
				viewHolder.statusTextView = (TextView) convertView
						.findViewById(R.id.download_state_text);
				viewHolder.deleteRelativeLayout = (RelativeLayout) convertView
						.findViewById(R.id.donwload_delete);

				viewHolder.app_hot_layout = convertView
						.findViewById(R.id.app_hot_layout);
				viewHolder.hotfragment_rating = (RatingBar) convertView
						.findViewById(R.id.hotfragment_rating);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// These title and line views belong to other list layouts that share this row layout;
			// they are hidden here and only the top line is shown.
			viewHolder.nece_lv_titleitem_typetitle.setVisibility(View.GONE);
			viewHolder.nece_lv_title_layout.setVisibility(View.GONE);
			viewHolder.nece_lineleft.setVisibility(View.GONE);
			viewHolder.nece_lineright.setVisibility(View.GONE);
			viewHolder.nece_linetop.setVisibility(View.VISIBLE);
			final AppInfo info = getItem(position);
			viewHolder.dismiss.setVisibility(View.VISIBLE);
			viewHolder.dismiss.setText("删除");
			// Removes the row from the adapter and then deletes the database record for this user.
			// When the last entry goes, the empty-state text replaces the list.
			viewHolder.dismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					removeElement(position);
					dbFun.deleteCollectAppinfo(info, userInfo.userid);
					if (getElements().size() == 0) {
						collection_listview.setVisibility(View.GONE);
						collection_nodata.setVisibility(View.VISIBLE);
					}
				}
			});
			// A recycled row may still be scrolled sideways from earlier use, so it is reset to
			// the start.
			if (viewHolder.hotfragment_hScrollView.getScrollX() != 0) {
				viewHolder.hotfragment_hScrollView.scrollTo(0, 0);
			}
			viewHolder.hotfragment_rating.setVisibility(View.VISIBLE);
			viewHolder.app_version.setVisibility(View.GONE);
			viewHolder.hotTextView
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
			viewHolder.hotfragment_rating.setRating(info.nRate);

			// From 10000 up, the count is shown in units of 10000 with two digits of remainder.
			// For example, 123456 gives 12 and 3456: 13456 becomes "3456" after dropping its first
			// char, its first half is "34", and the text reads 12.34万. For 50007 the text reads
			// 5.00万, because the padding keeps the leading zeros and the extra digits are cut off,
			// not rounded.
			int hotCount = info.hotCount;
			if (hotCount > 9999) {
				int Count1 = hotCount / 10000;
				int Count2 = info.hotCount % 10000;
				String valueOf = String.valueOf(Count2 + 10000).substring(1);
				viewHolder.hotTextView.setText(Count1 + "." + valueOf.substring(0, valueOf.length() / 2) + "万人安装");
			} else {
				viewHolder.hotTextView.setText(hotCount + "人安装");
			}
			// Each badge shows only when its flag equals 1; any other value hides it.
			if (info.first == 1) {
				viewHolder.hotfg_item_fir.setVisibility(View.VISIBLE);
			} else {
				viewHolder.hotfg_item_fir.setVisibility(View.GONE);
			}
			if (info.hot == 1) {
				viewHolder.hotfg_item_hot.setVisibility(View.VISIBLE);
			} else {
				viewHolder.hotfg_item_hot.setVisibility(View.GONE);
			}

			if (info.official == 1) {
				viewHolder.hotfg_item_gov.setVisibility(View.VISIBLE);
			} else {
				viewHolder.hotfg_item_gov.setVisibility(View.GONE);
			}
			viewHolder.deleteRelativeLayout.setVisibility(View.GONE);
			viewHolder.titleTextView.setText(info.titleString);// 应用名称
			viewHolder.sizeTextView.setText(info.sizeString);// 应用大小
			viewHolder.home_description_tv.setText(info.description);

			UrlGet.loadImage(mContext, viewHolder.thumbImageView,
					info.thumbUrlString, displayImageOptions);

			viewHolder.selectBox.setVisibility(View.GONE);
			viewHolder.leftContainLayout
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// Apps with key 1 also pass key to the detail screen.
							if (info.key == 1) {
								DetailActivity.launch(getActivity(), info,
										info.key);
							} else {
								DetailActivity.launch(getActivity(), info);
							}
						}
					});
			// navAppInfo is null for apps that are not installed. The containsKey test below
			// short-circuits before its versionString is read.
			NavAppInfo navAppInfo = mInstalledHashMap.get(info.packageString);
			// The receiver finds this row by the apk URL tag to update progress without rebinding
			// the list.
			viewHolder.leftContainLayout.setTag(info.apkurlString);
			// The installed-at-same-version check comes first, so it overrides any stored download
			// status. The status branches that follow are distinct values: 101 shows install, 0
			// shows download, 103 or 99 shows continue, and 100 or 98 shows pause.
			if (mInstalledHashMap.containsKey(info.packageString)
					&& (info.versionString.equals(navAppInfo.versionString))) {
				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
				viewHolder.statusTextView.setText("启动");
				viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
				viewHolder.rightContainLayout
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								UrlGet.openApp(mContext, info.packageString);
							}
						});

			} else if (info.nDownloadStatus == 101) {
				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
				viewHolder.statusTextView.setText("安装");
				viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
				viewHolder.rightContainLayout
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The expected apk path is the download prefix plus ".apk". If
								// that file is gone, the status is reset to 0, the list is redrawn
								// so the row shows download again, and the reset is saved to the
								// database.
								String path = FileDownloadThread
										.getDownloadedApkPrePath(info)
										+ ".apk";
								File down_file = new File(path);
								if (down_file.exists()) {
									DownloadService.installDownload(mContext,
											path);
								} else {
									Toast.makeText(mContext, "安装包已丢失，请重新下载", 0).show();
									info.nDownloadStatus = 0;
									notifyDataSetChanged();
									DbFun.instance(mContext).updateDownloadData(
											info);
								}
							}

						});

			} else if (info.nDownloadStatus == 0) {

				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
				viewHolder.statusTextView.setText("下载");
				viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
				viewHolder.rightContainLayout
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								DownloadService.sendDownloadCommond(mContext,
										info, true);

							}

						});

			} else if (info.nDownloadStatus == 103 || info.nDownloadStatus == 99) {
				viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
				viewHolder.app_hot_layout.setVisibility(View.GONE);
				// A size of 0 gives 0 to avoid dividing by zero. Otherwise, for example, 512
				// loaded of 2048 gives 0.25, which sets the progress bar to 25.
				float progres = 0.0f;
				if (info.size == 0) {
					progres = 0.0f;
				} else {
					progres = 1.0f * info.loadedSize / info.size;
				}
				new DecimalFormat("###.##%");
				viewHolder.progressView.setProgress((int) (progres * 100));
				viewHolder.hotfragment_item_progresstxt.setText(UrlGet
						.FormatFileSize(info.loadedSize)
						+ "/"
						+ info.sizeString);

				viewHolder.statusTextView.setText("继续");
				viewHolder.statusTextView
						.setBackgroundResource(R.drawable.bg_download_pause);
				viewHolder.download_speed_tv.setText("暂停中");

				viewHolder.rightContainLayout
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Continuing sends the same download command as a new download;
								// DownloadService decides how to resume.
								DownloadService.sendDownloadCommond(mContext,
										info, true);

							}

						});

			} else if (info.nDownloadStatus == 100
					|| info.nDownloadStatus == 98) {
				viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
				viewHolder.app_hot_layout.setVisibility(View.GONE);
				// Same progress calculation as the paused branch, but the button pauses the
				// download and cancels its notification.
				float progres = 0.0f;
				if (info.size == 0) {
					progres = 0.0f;
				} else {
					progres = 1.0f * info.loadedSize / info.size;
				}
				new DecimalFormat("###.##%");
				viewHolder.progressView.setProgress((int) (progres * 100));
				viewHolder.hotfragment_item_progresstxt.setText(UrlGet
						.FormatFileSize(info.loadedSize)
						+ "/"
						+ info.sizeString);
				viewHolder.statusTextView.setText("暂停");

				viewHolder.rightContainLayout
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								DownloadService.pauseDownload(info.apkurlString);
								DownloadService.cancelNotification(mContext,
										info);
							}
						});
				// While the total size is still 0, the label reads "waiting for download" instead
				// of "pause".
				if (info.size == 0) {
					viewHolder.statusTextView.setText("等待下载");
				}

			}
			return convertView;
		}

		/**
		 * Caches the row's child views so recycled rows skip repeated findViewById lookups.
		 */
		class ViewHolder {
			TextView download_speed_tv;
			TextView home_description_tv;
			TextView nece_lv_titleitem_typetitle;

			View nece_lv_title_layout;
			View nece_linetop;
			View nece_lineleft;
			View nece_lineright;

			HorizontalScrollView hotfragment_hScrollView;

			TextView hotfragment_item_progresstxt;
			View hotfragment_downinglayout;
			TextView hotTextView;
			RatingBar hotfragment_rating;
			CheckBox selectBox;
			ImageView thumbImageView;
			TextView titleTextView;
			Button dismiss;
			TextView sizeTextView;
			LinearLayout leftContainLayout;
			RelativeLayout rightContainLayout;
			RelativeLayout deleteRelativeLayout;
			ProgressBar progressView;
			TextView statusTextView;
			TextView app_version;
			View app_hot_layout;
			ImageView hotfg_item_fir;
			ImageView hotfg_item_gov;
			ImageView hotfg_item_hot;
		}

	}

	/**
	 * Listens for four plain-string actions on the host activity; onReceive tells them apart by
	 * action name.
	 */
	void registerProgressReceiver() {
		mBroadcastReceiver = new ProgressBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_PROGRESS");
		filter.addAction("ACTION_REFRESH");
		filter.addAction("ACTION_NAVAPP_ADD");
		filter.addAction("ACTION_NAVAPP_REMOVE");
		getActivity().registerReceiver(mBroadcastReceiver, filter);
	}

	void unregisterProgressReceiver() {
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Keeps the adapter data in step with download and install events while the fragment is alive.
	 */
	public class ProgressBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String actionString = intent.getAction();
				// Intents without an action are ignored.
				if (TextUtils.isEmpty(actionString)) {
					return;
				}
				if (actionString.equals("ACTION_PROGRESS")) {
					AppInfo info = intent.getParcelableExtra("EXTRA_DOWN_APPINFO");
					// Progress is handled only once both loadedSize and size are positive, and
					// only if the row is on screen to be found by its tag.
					if (info.loadedSize > 0 && info.size > 0) {
						View item = collection_listview
								.findViewWithTag(info.apkurlString);
						if (item == null) {
							return;
						}
						ProgressBar progressView = (ProgressBar) item
								.findViewById(R.id.download_progressBar);
						TextView statusTextView = (TextView) item
								.findViewById(R.id.download_state_text);
						TextView hotfragment_item_progresstxt = (TextView) item
								.findViewById(R.id.hotfragment_item_progresstxt);
						TextView download_speed = (TextView) item
								.findViewById(R.id.download_speed_tv);
						// The matching adapter item, found by serverId, is updated first so that a
						// later rebind shows the same numbers.
						for (int i = 0; i < adapter.getCount(); ++i) {
							AppInfo item1 = adapter.getItem(i);
							if (item1.serverId == info.serverId) {
								item1.loadedSize = info.loadedSize;
								item1.size = info.size;
								item1.nDownloadStatus = info.nDownloadStatus;
								break;
							}
						}
						// Views are patched in place, without notifyDataSetChanged, only for
						// status 100; other statuses update the model alone.
						if (info.nDownloadStatus == 100) {
							new DecimalFormat("###.##%");

							Debugs.e("star", "ssssaaaa;" + info.nDownloadStatus
									+ "   " + info.loadedSize + "   "
									+ info.size);
							if (info.size != 0) {
								float progres = 1.0f * info.loadedSize/ info.size;
								progressView.setProgress((int) (progres * 100));
								hotfragment_item_progresstxt.setText(UrlGet
										.FormatFileSize(info.loadedSize)
										+ "/"
										+ info.sizeString);
								statusTextView.setText("暂停");
								statusTextView
										.setBackgroundResource(R.drawable.bg_dowloadbutton);
								// Speeds above 1024 are divided by 1024 and labeled M/S; others
								// are labeled K/S.
								if (info.downloadSpeed > 1024) {
									download_speed.setText(info.downloadSpeed
											/ 1024 + "M/S");
								} else {
									download_speed.setText(info.downloadSpeed
											+ "K/S");
								}
							} else {
								hotfragment_item_progresstxt.setText("0M");
								statusTextView.setText("暂停");
								statusTextView
										.setBackgroundResource(R.drawable.bg_dowloadbutton);
								progressView.setProgress(0);
							}
						}
						return;
					}
				} else if (actionString.equals("ACTION_REFRESH")) {
					// Copies the new status into the matching item by serverId. Sizes and the
					// package are copied only when the broadcast's size is nonzero, and the
					// package only if it is non-empty. The list is redrawn only if a match was
					// found.
					boolean has = false;
					AppInfo info = intent
							.getParcelableExtra("EXTRA_DOWN_APPINFO");
					for (int i = 0; i < adapter.getCount(); ++i) {
						AppInfo item = adapter.getItem(i);
						if (item.serverId == info.serverId) {
							Debugs.e("star", "xxxxxx:up in");
							if (info.size != 0) {
								item.loadedSize = info.loadedSize;
								item.size = info.size;
								if (!TextUtils.isEmpty(info.packageString)) {
									item.packageString = info.packageString;
									Debugs.e("star",
											"xxxxxx:update package:"
													+ info.packageString);
								}
							}
							has = true;
							item.nDownloadStatus = info.nDownloadStatus;
							break;
						}
					}
					if (has) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else if (actionString.equals("ACTION_NAVAPP_ADD")) {
					// Reloads the whole installed-app map on the UI thread and redraws, so newly
					// installed apps show launch.
					mInstalledHashMap = MyApplication.getInstance()
							.getInstalledHashMap();
					adapter.notifyDataSetChanged();
				} else if (actionString.equals("ACTION_NAVAPP_REMOVE")) {
					// Removes one package and redraws, so that app's row falls back to its
					// download-status button.
					mInstalledHashMap.remove(intent.getStringExtra(EXTRA_NAME));
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Scans every local record and compares serverIds as strings, keeping the last match. It
	 * returns the input unchanged if nothing matches. bindview calls it once per collected app,
	 * and each call reloads all local records.
	 */
	private AppInfo transAppInfo(AppInfo appInfo) {
		AppInfo temInfo = appInfo;
		ArrayList<AppInfo> allAppInfos = dbFun.getAllAppInfos();
		int size = allAppInfos.size();
		String serverIdString = appInfo.serverId + "";
		for (int i = 0; i < size; i++) {
			String serverId = allAppInfos.get(i).serverId + "";
			if (serverIdString.equals(serverId)) {
				temInfo = allAppInfos.get(i);
			}
		}
		return temInfo;
	}
}
