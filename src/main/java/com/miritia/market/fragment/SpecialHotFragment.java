/*
 * Shows a list of apps with per-row download, install and open buttons, filled either from paged
 * JSON requests or, in download mode, from every record in the local download database. onCreate
 * reads the arguments and registers a broadcast receiver. findView then builds the adapter and
 * empty-view manager, and bindView starts the first load. refreshData loads page 1 and replaces
 * the rows, while goNextPage appends the following page. Both merge stored download state into
 * each parsed AppInfo through getAppInfosByJsonArray. Broadcasts change the cached AppInfo objects
 * and the installed-package map in place, getView redraws rows from them, and onDestroy
 * unregisters the receiver.
 */
package com.miritia.market.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.coustomview.XListView;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.ctrl.SDK11;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.EmptyViewManager.EmptyStyle;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.SpecialInfo;
import com.miritia.market.util.BaseUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own XListView listener, so a pull-down reaches onRefresh and a pull-up past the end
 * reaches onLoadMore.
 */
public class SpecialHotFragment extends BaseFragment implements XListView.IXListViewListener {
	/**
	 * Argument keys that the newInstance factories write into the Bundle and onCreate reads back.
	 */
	public static String EXTRA_URL = "EXTRA_URL";
	public static String EXTRA_CANREFRESH = "EXTRA_CANREFRESH";
	public static String EXTRA_ISDOWNLOADMODE = "EXTRA_ISDOWNLOADMODE";
	public static String EXTRA_UPGRADEMODE = "EXTRA_UPGRADEMODE";
	public static String EXTRA_HASHEAD = "EXTRA_HASHEAD";
	public static String EXTRA_WHITEBG = "EXTRA_WHITEBG";
	public static String EXTRA_ISNECESSARY = "EXTRA_ISNECESSARY";
	
	public static interface UpgradeInterface {
		void onReceiverData(ArrayList<AppInfo> datas);
	}

	/**
	 * Delegates with upgrade mode, header and the necessary flag all false, and with no AppInfo or
	 * key.
	 */
	public static SpecialHotFragment newInstance(String urlString, boolean canRefresh, boolean bDownloadMode) {
		return newInstance(urlString, canRefresh, bDownloadMode, false,false,false);
	}
	/**
	 * Puts no "key" entry, so onCreate reads key as 0 and refreshData and goNextPage request
	 * mUrlString with GET.
	 */
	public static SpecialHotFragment newInstance(String urlString, boolean canRefresh, boolean bDownloadMode, boolean bUpgradMode, boolean hasHead,boolean isnecessarry) {
		SpecialHotFragment fragment = new SpecialHotFragment();
		
		Bundle args = new Bundle();
		args.putString(EXTRA_URL, urlString);
		args.putBoolean(EXTRA_CANREFRESH, canRefresh);
		args.putBoolean(EXTRA_ISDOWNLOADMODE, bDownloadMode);
		args.putBoolean(EXTRA_UPGRADEMODE, bUpgradMode);
		args.putBoolean(EXTRA_HASHEAD, hasHead);
		args.putBoolean(EXTRA_ISNECESSARY, isnecessarry);
		fragment.setArguments(args);

		return fragment;
	}
	/**
	 * Puts no URL. With key 1, refreshData and goNextPage POST to UrlGet.URL_DATA_DETAIL_9669,
	 * using this AppInfo's serverId and fltype as form fields.
	 */
	public static SpecialHotFragment newInstance(AppInfo appInfo, boolean canRefresh, boolean bDownloadMode, boolean bUpgradMode, boolean hasHead,boolean isnecessarry,int key) {
		SpecialHotFragment fragment = new SpecialHotFragment();
		
		Bundle args = new Bundle();
		args.putParcelable("appInfo", appInfo);
		args.putBoolean(EXTRA_CANREFRESH, canRefresh);
		args.putBoolean(EXTRA_ISDOWNLOADMODE, bDownloadMode);
		args.putBoolean(EXTRA_UPGRADEMODE, bUpgradMode);
		args.putBoolean(EXTRA_HASHEAD, hasHead);
		args.putBoolean(EXTRA_ISNECESSARY, isnecessarry);
		args.putInt("key", key);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUrlString = getArguments().getString(EXTRA_URL);
		// Refresh defaults to enabled and the modes default to off when an argument is missing.
		// getInt("key") returns 0 when the key is absent.
		mbCanRefresh = getArguments().getBoolean(EXTRA_CANREFRESH, true);
		mCheckedHashSet = new HashMap<Long, AppInfo>();
		mbDownloadMode = getArguments().getBoolean(EXTRA_ISDOWNLOADMODE, false);
		mbUpgradeMode = getArguments().getBoolean(EXTRA_UPGRADEMODE, false);
		mbWhiteBg = getArguments().getBoolean(EXTRA_WHITEBG, false);
		appInfo = getArguments().getParcelable("appInfo");
		key = getArguments().getInt("key");
		// Registration happens here, after the fragment is attached, because it calls
		// getActivity(); onDestroy undoes it on the same activity.
		registerProgressReceiver();
		initdata();
	}

