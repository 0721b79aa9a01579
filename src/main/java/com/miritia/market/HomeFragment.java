/*
 * Shows the home list of apps: a first-page request fills a pull-to-refresh list, builds a
 * rotating head pager with an update strip, and later pages are appended when the user pulls up.
 * Each parsed item takes its download fields from the local database, and a broadcast receiver
 * registered in onCreate keeps row progress, status labels and the installed-app map in step with
 * download, package and connectivity events. The list adapter picks each row's button from the
 * installed map and the item's download status code, and in every group of six rows the fifth can
 * also show a special topic fetched by a second request. The head view is built on the first
 * successful load and reused after that, and its timer and handler keep running until the view or
 * fragment is destroyed.
 */
package com.miritia.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import com.koushikdutta.ion.builder.Builders;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;
import com.miritia.market.ctrl.ChildViewPager;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.ctrl.HorizontalListView;
import com.miritia.market.ctrl.HorizontalListViewAdapter;
import com.miritia.market.ctrl.SDK11;
import com.miritia.market.ctrl.TypedListAdapter;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.ctrl.XListView;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;
import com.miritia.market.member.NavAppInfo;
import com.miritia.market.member.SpecialInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.MyACache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class HomeFragment extends BaseFragment implements XListView.IXListViewListener {
	private DbFun dbFun;
	private EmptyViewManager mEmptyViewManager;
	private HomeListAdapter homeListAdapter;
	private XListView mListView;
	private MyACache myACache;
	/**
	 * Cache key for the update-strip flag; the dismiss button in the head view stores false under
	 * it.
	 */
	private static String ISNOTIF = "ISNOTIF";
	/**
	 * Static, so the value outlives this fragment; onCreate overwrites it only when the cache
	 * still holds a value, and showUpdataApp reads it before showing the strip.
	 */
	public static boolean isnotifupdata = true;
	public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Intent extra key used two ways: ACTION_NAVAPP_ADD carries a NavAppInfo parcelable under it,
	 * while ACTION_NAVAPP_REMOVE carries a plain package string.
	 */
	static final String EXTRA_NAME = "EXTRA_NAME";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered here and unregistered in onDestroy, so it spans the whole
		// fragment life rather than a single view.
		registerProgressReceiver();
		myACache = MyACache.get(mContext, "marketacache");
		dbFun = DbFun.instance(mContext);
		// A null result means nothing is stored, and the static then keeps whatever value it
		// already had.
		Boolean isNotif = (Boolean) myACache.getAsObject(ISNOTIF);
		if (isNotif != null) {
			isnotifupdata = isNotif;
		}
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		// Screen width in pixels; the adapter sets each special-topic image height to width / 3.5,
		// for example 1080 / 3.5 gives 308.
		width = wm.getDefaultDisplay().getWidth();
	}

	@Override
	public void onDestroy() {
		unregisterProgressReceiver();
		// Drops page-switch messages still queued by the timer so none reach the pager after the
		// fragment is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The timer task reads mHeadViewPager, so it is stopped with the view; clearing task and
		// mHeadView makes the next createHeadView inflate a new header and start a new timer.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		task = null;
		mHeadView = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.hotfragment, container, false);

		findview(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// bindview must run first, because getdata reads homeListAdapter.getCount() and the
		// callback sets that adapter on the list.
		bindview();
		getdata();
	}

	private void findview(View view) {
		mListView = (XListView) view.findViewById(R.id.hot_list);
		mEmptyViewManager = new EmptyViewManager(view, mListView);
	}

	private void bindview() {
		homeListAdapter = new HomeListAdapter(mContext);
		// Starts empty so getView lookups work until InstallAsync delivers the real map.
		mInstalledHashMap = new HashMap<String, NavAppInfo>();
		// Reads the installed-app map off the main thread; onPostExecute swaps it in and redraws
		// the rows.
		new InstallAsync().execute();
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
			@Override
			public void doRetry() {
				// Retry reruns the first-page load, which sets the loading style again while the
				// list is still empty.
				getdata();
			}
		});
	}

	private void getdata() {
		// The loading style is shown only when no rows exist, so a pull-to-refresh over a filled
		// list keeps the old rows visible until the new ones arrive.
		if (homeListAdapter.getCount() == 0) {
			mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}
		// Always asks for page 1; a refresh replaces the list contents rather than appending.
		String pageString = String.format(UrlGet.URL_DATA_PAGE, 1);
		String urlString = new StringBuilder().append(UrlGet.URL_DATA_JINXUAN).append(pageString).toString();
		Ion.with(mContext).load(urlString).setTimeout(15000)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject json) {
						// Resets to the normal style first; the branches below switch to NODATA or
						// RETRY only when the adapter is still empty.
						mEmptyViewManager
								.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
						if (e == null) {

							JsonElement jsonElement = json.get("data");
							if (jsonElement != null
									&& !jsonElement.isJsonNull()) {
								JsonArray datas = json.get("data")
										.getAsJsonArray();
								ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
								// A successful first page resets paging; for example, a pagecount
								// of 1 makes the check below turn off pull-to-load at once.
								mPageIndex = 1;
								mPageCount = json.get("pagecount").getAsInt();
								json.get("specialdata");
								JsonArray heads = json.get("head")
										.getAsJsonArray();
								ArrayList<AppInfo> headArrayList = getAppInfosByJsonArray(heads);
								// Runs before setAdapter, so on the first load the header view is
								// already added to the list when the adapter is attached.
								createHeadView(headArrayList);
								mListView.setAdapter(homeListAdapter);
								homeListAdapter.setElements(arrayList);
								// Special topics are requested after the rows are set; the adapter
								// redraws itself when they arrive.
								getspecialdata_multiple();
								if (mPageIndex == mPageCount) {
									mListView.setPullLoadEnable(false);
								} else {
									mListView.setPullLoadEnable(true);
								}
							}

							if (homeListAdapter.getCount() == 0) {
								mEmptyViewManager
										.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
							}
						} else {
							if (homeListAdapter.getCount() == 0) {
								mEmptyViewManager
										.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
							}
						}
						// On failure mPageIndex and mPageCount keep their previous values, so this
						// call ends the refresh animation and disables load-more only if the
						// earlier state was already on the last page.
						onLoad(mPageIndex == mPageCount);
					}

				});
	}

	/**
	 * Turns each JSON item into an AppInfo, then copies status, loaded size, size and package from
	 * the first database record with the same serverId; an item with no record keeps its parsed
	 * fields, and an empty array yields an empty list.
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas) {
		int count = datas.size();
		ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
		for (int i = 0; i < count; i++) {
			JsonObject itemJsonObject = datas.get(i).getAsJsonObject();
			AppInfo info = AppInfo.getAppInfoByJsonObject(itemJsonObject);

			// take the download state from the local database
			ArrayList<AppInfo> mDbAppInfos = DbFun.instance(mContext)
					.getAllAppInfos();
			for (int j = 0; j < mDbAppInfos.size(); j++) {
				AppInfo dbinfo = mDbAppInfos.get(j);
				if (dbinfo.serverId == info.serverId) {
					info.nDownloadStatus = dbinfo.nDownloadStatus;
					info.loadedSize = dbinfo.loadedSize;
					info.size = dbinfo.size;
					info.packageString = dbinfo.packageString;
					break;
				}
			}
			arrayList.add(info);
		}
		return arrayList;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Must be paired with registerProgressReceiver; it uses the receiver object created there.
	 */
	void unregisterProgressReceiver() {
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	void registerProgressReceiver() {
		mBroadcastReceiver = new ProgressBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		// The first five actions are this app's own broadcasts, handled by
		// ProgressBroadcastReceiver; the last is the platform connectivity broadcast, which
		// rechecks the update strip.
		filter.addAction("ACTION_PROGRESS");
		filter.addAction("ACTION_REFRESH");
		filter.addAction("ACTION_NAVAPP_ADD");

		filter.addAction("ACTION_NAVAPP_REMOVE");
		filter.addAction("ACTION_UPGRADENUMBER");

		filter.addAction(CONNECTIVITY_CHANGE_ACTION);
		// From API 33 a receiver registered at runtime must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of it.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(mBroadcastReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mBroadcastReceiver, filter);
		}
	}

	/**
	 * Last page loaded into the list, and the page total reported by the first-page response;
	 * load-more is turned off when they are equal.
	 */
	int mPageIndex = 1;
	int mPageCount = 1;
	private TextView mHeadTitleTextView;
	View mHeadView;
	private TextView mHeadTagTextView;
	HeadAdapter headAdapter;
	ChildViewPager mHeadViewPager;
	/**
	 * Created on the main thread, so page switches posted from the Timer thread are applied on the
	 * UI thread; msg.what is the target page index.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mHeadViewPager != null) {
				mHeadViewPager.setCurrentItem(msg.what);

			}
		}
	};
	private TimerTask task;
	private Timer timer;
	IconPageIndicator mIconPageIndicator;
	ProgressBroadcastReceiver mBroadcastReceiver;
	HashMap<String, NavAppInfo> mInstalledHashMap;
	private int width;
	private HorizontalListView headview_horizontalListView;
	private TextView headview_updatanum_tv;
	View headview_updata_layout;
	View headview_allgone;
	TextView headview_allupdata;
	HorizontalListViewAdapter horizontalListViewAdapter;
	TextView headview_bibei;
	TextView headview_ipgame;
	TextView headview_pjie;
	TextView headview_danjigame;

	/**
	 * Returns without building anything when the head list is null or empty, so the update strip
	 * and its listeners stay unset until a load brings head items.
	 */
	void createHeadView(final ArrayList<AppInfo> headArrayList) {

		if (headArrayList == null || headArrayList.size() == 0) {
			return;
		}
		if (mHeadView == null) {
			mHeadView = LayoutInflater.from(mContext).inflate(
					R.layout.headview, null);
			mListView.addHeaderView(mHeadView);

			mHeadTitleTextView = (TextView) mHeadView
					.findViewById(R.id.headtitle);
			mHeadTagTextView = (TextView) mHeadView.findViewById(R.id.head_tag);
			// Uses the child fragment manager because each head page is a fragment nested inside
			// this one.
			headAdapter = new HeadAdapter(getChildFragmentManager());

			headAdapter.setDatas(headArrayList);

			mHeadViewPager = (ChildViewPager) mHeadView
					.findViewById(R.id.headpager);
			mHeadViewPager.setCurrentItem(0);
			// Keeping as many offscreen pages as there are items means every head page stays alive
			// and none is rebuilt while swiping.
			mHeadViewPager.setOffscreenPageLimit(headArrayList.size());

			headview_horizontalListView = (HorizontalListView) mHeadView
					.findViewById(R.id.headview_horizontalListView);
			headview_updatanum_tv = (TextView) mHeadView
					.findViewById(R.id.headview_updatanum_tv);
			headview_updata_layout = mHeadView
					.findViewById(R.id.headview_updata_layout);
			headview_allgone = mHeadView.findViewById(R.id.headview_allgone);
			headview_allupdata = (TextView) mHeadView
					.findViewById(R.id.headview_allupdata);

			headview_bibei = (TextView) mHeadView.findViewById(R.id.headview_bibei);
			headview_ipgame = (TextView) mHeadView.findViewById(R.id.headview_ipgame);
			headview_pjie = (TextView) mHeadView.findViewById(R.id.headview_pjie);
			headview_danjigame = (TextView) mHeadView.findViewById(R.id.headview_danjigame);
			
			
			
			mHeadViewPager.setAdapter(headAdapter);
			mIconPageIndicator = (IconPageIndicator) mHeadView
					.findViewById(R.id.headindicator);
			mIconPageIndicator.setViewPager(mHeadViewPager);

			// Clamps the pager position into the list; for example, current item 4 with 3 head
			// items gives index 2.
			int currentIndex;
			if (mHeadViewPager.getCurrentItem() > headArrayList.size() - 1) {
				currentIndex = headArrayList.size() - 1;
			} else {
				currentIndex = mHeadViewPager.getCurrentItem();
			}

			changeHeaderStatus(headArrayList.get(currentIndex));
			headview_horizontalListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							AppInfo itemAtPosition = (AppInfo) parent
									.getItemAtPosition(position);
							DetailActivity.launch(mContext, itemAtPosition);
						}
					});

			// auto-advance the head pager every six seconds, wrapping to the first page
			if (task == null) {
				// Runs on the Timer thread and only computes the next index; for example, with 5
				// pages and current item 4 the next value 5 wraps to 0.
				task = new TimerTask() {

					@Override
					public void run() {
						int count = headAdapter.getCount();
						int currentItem = mHeadViewPager.getCurrentItem() + 1;
						if (currentItem >= count) {
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(currentItem);
						}
					}
				};
				timer = new Timer();
				// The delay of 0 makes the first advance fire at once, then every 6000 ms.
				timer.schedule(task, 0, 6 * 1000);
			}
		} else {
			// Reuse path: new data replaces the old, and because HeadAdapter.getItemPosition
			// returns POSITION_NONE the pager recreates every page.
			headAdapter.setDatas(headArrayList);
			headAdapter.notifyDataSetChanged();
			mIconPageIndicator.notifyDataSetChanged();

			int currentIndex;
			if (mHeadViewPager.getCurrentItem() > headArrayList.size() - 1) {
				currentIndex = headArrayList.size() - 1;
			} else {
				currentIndex = mHeadViewPager.getCurrentItem();
			}
			changeHeaderStatus(headArrayList.get(currentIndex));
		}
		// These listeners are reattached on each call and capture the current headArrayList,
		// replacing the ones set by earlier loads.
		headview_allgone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Caches false with a lifetime argument of 60 * 60 * 12 = 43200 and hides the
				// strip; showUpdataApp keeps it hidden while the static stays false.
				myACache.put(ISNOTIF, false, 60 * 60 * 12);
				headview_updata_layout.setVisibility(View.GONE);
				isnotifupdata = false;
			}
		});

		
		headview_bibei.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HeadViewTipActivity.launch(mContext);
			}
		});
		
		// These three shortcuts open the same tip activity with a fixed title and list query each,
		// while the first shortcut opens its own activity.
		headview_pjie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HeadViewTip2Activity.launch(mContext,"修改破解", "http://www.market.example/shouji/index.php?m=catlist&c=index&a=index_crack&page=1&pagesize=20");
			}
		});

		headview_ipgame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HeadViewTip2Activity.launch(mContext,"热门网游", "http://www.market.example/shouji/index.php?m=catlist&c=index&a=index_game&catid=45&&page=1&pagesize=10&order=2");
			}
		});
		
		headview_danjigame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HeadViewTip2Activity.launch(mContext,"热门单机", "http://www.market.example/shouji/index.php?m=catlist&c=index&a=index_game&catid=11&&page=1&pagesize=10&order=2");
			}
		});
		
		
		
		
		// Set on the indicator rather than the pager because setViewPager makes the indicator the
		// pager's listener, and it forwards page changes to this one.
		mIconPageIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// The position indexes the list captured by this call, which is the same
						// list given to headAdapter, so titles stay in step with pages.
						AppInfo info = headArrayList.get(position);
						changeHeaderStatus(info);
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});

		mHeadViewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {

			@Override
			public void onSingleTouch() {
				// A tap on an item with headType 0 opens the app detail; any other head type opens
				// a topic page whose address is the topic base plus the item's serverId.
				AppInfo info = headArrayList.get(mHeadViewPager
						.getCurrentItem());
				if (info.headType == 0) {
					DetailActivity.launch(mContext, info);
				} else {

					String urlString = new StringBuilder().append(
							UrlGet.URL_DATA_TOPIC).append(info.serverId)
							.toString();
					SpecialActivity.launch(mContext, info.titleString,
							urlString);
				}
			}
		});
		// Pending updates already in the database are shown at once; otherwise UpgradeAsync asks
		// the server and stores the result in the database.
		ArrayList<AppInfo> updataAppInfos = dbFun.getUpdataAppInfos();
		if (updataAppInfos.size() > 0) {
			showUpdataApp(updataAppInfos);
		} else {
			UpgradeAsync task = new UpgradeAsync();
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				SDK11.executeOnThreadPool(task, new Void[0]);
			} else {
				task.execute();
			}
		}
		headview_allupdata.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageActivity.launch(mContext, "UPDATE_MSG");
			}
		});

	}

	void changeHeaderStatus(AppInfo info) {
		// Only the title changes per page; the tag view is hidden for every item.
		mHeadTitleTextView.setText(info.titleString);
		mHeadTagTextView.setVisibility(View.GONE);
	}

	public class ProgressBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Null intents and empty actions are ignored; each branch handles one of the actions
			// registered in registerProgressReceiver.
			if (intent != null) {
				String actionString = intent.getAction();
				if (actionString == null || TextUtils.isEmpty(actionString)) {
					return;
				}

				if (actionString.equals("ACTION_PROGRESS")) {
					AppInfo info = intent.getParcelableExtra("EXTRA_DOWN_APPINFO");
					// Only updates with both sizes above zero are handled; rows are found by the
					// tags getView puts on them, the apk URL on the content view and serverId on
					// the download layout.
					if (info != null && info.loadedSize > 0 && info.size > 0) {
						View convertView = mListView.findViewWithTag(info.apkurlString);
						View convertView2 = mListView.findViewWithTag(info.serverId);
						// When the row is not on screen no tagged view is found, so neither the
						// row nor the adapter item is updated by this broadcast.
						if (convertView != null) {
							ProgressBar progressView = (ProgressBar) convertView
									.findViewById(R.id.home_download_progressBar);
							TextView statusTextView = (TextView) convertView2
									.findViewById(R.id.home_download_state_text);

							TextView hotfragment_item_progresstxt = (TextView) convertView
									.findViewById(R.id.home_progresstxt);
							for (int i = 0; i < homeListAdapter.getCount(); i++) {
								AppInfo cacheAppInfo = homeListAdapter
										.getItem(i);
								if (cacheAppInfo.serverId == info.serverId) {

									cacheAppInfo.loadedSize = info.loadedSize;
									cacheAppInfo.size = info.size;
									cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
									break;
								}
							}
							// Only status 100 repaints the row; for example, 3 MB loaded of 12 MB
							// gives 0.25 and a progress of 25.
							if (info.nDownloadStatus == 100) {
								float progres;
								Debugs.e(
										"star",
										"ssssaaaa;" + info.nDownloadStatus
												+ "   " + info.loadedSize
												+ "   " + info.size);
								if (info.size != 0) {
									progres = (info.loadedSize * 1f / info.size);
									progressView
											.setProgress((int) (progres * 100));
									hotfragment_item_progresstxt
											.setText(UrlGet.FormatFileSize(info.loadedSize)
													+ "/" + info.sizeString);
									statusTextView.setText("暂停");
									statusTextView
											.setBackgroundColor(Color
													.parseColor("#0994ff"));
								} else {

									hotfragment_item_progresstxt
											.setText("0M");
									statusTextView.setText("暂停");
									statusTextView.setBackgroundColor(Color
											.parseColor("#0994ff"));
									progressView.setProgress(0);
								}
							}
						}
					}
				} else if (actionString.equals("ACTION_REFRESH")) {
					AppInfo info = intent.getParcelableExtra("EXTRA_DOWN_APPINFO");
					if (info == null) {
						return;
					}

					// The matching item always takes the new status, but sizes and package are
					// copied only when the broadcast size is nonzero, and the package only when it
					// is non-empty.
					boolean needRefresh = false;
					for (int i = 0; i < homeListAdapter.getCount(); i++) {
						AppInfo cacheAppInfo = homeListAdapter.getItem(i);
						if (cacheAppInfo.serverId == info.serverId) {
							Debugs.e("star", "xxxxxx:up in");
							if (info.size != 0) {
								cacheAppInfo.loadedSize = info.loadedSize;
								cacheAppInfo.size = info.size;
								if (!TextUtils.isEmpty(info.packageString)) {
									cacheAppInfo.packageString = info.packageString;
									Debugs.e(
											"star",
											"xxxxxx:update package:"
													+ info.packageString);
								}
							}

							needRefresh = true;
							cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
							break;
						}
					}
					// The list is redrawn only when an item with the same serverId was found.
					if (needRefresh) {
						homeListAdapter.notifyDataSetChanged();
					}
				} else if (actionString.equals("ACTION_NAVAPP_ADD")) {
					// Switches the local map to the application's map, then adds the new entry so
					// rows for that package can show the launch button.
					mInstalledHashMap = MyApplication.getInstance(mContext)
							.getInstalledHashMap();
					NavAppInfo info = intent
							.getParcelableExtra(EXTRA_NAME);
					if (info == null) {
						return;
					}
					mInstalledHashMap.put(info.packageString, info);
					Debugs.e("star", "xxxxxxxx: nav add:" + info.packageString);
					homeListAdapter.notifyDataSetChanged();
				} else if (actionString.equals("ACTION_NAVAPP_REMOVE")) {
					String packageString = intent
							.getStringExtra(EXTRA_NAME);
					// The package is removed from both the local and the application map, since
					// the local reference may point to either.
					mInstalledHashMap.remove(packageString);
					MyApplication
							.getInstance(mContext)
							.getInstalledHashMap()
							.remove(packageString);
					homeListAdapter.notifyDataSetChanged();

				} else if (actionString.equals("ACTION_UPGRADENUMBER")) {
					// Both this action and a connectivity change recompute the strip from the
					// database, because showUpdataApp also depends on network state.
					ArrayList<AppInfo> updataAppInfos = dbFun
							.getUpdataAppInfos();
					showUpdataApp(updataAppInfos);
				} else if (actionString
						.equals(CONNECTIVITY_CHANGE_ACTION)) {
					ArrayList<AppInfo> updataAppInfos = dbFun
							.getUpdataAppInfos();
					showUpdataApp(updataAppInfos);
				}

			}
		}
	}

	/**
	 * Feeds the head pager and its indicator; getCount is 0 until setDatas runs, and every page
	 * uses the same icon.
	 */
	class HeadAdapter extends FragmentStatePagerAdapter implements
			IconPagerAdapter {
		ArrayList<AppInfo> cArrayList;

		public void setDatas(ArrayList<AppInfo> datas) {
			cArrayList = datas;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE tells the pager every page is stale, so notifyDataSetChanged recreates
			// all head fragments from the new list.
			return POSITION_NONE;
		}

		public HeadAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			AppInfo info = cArrayList.get(position);
			return HeadFragement.newInstance(info);
		}

		@Override
		public int getCount() {
			return cArrayList == null ? 0 : cArrayList.size();
		}

		@Override
		public int getIconResId(int index) {
			return R.drawable.perm_group_calendar;
		}

	}

	/**
	 * Builds the home rows; each row's download area depends on the installed map and on the
	 * item's download status and sizes, which the receiver and the database keep up to date.
	 */
	class HomeListAdapter extends TypedListAdapter<AppInfo> {
		private DisplayImageOptions displayImageOptions;
		private DisplayImageOptions specialOptions;
		ArrayList<SpecialInfo> specialInfos;

		public HomeListAdapter(Context context) {
			super(context);
			displayImageOptions = UrlGet.getDisplayImageOptions(mContext, true,
					R.drawable.ic_default);
			specialOptions = UrlGet.getDisplayImageOptions(mContext, false,
					R.drawable.special_defualt);
		}

		/**
		 * Replacing the special list redraws all rows, since slot-4 rows read from it.
		 */
		public void setSpecilaData(ArrayList<SpecialInfo> specialInfos) {
			this.specialInfos = specialInfos;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// in every group of six rows, the fifth one also shows a special topic
			int group = position / 6;
			int slot = position % 6;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = cInflater.inflate(R.layout.homelist_item, null);
				viewHolder.thumbImageView = (ImageView) convertView
						.findViewById(R.id.home_app_icon);
				viewHolder.titleTextView = (TextView) convertView
						.findViewById(R.id.home_app_name);
				viewHolder.hotfg_item_hot = (ImageView) convertView
						.findViewById(R.id.home_item_hot);
				viewHolder.hotfg_item_gov = (ImageView) convertView
						.findViewById(R.id.home_item_gov);
				viewHolder.hotfg_item_fir = (ImageView) convertView
						.findViewById(R.id.home_item_fir);
				viewHolder.item_button = convertView
						.findViewById(R.id.item_button);
				viewHolder.hotfragment_rating = (RatingBar) convertView
						.findViewById(R.id.home_rating);
				viewHolder.hotfragment_item_progresstxt = (TextView) convertView
						.findViewById(R.id.home_progresstxt);
				viewHolder.progressView = (ProgressBar) convertView
						.findViewById(R.id.home_download_progressBar);
				viewHolder.hotTextView = (TextView) convertView
						.findViewById(R.id.home_hotcount);
				viewHolder.sizeTextView = (TextView) convertView
						.findViewById(R.id.home_size);
				viewHolder.home_donwload_layout = convertView
						.findViewById(R.id.home_donwload_layout);
				viewHolder.statusTextView = (TextView) convertView
						.findViewById(R.id.home_download_state_text);
				viewHolder.hotfragment_downinglayout = convertView
						.findViewById(R.id.home_fragment_downinglayout);
				viewHolder.app_hot_layout = convertView
						.findViewById(R.id.home_apphot_layout);
				viewHolder.home_app_content = convertView
						.findViewById(R.id.home_app_content);
				viewHolder.sepcial_contenr = convertView
						.findViewById(R.id.sepcial_contenr);
				viewHolder.sepcial_imageView = (ImageView) convertView
						.findViewById(R.id.hotspecial_layout_imageview1);
				viewHolder.sepcial_title = (TextView) convertView
						.findViewById(R.id.hotspecial_layout_textv1);
				// Height is fixed from the screen width once when the row view is first created
				// and kept as the view is recycled.
				viewHolder.sepcial_imageView
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, (int) (width / 3.5)));


				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (slot == 4) {

				// The topic block is hidden when specials have not arrived or there are fewer
				// topics than groups.
				if (specialInfos == null || specialInfos.size() <= group) {
					viewHolder.sepcial_contenr.setVisibility(View.GONE);

				} else {
					final SpecialInfo specialInfo = specialInfos.get(group);
					viewHolder.sepcial_title.setText(specialInfo.title);
					UrlGet.loadImage(mContext,
							viewHolder.sepcial_imageView, specialInfo.thumb,
							specialOptions);
					viewHolder.sepcial_contenr.setVisibility(View.VISIBLE);
					viewHolder.sepcial_contenr
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									SpecialActivity.launch(mContext,
											specialInfo.title, new StringBuilder().append(
													UrlGet.URL_DATA_TOPIC).append(specialInfo.specialid).toString());
								}
							});
				}

			} else {
				viewHolder.sepcial_contenr.setVisibility(View.GONE);
			}


			final AppInfo info = getItem(position);

			// Null when the package is not installed; the containsKey check below runs first, so
			// versionString is read only for installed packages.
			final NavAppInfo navAppInfo = mInstalledHashMap
					.get(info.packageString);
			// These tags let ProgressBroadcastReceiver find this row with findViewWithTag.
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

			viewHolder.hotfragment_rating.setRating((float) info.nRate);
			int Count2 = 0;
			int Count1 = 0;
			int hotCount = info.hotCount;
			// Counts above 9999 are shown in ten-thousands with two truncated decimals; for
			// example, 123456 gives 12 and "3456", shown as 12.34, and 10050 gives 1 and "0050",
			// shown as 1.00.
			if (hotCount > 9999) {
				Count1 = hotCount / 10000;
				Count2 = info.hotCount % 10000;

				// zero-padded so the first two digits are the decimals of the ten-thousands
				String valueOf = String.format("%04d", Count2);

				viewHolder.hotTextView.setText(Count1 + "." + valueOf.substring(0, valueOf.length() / 2) + "万人安装");
			} else {
				viewHolder.hotTextView.setText(hotCount+"人安装");
			}
			UrlGet.loadImage(mContext,viewHolder.thumbImageView,
					info.thumbUrlString,
					displayImageOptions);
			viewHolder.home_app_content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DetailActivity.launch(mContext, info);
				}
			});
			// An installed package with the same version gets a launch button; an installed but
			// different version falls through to the download-status branches.
			if (mInstalledHashMap.containsKey(info.packageString)
					&& info.versionString
					.equals(navAppInfo.versionString)) {
				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
				viewHolder.statusTextView.setText("启动");
				viewHolder.statusTextView.setBackgroundColor(Color
						.parseColor("#0994ff"));
				viewHolder.home_donwload_layout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								UrlGet.openApp(mContext, info.packageString);
							}
						});
			} else {
				// Status 101 shows an install button that installs the file at the download path
				// plus ".apk".
				if (info.nDownloadStatus == 101) {
					viewHolder.hotfragment_downinglayout
							.setVisibility(View.GONE);
					viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
					viewHolder.statusTextView.setText("安装");
					viewHolder.statusTextView.setBackgroundColor(Color
							.parseColor("#0994ff"));
					viewHolder.home_donwload_layout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									String filePath = FileDownloadThread
											.getDownloadedApkPrePath(info)
											+ ".apk";
									File file = new File(filePath);
									if (file.exists()) {
										DownloadService.installDownload(mContext, filePath);
									} else {
										Toast.makeText(mContext,
												"安装包已丢失，请重新下载", Toast.LENGTH_SHORT)
												.show();
										// When the file is gone the status is reset to 0 in memory
										// and in the database, so the redraw shows the download
										// button again.
										info.nDownloadStatus = 0;
										notifyDataSetChanged();
										DbFun.instance(mContext)
												.updateDownloadData(info);
									}
								}
							});
				} else if (info.nDownloadStatus != 100
						&& info.nDownloadStatus != 98) {
					if (info.nDownloadStatus == 0) {
						viewHolder.hotfragment_downinglayout
								.setVisibility(View.GONE);
						viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
						viewHolder.statusTextView.setText("下载");
						viewHolder.statusTextView.setBackgroundColor(Color
								.parseColor("#0994ff"));
						viewHolder.home_donwload_layout
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										DownloadService.sendDownloadCommond(mContext, info,
												true);
									}
								});
					} else if (info.nDownloadStatus == 103
							|| info.nDownloadStatus == 99) {
						viewHolder.hotfragment_downinglayout
								.setVisibility(View.VISIBLE);
						viewHolder.app_hot_layout.setVisibility(View.GONE);
						float progres;

						// A zero size would divide by zero, so progress is forced to 0.
						if (info.size == 0) {
							progres = 0;
						} else {
							progres = (info.loadedSize * 1f / info.size);
						}

						viewHolder.progressView
								.setProgress((int) (progres * 100));
						viewHolder.hotfragment_item_progresstxt
								.setText(UrlGet.FormatFileSize(info.loadedSize) + "/"
										+ info.sizeString);
						viewHolder.statusTextView.setText("继续");
						viewHolder.statusTextView.setBackgroundColor(Color
								.parseColor("#9a9a9a"));
						viewHolder.home_donwload_layout
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										DownloadService.sendDownloadCommond(mContext, info,
												true);
									}
								});
					}

				} else {
					// Statuses 100 and 98 show progress with a pause button, which pauses by apk
					// URL and cancels the item's notification.
					viewHolder.hotfragment_downinglayout
							.setVisibility(View.VISIBLE);
					viewHolder.app_hot_layout.setVisibility(View.GONE);
					viewHolder.statusTextView.setText("暂停");
					float progres;
					if (info.size == 0) {
						progres = 0;
					} else {
						progres = (info.loadedSize * 1f / info.size);
					}
					viewHolder.progressView.setProgress((int) (progres * 100));
					viewHolder.hotfragment_item_progresstxt
							.setText(UrlGet.FormatFileSize(info.loadedSize) + "/"
									+ info.sizeString);
					viewHolder.home_donwload_layout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									DownloadService
											.pauseDownload(info.apkurlString);
									DownloadService.cancelNotification(mContext, info);
								}
							});

					// A zero size means no progress is known yet, so the label is replaced by the
					// waiting text.
					if (info.size == 0) {
						viewHolder.statusTextView.setText("等待下载");
					}
				}
			}
			return convertView;
		}

		class ViewHolder {
			ImageView thumbImageView;
			TextView titleTextView;
			TextView hotTextView;
			TextView sizeTextView;
			ImageView hotfg_item_fir;
			ImageView hotfg_item_gov;
			View item_button;
			ImageView hotfg_item_hot;
			RatingBar hotfragment_rating;
			View hotfragment_downinglayout;
			TextView hotfragment_item_progresstxt;
			ProgressBar progressView;
			View home_donwload_layout;
			View app_hot_layout;
			TextView statusTextView;
			View home_app_content;
			ImageView sepcial_imageView;
			TextView sepcial_title;
			View sepcial_contenr;
		}
	}


	/**
	 * Does nothing until the head view exists; the strip is shown only when the flag is on, the
	 * network check passes and at least one update exists, and is hidden otherwise.
	 */
	private void showUpdataApp(ArrayList<AppInfo> updataAppInfos) {
		if (headview_updata_layout == null) {
			return;
		}
		int size = updataAppInfos.size();
		if (isnotifupdata && BaseUtil.checkNetworkInfo(mContext) && size != 0) {

			if (headview_updatanum_tv != null
					&& headview_horizontalListView != null) {
				headview_updatanum_tv.setText("共" + size + "款可更新");
				// The horizontal adapter is created once and later given the new list through
				// setdata.
				if (horizontalListViewAdapter == null) {
					horizontalListViewAdapter = new HorizontalListViewAdapter(
							mContext, updataAppInfos);
					headview_horizontalListView
							.setAdapter(horizontalListViewAdapter);
				} else {
					horizontalListViewAdapter.setdata(updataAppInfos);
				}
				headview_updata_layout.setVisibility(View.VISIBLE);
			}

		} else {
			headview_updata_layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		getdata();
	}

	@Override
	public void onLoadMore() {
		goNextPage();
	}

	@Override
	public void onStartPullDown() {
		mListView.calculateTime();
	}

	public void manualRefresh() {
		mListView.manualRefresh();
	}

	public void goNextPage() {

		// mPageIndex moves to nextpage only after a successful response, so a failed page is
		// requested again on the next pull.
		final int nextpage = mPageIndex + 1;

		String pageString = String.format(UrlGet.URL_DATA_PAGE, nextpage);
		String urlString = new StringBuilder().append(UrlGet.URL_DATA_JINXUAN).append(pageString).toString();

		Ion.with(mContext).load(urlString).setTimeout(15000)
				.noCache()
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject json) {
						// A failure or a missing or non-array data field appends nothing and
						// leaves the page index unchanged.
						if (e == null && json.get("data") != null && json.get("data").isJsonArray()) {
							JsonArray datas = json.getAsJsonArray("data");
							ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
							homeListAdapter.addElements(arrayList);
							mPageIndex = nextpage;

							if (mPageIndex == mPageCount) {
								mListView.setPullLoadEnable(false);
							}
						}
						// Passes false because the last-page check above already turned off
						// load-more when needed.
						onLoad(false);
					}
				});
	}

	/**
	 * Stops both the refresh and load-more animations and stamps the current time; bLast true also
	 * turns off load-more.
	 */
	private void onLoad(boolean bLast) {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		String currentString = UrlGet.formatTime(System.currentTimeMillis());
		mListView.setRefreshTime(currentString);
		if (bLast) {
			mListView.setPullLoadEnable(false);
		}
	}

	class InstallAsync extends
			AsyncTask<Void, Void, HashMap<String, NavAppInfo>> {

		@Override
		protected HashMap<String, NavAppInfo> doInBackground(Void... params) {
			return MyApplication.getInstance(mContext).getInstalledHashMap();
		}

		@Override
		protected void onPostExecute(HashMap<String, NavAppInfo> result) {
			super.onPostExecute(result);
			// Replaces the empty map set in bindview, then redraws so installed rows get their
			// launch button.
			mInstalledHashMap = result;
			homeListAdapter.notifyDataSetChanged();
		}
	}

	private ArrayList<SpecialInfo> specialInfos_multiple;
	private final String MULTIPLE_URL = "http://www.market.example/shouji/index.php?m=catlist&c=index&a=getspecial&sptypeid=3&pagesize=30";

	/**
	 * Fetches up to 30 special topics into a new list; results reach the adapter only when at
	 * least one arrives, so a failed or empty reply leaves the earlier topics in place.
	 */
	private void getspecialdata_multiple() {
		specialInfos_multiple = new ArrayList<SpecialInfo>();
		Ion.with(mContext, MULTIPLE_URL).setTimeout(5000)
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject json) {
						if (e == null) {
							JsonArray asJsonArray = json.get("data")
									.getAsJsonArray();
							if (asJsonArray.size() > 0) {
								for (int i = 0; i < asJsonArray.size(); i++) {
									JsonObject asJsonObject = asJsonArray
											.get(i).getAsJsonObject();
									SpecialInfo info = new SpecialInfo();
									info.specialid = asJsonObject.get(
											"specialid").getAsString();
									info.thumb = asJsonObject.get("thumb")
											.getAsString();
									info.title = asJsonObject.get("title")
											.getAsString();
									specialInfos_multiple.add(info);
								}
								homeListAdapter
										.setSpecilaData(specialInfos_multiple);
							}
						}
					}
				});
	}

	/**
	 * Sends the installed packages to the server, which replies with the apps that have updates;
	 * those go into the database's update table.
	 */
	class UpgradeAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String resultString = "";
			ArrayList<NavAppInfo> cnavAppInfos = MyApplication.getInstance(
					mContext).getInstalledAppInfos();
			// Builds "package:versionCode;" for each installed app, for example "a:3;b:7;" for two
			// apps; with none installed the string stays empty and no request is made.
			for (int i = 0; i < cnavAppInfos.size(); i++) {
				NavAppInfo info = cnavAppInfos.get(i);
				resultString += info.packageString + ":" + info.versionCode
						+ ";";
			}
			return resultString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				Ion.with(mContext, "https://www.market.example/shouji/index.php")
						.noCache()
						.setTimeout(20 * 1000)
						.setBodyParameter("upinfo", result)
						.setBodyParameter("m", "catlist")
						.setBodyParameter("c", "index")
						.setBodyParameter("a", "upgrade").asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception e,
									JsonObject json) {
								if (e == null) {
									JsonArray datas = json
											.getAsJsonArray("data");
									ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
									// The "dis" cache entry holds a comma-separated list of
									// packages whose updates are dropped before saving.
									String disString = myACache
											.getAsString("dis");
									if (disString != null
											&& disString.split(",").length > 0) {
										String[] split = disString.split(",");

										for (int j = 0; j < split.length; j++) {
											for (int k = 0; k < arrayList
													.size(); k++) {

												if (split[j].equals(arrayList
														.get(k).packageString)) {
													arrayList.remove(k);
												}
											}
										}
									}
									// The update table is cleared before the new entries are
									// added, so it holds only the latest reply, and a broadcast
									// then tells listeners the count has changed.
									dbFun.deleteAllUpdataAppinfo();
									for (int i = 0; i < arrayList.size(); i++) {
										dbFun.addUpdataAppData(arrayList.get(i));
									}
									PackageBroadcastReceiver
											.sendUpdateSumBroadCast(mContext);
								}

							}
						});
			}
		}

	}
}
