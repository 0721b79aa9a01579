/*
 * Shows the market's home screen: a pull-to-refresh app list loaded page by page from the server,
 * under a header with an auto-scrolling banner, shortcut buttons and a one-key download strip.
 * getdata fetches page 1, and in its callback builds or refreshes the header, fills
 * HomeListAdapter and requests the topic list. goNextPage appends later pages, and mPageIndex and
 * mPageCount decide when loading more stops. Each row's download state is merged from the local
 * database, and a broadcast listener keeps rows in step with download progress and app installs. A
 * Timer sends page indices to the handler so the banner advances on the main thread.
 */
package com.miritia.market.fragment.home;

import android.content.Context;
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
import android.util.Log;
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
import com.miritia.market.R;
import com.miritia.market.activity.CenterActivity;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.activity.GiftActivity;
import com.miritia.market.activity.HeadViewTipActivity;
import com.miritia.market.activity.SpecialActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.behindservice.MainBroadcastReceiver;
import com.miritia.market.behindservice.PackageBroadcastReceiver;
import com.miritia.market.coustomview.ChildViewPager;
import com.miritia.market.coustomview.HorizontalListView;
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
import com.miritia.market.model.member.SpecialInfo;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.Md5Factory;
import com.miritia.market.util.MyACache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own XListView listener, so pull-down runs onRefresh and pull-up runs
 * onLoadMore.
 */
public class HomeFragment extends BaseFragment implements XListView.IXListViewListener {
	private XListView mListView;
	private HomeListAdapter homeListAdapter;
	private MainBroadcastReceiver broadcastReceiver;
	private TimerTask task;// 定时器
	private Timer timer;
	private EmptyViewManager mEmptyViewManager;
	/**
	 * Static, so the value is shared by every instance; onCreate overwrites it with the cached
	 * Boolean stored under ISNOTIF when one exists.
	 */
	public static boolean isnotifupdata = true;
	private static String ISNOTIF = "ISNOTIF";
	/**
	 * Screen width in pixels, read once in onCreate; getView uses it to size the topic image
	 * height.
	 */
	private int width;
	private DbFun dbFun;
	private MyACache myACache;
	/**
	 * Installed apps keyed by package name; getView checks it first, so an installed app shows the
	 * launch button whatever its download status is.
	 */
	HashMap<String, NavAppInfo> mInstalledHashMap;
	/**
	 * Shared query list: getdata and getOneKeyDownload each clear and refill it. Each builds its
	 * URL before the other can run, because getOneKeyDownload is only reached from getdata's
	 * callback.
	 */
	ArrayList<String> params = new ArrayList<String>();

	// 广告相关
	View mHeadView;
	IconPageIndicator mIconPageIndicator;
	ChildViewPager mHeadViewPager;
	HeadAdapter headAdapter;
	HorizontalListViewAdapter horizontalListViewAdapter;

	private HorizontalListView headview_horizontalListView;
	private ArrayList<SpecialInfo> specialInfos_multiple;
	/**
	 * One-based paging: mPageIndex is the last page loaded and mPageCount comes from the server's
	 * "pagecount"; when they are equal, pull-up loading is turned off.
	 */
	int mPageIndex = 1, mPageCount = 1;

