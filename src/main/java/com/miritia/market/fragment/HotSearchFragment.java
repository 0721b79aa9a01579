/*
 * Shows the results of an app search as a list, with download controls on each row and a grid of
 * up to eight recommended apps. The search word and the recommended list arrive as fragment
 * arguments. refreshData posts the word to the market server, merges each returned app with the
 * download state kept in the local database, and hands the result to HotAdapter. HotAdapter picks
 * each row's button from mInstalledHashMap and nDownloadStatus. ProgressBroadcastReceiver,
 * registered in onCreate and removed in onDestroy, patches cached AppInfo objects and visible rows
 * as broadcasts arrive, while InstallAsync loads the installed-app map on resume.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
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
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.SpecialInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.Md5Factory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalBitmap;

public class HotSearchFragment extends BaseFragment {


	/**
	 * Argument key for the recommended-app list; the search word is stored under EXTRA_URL
	 * instead.
	 */
	private static String EXTRA_URL_EVERYONE = "urleveryone";

	HotAdapter mAdapter;

	XListView mListView;
	String searchString;

	ProgressBroadcastReceiver mBroadcastReceiver;
	EmptyViewManager mEmptyViewManager;
	
	/**
	 * Row positions that show the extra recommendation grid. getView adds a position when that
	 * row's download has no size yet, and no code here removes an entry.
	 */
	HashMap<Integer,Boolean> isShowExtra=new HashMap<Integer,Boolean>();

	HashMap<Long, AppInfo> mCheckedHashSet;
	//已安装完毕的app
	HashMap<String, NavAppInfo> mInstalledHashMap;
	
	/**
	 * Recommended apps passed in through newInstance. This may be null, which the grid fill in
	 * getView checks before reading it.
	 */
	private ArrayList<AppInfo> appInfosEveryoneList;
	
	private MyGridAdapter myGridAdapter;
	
	private TextView search_results;
	FinalBitmap finalBitmap;
	/**
	 * Puts the search word and recommended list into the fragment's arguments Bundle, so they are
	 * kept if the framework recreates the fragment; initdata reads them back in onCreate.
	 */
	public static HotSearchFragment newInstance(ArrayList<AppInfo> appInfosEveryone,String searchString) {
		HotSearchFragment f = new HotSearchFragment();

		Bundle b = new Bundle();
		b.putString(EXTRA_URL, searchString);
		b.putParcelableArrayList(EXTRA_URL_EVERYONE, appInfosEveryone);
		f.setArguments(b);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initdata must run before anything reads searchString. The receiver is registered here
		// and unregistered in onDestroy, so the two calls stay paired over the fragment's life.
		initdata();
		registerProgressReceiver();
	}

	/**
	 * Reloaded from the database for every item parsed in getAppInfosByJsonArray, so it holds the
	 * last load.
	 */
	ArrayList<AppInfo> mDbAppInfos;
	public static String EXTRA_URL = "EXTRA_URL";
	
	private void initdata(){
		searchString=getArguments().getString(EXTRA_URL);
		appInfosEveryoneList=getArguments().getParcelableArrayList(EXTRA_URL_EVERYONE);
		mCheckedHashSet = new HashMap<Long, AppInfo>();


	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// FinalBitmap is used only by MyGridAdapter, with the default icon shown while an image
		// loads.
		finalBitmap = FinalBitmap.create(mContext);
		finalBitmap.configLoadingImage(R.drawable.ic_default);
		View view = inflater.inflate(R.layout.hot_search_fragment, container,
				false);
		// findView creates mInstalledHashMap and mAdapter. onResume and refreshData read them, so
		// they depend on the view having been created first.
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();

	}

	void findView(View view) {
		search_results=(TextView) view.findViewById(R.id.search_results);
		mInstalledHashMap = new HashMap<String, NavAppInfo>();
		mAdapter = new HotAdapter(mContext);
		mListView = (XListView) view.findViewById(R.id.hot_list);
		mEmptyViewManager = new EmptyViewManager(view, mListView);
		mEmptyViewManager.setNoDataDefault("暂无相关数据");
		// The retry action in the empty view runs the same search again.
		mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {

			@Override
			public void doRetry() {
				refreshData();
			}
		});
	}

	void bindView() {
		// Pull-to-refresh is turned off; the list loads once here, and the retry action calls
		// refreshData again.
		mListView.setPullEnable(false);
		refreshData();
	}

	
	/**
	 * Turns the server's data array into AppInfo objects in the same order. For each item it scans
	 * the saved download records and copies status, loaded size, size and package name from the
	 * first record with the same serverId. Items with no record keep the server's values, and an
	 * empty array gives an empty list.
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas){
		int count = datas.size();
		ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
		for (int i = 0; i < count; ++i) {
			JsonObject itemJsonObject = datas.get(i).getAsJsonObject();

			AppInfo info = AppInfo.getAppInfoByJsonObject(itemJsonObject);
			mDbAppInfos = DbFun.instance(mContext).getAllAppInfos();

			for (int j = 0; j < mDbAppInfos.size(); ++j) {
				AppInfo dbinfo = mDbAppInfos.get(j);
				if (dbinfo.serverId != info.serverId) {
					continue;
				}

				info.nDownloadStatus = dbinfo.nDownloadStatus;
				info.loadedSize = dbinfo.loadedSize;
				info.size = dbinfo.size;
				info.packageString = dbinfo.packageString;
				break;
			}

			arrayList.add(info);
		}
		return arrayList;
		
	}
	
	
	/**
	 * Posts the search as form fields: fixed routing fields, a time-based apimd from Md5Factory,
	 * the search word, page 1 and at most 50 results, with a 15 second timeout and no cache. The
	 * loading style appears only while the list is still empty, so a repeat search keeps the
	 * current rows on screen.
	 */
	public void refreshData() {
		if (mAdapter.getCount() == 0) {
			mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}
		Ion.with(mContext).load("http://s.market.example/index.php?")
		.setTimeout(15000).noCache()
		.setBodyParameter("m", "openbox").setBodyParameter("c", "index").setBodyParameter("a", "search").setBodyParameter("apimd", Md5Factory.getCurrentTimeMD5())
		.setBodyParameter("word",searchString).setBodyParameter("page","1").setBodyParameter("pagesize","50").asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {

			@Override
			public void onCompleted(Exception e, JsonObject result) {
			    // The normal style is set first; the later checks switch to no-data or retry only
			    // when the adapter holds nothing.
			    mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
				
				
				//更新布局
				if (e == null) {
					JsonElement jsonElement = result.get("data");
					// A missing or JSON null data field leaves the adapter's previous elements in
					// place.
					if (jsonElement==null||jsonElement.isJsonNull()) {
						
					}else{
						JsonArray datas = result.get("data").getAsJsonArray();
						ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
						
						mAdapter.setElements(arrayList);
						// The counter shows the adapter count, which equals the number of parsed
						// items; 12 items print (12个结果).
						search_results.setText("(" + mAdapter.getCount()+"个结果"+")");
						
						// The adapter is attached only after its elements are set, so the list
						// first appears with its data.
						mListView.setAdapter(mAdapter);
						
					}
					
					if (mAdapter.getCount() == 0) {
						mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
					}
				}else{
					// On a failed request, rows already shown stay; the retry view appears only
					// for an empty list.
					if (mAdapter.getCount() == 0) {
						mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
					}
				}
			}

			
		  });
	}

	@Override
	public void onResume() {
		super.onResume();
		// The installed map is loaded only while it is empty, so it is not fetched again on later
		// resumes; after that, broadcasts keep it up to date.
		if (mInstalledHashMap.size() == 0) {
			InstallAsync task = new InstallAsync();
			// On API 11 and above the task goes through SDK11.executeOnThreadPool; below that it
			// uses plain execute.
			if (Build.VERSION.SDK_INT >= 11)
				SDK11.executeOnThreadPool(task);
			else
				task.execute();
		}
	}

	@Override
	public void onDestroy() {
		unregisterProgressReceiver();
		super.onDestroy();
	}

	/**
	 * Listens for four action strings, all handled by ProgressBroadcastReceiver. It registers on
	 * the hosting activity, so the unregister call in onDestroy must reach the same activity.
	 */
	void registerProgressReceiver() {
		mBroadcastReceiver = new ProgressBroadcastReceiver();
		IntentFilter statusUpdateIntentFilter = new IntentFilter();
		statusUpdateIntentFilter.addAction("ACTION_PROGRESS");// 下载进度广播
		statusUpdateIntentFilter.addAction("ACTION_REFRESH");// 下载状态
		statusUpdateIntentFilter.addAction("ACTION_NAVAPP_ADD");// 添加app
		statusUpdateIntentFilter.addAction("ACTION_NAVAPP_REMOVE");// 移除app
		getActivity().registerReceiver(mBroadcastReceiver,
				statusUpdateIntentFilter);

	}

	void unregisterProgressReceiver() {
		getActivity().unregisterReceiver(mBroadcastReceiver);

	}


	/**
	 * Draws one search result per row, and handles item clicks for the shared recommendation grid.
	 * What a row shows depends on its position, its install state and nDownloadStatus.
	 */
	class HotAdapter extends TypedListAdapter<AppInfo> implements AdapterView.OnItemClickListener {

		public HotAdapter(Context context) {
			super(context);
		}
	
		List<String> necetypeStrings;
		ArrayList<SpecialInfo> specialInfos;
		public void setStrings(List<String> strings) {
			necetypeStrings = strings;
			notifyDataSetChanged();
		}
	
		public void setSpecilaData(ArrayList<SpecialInfo> data) {
			specialInfos = data;
			notifyDataSetChanged();
		}
		/**
		 * Two option sets from UrlGet: the one built with true is used for the app icon, the other
		 * for the large detail picture on the first row.
		 */
		private DisplayImageOptions displayImageOptions = UrlGet
		.getDisplayImageOptions(mContext, true, R.drawable.ic_default);
	
		private DisplayImageOptions options = UrlGet.getDisplayImageOptions(
				mContext, false, R.drawable.ic_default);
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
	
			final ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				
				convertView = cInflater.inflate(R.layout.hotfragment_item01,parent, false);
				viewHolder.hotfragment_item_progresstxt=(TextView) convertView.findViewById(R.id.hotfragment_item_progresstxt);
				viewHolder.home_description_tv = (TextView) convertView.findViewById(R.id.home_description_tv);
				viewHolder.download_speed_tv = (TextView) convertView.findViewById(R.id.download_speed_tv);
				viewHolder.hotfragment_downinglayout = convertView.findViewById(R.id.hotfragment_downinglayout);
				viewHolder.hotTextView = (TextView) convertView.findViewById(R.id.app_hot);
				viewHolder.leftContainLayout = (LinearLayout) convertView.findViewById(R.id.item_button);
	
				viewHolder.hotfg_item_fir = (ImageView) convertView.findViewById(R.id.hotfg_item_fir);
				viewHolder.hotfg_item_gov = (ImageView) convertView.findViewById(R.id.hotfg_item_gov);
				viewHolder.hotfg_item_hot = (ImageView) convertView.findViewById(R.id.hotfg_item_hot);
				viewHolder.app_version = (TextView) convertView
						.findViewById(R.id.app_version);
	
				viewHolder.extra_layout=convertView.findViewById(R.id.extra_layout);
				viewHolder.extra_gridView=(GridView) convertView.findViewById(R.id.extra_gridView);
				
				viewHolder.detail_textView=(TextView) convertView.findViewById(R.id.detail_textView);
				viewHolder.detail_image=(ImageView) convertView.findViewById(R.id.detail_image);
	
				// Forces the button area to full width with wrapped height, whatever the layout
				// file sets.
				LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				viewHolder.leftContainLayout.setLayoutParams(layoutParams2);
	
				viewHolder.thumbImageView = (ImageView) convertView.findViewById(R.id.app_icon);
				viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.app_name);
				 viewHolder.sizeTextView = (TextView)
				 convertView.findViewById(R.id.app_size);
				viewHolder.progressView = (ProgressBar) convertView.findViewById(R.id.download_progressBar);
	
				viewHolder.statusTextView = (TextView) convertView.findViewById(R.id.download_state_text);
				viewHolder.app_hot_layout = convertView.findViewById(R.id.app_hot_layout);
				viewHolder.hotfragment_rating=(RatingBar) convertView.findViewById(R.id.hotfragment_rating);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
	
			final AppInfo info = getItem(position);
	
			// 第一项显示详情图和详情文字
			if (position==0) {
				viewHolder.detail_textView.setVisibility(View.VISIBLE);
				viewHolder.detail_image.setVisibility(View.VISIBLE);
				UrlGet.loadImage(mContext, viewHolder.detail_image, info.firstpic, options);
				viewHolder.detail_textView.setText(info.firstdesc);
				viewHolder.home_description_tv.setVisibility(View.GONE);
			}else{
				viewHolder.detail_textView.setVisibility(View.GONE);
				viewHolder.detail_image.setVisibility(View.GONE);
				viewHolder.home_description_tv.setVisibility(View.VISIBLE);
				viewHolder.home_description_tv.setText(info.description);
			}
			
			viewHolder.hotfragment_rating.setRating(info.nRate);
			int hotCount=info.hotCount;
			
			// Counts of 10000 and up are shown in units of ten thousand with two truncated
			// decimals. 123456 gives 12, then the remainder 3456 padded to four digits, whose
			// first half is 34, so 12.34. 10050 gives 1.00 because its remainder pads to 0050.
			if (hotCount>9999) {
			   int Count1=hotCount/10000;
			   String valueOf = String.format(Locale.US, "%04d", info.hotCount%10000);
			   viewHolder.hotTextView.setText(Count1+"."+valueOf.substring(0,valueOf.length()/2)+"万人安装");
			}else{
				viewHolder.hotTextView.setText(hotCount+"人安装");
			}
			
	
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
			if (info.official  == 1) {
				viewHolder.hotfg_item_gov.setVisibility(View.VISIBLE);
			} else {
				viewHolder.hotfg_item_gov.setVisibility(View.GONE);
			}
			viewHolder.titleTextView.setText(info.titleString);
			 viewHolder.sizeTextView.setText(info.sizeString);
			UrlGet.loadImage(mContext, viewHolder.thumbImageView,info.thumbUrlString, displayImageOptions);
			// The button area opens the detail screen, passing key along when it is 1, and records
			// the item's adid on every click.
			viewHolder.leftContainLayout.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(final View v) {
					if (info.key==1) {
						DetailActivity.launch(HotSearchFragment.this.getActivity(),info,info.key);
					}else{
						DetailActivity.launch(HotSearchFragment.this.getActivity(), info);
					}
					BaseUtil.adidRecord(mContext, info.adid);
				}
			});
	
			// ProgressBroadcastReceiver finds this row's view by this download-URL tag; rows not
			// bound at that moment are not found.
			viewHolder.leftContainLayout.setTag(info.apkurlString);
			 
			// Install state wins over download state: an installed package always gets the launch
			// button, whatever nDownloadStatus holds.
			if (mInstalledHashMap.containsKey(info.packageString)) {
				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
				viewHolder.statusTextView.setText("启动");
				viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
				viewHolder.statusTextView
						.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public void onClick(View v) {
								 UrlGet.openApp(mContext, info.packageString);// 启动应用
	
							}
						});
			} else if (info.nDownloadStatus == 101) {// 已下载完成
				// For status 101 the button looks for the APK at the path from FileDownloadThread
				// plus .apk.
				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
				viewHolder.statusTextView.setText("安装");
				viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
				viewHolder.statusTextView
						.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public void onClick(View v) {
								String savePrefix = FileDownloadThread
										.getDownloadedApkPrePath(info);
								String saveFileString = savePrefix + ".apk";
								File saveFile = new File(saveFileString);
								if (saveFile.exists()) {
									DownloadService.installDownload(mContext,
											saveFileString);
								} else {
	
									// If the file is gone, the item falls back to status 0, the
									// list redraws with the download button, and the database
									// record is updated to match.
									Toast.makeText(mContext, "安装包已丢失，请重新下载",
											Toast.LENGTH_SHORT).show();
									info.nDownloadStatus = 0;
									notifyDataSetChanged();
									// 更新数据库信息
									DbFun.instance(mContext).updateDownloadData(info);
								}
	
							}
						});
			} else if (info.nDownloadStatus == 100 || info.nDownloadStatus == 98) {// 下载中
				viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
				// In this state and the paused one, the hot-count area stays visible only on the
				// first row.
				if (position==0) {
					viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
				}else{
					viewHolder.app_hot_layout.setVisibility(View.GONE);
				}
				viewHolder.statusTextView.setText("暂停");
				viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
				
				// Progress is the loaded fraction as a whole percent: 3,000,000 of 12,000,000
				// gives 0.25, shown as 25. A zero size gives 0 instead of dividing by zero.
				float progress;
				if (info.size == 0) {
					progress = 0.0f;
				} else {
					progress = info.loadedSize * 1.0f / info.size;
				}
				viewHolder.progressView.setProgress((int) (progress * 100));
				viewHolder.hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(info.loadedSize) + "/" + info.sizeString);
	
				viewHolder.statusTextView
						.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public void onClick(final View v) {
	
								// Pausing is keyed by download URL, and the call also clears the
								// notification for this app.
								DownloadService.pauseDownload(info.apkurlString);
								DownloadService.cancelNotification(mContext, info);
	
							}
						});
	
				// A zero size replaces the button label set above and marks this position in
				// isShowExtra, which makes the grid below appear.
				if (info.size ==0) {
					viewHolder.statusTextView.setText("等待下载");
					isShowExtra.put(position, true);
				}
			} else if (info.nDownloadStatus == 0) {// 未下载
				// Status 0 starts the download with the same DownloadService call that the paused
				// state uses to resume.
				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
				viewHolder.statusTextView.setText("下载");
				viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
				viewHolder.statusTextView
						.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public void onClick(View v) {
								DownloadService
										.sendDownloadCommond(mContext, info,true);
							}
						});
	
			} else if (info.nDownloadStatus == 103 || info.nDownloadStatus == 99) {// 已暂停
				viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
				if (position==0) {
					viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
				}else{
					viewHolder.app_hot_layout.setVisibility(View.GONE);
				}
				
				float progress;
				if (info.size == 0) {
					progress = 0.0f;
				} else {
					progress = info.loadedSize * 1.0f / info.size;
				}
				viewHolder.progressView.setProgress((int) (progress * 100));
				viewHolder.hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(info.loadedSize) + "/" + info.sizeString);
				viewHolder.statusTextView.setText("继续");
				// The paused state uses a different button background and a fixed speed label.
				viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_download_pause);
				viewHolder.download_speed_tv.setText("暂停中");
				viewHolder.statusTextView
						.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public void onClick(final View v) {
	
								DownloadService.sendDownloadCommond(mContext,
										info,true);
							}
						});
			}
			
			// The grid adapter is built once and shared by every row that shows the grid. It holds
			// at most the first eight recommended apps, or nothing when the list is null. Item
			// clicks come back to this adapter's onItemClick.
			if (isShowExtra.get(position)!=null) {
				viewHolder.extra_layout.setVisibility(View.VISIBLE);
				if (myGridAdapter==null) {
					myGridAdapter=new MyGridAdapter(mContext);
					ArrayList<AppInfo> infos=new ArrayList<AppInfo>();
					if (appInfosEveryoneList!=null) {
						for (int j = 0; j < appInfosEveryoneList.size(); j++) {
							if (j<8) {
								infos.add(appInfosEveryoneList.get(j));
								myGridAdapter.setElements(infos);
							}
						}
					}
				}
				viewHolder.extra_gridView.setAdapter(myGridAdapter);
				viewHolder.extra_gridView.setOnItemClickListener(this);
			}else{
				viewHolder.extra_layout.setVisibility(View.GONE);
			}
			
			
			return convertView;
		}
	
		/**
		 * Child views of one row, stored as the row's tag so findViewById runs only when the row
		 * is inflated.
		 */
		class ViewHolder {
			TextView statusTextView;
			ImageView thumbImageView;
			TextView titleTextView;
			TextView app_version;
			TextView sizeTextView;
			LinearLayout leftContainLayout;
			ProgressBar progressView;
			View app_hot_layout;
			TextView hotfragment_item_progresstxt;
	
			TextView download_speed_tv;
			TextView home_description_tv;
			View extra_layout;
			GridView extra_gridView;
			
			ImageView detail_image;
			TextView detail_textView;
			
			View hotfragment_downinglayout;
			TextView hotTextView;
			RatingBar hotfragment_rating;
			
			ImageView hotfg_item_fir;
			ImageView hotfg_item_gov;
			ImageView hotfg_item_hot;
		}
	
		/**
		 * Grid positions index straight into appInfosEveryoneList. This matches the grid's order
		 * because the grid holds the first eight entries of that list.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DetailActivity.launch(mContext, appInfosEveryoneList.get(position));
			BaseUtil.adidRecord(mContext, appInfosEveryoneList.get(position).adid);
	
		}
	}

	/**
	 * Applies download and install broadcasts to this fragment's data. Progress messages touch
	 * only the matching on-screen views, while refresh, add and remove messages change the data
	 * and redraw the whole list.
	 */
	public class ProgressBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (null == intent) {
				return;
			}
			String actionString = intent.getAction();

			// Null intents and missing or empty actions are ignored.
			if (null == actionString || TextUtils.isEmpty(actionString)) {
				return;
			}

			if (actionString.equals("ACTION_PROGRESS")) {
				final AppInfo info = intent
						.getParcelableExtra("EXTRA_DOWN_APPINFO");

				// Progress without a positive loaded size and a positive total size is dropped
				// before any view lookup.
				if(info == null || info.loadedSize<=0||info.size<=0){
					return;
					}
				// Finds the row by the URL tag that getView sets. If the row is off screen, this
				// return comes first, so the cached item below is not updated either.
				View convertView = mListView.findViewWithTag(info.apkurlString);
				if (null == convertView) {
					return;
				}

				final ProgressBar progressView = (ProgressBar) convertView
						.findViewById(R.id.download_progressBar);
				final TextView statusTextView = (TextView) convertView
						.findViewById(R.id.download_state_text);
				final TextView hotfragment_item_progresstxt = (TextView) convertView
						.findViewById(R.id.hotfragment_item_progresstxt);
				
				final TextView download_speed_tv = (TextView) convertView
						.findViewById(R.id.download_speed_tv);
				// The cached item is updated so the next getView draws the same progress; only the
				// first item with a matching serverId is changed.
				for (int i = 0, isize = mAdapter.getCount(); i < isize; ++i) {
					AppInfo cacheAppInfo = mAdapter.getItem(i);
					if (cacheAppInfo.serverId != info.serverId) {
						continue;
					}
					cacheAppInfo.loadedSize = info.loadedSize;
					cacheAppInfo.size = info.size;
					cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
					break;
				}
				
				// Only status 100 redraws the row here; other statuses change just the cached
				// item.
				if (info.nDownloadStatus == 100) {
					
					float progress;
					
					if(info.size==0){
						hotfragment_item_progresstxt.setText("0M");
						statusTextView.setText("暂停");
						statusTextView
								.setBackgroundResource(R.drawable.bg_dowloadbutton);
						progressView.setProgress(0);
					}else{
						progress = info.loadedSize * 1.0f / info.size;
						
						progressView.setProgress((int) (progress * 100));
						hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(info.loadedSize) + "/" + info.sizeString);
						statusTextView.setText("暂停");
						statusTextView
								.setBackgroundResource(R.drawable.bg_dowloadbutton);
					
						// A speed above 1024 is divided by 1024 and labelled M/S; otherwise it is
						// shown as is with K/S.
						if (info.downloadSpeed>1024) {
							download_speed_tv.setText(info.downloadSpeed/1024+"M/S");
						}else{
							download_speed_tv.setText(info.downloadSpeed+"K/S");
						}
					}
				
				}
			} else if (actionString.equals("ACTION_REFRESH")) {
				
				// Sizes are copied only when the broadcast carries a non-zero size, and the
				// package name only when it is non-empty, so a status-only message does not wipe
				// them. The status itself is always copied, and the list redraws only if an item
				// matched.
				final AppInfo info = intent
						.getParcelableExtra("EXTRA_DOWN_APPINFO");
				if (null == info) {
					return;
				}
				boolean hasStatus=false;
				for (int i = 0, isize = mAdapter.getCount(); i < isize; ++i) {
					AppInfo cacheAppInfo = mAdapter.getItem(i);
					if (cacheAppInfo.serverId != info.serverId) {
						continue;
					}
					if(info.size!=0){
						//更新本地内存
						cacheAppInfo.loadedSize = info.loadedSize;
						cacheAppInfo.size = info.size;
						if (!(TextUtils.isEmpty(info.packageString))) {
							cacheAppInfo.packageString=info.packageString;
						}
						}
					hasStatus=true;
					//设置状态
					cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
					break;
				}
	
				if (hasStatus) {
					mAdapter.notifyDataSetChanged();
				}
			} else if (actionString.equals("ACTION_NAVAPP_ADD")) {
				final NavAppInfo info = intent
						.getParcelableExtra("EXTRA_NAME");
				if (null == info) {
					return;
				}

				// Replaces the fragment's map with the one MyApplication returns, then adds the
				// new package, so its row shows the launch button after the redraw.
				mInstalledHashMap = MyApplication.getInstance()
						.getInstalledHashMap();
				mInstalledHashMap.put(info.packageString, info);

				mAdapter.notifyDataSetChanged();
			} else if (actionString.equals("ACTION_NAVAPP_REMOVE")) {
				String packageString = intent
						.getStringExtra("EXTRA_NAME");

				// Removes the package from both the fragment's map and the application's map, so
				// the row goes back to showing its download state.
				mInstalledHashMap.remove(packageString);

				MyApplication.getInstance().getInstalledHashMap()
						.remove(packageString);

				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Gets the installed-app map from MyApplication in doInBackground and swaps it in on the main
	 * thread. It then redraws the rows so installed apps get the launch button.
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
		protected void onPostExecute(HashMap<String, NavAppInfo> installedHashMap) {
			super.onPostExecute(installedHashMap);
			mInstalledHashMap = installedHashMap;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Grid of recommended apps shown inside a result row. Its views read appInfosEveryoneList by
	 * position rather than its own elements; the two agree because its elements are the first
	 * eight entries of that list.
	 */
	class MyGridAdapter extends TypedListAdapter<AppInfo>{

		public MyGridAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder ;
			if (convertView==null) {
				holder=new ViewHolder();
				convertView=cInflater.inflate(R.layout.hotsearch_grid_item, null);
				holder.everyone_lode_imageview0=(ImageView) convertView.findViewById(R.id.everyone_lode_imageview0);
				holder.everyone_lode_textview0=(TextView) convertView.findViewById(R.id.everyone_lode_textview0);
				holder.everyone_lode_download0=(TextView) convertView.findViewById(R.id.everyone_lode_download0);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			holder.everyone_lode_textview0.setText(appInfosEveryoneList.get(position).titleString);
			// Icons load through FinalBitmap, with the default icon set in onCreateView as the
			// placeholder.
			finalBitmap.display(holder.everyone_lode_imageview0, appInfosEveryoneList.get(position).thumbUrlString);
			
			// The download button starts the download of the app at this grid position, using the
			// same command as the result rows.
			holder.everyone_lode_download0.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DownloadService.sendDownloadCommond(mContext,
							appInfosEveryoneList.get(position), true);
					
				}
			});
			
			return convertView;
		}
		class ViewHolder{
			ImageView everyone_lode_imageview0;
			TextView everyone_lode_textview0;
			TextView everyone_lode_download0;
		}
		
	}

}
