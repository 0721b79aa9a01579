/*
 * Shows a list of app categories, four apps per category, loaded as JSON from the URL given to the
 * fragment. It also keeps each row's install and download controls current. getdata flattens the
 * categories into one app list plus a parallel list of titles, merges saved download state from
 * the local database, and hands both to HomeListAdapter. That adapter draws every fourth row as a
 * category header. The installed-apps map and the adapter's AppInfo objects are shared state.
 * InstallAsync and the broadcast listener from initReceiver both update them, then ask the adapter
 * to redraw.
 */
package com.miritia.market.fragment.home;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;
import com.miritia.market.R;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.behindservice.MainBroadcastReceiver;
import com.miritia.market.coustomview.ChildViewPager;
import com.miritia.market.coustomview.XListView;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.ctrl.SDK11;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.fragment.HeadFragement;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.HorizontalListViewAdapter;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.interfaceholder.OnBroadcastReviceListener;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.MyACache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NeceFragment extends BaseFragment implements XListView.IXListViewListener {
	private MainBroadcastReceiver broadcastReceiver;
	public static String EXTRA_URL = "EXTRA_URL";
	private XListView mListView;
	private HomeListAdapter homeListAdapter;
	private TextView mHeadTitleTextView;
	private TextView mHeadTagTextView;
	private MyACache myACache;
	/**
	 * Installed apps keyed by package name. getView compares an app's version against it to choose
	 * the launch state. It starts empty in bindview and is filled by InstallAsync from onResume or
	 * replaced by addApp.
	 */
	HashMap<String, NavAppInfo> mInstalledHashMap;
	private EmptyViewManager mEmptyViewManager;
	private DbFun dbFun;
	private String mUrlString;
	int mPageIndex = 1;
	int mPageCount = 1;
	/**
	 * One inner list of exactly four apps per accepted category, rebuilt on each successful load.
	 */
	ArrayList<ArrayList<AppInfo>> nece_arrayList = new ArrayList<ArrayList<AppInfo>>();
	ArrayList<String> nece_strings = new ArrayList<String>();
	ArrayList<AppInfo> nece_allappInfos = new ArrayList<AppInfo>();
	ArrayList<String> nece_appstrings = new ArrayList<String>();
	/**
	 * Category titles in display order. The adapter holds this same list object, so clearing it at
	 * the next load also empties the adapter's titles until setStrings runs again.
	 */
	ArrayList<String> nece_gamestrings = new ArrayList<String>();
	ArrayList<AppInfo> nece_appInfos = new ArrayList<AppInfo>();
	/**
	 * Flat list of the accepted apps, four per category in category order. The adapter's
	 * position/4 indexing depends on this order.
	 */
	ArrayList<AppInfo> nece_gameInfos = new ArrayList<AppInfo>();
	View mHeadView;
	View headview_updata_layout;
	ChildViewPager mHeadViewPager;
	HeadAdapter headAdapter;
	IconPageIndicator mIconPageIndicator;
	private int width;
	HorizontalListViewAdapter horizontalListViewAdapter;

	/**
	 * Storing the URL in the arguments Bundle, not a field, lets the platform pass it back when it
	 * recreates the fragment.
	 */
	public static NeceFragment newInstance(String urlString) {
		NeceFragment f = new NeceFragment();
		Bundle b = new Bundle();
		b.putString(EXTRA_URL, urlString);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is non-null only when the fragment was built through newInstance.
		mUrlString = getArguments().getString(EXTRA_URL);
		myACache = MyACache.get(mContext, "marketacache");
		this.dbFun = DbFun.instance(mContext);
		// Screen width in pixels from the default display, read once at creation.
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE); 
		width = wm.getDefaultDisplay().getWidth();
	}

	public void onDestroy() {
		super.onDestroy();
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hotfragment, container, false);
		this.findview(view);
		return view;
	}

	/**
	 * bindview must run first: getdata and the receiver callbacks use homeListAdapter and
	 * mInstalledHashMap, which bindview creates.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindview();
		getdata();
		initReceiver();
	}

	private void findview(View view) {
		mListView = (XListView) view.findViewById(R.id.hot_list);
		// Switches between the list and the loading, no-data and retry states on the same root
		// view.
		mEmptyViewManager = new EmptyViewManager(view, mListView);
		
	}

	private void bindview() {
		homeListAdapter = new HomeListAdapter(mContext);
		mInstalledHashMap = new HashMap<String, NavAppInfo>();
		mListView.setAdapter(homeListAdapter);
		// Pull-to-refresh and load-more are both off, so onRefresh and onLoadMore are not
		// triggered by gestures here.
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		// The retry state calls getdata again with the same URL.
		mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {

			@Override
			public void doRetry() {
				getdata();
			}
		});
	}

	private void getdata() {
		// The loading state shows only on first load. A reload with rows already present keeps
		// them visible.
		if (homeListAdapter.getCount() == 0) {
			mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}
		// noCache always asks the server. The request fails after 15 seconds, and the callback
		// then gets a non-null exception.
		Ion.with(mContext, mUrlString).noCache().setTimeout(15 * 1000)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					private JsonObject listJsonObject;

					@Override
					public void onCompleted(Exception e, JsonObject result) {
						// The loading state is cleared before branching, so the branches below
						// only need to set NODATA or RETRY.
						mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
						if (e == null) {
							// The lists are cleared only on success. A failed request leaves the
							// earlier data in place.
							nece_arrayList.clear();
							nece_strings.clear();
							nece_gamestrings.clear();
							nece_gameInfos.clear();
							JsonArray aaray = result.getAsJsonArray("data");
							for (int i = 0; i < aaray.size(); i++) {
								ArrayList<AppInfo> infos = new ArrayList<AppInfo>();
								JsonObject asJsonObject = aaray.get(i).getAsJsonObject();
								JsonArray list = asJsonObject.getAsJsonArray("list");
								// 每个分类只取前 4 个应用，不足 4 个的分类跳过
								if (list.size() >= 4) {
									for (int j = 0; j < 4; j++) {
										listJsonObject = list.get(j).getAsJsonObject();
										AppInfo appInfoByJsonObject = AppInfo.getAppInfoByJsonObject(listJsonObject);
										infos.add(appInfoByJsonObject);
										nece_gameInfos.add(appInfoByJsonObject);
									}
									// A category and its title are added together, and only when
									// it had four apps. This keeps titles[k] paired with rows 4k
									// to 4k+3.
									nece_arrayList.add(infos);
									// The title is read from the object's "cattitle" member, field
									// "catname".
									String catname = asJsonObject.getAsJsonObject("cattitle").get("catname").getAsString();
									nece_strings.add(catname);
									nece_gamestrings.add(catname);
								}
							}
							// Titles go in before elements, so getView for row 0 of each category
							// finds its title.
							homeListAdapter.setStrings(nece_gamestrings);
							homeListAdapter.setElements(getAppInfosByJsonArray(nece_gameInfos));
							// Zero rows after a successful load, for example when every category
							// has fewer than four apps, shows the no-data state.
							if (homeListAdapter.getCount() == 0) {
								mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
							}
							
						} else {
							// On failure the retry state shows only when nothing is displayed.
							// Otherwise the old rows stay and no error is shown.
							if (homeListAdapter.getCount() == 0) {
								mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
							} 
						}
					}
				});
	}

	/**
	 * Copies download status, loaded size, total size and package name from the database record
	 * with the same serverId onto each server AppInfo. It returns a new list holding the same, now
	 * updated, objects in the same order. Apps with no record keep their server values.
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(ArrayList<AppInfo> datas) {
		int count = datas.size();
		ArrayList<AppInfo> cArrayList = DbFun.instance(mContext).getAllAppInfos();
		ArrayList<AppInfo> mAppInfos = new ArrayList<AppInfo>();
		for (int i = 0; i < count; i++) {
			AppInfo info = datas.get(i);
			for (int j = 0; j < cArrayList.size(); j++) {
				AppInfo cacheInfo = cArrayList.get(j);
				// Linear scan per app. The first record that matches wins.
				if (cacheInfo.serverId == info.serverId) {
					info.nDownloadStatus = cacheInfo.nDownloadStatus;
					info.loadedSize = cacheInfo.loadedSize;
					info.size = cacheInfo.size;
					info.packageString = cacheInfo.packageString;
					break;
				}
			}
			mAppInfos.add(info);
		}
		return mAppInfos;
	}

	@Override
	public void onResume() {
		// The installed map is loaded only while empty, so returning to the fragment does not
		// rescan after the first load.
		if (mInstalledHashMap.size() == 0) {
			InstallAsync task = new InstallAsync();
			// From API 11 the task is run through SDK11.executeOnThreadPool; older devices use
			// plain execute().
			if (Build.VERSION.SDK_INT >= 11) {
				SDK11.executeOnThreadPool(task);
			} else {
				task.execute();
			}
		}
		super.onResume();
	}

	/**
	 * Fetches the application's installed-apps map off the main thread. onPostExecute runs on the
	 * main thread, where the field is swapped and the list redrawn.
	 */
	class InstallAsync extends
			AsyncTask<Void, Void, HashMap<String, NavAppInfo>> {
		@Override
		protected HashMap<String, NavAppInfo> doInBackground(Void... params) {
			return MyApplication.getInstance().getInstalledHashMap();
		}

		@Override
		protected void onPostExecute(HashMap<String, NavAppInfo> result) {
			super.onPostExecute(result);
			// The field is replaced with the returned map, not merged into the old one.
			mInstalledHashMap = result;
			homeListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Draws each app row with its category header and a status button. The button's label and
	 * click action come from the install state and nDownloadStatus.
	 */
	class HomeListAdapter extends TypedListAdapter<AppInfo> {
		private DisplayImageOptions displayImageOptions;
		private LinearLayout.LayoutParams layoutParams;
		/**
		 * Set through setStrings. getView reads index position/4, so it must hold one title per
		 * four elements.
		 */
		List<String> necetypeStrings;
		public HomeListAdapter(Context context) {
			super(context);
			this.displayImageOptions = UrlGet.getDisplayImageOptions(NeceFragment.this.mContext,
					true, R.drawable.ic_default);
		}
		public void setStrings(List<String> necetypeStrings){
			this.necetypeStrings = necetypeStrings;
			this.notifyDataSetChanged();
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Row within its category. Position 9 gives category 9/4 = 2 and rowIndex 1, a middle
			// row.
			int rowIndex = position%4;
			ViewHolder viewHolder;
			if (null == convertView) {
				// A 1-pixel-high divider inset 50 on the left and right. The field is replaced
				// with each newly inflated row and shared by all rows that use it.
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
				layoutParams.setMargins(50, 0, 50, 0);
				viewHolder = new ViewHolder();
				convertView = cInflater.inflate(R.layout.necefrgament_layout, null);
				viewHolder.download_speed_tv = (TextView) convertView.findViewById(R.id.download_speed_tv);
				viewHolder.home_description_tv = (TextView) convertView.findViewById(R.id.home_description_tv);
				viewHolder.nece_line_bottom = (TextView) convertView.findViewById(R.id.nece_line_bottom);
				// The divider's layout params from the layout file, kept so the last row of a
				// category can go back to them after recycling.
				viewHolder.nece_line_bottom_params = viewHolder.nece_line_bottom.getLayoutParams();
				viewHolder.nece_line_top = (TextView) convertView.findViewById(R.id.nece_line_top);
				viewHolder.nece_lv_titleitem_typetitle = (TextView) convertView.findViewById(R.id.nece_lv_titleitem_typetitle);
				viewHolder.thumbImageView = (ImageView) convertView.findViewById(R.id.home_app_icon);
				viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.home_app_name);
				viewHolder.hotfg_item_hot = (ImageView) convertView.findViewById(R.id.home_item_hot);
				viewHolder.hotfg_item_gov = (ImageView) convertView.findViewById(R.id.home_item_gov);
				viewHolder.hotfg_item_fir = (ImageView) convertView.findViewById(R.id.home_item_fir);
				viewHolder.item_button = convertView.findViewById(R.id.item_button);
				viewHolder.hotfragment_rating = (RatingBar) convertView.findViewById(R.id.home_rating);
				viewHolder.hotfragment_item_progresstxt = (TextView) convertView.findViewById(R.id.home_progresstxt);
				viewHolder.progressView = (ProgressBar) convertView.findViewById(R.id.home_download_progressBar);
				viewHolder.hotTextView = (TextView) convertView.findViewById(R.id.home_hotcount);
				viewHolder.sizeTextView = (TextView) convertView.findViewById(R.id.home_size);
				viewHolder.home_donwload_layout = convertView.findViewById(R.id.home_donwload_layout);
				viewHolder.statusTextView = (TextView) convertView.findViewById(R.id.home_download_state_text);
				viewHolder.hotfragment_downinglayout = convertView.findViewById(R.id.home_fragment_downinglayout);
				viewHolder.app_hot_layout = convertView.findViewById(R.id.home_apphot_layout);
				viewHolder.home_app_content = convertView.findViewById(R.id.home_app_content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 每个分类 4 行，第一行显示分类标题
			if (rowIndex == 0) {
				viewHolder.nece_lv_titleitem_typetitle.setVisibility(View.VISIBLE);
				// For position 8, title index 2 is the third category.
				String str = necetypeStrings.get(position/4);
				// Titles containing this marker text are cut to their first two characters.
				if (str.contains("装机必备")) {
					viewHolder.nece_lv_titleitem_typetitle.setText(str.substring(0, 2));
				} else {
					viewHolder.nece_lv_titleitem_typetitle.setText(necetypeStrings.get(position/4));
				}
				viewHolder.nece_line_top.setVisibility(View.VISIBLE);
				viewHolder.nece_line_bottom.setLayoutParams(layoutParams);
			} else if (rowIndex == 3) {
				// The last row of a category gets the divider from the layout instead of the inset
				// one, and hides the header parts.
				viewHolder.nece_line_bottom.setLayoutParams(viewHolder.nece_line_bottom_params);
				viewHolder.nece_line_top.setVisibility(View.GONE);
				viewHolder.nece_lv_titleitem_typetitle.setVisibility(View.GONE);
			} else {
				// Middle rows hide the header and use the inset divider. Every branch sets all
				// three views, because a recycled row may still show another row's header.
				viewHolder.nece_line_bottom.setLayoutParams(layoutParams);
				viewHolder.nece_lv_titleitem_typetitle.setVisibility(View.GONE);
				viewHolder.nece_line_top.setVisibility(View.GONE);
			}
			final AppInfo info = getItem(position);
			viewHolder.home_description_tv.setText(info.description);
			// Null when the package is not installed. It is only dereferenced below after
			// containsKey succeeds.
			final NavAppInfo navAppInfo = mInstalledHashMap.get(info.packageString);

			// These tags let downloadProgress find this row's views with findViewWithTag: the URL
			// for the content area, the serverId for the button area.
			viewHolder.home_app_content.setTag(info.apkurlString);
			viewHolder.home_donwload_layout.setTag(info.serverId);
			viewHolder.titleTextView.setText(info.titleString);
			viewHolder.sizeTextView.setText(info.sizeString);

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
			viewHolder.hotfragment_rating.setRating(info.nRate);
			int hotCount = info.hotCount;
			// Counts above 9999 are shown in units of ten thousand with two decimals, truncated.
			// For 123456: 12 and 3456, zero-padded to "3456", first half "34", giving 12.34. For
			// 10500, remainder 500 pads to "0500", giving 1.05.
			if (hotCount > 9999) {
				int Count1 = hotCount / 10000;
				int Count2 = info.hotCount % 10000;
				String valueOf = String.format("%04d", Count2);
				viewHolder.hotTextView.setText((Count1) + "." + valueOf.substring(0, valueOf.length() / 2) + "万人安装");
			} else {
				viewHolder.hotTextView.setText(hotCount + "人安装");
			}
			UrlGet.loadImage(NeceFragment.this.mContext, viewHolder.thumbImageView,
					info.thumbUrlString, displayImageOptions);
			viewHolder.home_app_content.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DetailActivity.launch(NeceFragment.this.mContext, info);
					BaseUtil.adidRecord(NeceFragment.this.mContext, info.adid);
				}
			});
			// An installed package counts as launchable only when its version string equals the
			// server's. An older installed version falls through to the download states.
			if (mInstalledHashMap.containsKey(info.packageString) && info.versionString.equals(navAppInfo.versionString)) {//安装
				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
				viewHolder.statusTextView.setText("启动");
				viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
				viewHolder.home_donwload_layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UrlGet.openApp(NeceFragment.this.mContext, info.packageString);
						
					}
				});
			} else if (info.nDownloadStatus == 101) {//完成未安装
				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
				viewHolder.statusTextView.setText("安装");
				viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
				viewHolder.home_donwload_layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The APK path is the download prefix for this app plus ".apk". Install
						// runs only if that file still exists.
						String filePath = FileDownloadThread.getDownloadedApkPrePath(info) + ".apk";
						File file = new File(filePath);
						if (file.exists()) {
							DownloadService.installDownload(NeceFragment.this.mContext, filePath);
						} else {
							Toast.makeText(NeceFragment.this.mContext, "安装包已丢失，请重新下载", Toast.LENGTH_SHORT).show();
							// A missing file resets the app to status 0, redraws it as a download
							// button and saves that status to the database.
							info.nDownloadStatus = 0;
							HomeListAdapter.this.notifyDataSetChanged();
							DbFun.instance(NeceFragment.this.mContext).updateDownloadData(info);
						}
					}
				});
			} else if (info.nDownloadStatus != 100 && info.nDownloadStatus != 98) {
				// Any status other than 0, 99 or 103 in this branch leaves the button views as
				// they were.
				if (info.nDownloadStatus == 0) {//未下载
					viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
					viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
					viewHolder.statusTextView.setText("下载");
					viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
					viewHolder.home_donwload_layout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							DownloadService.sendDownloadCommond(NeceFragment.this.mContext, info, true);
						}
					});
				} else if (info.nDownloadStatus == 103
						|| info.nDownloadStatus == 99) {//暂停
					viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
					viewHolder.app_hot_layout.setVisibility(View.GONE);
					float f = 0;
					// Progress is loaded/total as a percentage. 512 of 2048 bytes gives 0.25,
					// shown as 25. A zero total shows 0 and avoids dividing by zero.
					if (info.size == 0) {
						f = 0;
					} else {
						f = (float) info.loadedSize * 1.0f / (float) info.size;
					}
					viewHolder.progressView.setProgress((int) (f * 100));
					String sizetext = UrlGet.FormatFileSize(info.loadedSize);
					viewHolder.hotfragment_item_progresstxt.setText(sizetext + "/" + info.sizeString);
					viewHolder.statusTextView.setText("继续");
					viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_download_pause);
					viewHolder.download_speed_tv.setText("暂停中");
					viewHolder.home_donwload_layout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							DownloadService.sendDownloadCommond(NeceFragment.this.mContext, info, true);
						}
					});
				}
			} else {//下载中或等待下载
				// Statuses 100 and 98 land here. Tapping pauses the download by URL and removes
				// its notification.
				viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
				viewHolder.app_hot_layout.setVisibility(View.GONE);
				viewHolder.statusTextView.setText("暂停");
				viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
				float f = 0;
				if (info.size == 0) {
					f = 0;
				} else {
					f = (float) info.loadedSize * 1.0f / (float) info.size;
				}
				viewHolder.progressView.setProgress((int) (f * 100));
				String sizetext = UrlGet.FormatFileSize(info.loadedSize);
				viewHolder.hotfragment_item_progresstxt.setText(sizetext + "/" + info.sizeString);
				viewHolder.home_donwload_layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DownloadService.pauseDownload(info.apkurlString);
						DownloadService.cancelNotification(NeceFragment.this.mContext, info);
					}
				});
				// A zero total size means the transfer has not begun, so the button is labelled as
				// waiting instead of pause.
				if (info.size == 0) {
					viewHolder.statusTextView.setText("等待下载");
				}
			}
			return convertView;
		}

		/**
		 * Caches the row's views on the row tag so recycled rows skip findViewById.
		 * nece_line_bottom_params is captured once, at inflation.
		 */
		class ViewHolder {
			View home_app_content;
			TextView home_description_tv;
			TextView nece_lv_titleitem_typetitle;
			TextView nece_line_bottom;
			TextView nece_line_top;
			ImageView thumbImageView;
			TextView titleTextView;
			ImageView hotfg_item_hot;
			ImageView hotfg_item_gov;
			ImageView hotfg_item_fir;
			View item_button;
			TextView statusTextView;
			ProgressBar progressView;
			TextView sizeTextView;
			TextView hotTextView;
			RatingBar hotfragment_rating;
			TextView hotfragment_item_progresstxt;
			View home_donwload_layout;
			View hotfragment_downinglayout;
			View app_hot_layout;
			TextView download_speed_tv;
			ViewGroup.LayoutParams nece_line_bottom_params;
		}
	}

	/**
	 * Registers this fragment's listener on the application-wide receiver. Download, install and
	 * removal events then update the shared AppInfo objects and the installed map.
	 */
	void initReceiver() {
		broadcastReceiver = MyApplication.getInstance().getBroadcastReceiver();
		broadcastReceiver
				.setOnBroadcastReviceListener(new OnBroadcastReviceListener() {

					@Override
					public void downloadProgress(AppInfo info) {
						// Updates only when both sizes are known and positive, so the division
						// below never sees a zero total.
						if (info.loadedSize > 0 && info.size > 0) {
							// Finds the visible row views by the tags set in getView. If the row
							// is off screen nothing is found and nothing is updated.
							View convertView = mListView.findViewWithTag(info.apkurlString);
							View convertView2 = mListView.findViewWithTag(info.serverId);
							if (convertView != null) {
								ProgressBar progressView = (ProgressBar) convertView
										.findViewById(R.id.home_download_progressBar);
								TextView statusTextView = (TextView) convertView2
										.findViewById(R.id.home_download_state_text);
								TextView hotfragment_item_progresstxt = (TextView) convertView
										.findViewById(R.id.home_progresstxt);
								TextView download_speed_tv = (TextView) convertView.findViewById(R.id.download_speed_tv);

								// The adapter's AppInfo is updated first, so the next getView
								// draws the same progress even though only some views are touched
								// here.
								for (int i = 0; i < homeListAdapter.getCount(); i++) {
									AppInfo cacheAppInfo = homeListAdapter.getItem(i);
									if (cacheAppInfo.serverId == info.serverId) {
										cacheAppInfo.loadedSize = info.loadedSize;
										cacheAppInfo.size = info.size;
										cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
										break;
									}
								}
								// The row's progress, size text, button and speed are written in
								// place only for status 100. Other statuses just update the model.
								if (info.nDownloadStatus == 100) {
									if (info.size != 0) {
										float f = (float) info.loadedSize
												* (float) 1.0
												/ (float) info.size;
										progressView
												.setProgress((int) (f * 100));
										String sizetext = UrlGet
												.FormatFileSize(info.loadedSize);
										hotfragment_item_progresstxt
												.setText(sizetext
														+ "/"
														+ info.sizeString);
										statusTextView.setText("暂停");
										statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
										// Speeds above 1024 are divided by 1024 and shown with an
										// M/S suffix; smaller values get a K/S suffix.
										if (info.downloadSpeed > 1024) {
											download_speed_tv
													.setText(info.downloadSpeed
															/ 1024
															+ "M/S");
										} else {
											download_speed_tv
													.setText(info.downloadSpeed
															+ "K/S");
										}
									} else {
										// With a zero total the row shows 0M, a pause button and
										// an empty bar.
										hotfragment_item_progresstxt
												.setText(0 + "M");
										statusTextView.setText("暂停");
										statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
										progressView.setProgress(0);
									}
								}
							}
						}

					}

					@Override
					public void removeApp(String packageString) {
						// Removes the package from both this map and the application's map, so
						// both agree and the row falls back to its download state.
						mInstalledHashMap.remove(packageString);
						MyApplication.getInstance().getInstalledHashMap()
								.remove(packageString);
						homeListAdapter.notifyDataSetChanged();
					}

					@Override
					public void addApp(NavAppInfo info) {
						// The field is pointed at the application's map before adding the package,
						// so the addition lands in that shared map.
						mInstalledHashMap = MyApplication.getInstance()
								.getInstalledHashMap();
						mInstalledHashMap.put(info.packageString, info);

						homeListAdapter.notifyDataSetChanged();
					}

					@Override
					public void downRefesh(AppInfo info) {
						// The first adapter item with the same serverId gets the new status.
						boolean hasStatus = false;
						for (int i = 0; i < homeListAdapter.getCount(); i++) {
							AppInfo cacheAppInfo = homeListAdapter.getItem(i);
							if (cacheAppInfo.serverId == info.serverId) {
								Debugs.e("star", "xxxxxx:up in");
								// Sizes and package name are copied only when the total is known.
								// A zero-size event changes just the status, and an empty package
								// name never overwrites a known one.
								if (info.size != 0) {
									cacheAppInfo.loadedSize = info.loadedSize;
									cacheAppInfo.size = info.size;
									if (!TextUtils.isEmpty(info.packageString)) {
										cacheAppInfo.packageString = info.packageString;
										Debugs.e("star", "xxxxxx:update package:" + info.packageString);
									}
								}
								hasStatus = true;
								cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
								break;
							}
						}
						// Redraws only when a listed app matched. Events for other apps cause no
						// work.
						if (hasStatus) {
							homeListAdapter.notifyDataSetChanged();
						}
					}

					// This screen ignores these events, which is why their handlers are empty.
					@Override
					public void netchange(ArrayList<AppInfo> appInfos) {
					}

					@Override
					public void modif(String action, UserBaseInfo userInfo) {
					}

					@Override
					public void loginOK(UserBaseInfo userInfo) {
					}

					@Override
					public void unlogin() {

					}

					@Override
					public void downlistnum(ArrayList<AppInfo> appInfos) {

					}

					@Override
					public void deletAPK(AppInfo appInfo) {

					}

					@Override
					public void AppUpgradeNum(ArrayList<AppInfo> appInfos) {
					}
				});
	}

	void changeHeaderStatus(AppInfo info) {
		mHeadTitleTextView.setText(info.titleString);
		mHeadTagTextView.setVisibility(View.GONE);
	}

	/**
	 * Reloads from the same URL. The rows are replaced only if the request succeeds.
	 */
	public void onRefresh() {
		getdata();
	}

	public void onLoadMore() {

	}

	/**
	 * Pager adapter that builds one HeadFragement per AppInfo given through setDatas.
	 */
	class HeadAdapter extends FragmentStatePagerAdapter implements
			IconPagerAdapter {

		public HeadAdapter(FragmentManager fm) {
			super(fm);
		}

		ArrayList<AppInfo> cArrayList;

		public void setDatas(ArrayList<AppInfo> datas) {
			this.cArrayList = datas;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
			// so new data in setDatas is shown.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			AppInfo info = cArrayList.get(position);
			return HeadFragement.newInstance(info);
		}

		@Override
		public int getCount() {
			// Zero before setDatas has been called, so the pager can be attached before data
			// arrives.
			return cArrayList == null ? 0 : cArrayList.size();
		}

		@Override
		public int getIconResId(int position) {
			return R.drawable.perm_group_calendar;
		}

	}

	@Override
	public void onStartPullDown() {
		// Called as a pull-down starts, before any refresh callback.
		mListView.calculateTime();
	}

	public void manualRefresh() {
		mListView.manualRefresh();
	}

	/**
	 * Ends both the refresh and load-more indicators and stamps the current time as the last
	 * refresh. bLast turns off load-more once the last page has been reached.
	 */
	private void onLoad(boolean bLast) {
		mListView.stopRefresh();
		mListView.stopLoadMore();

		mListView.setRefreshTime(UrlGet.formatTime(System.currentTimeMillis()));
		if (bLast) {
			mListView.setPullLoadEnable(false);
		}
	}

}