	private TextView mHead_onekeydown;
	private TextView mHead_updata_tv;
	private TextView mHeadTitleTextView;
	private TextView mHeadTagTextView;
	MyACache cache;
	View headview_updata_layout;
	private View mHead_hot, mHead_nece, mHead_gift, mHead_spe, mHead_gold;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cache and database must be ready before onActivityCreated starts getdata, because
		// both the JSON merge and the header code read them.
		myACache = MyACache.get(mContext, "marketacache");
		dbFun = DbFun.instance(mContext);
		Boolean b = (Boolean) myACache.getAsObject(ISNOTIF);
		if (b != null)
			isnotifupdata = b;
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		// getWidth on the default Display gives the full display width in pixels, not the width of
		// this fragment's view.
		width = wm.getDefaultDisplay().getWidth();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The timer is cancelled and task and mHeadView are cleared. When the view is rebuilt,
		// createHeadView then inflates a new header and starts a new timer, because both steps are
		// guarded by null checks.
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
		// The order matters: bindview creates homeListAdapter, which getdata reads at once for its
		// count, and initReceiver's callbacks also use it.
		bindview();
		getdata();
		initReceiver();
	}

	private void findview(View view) {
		// Keeps a reference to the application's map; addApp fetches it again before adding an
		// entry.
		mInstalledHashMap = MyApplication.getInstance().getInstalledHashMap();
		mListView = (XListView) view.findViewById(R.id.hot_list);
		// EmptyViewManager pairs the list with the layout's empty-state views; setType switches
		// between loading, normal, no-data and retry.
		mEmptyViewManager = new EmptyViewManager(view, mListView);
	}

	private void bindview() {
		homeListAdapter = new HomeListAdapter(mContext);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		// The retry action simply repeats the page-1 request.
		mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {

			@Override
			public void doRetry() {
				getdata();
			}
		});
	}

	private void getdata() {

		// The loading view only replaces an empty list; on a refresh with rows already shown, the
		// rows stay visible while the request runs.
		if (homeListAdapter.getCount() == 0) {
			mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}
		params.clear();
		// The first page is requested without a pagesize parameter, while goNextPage sends
		// pagesize=20 for later pages.
		params.add("&a=init");
		params.add("&page=1");
		String urlString2 = BaseUtil.getURLString(params);
		Builders.Any.B builders = Ion.with(mContext).load(urlString2);
		builders.asJsonObject().setCallback(new FutureCallback<JsonObject>() {

			@Override
			public void onCompleted(Exception arg0, JsonObject arg1) {
				// The empty state is first reset to normal, then set to no-data or retry below
				// only if the adapter is still empty after the response is handled.
				mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
				if (arg0 == null) {
					JsonElement jsonElement = arg1.get("data");
					if (jsonElement != null && !jsonElement.isJsonNull()) {
						JsonArray datas = arg1.get("data").getAsJsonArray();
						ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
						// A successful page-1 load resets paging, so a refresh after several
						// pull-ups starts counting from page 1 again.
						mPageIndex = 1;
						mPageCount = arg1.get("pagecount").getAsInt();
						arg1.get("specialdata");
						// The "head" array feeds the banner. It must come before setAdapter,
						// because XListView header views are added before the adapter is attached.
						createHeadView(getAppInfosByJsonArray(arg1.get("head")
								.getAsJsonArray()));
						mListView.setAdapter(homeListAdapter);
						// setElements replaces the whole list, so refreshed data drops the rows
						// that earlier goNextPage calls appended.
						homeListAdapter.setElements(arrayList);
						getspecialdata_multiple();

						if (mPageIndex == mPageCount)
							mListView.setPullLoadEnable(false);
						else
							mListView.setPullLoadEnable(true);
					}
					if (homeListAdapter.getCount() == 0)
						mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
				} else {
					if (homeListAdapter.getCount() == 0)
						mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
				}
				// On a failed request mPageIndex and mPageCount keep their old values, so
				// load-more is turned off only if the earlier state was already on the last page.
				onLoad(mPageIndex == mPageCount ? true : false);
			}
		});
	}

	/**
	 * Converts a JSON array of app objects into AppInfo rows and copies the status, loaded size,
	 * size and package from any saved download with the same serverId. An empty array gives an
	 * empty list.
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas) {
		int count = datas.size();
		ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
		for (int i = 0; i < count; i++) {
			JsonObject itemJsonObject = datas.get(i).getAsJsonObject();
			AppInfo info = AppInfo.getAppInfoByJsonObject(itemJsonObject);
			// 和本地下载列表比较，对应的下载项改变下载状态
			ArrayList<AppInfo> mDbAppInfos = DbFun.instance(mContext)
					.getAllAppInfos();
			for (int j = 0; j < mDbAppInfos.size(); j++) {
				AppInfo dbinfo = mDbAppInfos.get(j);
				// Only the first database row with a matching serverId is copied; the loop stops
				// there.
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

	void initReceiver() {
		// The receiver is owned by the application and shared; this fragment only supplies the
		// callbacks that update its list.
		broadcastReceiver = MyApplication.getInstance().getBroadcastReceiver();
		broadcastReceiver
				.setOnBroadcastReviceListener(new OnBroadcastReviceListener() {

					@Override
					public void modif(String flag, UserBaseInfo userInfo) {
					}

					@Override
					public void unlogin() {
					}

					@Override
					public void loginOK(UserBaseInfo userInfo) {
					}

					@Override
					public void downlistnum(ArrayList<AppInfo> infos) {
					}

					@Override
					public void deletAPK(AppInfo appInfo) {
					}

					@Override
					public void netchange(ArrayList<AppInfo> infos) {
					}

					@Override
					public void downRefesh(AppInfo info) {
						// Finds the row with the same serverId. Size, loaded size and package are
						// copied only when the broadcast has a non-zero size, and the package only
						// when it is non-empty, while the status is always copied. The list is
						// redrawn only if a row matched.
						boolean hasStatus = false;
						for (int i = 0; i < homeListAdapter.getCount(); i++) {
							AppInfo cacheAppInfo = homeListAdapter.getItem(i);
							if (cacheAppInfo.serverId != info.serverId)
								continue;

							Debugs.e("star", "xxxxxx:up in");
							if (info.size != 0) {
								cacheAppInfo.loadedSize = info.loadedSize;
								cacheAppInfo.size = info.size;
								if (!TextUtils.isEmpty(info.packageString)) {
									cacheAppInfo.packageString = info.packageString;
									Debugs.e("star", "xxxxxx:update package:"
											+ info.packageString);
								}
							}
							hasStatus = true;
							cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
							break;
						}
						if (hasStatus)
							homeListAdapter.notifyDataSetChanged();
					}

					@Override
					public void downloadProgress(AppInfo appInfo) {
						AppInfo info = appInfo;
						// Broadcasts with no bytes yet, or no known size, are ignored, so this
						// handler never divides by zero.
						if (info.loadedSize <= 0 || info.size <= 0)
							return;
						// getView tags the row's item_button view with the APK URL and its
						// download layout with serverId. Only rows now on screen hold such views,
						// so off-screen apps find nothing and are skipped.
						View convertView = mListView
								.findViewWithTag(info.apkurlString);
						View convertView1 = mListView
								.findViewWithTag(info.serverId);

						if (convertView != null) {
							ProgressBar progressView = (ProgressBar) convertView
									.findViewById(R.id.home_download_progressBar);
							TextView statusTextView = (TextView) convertView1
									.findViewById(R.id.home_download_state_text);
							TextView hotfragment_item_progresstxt = (TextView) convertView
									.findViewById(R.id.home_progresstxt);
							TextView download_speed_tv = (TextView) convertView
									.findViewById(R.id.download_speed_tv);
							// The cached AppInfo is updated before the views, so the row shows the
							// same progress if it is later redrawn through getView.
							for (int i = 0; i < homeListAdapter.getCount(); i++) {
								AppInfo cacheAppInfo = homeListAdapter
										.getItem(i);
								if (cacheAppInfo.serverId != info.serverId)
									continue;

								cacheAppInfo.loadedSize = info.loadedSize;
								cacheAppInfo.size = info.size;
								cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
								break;
							}

							// Only status 100 updates the visible widgets; any other status
							// changes just the cached model above.
							if (appInfo.nDownloadStatus == 100) {
								if (info.size != 0) {
									// Percent of bytes done, e.g. 3,000,000 of 12,000,000 gives
									// 0.25 and a progress of 25.
									float progres = info.loadedSize * 1.0f
											/ info.size;
									progressView
											.setProgress((int) (progres * 100));
									hotfragment_item_progresstxt
											.setText(UrlGet
													.FormatFileSize(info.loadedSize)
													+ "/" + info.sizeString);
									statusTextView.setText("暂停");
									statusTextView
											.setBackgroundResource(R.drawable.bg_dowloadbutton);
									// Above 1024 the speed is divided by 1024 and shown with the
									// M/S suffix; otherwise it is shown as it is with K/S.
									if (info.downloadSpeed > 1024) {
										download_speed_tv.setText(info.downloadSpeed
												/ 1024 + "M/S");
									} else
										download_speed_tv.setText(info.downloadSpeed
												+ "K/S");
								} else {
									hotfragment_item_progresstxt
											.setText("0M");
									statusTextView.setText("暂停");
									statusTextView
											.setBackgroundResource(R.drawable.bg_dowloadbutton);
									progressView.setProgress(0);
								}

							}

						}
					}

					// 当应用安装或删除时
					public void addApp(NavAppInfo info) {
						// The map is fetched from the application again before adding, so a new
						// entry goes into the application's current map.
						if (info != null) {
							mInstalledHashMap = MyApplication.getInstance()
									.getInstalledHashMap();
							mInstalledHashMap.put(info.packageString, info);
							homeListAdapter.notifyDataSetChanged();
						}
					};

					public void removeApp(String packageString) {
						// The package is removed from both the local reference and the
						// application's map, and the rows are redrawn so the launch button turns
						// back into a download-state button.
						mInstalledHashMap.remove(packageString);
						MyApplication.getInstance().getInstalledHashMap()
								.remove(packageString);
						homeListAdapter.notifyDataSetChanged();
					};

					@Override
					public void AppUpgradeNum(ArrayList<AppInfo> appInfos) {
					}
				});
	}

	/**
	 * Does nothing for a null or empty list. The first call inflates the header, wires the banner
	 * pager, its indicator and the one-key strip, and starts the scroll timer. Later calls only
	 * swap in new banner data and refresh the indicator. Click listeners are attached again on
	 * every call, so they use the newest list.
	 */
	void createHeadView(ArrayList<AppInfo> headArrayList) {
		// Default cache, not the "marketacache" one from onCreate; the one-key download marker is
		// stored here.
		cache = MyACache.get(getActivity());
		if (headArrayList != null && headArrayList.size() != 0) {
			if (mHeadView == null) {
				mHeadView = LayoutInflater.from(mContext).inflate(
						R.layout.headview, null);
				mListView.addHeaderView(mHeadView);
				mHead_hot = mHeadView.findViewById(R.id.head_hot);
				mHead_nece = mHeadView.findViewById(R.id.head_nece);
				mHead_gift = mHeadView.findViewById(R.id.head_gift);
				mHead_spe = mHeadView.findViewById(R.id.head_spe);
				mHead_gold = mHeadView.findViewById(R.id.head_gold);
				mHead_onekeydown = (TextView) mHeadView
						.findViewById(R.id.head_onkeydown);
				mHead_updata_tv = (TextView) mHeadView
						.findViewById(R.id.headview_updata_tv);
				mHeadTitleTextView = (TextView) mHeadView
						.findViewById(R.id.headtitle);
				mHeadTagTextView = (TextView) mHeadView
						.findViewById(R.id.head_tag);
				headAdapter = new HeadAdapter(getChildFragmentManager());
				headAdapter.setDatas(headArrayList);
				mHeadViewPager = (ChildViewPager) mHeadView
						.findViewById(R.id.headpager);
				mHeadViewPager.setCurrentItem(0);
				// Keeps every banner page alive, so the pager does not rebuild fragments while
				// auto-scrolling.
				mHeadViewPager.setOffscreenPageLimit(headArrayList.size());
				// 广告下载
				headview_horizontalListView = (HorizontalListView) mHeadView
						.findViewById(R.id.headview_horizontalListView);
				headview_updata_layout = mHeadView
						.findViewById(R.id.headview_updata_layout);

				mHeadViewPager.setAdapter(headAdapter);
				mIconPageIndicator = (IconPageIndicator) mHeadView
						.findViewById(R.id.headindicator);
				mIconPageIndicator.setViewPager(mHeadViewPager);
				// A missing marker means one-key download was not used within its expiry time, so
				// the list is fetched; otherwise the strip and its label stay hidden.
				String string = cache.getAsString("onekeydown");
				if (string == null) {
					getOneKeyDownload();
				} else {
					headview_updata_layout.setVisibility(View.GONE);
					mHead_updata_tv.setVisibility(View.GONE);
				}
				final int currentIndex;
				// Clamps the current page to the list, e.g. the pager on page 4 with a 3-item list
				// gives index 2.
				if (mHeadViewPager.getCurrentItem() > headArrayList.size() - 1) {
					currentIndex = headArrayList.size() - 1;
				} else {
					currentIndex = mHeadViewPager.getCurrentItem();
				}
				changeHeaderStatus(headArrayList.get(currentIndex));
				headview_horizontalListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {
								AppInfo itemAtPosition = (AppInfo) arg0
										.getItemAtPosition(arg2);
								DetailActivity.launch(mContext, itemAtPosition);
								BaseUtil.adidRecord(mContext,
										itemAtPosition.adid);
							}
						});
				// task is null on the first header build and again after onDestroyView, so only
				// one timer runs at a time.
				if (task == null) {
					task = new TimerTask() {
						public void run() {
							// Runs on the timer's own thread: it only works out the next index and
							// sends it as the message code. Past the last page it wraps to 0, e.g.
							// page 2 of 3 sends 0.
							int count = headAdapter.getCount();
							int currentItem = mHeadViewPager.getCurrentItem();
							int next = currentItem + 1;
							if (next >= count) {
								handler.sendEmptyMessage(0);
							} else {
								handler.sendEmptyMessage(next);
							}
						}
					};
					timer = new Timer();
					// First run with no delay, then every 6000 ms.
					timer.schedule(task, 0, 6000);
				}
			} else {
				headAdapter.setDatas(headArrayList);
				headAdapter.notifyDataSetChanged();
				mIconPageIndicator.notifyDataSetChanged();
				final int currentIndex;
				// Same clamp as above, needed because a refresh can bring fewer banner items than
				// the page now shown.
				if (mHeadViewPager.getCurrentItem() > headArrayList.size() - 1) {
					currentIndex = headArrayList.size() - 1;
				} else {
					currentIndex = mHeadViewPager.getCurrentItem();
				}
				changeHeaderStatus(headArrayList.get(currentIndex));
			}
			mHead_nece.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					HeadViewTipActivity.launch(mContext, HeadViewTipActivity.FRAGMENT_KEY_NECE);
				}
			});
			mHead_gift.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GiftActivity.launch(mContext, GiftActivity.FRAGMENT_NUM_GIFTCENTER, "礼包中心", "COMPRE_COLOR");
				}
			});
			mHead_spe.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GiftActivity.launchAddType(mContext, GiftActivity.FRAGMENT_NUM_SPECIALCENTER, "专题中心",
							"COMPRE_COLOR", 2);
				}
			});
			mHead_gold.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CenterActivity.launch(mContext, MyApplication.getInstance()
							.isIsloginOK(), "我的金币", CenterActivity.FRAGMENT_NUM_MYPOINT);
				}
			});
			mHead_hot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HeadViewTipActivity.launch(mContext, HeadViewTipActivity.FRAGMENT_KEY_HOTRAKING);
				}
			});
			mHead_onekeydown.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The adapter exists only after getOneKeyDownload got a non-empty "data"
					// array; before that a tap does nothing.
					if (horizontalListViewAdapter != null) {
						int count = horizontalListViewAdapter.getCount();
						headview_updata_layout.setVisibility(View.GONE);
						mHead_updata_tv.setVisibility(View.GONE);
						for (int i = 0; i < count; i++) {
							AppInfo info = horizontalListViewAdapter
									.getItem(i);
							DownloadService.sendDownloadCommond(mContext,
									info, true);
						}
						// 72 小时内不再显示
						cache.put("onekeydown", "onekeydown", 259200);
					}

				}
			});

			// The listener is set on the indicator because IconPageIndicator takes the pager's
			// page-change callback and passes it on.
			mIconPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int arg0) {
					AppInfo info = headArrayList.get(arg0);
					changeHeaderStatus(info);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});

			mHeadViewPager
					.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {

						@Override
						public void onSingleTouch() {
							// A tap opens the app detail when headType is 0, and otherwise a topic
							// page with the title and serverId as its id; both report the ad id.
							AppInfo info = headArrayList.get(mHeadViewPager
									.getCurrentItem());

							if (info.headType == 0) {
								DetailActivity.launch(mContext, info);
							} else {
								SpecialActivity.launch(mContext,
										info.titleString, info.serverId + "");
							}
							// 广告点击通知服务器
							BaseUtil.adidRecord(mContext, info.adid);
						}
					});

			// The upgrade check only runs when the local update table is empty.
			ArrayList<AppInfo> updataAppInfos = dbFun.getUpdataAppInfos();
			if (updataAppInfos.size() <= 0) {
				UpgradeAsync task = new UpgradeAsync();
				// From API 11 the task runs through SDK11 on a thread pool, below that through
				// plain execute.
				if (Build.VERSION.SDK_INT >= 11) {
					SDK11.executeOnThreadPool(task, new Void[] {});
				} else {
					task.execute();
				}
			}
		}
	}

	void changeHeaderStatus(AppInfo info) {
		mHeadTitleTextView.setText(info.titleString);
		// The tag view is always hidden here; only the title changes between banner pages.
		mHeadTagTextView.setVisibility(View.GONE);
	}

	private void getspecialdata_multiple() {
		// A fresh list each call, so a refresh replaces the topics instead of adding to them.
		specialInfos_multiple = new ArrayList<SpecialInfo>();
		ArrayList<String> params = new ArrayList<String>();
		params.add("&a=index_splist");
		params.add("&page=1");
		params.add("&pagesize=30");
		String string = BaseUtil.getURLString(params);
		// Topic list request with a 5 s timeout and up to 30 entries; getView uses entry n for
		// block n of the app list.
		Ion.with(mContext, string).setTimeout(5000)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception arg0, JsonObject arg1) {
						if (arg0 == null) {
							JsonArray asJsonArray = arg1.get("data")
									.getAsJsonArray();
							// An empty array leaves the adapter's earlier topics in place.
							if (asJsonArray.size() > 0) {
								for (int i = 0; i < asJsonArray.size(); i++) {
									JsonObject asJsonObject = asJsonArray.get(i)
											.getAsJsonObject();
									SpecialInfo info = new SpecialInfo();
									info.specialid = asJsonObject.get("id")
											.getAsString();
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
	 * Banner pager adapter that builds one HeadFragement per AppInfo.
	 */
	class HeadAdapter extends FragmentStatePagerAdapter implements
			IconPagerAdapter {
		ArrayList<AppInfo> cArrayList;

		public HeadAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setDatas(ArrayList<AppInfo> datas) {
			cArrayList = datas;
		}

		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
			// so new banner data replaces the old fragments.
			return POSITION_NONE;
		};

		@Override
		public Fragment getItem(int arg0) {
			AppInfo info = cArrayList.get(arg0);
			return HeadFragement.newInstance(info);
		}

		@Override
		public int getCount() {
			return cArrayList == null ? 0 : cArrayList.size();
		}

		@Override
		public int getIconResId(int index) {
			// Each page has the same indicator icon.
			return R.drawable.perm_group_calendar;
		}
	}

	/**
	 * App list adapter that also places topic cards among the app rows.
	 */
	class HomeListAdapter extends TypedListAdapter<AppInfo> {
		// 专题集合
		ArrayList<SpecialInfo> specialInfos;
		private DisplayImageOptions displayImageOptions = UrlGet
				.getDisplayImageOptions(mContext, true, R.drawable.ic_default);
		private DisplayImageOptions specialOptions = UrlGet
				.getDisplayImageOptions(mContext, false, R.drawable.special_defualt);

		public HomeListAdapter(Context context) {
			super(context);
		}

		/**
		 * Redraws at once, so the topic cards appear in rows that are already on screen.
		 */
		public void setSpecilaData(ArrayList<SpecialInfo> specialInfos) {
			this.specialInfos = specialInfos;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The list is split into blocks of 6: row is the block index and slot the place inside
			// it. Position 10 gives row 1 and slot 4, so that row shows topic 1 above its app.
			final int row = position / 6;
			final int slot = position % 6;
			final ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = cInflater.inflate(R.layout.homelist_item, null);
				viewHolder.thumbImageView = (ImageView) convertView
						.findViewById(R.id.home_app_icon);
				viewHolder.download_speed_tv = (TextView) convertView
						.findViewById(R.id.download_speed_tv);
				viewHolder.home_description_tv = (TextView) convertView
						.findViewById(R.id.home_description_tv);
				viewHolder.home_rating_layout = convertView
						.findViewById(R.id.home_rating_layout);
				viewHolder.titleTextView = (TextView) convertView
						.findViewById(R.id.home_app_name);
				viewHolder.hotfg_item_hot = (ImageView) convertView
						.findViewById(R.id.home_item_hot);
				viewHolder.hotfg_item_gov = (ImageView) convertView
						.findViewById(R.id.home_item_gov);
				viewHolder.hotfg_item_fir = (ImageView) convertView
						.findViewById(R.id.home_item_fir);
				viewHolder.leftContainLayout = convertView
						.findViewById(R.id.item_button);
				viewHolder.leftContainLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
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
				viewHolder.home_app_content = convertView
						.findViewById(R.id.home_app_content);
				viewHolder.sepcial_contenr = convertView
						.findViewById(R.id.sepcial_contenr);
				viewHolder.sepcial_imageView = (ImageView) convertView
						.findViewById(R.id.hotspecial_layout_imageview1);
				viewHolder.sepcial_title = (TextView) convertView
						.findViewById(R.id.hotspecial_layout_textv1);
				// Topic image height is width / 3.5, e.g. 308 px on a 1080 px screen.
				viewHolder.sepcial_imageView
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								(int) (width / 3.5)));

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 每 6 项中的第 5 项显示专题
			if (slot == 4) {
				// A block with no matching topic, e.g. block 3 with only 2 topics, hides the card;
				// every other slot hides it too, because recycled views may still show it.
				if (specialInfos != null && specialInfos.size() > row) {
					final SpecialInfo specialInfo = specialInfos.get(row);
					viewHolder.sepcial_title.setText(specialInfo.title);
					UrlGet.loadImage(mContext, viewHolder.sepcial_imageView,
							specialInfo.thumb, specialOptions);
					viewHolder.sepcial_contenr.setVisibility(View.VISIBLE);
					viewHolder.sepcial_contenr
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									SpecialActivity.launch(mContext,
											specialInfo.title,
											specialInfo.specialid);
								}
							});
				} else
					viewHolder.sepcial_contenr.setVisibility(View.GONE);
			} else
				viewHolder.sepcial_contenr.setVisibility(View.GONE);
			final AppInfo info = getItem(position);
			viewHolder.home_description_tv.setText(info.description);
			// These tags are what downloadProgress looks up with findViewWithTag to reach this
			// row's widgets.
			viewHolder.leftContainLayout.setTag(info.apkurlString);
			viewHolder.home_donwload_layout.setTag(info.serverId);

			viewHolder.titleTextView.setText(info.titleString);
			viewHolder.sizeTextView.setText(info.sizeString);
			if (info.first == 1) {
				viewHolder.hotfg_item_fir.setVisibility(View.VISIBLE);

			} else
				viewHolder.hotfg_item_fir.setVisibility(View.GONE);
			if (info.hot == 1) {
				viewHolder.hotfg_item_hot.setVisibility(View.VISIBLE);
			} else
				viewHolder.hotfg_item_hot.setVisibility(View.GONE);
			if (info.official == 1)
				viewHolder.hotfg_item_gov.setVisibility(View.VISIBLE);
			else
				viewHolder.hotfg_item_gov.setVisibility(View.GONE);
			viewHolder.hotfragment_rating.setRating(info.nRate);
			int hotCount = info.hotCount;
			// Counts above 9999 are shown in units of 10,000 with two decimals cut off, not
			// rounded. 123456 gives 12 and "3456", shown as 12.34; 10050 gives 1 and "0050", shown
			// as 1.00.
			if (hotCount > 9999) {
				int Count1 = hotCount / 10000;
				int Count2 = info.hotCount % 10000;
				String string = String.format("%04d", Count2);
				viewHolder.hotTextView.setText(Count1 + "." + (string.substring(
						0, string.length() / 2))
						+ "万人安装");
			} else
				viewHolder.hotTextView.setText(hotCount + "人安装");
			UrlGet.loadImage(mContext, viewHolder.thumbImageView,
					info.thumbUrlString, displayImageOptions);
			viewHolder.leftContainLayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							DetailActivity.launch(HomeFragment.this.mContext, info);
							BaseUtil.adidRecord(mContext, info.adid);

						}
					});
			// Branch order sets the button: installed apps launch first, then download status 101
			// installs, 100 or 98 pauses, 0 downloads, and 103 or 99 resumes.
			if (mInstalledHashMap.containsKey(info.packageString)) {
				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.home_rating_layout.setVisibility(View.VISIBLE);
				viewHolder.statusTextView.setText("启动");
				viewHolder.statusTextView
						.setBackgroundResource(R.drawable.bg_dowloadbutton);

				viewHolder.home_donwload_layout
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								UrlGet.openApp(mContext, info.packageString);
							}
						});
			} else if (info.nDownloadStatus == 101) {
				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.home_rating_layout.setVisibility(View.VISIBLE);
				viewHolder.statusTextView.setText("安装");
				viewHolder.statusTextView
						.setBackgroundResource(R.drawable.bg_dowloadbutton);
				viewHolder.home_donwload_layout
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The APK is looked for at the download prefix plus ".apk". If the
								// file is gone, the status is set back to 0, the row is redrawn as
								// downloadable and the database row is updated.
								String fName = FileDownloadThread.getDownloadedApkPrePath(info) + ".apk";
								File file = new File(fName);
								if (file.exists())
									DownloadService.installDownload(mContext, fName);
								else {
									Toast.makeText(mContext, "安装包已丢失，请重新下载",
											Toast.LENGTH_SHORT).show();
									info.nDownloadStatus = 0;
									notifyDataSetChanged();
									DbFun.instance(mContext)
											.updateDownloadData(info);
								}
							}
						});
			} else if (info.nDownloadStatus == 100
					|| info.nDownloadStatus == 98) {
				viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
				viewHolder.home_rating_layout.setVisibility(View.GONE);
				viewHolder.statusTextView.setText("暂停");
				viewHolder.statusTextView
						.setBackgroundResource(R.drawable.bg_dowloadbutton);
				float progress;
				// Zero size gives zero progress instead of dividing by zero; further down the
				// label is then replaced with 等待下载.
				if (info.size == 0) {
					progress = 0;
				} else {
					progress = info.loadedSize * 1.0f / info.size;
				}
				viewHolder.progressView.setProgress((int) (progress * 100));
				viewHolder.hotfragment_item_progresstxt.setText(UrlGet
						.FormatFileSize(info.loadedSize) + "/" + info.sizeString);

				viewHolder.home_donwload_layout
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Pausing is keyed by the APK URL, and the download's notification
								// is cancelled together with it.
								DownloadService.pauseDownload(info.apkurlString);
								DownloadService.cancelNotification(mContext,
										info);
							}
						});

				if (info.size == 0) {
					viewHolder.statusTextView.setText("等待下载");
				}
			} else if (info.nDownloadStatus == 0) {
				viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
				viewHolder.home_rating_layout.setVisibility(View.VISIBLE);
				viewHolder.statusTextView.setText("下载");
				viewHolder.statusTextView
						.setBackgroundResource(R.drawable.bg_dowloadbutton);
				viewHolder.home_donwload_layout
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								DownloadService.sendDownloadCommond(mContext,
										info, true);
							}
						});
			} else if (info.nDownloadStatus == 103
					|| info.nDownloadStatus == 99) {
				viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
				viewHolder.home_rating_layout.setVisibility(View.GONE);
				float progress;
				// Same progress calculation as the running branch, but with the pause background
				// and a fixed 暂停中 speed label.
				if (info.size == 0) {
					progress = 0;
				} else {
					progress = info.loadedSize * 1.0f / info.size;
				}
				viewHolder.progressView.setProgress((int) (progress * 100));
				viewHolder.hotfragment_item_progresstxt.setText(UrlGet
						.FormatFileSize(info.loadedSize) + "/" + info.sizeString);

				viewHolder.statusTextView.setText("继续");
				viewHolder.statusTextView
						.setBackgroundResource(R.drawable.bg_download_pause);
				viewHolder.download_speed_tv.setText("暂停中");
				viewHolder.home_donwload_layout
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Resuming sends the same download command as a fresh download.
								DownloadService.sendDownloadCommond(mContext,
										info, true);
							}
						});

			}

			return convertView;
		}

		/**
		 * Holds the row's views, found once when the row is inflated and reused through the
		 * convertView tag.
		 */
		class ViewHolder {
			ImageView thumbImageView;
			TextView download_speed_tv, statusTextView, sepcial_title,
					titleTextView, hotTextView, sizeTextView, home_description_tv,
					hotfragment_item_progresstxt;
			RatingBar hotfragment_rating;
			View home_donwload_layout, leftContainLayout,
					hotfragment_downinglayout, home_rating_layout,
					home_app_content, sepcial_contenr;
			ImageView hotfg_item_gov, hotfg_item_hot, hotfg_item_fir,
					sepcial_imageView;
			ProgressBar progressView;
		}
	}

	@Override
	public void onRefresh() {
		// Pull-down repeats the full page-1 load, which also refreshes the header and topics.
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
		// The next page number is fixed at call time, and mPageIndex is moved to it only if the
		// response has a "data" array.
		int nextpage = mPageIndex + 1;
		ArrayList<String> params = new ArrayList<String>();
		params.add("&a=init");
		params.add("&page=" + nextpage);
		params.add("&pagesize=20");
		String urlString3 = BaseUtil.getURLString(params);
		Log.e("gonext", urlString3);
		Builders.Any.B builders = Ion.with(mContext).load(urlString3);
		builders.setTimeout(15000).noCache().asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception arg0, JsonObject arg1) {
						if (arg0 == null && arg1.get("data") != null && arg1.get("data").isJsonArray()) {
							JsonArray datas = arg1.getAsJsonArray("data");
							ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
							// addElements appends, so the rows already shown and their positions
							// in the 6-row blocks stay the same.
							homeListAdapter.addElements(arrayList);
							mPageIndex = nextpage;
							if (mPageIndex == mPageCount) {
								mListView.setPullLoadEnable(false);
							}
						}
						// Always false here, so this call never turns load-more off; the check
						// just above does that when the last page is reached.
						onLoad(false);
					}
				});
	}

	private void onLoad(boolean bLast) {
		// Ends both the refresh and load-more spinners whichever one started the request, and
		// stamps the refresh time.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(UrlGet.formatTime(System.currentTimeMillis()));
		if (bLast)
			mListView.setPullLoadEnable(false);
	}

	// 获取一键下载列表
	private void getOneKeyDownload() {
		params.clear();
		params.add("&a=basis_info");
		String urlString = BaseUtil.getURLString(params);
		Builders.Any.B builders = Ion.with(mContext).load(urlString);
		builders.setTimeout(15000).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception arg0, JsonObject arg1) {
						if (arg0 == null) {
							JsonElement jsonElement = arg1.get("data");
							// A missing or null "data" hides the one-key strip. A failed request
							// changes nothing, so the strip keeps its layout visibility.
							if (jsonElement != null && !jsonElement.isJsonNull()) {
								JsonArray datas = arg1.get("data")
										.getAsJsonArray();
								ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
								horizontalListViewAdapter = new HorizontalListViewAdapter(
										mContext, arrayList);
								headview_horizontalListView
										.setAdapter(horizontalListViewAdapter);
								headview_updata_layout.setVisibility(View.VISIBLE);
								mHead_updata_tv.setVisibility(View.VISIBLE);
							} else {
								headview_updata_layout.setVisibility(View.GONE);
								mHead_updata_tv.setVisibility(View.GONE);
							}
						}
					}
				});
	}

	/**
	 * Runs on the thread that created the fragment, so the pager is only moved on the main thread;
	 * msg.what is the page index.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Guards against messages that arrive after the header was dropped in onDestroyView.
			if (mHeadViewPager != null) {
				mHeadViewPager.setCurrentItem(msg.what);
			}
		}
	};

	/**
	 * Reads the application's installed-app map off the main thread, then sets it as the local map
	 * and redraws the list.
	 */
	class InstallAsync extends AsyncTask<Void, Void, HashMap<String, NavAppInfo>> {

		@Override
		protected HashMap<String, NavAppInfo> doInBackground(Void... params) {
			return MyApplication.getInstance().getInstalledHashMap();
		}

		@Override
		protected void onPostExecute(HashMap<String, NavAppInfo> result) {
			super.onPostExecute(result);
			mInstalledHashMap = result;
			homeListAdapter.notifyDataSetChanged();
		}

	}

	class UpgradeAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Builds a string of package:versionCode pairs ending with semicolons, e.g.
		 * "a.b:3;c.d:7;". No installed apps gives an empty string, and then no request is made.
		 */
		@Override
		protected String doInBackground(Void... params) {
			String resultString = "";
			ArrayList<NavAppInfo> cnavAppInfos = MyApplication.getInstance()
					.getInstalledAppInfos();
			for (int i = 0; i < cnavAppInfos.size(); i++) {
				NavAppInfo info = cnavAppInfos.get(i);
				resultString = resultString + info.packageString + ":"
						+ info.versionCode + ";";
			}
			return resultString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				String url = "https://s.appstore.example/index.php?";
				// POST with form fields; apimd is an MD5 value from Md5Factory based on the
				// current time, and upinfo carries the package list.
				Ion.with(mContext, url).noCache().setTimeout(20000)
						.setBodyParameter("apimd", Md5Factory.getCurrentTimeMD5())
						.setBodyParameter("a", "upgrade")
						.setBodyParameter("m", "openbox")
						.setBodyParameter("c", "index")
						.setBodyParameter("upinfo", result).asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {

							@Override
							public void onCompleted(Exception arg0,
									JsonObject arg1) {
								if (arg0 == null) {
									JsonArray datas = arg1
											.getAsJsonArray("data");
									ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
									// "dis" holds a comma-separated list of package names;
									// matching entries are removed from the server's upgrade list
									// before it is saved.
									String disString = myACache
											.getAsString("dis");
									if (disString != null
											&& disString.split(",").length > 0) {
										String dis[] = disString.split(",");
										for (int i = 0; i < dis.length; i++) {
											for (int j = 0; j < arrayList
													.size(); j++) {
												if (dis[i].equals(arrayList.get(j).packageString))
													arrayList.remove(j);
											}
										}
									}
									// The whole update table is replaced, then a broadcast tells
									// listeners to recount pending upgrades.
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