	private void initdata() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hotfragment, container, false);

		findView(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		bindView();
	}

	/**
	 * Starts with an empty installed map so that onResume's size check triggers InstallAsync.
	 * mSpecialdata is reset to null so the first response carrying specialdata adds its header
	 * exactly once.
	 */
	void findView(View view) {
		mInstalledHashMap = new HashMap<String, NavAppInfo>();
		mAdapter = new HotAdapter(mContext);
		mListView = (XListView) view.findViewById(R.id.hot_list);
		mSpecialdata = null;
		mEmptyViewManager = new EmptyViewManager(view, mListView);
		if (mbDownloadMode) {
			mEmptyViewManager.setNoDataDefault("无下载记录");
		} else {
			mEmptyViewManager.setNoDataDefault("暂无相关数据");
		}
		// The retry view calls refreshData, which shows the loading state again while the list is
		// empty.
		mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {

			@Override
			public void doRetry() {
				refreshData();
			}
		});
	}

	void bindView() {
		// Pull-load starts enabled; the refresh callbacks turn it off once the last page is
		// reached.
		mListView.setPullRefreshEnable(mbCanRefresh);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);

		// Download mode attaches the adapter at once, turns paging off and reads all stored
		// records off the main thread. From Honeycomb on, the task goes to the SDK11 helper
		// instead of execute().
		if (mbDownloadMode) {
			mListView.setAdapter(mAdapter);
			mListView.setPullLoadEnable(false);
			DownLoadedAsync task = new DownLoadedAsync();
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				SDK11.executeOnThreadPool(task);
			} else {
				task.execute();
			}

		} else {
			refreshData();
		}
	}

	public void setUpgradeInterface(UpgradeInterface upgradeInterface) {
		mUpgradeInterface = upgradeInterface;
	}

	/**
	 * Builds each row from its AppInfo and from mInstalledHashMap. Every visibility, label and
	 * click listener is set on each pass, because recycled row views keep whatever the previous
	 * item left on them.
	 */
	class HotAdapter extends TypedListAdapter<AppInfo> {
		
		List<String> necetypeStrings;
		ArrayList<SpecialInfo> specialInfos ;
		
		public void setStrings(List<String> necetypeStrings){
			this.necetypeStrings = necetypeStrings;
			this.notifyDataSetChanged();
		}
		
		public void setSpecilaData(ArrayList<SpecialInfo> specialInfos){
			this.specialInfos=specialInfos;
			this.notifyDataSetChanged();
		}

		public HotAdapter(Context context) {
			super(context);
		}

		/**
		 * Built once per adapter and shared by every row, with ic_default as the placeholder.
		 */
		private DisplayImageOptions displayImageOptions = UrlGet.getDisplayImageOptions(mContext, true, R.drawable.ic_default);

		/**
		 * Holds the child views looked up once per inflated row; it is stored as the row's tag and
		 * read back when the row is recycled.
		 */
		class ViewHolder {
			ImageView thumbImageView;
			TextView titleTextView;
			TextView hotTextView;
			TextView sizeTextView;
			TextView download_speed_tv;
			TextView hotfragment_item_progresstxt;
			TextView home_description_tv;
			LinearLayout leftContainLayout;

			RelativeLayout rightContainLayout;
			TextView statusTextView;
			ProgressBar progressView;
			RatingBar hotfragment_rating;
			TextView app_version;
			View hotfragment_downinglayout;

			ImageView hotfg_item_fir;
			ImageView hotfg_item_gov;
			ImageView hotfg_item_hot;

			View app_hot_layout;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = cInflater.inflate(R.layout.special_hotfragment_item, parent, false);
				viewHolder.home_description_tv = (TextView) convertView.findViewById(R.id.home_description_tv);
				viewHolder.download_speed_tv = (TextView) convertView.findViewById(R.id.download_speed_tv);
				viewHolder.hotfragment_item_progresstxt = (TextView) convertView.findViewById(R.id.hotfragment_item_progresstxt);
				viewHolder.hotfragment_downinglayout = convertView.findViewById(R.id.hotfragment_downinglayout);
				viewHolder.hotTextView = (TextView) convertView.findViewById(R.id.app_hot);
				viewHolder.leftContainLayout = (LinearLayout) convertView.findViewById(R.id.item_button);
				viewHolder.hotfg_item_fir = (ImageView) convertView.findViewById(R.id.hotfg_item_fir);
				viewHolder.hotfg_item_gov = (ImageView) convertView.findViewById(R.id.hotfg_item_gov);
				viewHolder.hotfg_item_hot = (ImageView) convertView.findViewById(R.id.hotfg_item_hot);
				viewHolder.app_version = (TextView) convertView.findViewById(R.id.app_version);
				// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the left area fills the row's
				// width.
				viewHolder.leftContainLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

				viewHolder.thumbImageView = (ImageView) convertView.findViewById(R.id.app_icon);
				viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.app_name);
				viewHolder.sizeTextView = (TextView) convertView.findViewById(R.id.app_size);

				viewHolder.rightContainLayout = (RelativeLayout) convertView.findViewById(R.id.donwload_button);

				viewHolder.progressView = (ProgressBar) convertView.findViewById(R.id.download_progressBar);
				viewHolder.statusTextView = (TextView) convertView.findViewById(R.id.download_state_text);
				viewHolder.app_hot_layout = convertView.findViewById(R.id.app_hot_layout);
				viewHolder.hotfragment_rating = (RatingBar) convertView.findViewById(R.id.hotfragment_rating);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final AppInfo info = getItem(position);
			viewHolder.home_description_tv.setText(info.description);

			// Upgrade mode swaps the rating for " V" plus the version, relabels the hot text as
			// the new package size and left-aligns the size in green.
			if (mbUpgradeMode) {
				viewHolder.hotfragment_rating.setVisibility(View.GONE);
				viewHolder.app_version.setVisibility(View.VISIBLE);
				viewHolder.app_version.setText(" V" + info.versionString);
				viewHolder.hotTextView.setText("新版大小：");
				viewHolder.sizeTextView.setGravity(Gravity.LEFT);
				viewHolder.sizeTextView.setTextColor(Color.parseColor("#099e1b"));
				viewHolder.hotTextView.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
			} else {
				viewHolder.hotfragment_rating.setRating(info.nRate);
				int hotCount = info.hotCount;
				if (hotCount > 9999) {
					int Count1 = hotCount / 10000;
					int Count2 = info.hotCount % 10000;
					String valueOf = String.format("%04d", Count2);
					// Shows installs of 10000 or more in units of 万 with a decimal part cut from
					// the remainder. For example, 123456 gives 12 and 3456; half of 3456's four
					// digits is 2, so "34" is kept and the text is "12.34万人安装". The %04d padding keeps
					// the leading zero: 100500 gives "0500", shown as 10.05.
					int Count3 = valueOf.length() / 2;
					valueOf = valueOf.substring(0, Count3);
					viewHolder.hotTextView.setText(Count1 + "." + valueOf + "万人安装");
				} else {
					viewHolder.hotTextView.setText(hotCount + "人安装");
				}

			}

			// Each badge appears only when its flag equals exactly 1. The GONE branch is needed so
			// a recycled row doesn't keep the previous item's badge.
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

			viewHolder.titleTextView.setText(info.titleString);
			viewHolder.sizeTextView.setText(info.sizeString);
			UrlGet.loadImage(mContext, viewHolder.thumbImageView, info.thumbUrlString, displayImageOptions);

			// Items marked with key 1 open the detail screen with that key passed on. Every click
			// also records the item's adid.
			viewHolder.leftContainLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (info.key==1) {
						DetailActivity.launch(getActivity(), info,info.key);
					}else {
						DetailActivity.launch(getActivity(), info);
					}
					BaseUtil.adidRecord(mContext, info.adid);
				}
			});

			// navAppInfo is null when the package isn't installed. The containsKey test below
			// comes first, so the && stops before navAppInfo is dereferenced.
			final NavAppInfo navAppInfo = mInstalledHashMap.get(info.packageString);
			// The apk URL tag lets ProgressBroadcastReceiver find this visible row with
			// findViewWithTag.
			viewHolder.leftContainLayout.setTag(info.apkurlString);
			
			// Shows the open (启动) button only when the installed version string equals the listed
			// one. An installed app with a different version falls through to the download-state
			// branches.
			if (mInstalledHashMap.containsKey(info.packageString) && info.versionString.equals(navAppInfo.versionString)) {
				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
				viewHolder.statusTextView.setText("启动");
				viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);

				viewHolder.rightContainLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UrlGet.openApp(mContext, info.packageString);
					}
				});

			} else {
				// Status 101 shows an install (安装) button. If the apk at the path from
				// FileDownloadThread plus ".apk" is missing, the status is reset to 0, the row
				// redraws as a download button and the reset is saved to the database.
				if (info.nDownloadStatus == 101) {
					viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);

					viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
					viewHolder.statusTextView.setText("安装");
					viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);

					viewHolder.rightContainLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String filePath = FileDownloadThread.getDownloadedApkPrePath(info) + ".apk";
							File f = new File(filePath);
							if (f.exists()) {
								DownloadService.installDownload(mContext, filePath);
							} else {
								Toast.makeText(mContext, "安装包已丢失，请重新下载", Toast.LENGTH_SHORT).show();
								info.nDownloadStatus = 0;
								notifyDataSetChanged();
								DbFun.instance(mContext).updateDownloadData(info);
							}
						}
					});
				} else if (info.nDownloadStatus == 103 || info.nDownloadStatus == 99) {
					// Status 103 or 99 shows the progress area with a continue (继续) button and a
					// paused (暂停中) label. Clicking sends the same download command as the plain
					// download button.
					viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
					viewHolder.app_hot_layout.setVisibility(View.GONE);

					// Progress is loadedSize over size, scaled to 0–100; for example 5 MB of 20 MB
					// gives 0.25 and a bar at 25. A size of 0 is caught first so no division by
					// zero reaches the bar.
					float pro = 0;
					if (info.size == 0) {
						pro = 0;
					} else {
						pro = info.loadedSize * 1.0f / info.size;
					}
					viewHolder.progressView.setProgress((int) (100 * pro));

					viewHolder.hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(info.loadedSize) + "/" + info.sizeString);

					viewHolder.statusTextView.setText("继续");
					viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_download_pause);
					viewHolder.download_speed_tv.setText("暂停中");
					viewHolder.rightContainLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							DownloadService.sendDownloadCommond(mContext, info, true);
						}
					});

				} else if (info.nDownloadStatus == 0) {
					// Status 0 shows the download (下载) button, relabelled upgrade (升级) in upgrade
					// mode; both labels send the same command.
					viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
					viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
					viewHolder.statusTextView.setText("下载");
					viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
					if (mbUpgradeMode) {
						viewHolder.statusTextView.setText("升级");
					}

					viewHolder.rightContainLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							DownloadService.sendDownloadCommond(mContext, info, true);

						}
					});
				} else if (info.nDownloadStatus == 100 || info.nDownloadStatus == 98) {
					// Status 100 or 98 shows live progress with a pause (暂停) button. Clicking
					// pauses by apk URL and cancels that item's notification.
					viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
					viewHolder.app_hot_layout.setVisibility(View.GONE);
					viewHolder.statusTextView.setText("暂停");
					viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
					float pro;
					if (info.size == 0) {
						pro = 0;
					} else {
						pro = info.loadedSize * 1.0f / info.size;
					}
					viewHolder.progressView.setProgress((int) (100 * pro));
					viewHolder.hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(info.loadedSize) + "/" + info.sizeString);

					viewHolder.rightContainLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DownloadService.pauseDownload(info.apkurlString);
							DownloadService.cancelNotification(mContext, info);
						}
					});
					// While the total size is still 0, the button reads "waiting for download"
					// (等待下载) and the row's position is recorded in isShowExtra.
					if (info.size == 0) {
						viewHolder.statusTextView.setText("等待下载");
						isShowExtra.put(position, true);
					}
				}
			}

			return convertView;
		}
	}

	/**
	 * mPageIndex is the last page loaded and mPageCount is the server's "pagecount". When they are
	 * equal, pull-load is switched off.
	 */
	int mPageIndex = 1;
	int mPageCount = 1;
	XListView mListView;
	HotAdapter mAdapter;
	String mUrlString;
	/**
	 * The stored download records last read by getAppInfosByJsonArray.
	 */
	ArrayList<AppInfo> mDbAppInfos;
	HashMap<Long, AppInfo> mCheckedHashSet;
	boolean mbCanRefresh;
	boolean mbDownloadMode;
	boolean mbUpgradeMode;
	boolean mbWhiteBg;
	EmptyViewManager mEmptyViewManager;
	/**
	 * Installed apps keyed by package name. InstallAsync and the receiver replace or edit it;
	 * getView reads it to pick the open button.
	 */
	HashMap<String, NavAppInfo> mInstalledHashMap;
	TextView mSpecialtv;
	ImageView mSpecialimg;
	View mSpecialdata;
	HashMap<Integer, Boolean> isShowExtra = new HashMap<Integer, Boolean>(); // 存放是否显示等待下载按钮
	UpgradeInterface mUpgradeInterface;
	AppInfo appInfo;
	int key;

	/**
	 * Turns each JSON object into an AppInfo and copies download status, loaded size, total size
	 * and package name from the first stored record with the same serverId. It rereads all stored
	 * records for every element. An empty array gives an empty list, and an element with no stored
	 * match keeps the server's values.
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray array) {
		int count = array.size();
		ArrayList<AppInfo> infos = new ArrayList<AppInfo>();

		if (key == 1) {
			for (int i = 0; i < count; i++) {
				JsonObject item = array.get(i).getAsJsonObject();
				final AppInfo info = AppInfo.getAppInfoByJsonObject(item);
				mDbAppInfos = DbFun.instance(mContext).getAllAppInfos();
				// key 1 on the item makes the row click pass the key to DetailActivity.
				info.key = 1;
				for (int j = 0; j < mDbAppInfos.size(); j++) {
					AppInfo dbData = mDbAppInfos.get(j);
					if (dbData.serverId != info.serverId) {
						continue;
					}
					info.nDownloadStatus = dbData.nDownloadStatus;
					info.loadedSize = dbData.loadedSize;
					info.size = dbData.size;
					info.packageString = dbData.packageString;
					break;
				}
				infos.add(info);
			}

			return infos;
		}

		for (int i = 0; i < count; i++) {
			JsonObject item = array.get(i).getAsJsonObject();
			final AppInfo info = AppInfo.getAppInfoByJsonObject(item);

			mDbAppInfos = DbFun.instance(mContext).getAllAppInfos();

			for (int j = 0; j < mDbAppInfos.size(); j++) {
				AppInfo dbData = mDbAppInfos.get(j);
				if (dbData.serverId != info.serverId) {
					continue;
				}
				info.nDownloadStatus = dbData.nDownloadStatus;
				info.loadedSize = dbData.loadedSize;
				info.size = dbData.size;

				info.packageString = dbData.packageString;
				break;
			}

			infos.add(info);
		}

		return infos;
	}

	public void refreshData() {
		// The loading view appears only when the list is empty, so a pull-down keeps existing rows
		// on screen until the response arrives.
		if (mAdapter.getCount() == 0) {
			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);
		}
		if (key == 1) {
			// Always asks for page 1 with a page size of 10, posted as form fields.
			Ion.with(mContext, UrlGet.URL_DATA_DETAIL_9669).setBodyParameter("act", "mobilepost").setBodyParameter("softid", appInfo.serverId + "").setBodyParameter("Serverid", appInfo.fltype + "").setBodyParameter("page", "1").setBodyParameter("pagesize", "10").asJsonObject().setCallback(new FutureCallback<JsonObject>() {

				@Override
				public void onCompleted(Exception e, JsonObject result) {
					// Loading is cleared first; the checks below then pick no-data or retry only
					// when the adapter is still empty.
					mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
					if (e == null) {
						JsonElement data = result.get("data");
						if (data != null && !data.isJsonNull()) {
							JsonArray array = result.get("data").getAsJsonArray();

							ArrayList<AppInfo> infos = getAppInfosByJsonArray(array);

							mAdapter.setElements(infos);
							mPageIndex = 1;
							mPageCount = result.get("pagecount").getAsInt();
							// Pull-load stays on only while pages remain; for example, a pagecount
							// of 3 against page 1 keeps it enabled.
							mListView.setPullLoadEnable(mPageIndex != mPageCount);

							mListView.setAdapter(mAdapter);
						}

						// A successful reply with no rows shows the no-data text. A failure shows
						// retry only when nothing is listed, so earlier rows survive a failed
						// refresh.
						if (mAdapter.getCount() == 0) {
							mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
						}
					} else {
						if (mAdapter.getCount() == 0) {
							mEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
						}
					}
					// On the last page onLoad(true) turns pull-load off; otherwise it only ends
					// the refresh animation.
					if (mPageIndex == mPageCount) {
						onLoad(true);
					} else {
						onLoad(false);
					}

				}
			});
		} else {
			// 请求网络数据
			Ion.with(mContext).load(mUrlString).setTimeout(15000).noCache().asJsonObject().setCallback(new FutureCallback<JsonObject>() {

				@Override
				public void onCompleted(Exception e, JsonObject result) {
					mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
					if (e == null) {
						JsonElement data = result.get("data");
						if (data != null && !data.isJsonNull()) {
							JsonArray array = result.get("data").getAsJsonArray();

							ArrayList<AppInfo> infos = getAppInfosByJsonArray(array);

							mAdapter.setElements(infos);
							mPageIndex = 1;
							// mPageCount is overwritten only when the reply carries pagecount;
							// otherwise it keeps its earlier value, which starts at 1 and leaves
							// paging off.
							JsonElement pagecount = result.get("pagecount");
							if (pagecount != null && !pagecount.isJsonNull()) {
								mPageCount = pagecount.getAsInt();
							}

							// The header is inflated and added only on the first reply that
							// carries specialdata, before the adapter is attached below. Later
							// refreshes only replace its text and banner.
							JsonElement spelement = result.get("specialdata");
							if (spelement != null) {

								if (mSpecialdata == null) {
									mSpecialdata = LayoutInflater.from(mContext).inflate(R.layout.special_headview, null);
									mListView.addHeaderView(mSpecialdata);
								}
								JsonObject jsonObject = result.get("specialdata").getAsJsonObject();
								// The specialdata object must contain description and banner as
								// strings.
								String description = jsonObject.get("description").getAsString();
								String banner = jsonObject.get("banner").getAsString();
								mSpecialtv = (TextView) mSpecialdata.findViewById(R.id.specialdata_tv);
								mSpecialimg = (ImageView) mSpecialdata.findViewById(R.id.specialdata_img);
								DisplayImageOptions displayImageOptions = UrlGet.getDisplayImageOptions(mContext, false, R.drawable.ic_default);
								UrlGet.loadImage(mContext, mSpecialimg, banner, displayImageOptions);
								mSpecialtv.setText(description);
							}

							if (mPageIndex == mPageCount) {
								mListView.setPullLoadEnable(false);
							} else {
								mListView.setPullLoadEnable(true);
							}
							// Attaching the adapter here is the first time it is set in list mode,
							// since bindView only attaches it in download mode.
							mListView.setAdapter(mAdapter);

						}

						if (mAdapter.getCount() == 0) {
							mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
						}
					} else {
						if (mAdapter.getCount() == 0) {
							mEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
						}
					}
					if (mPageIndex == mPageCount) {
						onLoad(true);
					} else {
						onLoad(false);
					}

				}
			});
		}
	}

	public void goNextPage() {
		// mPageIndex advances only after a successful reply, so a failed load asks for the same
		// page on the next pull-up.
		final int nextpage = mPageIndex + 1;
		if (key == 1) {
			Ion.with(mContext, UrlGet.URL_DATA_DETAIL_9669).setTimeout(15000).noCache().setBodyParameter("act", "mobilepost").setBodyParameter("softid", appInfo.serverId + "").setBodyParameter("Serverid", appInfo.fltype + "").setBodyParameter("page", String.valueOf(nextpage)).setBodyParameter("pagesize", "10").asJsonObject().setCallback(new FutureCallback<JsonObject>() {

				@Override
				public void onCompleted(Exception e, JsonObject result) {

					if (e == null) {

						JsonArray array = result.getAsJsonArray("data");
						ArrayList<AppInfo> infos = getAppInfosByJsonArray(array);

						// Appends to the rows already listed, unlike refreshData which replaces
						// them.
						mAdapter.addElements(infos);
						mPageIndex = nextpage;

						if (mPageIndex == mPageCount) {
							mListView.setPullLoadEnable(false);
						}

					}

					// Always ends the load animation. Pull-load was turned off just above if this
					// reply reached the last page.
					onLoad(false);

				}
			});
		} else {
			// The pattern matches "&page=" with an optional trailing 1. For example,
			// "...&page=1&n=20" with nextpage 2 becomes "...&page=2&n=20". mUrlString itself is
			// never changed, so each call rewrites from the page-1 URL.
			String url = mUrlString.replaceAll("(&page=1?)", "&page=" + nextpage);
			Ion.with(mContext).load(url).setTimeout(15000).noCache().asJsonObject().setCallback(new FutureCallback<JsonObject>() {

				@Override
				public void onCompleted(Exception e, JsonObject result) {

					if (e == null) {

						JsonArray array = result.getAsJsonArray("data");
						ArrayList<AppInfo> infos = getAppInfosByJsonArray(array);

						mAdapter.addElements(infos);
						mPageIndex = nextpage;

						if (mPageIndex == mPageCount) {
							mListView.setPullLoadEnable(false);
						}

					}

					onLoad(false);

				}
			});
		}

	}

	/**
	 * Ends both the pull-down and load-more animations and stamps the refresh time. bLast
	 * additionally stops further page loads.
	 */
	private void onLoad(boolean bLast) {
		mListView.stopRefresh();
		mListView.stopLoadMore();

		mListView.setRefreshTime(UrlGet.formatTime(System.currentTimeMillis()));

		// 没有更多数据
		if (bLast) {
			mListView.setPullLoadEnable(false);
		}
	}

	@Override
	public void onRefresh() {
		refreshData();
	}

	@Override
	public void onLoadMore() {
		goNextPage();
	}

	@Override
	public void onStartPullDown() {
		// Called as a pull-down starts so the list view can work out its last-refresh text.
		mListView.calculateTime();
	}

	public void manualRefresh() {
		mListView.manualRefresh();
	}

	/**
	 * Loads every stored download record for download mode. onPostExecute replaces the rows and
	 * shows no-data when there are none.
	 */
	class DownLoadedAsync extends AsyncTask<Void, Void, ArrayList<AppInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);
		}

		@Override
		protected ArrayList<AppInfo> doInBackground(Void... params) {
			return DbFun.instance(mContext).getAllAppInfos();
		}

		@Override
		protected void onPostExecute(ArrayList<AppInfo> result) {
			super.onPostExecute(result);

			mAdapter.setElements(result);
			if (result.size() == 0) {
				mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
			} else {
				mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
			}
		}

	}

	/**
	 * Fetches the installed-app map off the main thread, then replaces mInstalledHashMap and
	 * redraws, so installed apps switch to the open button.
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

			mAdapter.notifyDataSetChanged();

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Download and upgrade modes never load the installed map here. Other modes load it only
		// while it is still empty, normally on the first resume after findView.
		if (mbDownloadMode == true || mbUpgradeMode == true) {
			// Do nothing!
		} else {
			if (mInstalledHashMap.size() == 0) {
				InstallAsync task = new InstallAsync();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					SDK11.executeOnThreadPool(task);
				} else {
					task.execute();
				}
			}
		}

	}

	ProgressBroadcastReceiver mBroadcastReceiver;

	/**
	 * Registered on the hosting activity. From Tiramisu on, RECEIVER_NOT_EXPORTED keeps broadcasts
	 * from other apps out.
	 */
	void registerProgressReceiver() {
		mBroadcastReceiver = new ProgressBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_PROGRESS");
		intentFilter.addAction("ACTION_REFRESH");
		intentFilter.addAction("ACTION_NAVAPP_ADD");
		intentFilter.addAction("ACTION_NAVAPP_REMOVE");
		intentFilter.addAction("ACTION_UPGRADENUMBER");
		intentFilter.addAction("ACTION_DELETAPK_AFTERINSTALL");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
		}
	}

	/**
	 * Runs on the main thread and edits the adapter's AppInfo objects in place, matched by
	 * serverId, so the next getView shows the change.
	 */
	public class ProgressBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();

			if (action == null || TextUtils.isEmpty(action)) {
				return;
			}
			// Progress updates without a positive loaded size and a positive total are dropped.
			// Otherwise the first cached item with the same serverId takes the new sizes and
			// status.
			if (action.equals("ACTION_PROGRESS")) {
				AppInfo info = intent.getParcelableExtra("EXTRA_DOWN_APPINFO");
				// 更新百分比显示

				if (!(info.loadedSize > 0 && info.size > 0)) {
					return;
				}

				// 更新adapter的缓存
				for (int i = 0; i < mAdapter.getCount(); ++i) {
					AppInfo cacheAppInfo = mAdapter.getItem(i);
					if (cacheAppInfo.serverId == info.serverId) {
						cacheAppInfo.loadedSize = info.loadedSize;
						cacheAppInfo.size = info.size;
						cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
						break;
					}
				}

				// Only a visible row is found here. Off-screen rows get the new values from the
				// adapter cache updated above, and getView draws them when they scroll back in.
				View itemView = mListView.findViewWithTag(info.apkurlString);
				if (itemView == null) {

					return;
				}

				ProgressBar progressView = (ProgressBar) itemView.findViewById(R.id.download_progressBar);
				TextView statusTextView = (TextView) itemView.findViewById(R.id.download_state_text);
				TextView progressTextView = (TextView) itemView.findViewById(R.id.hotfragment_item_progresstxt);
				TextView speedTextView = (TextView) itemView.findViewById(R.id.download_speed_tv);

				// Only status 100 patches the visible row's progress bar, byte counts, pause label
				// and speed.
				if (info.nDownloadStatus == 100) {
					float pro = 0;
					if (info.size == 0) {
						progressTextView.setText("0M");
						statusTextView.setText("暂停");
						statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
						progressView.setProgress(0);
						return;
					} else {
						pro = info.loadedSize * 1.0f / info.size;
					}
					progressView.setProgress((int) (100 * pro));
					progressTextView.setText((UrlGet.FormatFileSize(info.loadedSize) + "/" + info.sizeString));

					statusTextView.setText("暂停");
					statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
					// Speeds above 1024 are divided by 1024 and labelled M/S; smaller values are
					// shown as K/S.
					if (info.downloadSpeed > 1024) {
						speedTextView.setText("" + (info.downloadSpeed / 1024) + "M/S");
					} else {
						speedTextView.setText("" + (info.downloadSpeed) + "K/S");
					}
				}
			} else if (action.equals("ACTION_REFRESH")) {
				// Status is always copied on a match. Sizes are copied only when the incoming size
				// is non-zero, and the package name only when it is non-empty, so a status-only
				// broadcast keeps the stored progress.
				boolean found = false;

				AppInfo info = intent.getParcelableExtra("EXTRA_DOWN_APPINFO");

				for (int i = 0; i < mAdapter.getCount(); ++i) {
					AppInfo cacheAppInfo = mAdapter.getItem(i);
					if (cacheAppInfo.serverId == info.serverId) {
						if (info.size != 0) {
							cacheAppInfo.loadedSize = info.loadedSize;
							cacheAppInfo.size = info.size;
							if (!TextUtils.isEmpty(info.packageString)) {
								cacheAppInfo.packageString = info.packageString;
							}
						}
						found = true;
						cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
						break;
					}
				}

				// Redraws only when a listed item matched, so broadcasts for apps not in this list
				// cost nothing.
				if (found) {
					mAdapter.notifyDataSetChanged();
				}

			} else if (action.equals("ACTION_NAVAPP_ADD")) {
				NavAppInfo info = intent.getParcelableExtra("EXTRA_NAME");

				// Takes the app-wide map before adding the new package, so rows redraw against the
				// full installed set.
				mInstalledHashMap = MyApplication.getInstance().getInstalledHashMap();
				mInstalledHashMap.put(info.packageString, info);

				mAdapter.notifyDataSetChanged();

			} else if (action.equals("ACTION_NAVAPP_REMOVE")) {
				String deleteString = intent.getStringExtra("EXTRA_NAME");

				// Removes the package from both this fragment's map and the app-wide one, so
				// neither keeps showing it as installed.
				mInstalledHashMap.remove(deleteString);
				MyApplication.getInstance().getInstalledHashMap().remove(deleteString);

				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters from the same activity used in registerProgressReceiver, before the fragment
		// is torn down.
		if (mBroadcastReceiver != null) {
			getActivity().unregisterReceiver(mBroadcastReceiver);
		}

		super.onDestroy();
	}

}
