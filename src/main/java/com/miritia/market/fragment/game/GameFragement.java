/*
 * Shows a pageable list of games loaded as JSON from the URL given to newInstance, with an
 * optional header carousel and six section links. refreshData loads the first page, fills each
 * item with its stored download state from DbFun, and hands the list to HotAdapter. goNextPage
 * appends later pages until the server's page count is reached. When the head flag is set, the
 * same response also builds a ViewPager carousel. A Timer advances that carousel every six seconds
 * through the Handler, and a second request loads special banners that HotAdapter places between
 * rows. Broadcast callbacks update download progress and installed-app state in place, and
 * onDestroy stops the timer and drops pending carousel messages.
 */
package com.miritia.market.fragment.game;

import android.content.Context;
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
import android.widget.FrameLayout;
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
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;
import com.miritia.market.R;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.activity.GameActivity;
import com.miritia.market.activity.SpecialActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.behindservice.MainBroadcastReceiver;
import com.miritia.market.coustomview.ChildViewPager;
import com.miritia.market.coustomview.XListView;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.fragment.HeadFragement;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.interfaceholder.OnBroadcastReviceListener;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.SpecialInfo;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.BaseUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The list, its empty-state views, the header carousel and the download callbacks all share
 * mAdapter and mInstalledHashMap. findView must therefore run before bindView, and bindView must
 * run before any refresh.
 */
public class GameFragement extends BaseFragment implements XListView.IXListViewListener,
		View.OnClickListener {
	XListView mListView;
	HotAdapter mAdapter;
	EmptyViewManager mEmptyViewManager;
	View mSpecialdata;
	ImageView mSpecialimg;
	TextView mSpecialtv;

	ArrayList<AppInfo> mDbAppInfos;
	/**
	 * Maps package names to installed apps. getView checks it first, so an installed app shows the
	 * launch button whatever its download status.
	 */
	HashMap<String, NavAppInfo> mInstalledHashMap;
	private DisplayImageOptions specialOptions;

	public GameFragement() {
	}

	private ArrayList<SpecialInfo> specialInfos_multiple;

	public static final String EXTRA_URL0 = "EXTRA_URL0";
	public static final String EXTRA_RANKICO = "EXTRA_RANKICO";

	String mUrlString;
	boolean rankico;

	public static final String EXTRA_HEAD = "EXTRA_HEAD";
	boolean head;

	/**
	 * Stores the URL and both flags in the arguments bundle rather than in fields, so the values
	 * are still there when the framework re-creates the fragment and onCreate reads them again.
	 */
	public static GameFragement newInstance(String urlString0, boolean rankico,
			boolean head) {
		GameFragement fg = new GameFragement();
		final Bundle args = new Bundle();
		args.putString(EXTRA_URL0, urlString0);
		args.putBoolean(EXTRA_RANKICO, rankico);
		args.putBoolean(EXTRA_HEAD, head);
		fg.setArguments(args);
		return fg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUrlString = getArguments().getString(EXTRA_URL0);
		// The two flags default to false when missing: no rank badges and no header carousel.
		rankico = getArguments().getBoolean(EXTRA_RANKICO, false);
		head = getArguments().getBoolean(EXTRA_HEAD, false);

		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		// Display width in pixels. It is read once here and later sets each special banner's
		// height to width / 3.5.
		width = wm.getDefaultDisplay().getWidth();

	}

	private int width;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gamefragment, container, false);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// bindView starts the first network load, so it runs only after findView (called from
		// onCreateView) has created mAdapter and mEmptyViewManager.
		bindView();
	}

	void findView(View view) {
		// Keeps a reference to the application's map of installed apps. addApp re-fetches it
		// before adding, and removeApp removes from both this reference and the map returned by
		// the application.
		mInstalledHashMap = MyApplication.getInstance()
				.getInstalledHashMap();
		mListView = (XListView) view.findViewById(R.id.game_list);
		mAdapter = new HotAdapter(mContext);
		mEmptyViewManager = new EmptyViewManager(view, mListView);
		// Text shown when a load succeeds but leaves the list empty. The retry hook below reruns
		// the whole first-page load.
		mEmptyViewManager.setNoDataDefault("暂无相关数据");
		mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
			@Override
			public void doRetry() {
				refreshData();
			}
		});
	}

	public void refreshData() {
		// The full-screen loading state is shown only when there is nothing to display yet, so a
		// pull-to-refresh over existing rows keeps them visible.
		if (mAdapter.getCount() == 0) {
			mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}
		Ion.with(mContext).load(mUrlString).setTimeout(15 * 1000).noCache()
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						// The loading state is cleared first on every outcome. The branches below
						// then decide between the normal, no-data and retry states.
						mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
						if (e == null) {

							JsonElement test = result.get("data");
							// A response without a "data" array leaves the current rows and page
							// counters as they were. Only an adapter that is still empty then
							// turns into the no-data view.
							if (test != null && !test.isJsonNull()) {	
								JsonArray datas = result.get("data")
										.getAsJsonArray();
								ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
								mAdapter.setElements(arrayList);
								// A refresh always goes back to the first page. "pagecount" from
								// the same response sets where goNextPage stops.
								mPageIndex = 1;
								mPageCount = result.get("pagecount").getAsInt();
								// Only a fragment created with head = true expects a "head" array.
								// It builds the carousel and then requests the special banners for
								// the list rows.
								if (head) {
									ArrayList<AppInfo> headArrayList = getAppInfosByJsonArray(result
											.get("head").getAsJsonArray());
									createHeadView(headArrayList);
									getspecialdata_multiple();
								}
								// Example: pagecount 1 means the first page is also the last, so
								// pull-to-load is switched off. Any larger count switches it back
								// on after an earlier refresh disabled it.
								if (mPageIndex == mPageCount) {
									mListView.setPullLoadEnable(false);
								} else {
									mListView.setPullLoadEnable(true);
								}
								mListView.setAdapter( mAdapter);
							}

							if (mAdapter.getCount() == 0) {
								mEmptyViewManager
										.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
							}
						} else {
							// A failed request over rows that are already shown keeps those rows.
							// Only an empty list switches to the retry view, whose button calls
							// refreshData again.
							if (mAdapter.getCount() == 0) {
								mEmptyViewManager
										.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
							}
						}
						// Runs on success and failure alike so the pull-to-refresh header always
						// stops spinning.
						onLoad(mPageIndex == mPageCount);
					}
				});
	}

	void bindView() {
		// Pull-to-load starts enabled. The page count from the first response then decides whether
		// it stays on.
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		registerProgressReceiver();
		refreshData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Drops carousel page switches the timer already queued, so none reach the pager after the
		// fragment is destroyed.
		handler.removeCallbacksAndMessages(null);
	}

	private MainBroadcastReceiver receiver;

	void registerProgressReceiver() {
		receiver = MyApplication.getInstance()
				.getBroadcastReceiver();
		receiver.setOnBroadcastReviceListener(new OnBroadcastReviceListener() {

			@Override
			public void loginOK(UserBaseInfo userInfo) {
			}

			@Override
			public void unlogin() {
			}

			@Override
			public void modif(String head, UserBaseInfo userInfo) {
			}

			@Override
			public void netchange(ArrayList<AppInfo> appInfos) {
			}

			@Override
			public void downlistnum(ArrayList<AppInfo> list) {
			}

			@Override
			public void downloadProgress(AppInfo appinfo) {
				// Only reports with both a loaded size and a total size above zero are handled. A
				// row is found by the APK URL that getView stores as the tag of its left layout.
				if (appinfo.loadedSize > 0 && appinfo.size > 0) {
					View view = mListView.findViewWithTag(appinfo.apkurlString);
					if (view != null) {
						ProgressBar progressView = (ProgressBar) view
								.findViewById(R.id.game_download_progressBar);
						TextView textview = (TextView) view
								.findViewById(R.id.game_download_state_text);
						TextView hotfragment_item_progresstxt = (TextView) view
								.findViewById(R.id.gamefragment_item_progresstxt);
						TextView txt = (TextView) view
								.findViewById(R.id.download_speed_tv);

						// The matching adapter item is updated as well, so the row is drawn with
						// the same numbers if it is rebound later.
						for (int i = 0; i < mAdapter.getCount(); i++) {
							AppInfo info = mAdapter.getItem(i);
							if (info.serverId == appinfo.serverId) {
								info.loadedSize = appinfo.loadedSize;
								info.size = appinfo.size;
								info.nDownloadStatus = appinfo.nDownloadStatus;
								break;
							}
						}
						// Status 100 is the state in which getView shows a pause button. Only that
						// state has its widgets refreshed here. Example: loadedSize 300 and size
						// 1200 give 0.25, so progress is 25.
						if (appinfo.nDownloadStatus == 100) {
							if (appinfo.size != 0) {
								float progres = (appinfo.loadedSize * 1.0f)
										/ (appinfo.size);
								int num = (int) (progres * 100);
								progressView.setProgress(num);
								hotfragment_item_progresstxt.setText(UrlGet
										.FormatFileSize(appinfo.loadedSize)
										+ "/" + appinfo.sizeString);
								textview.setText("暂停");
								textview.setBackgroundResource(R.drawable.game_download_text);

								// The speed is shown in K/S and switches to M/S once it passes
								// 1024.
								if (appinfo.downloadSpeed > 1024) {
									txt.setText(appinfo.downloadSpeed / 1024
											+ "M/S");
								} else {
									txt.setText(appinfo.downloadSpeed + "K/S");
								}
							} else {
								hotfragment_item_progresstxt.setText("0M");
								textview.setText("暂停");
								textview.setBackgroundResource(R.drawable.game_download_text);
								progressView.setProgress(0);
							}

						}
						// Returns after the first visible row that matches. When no row is
						// visible, the loop above does not run either.
						return;
					}
				}
			}

			@Override
			public void downRefesh(AppInfo appinfo) {
				// Unlike downloadProgress, this updates only the model and redraws through
				// notifyDataSetChanged. It does so only if an item with the same serverId was
				// found.
				boolean res = false;
				for (int i = 0; i < mAdapter.getCount(); i++) {
					AppInfo info = mAdapter.getItem(i);
					if (info.serverId == appinfo.serverId) {
						Debugs.e("star", "xxxxxx:up in");
						// Sizes and the package name are copied only from a report with a nonzero
						// size, so a status-only report does not erase known progress. The status
						// itself is always copied.
						if (appinfo.size != 0) {
							info.loadedSize = appinfo.loadedSize;
							info.size = appinfo.size;
							if (!TextUtils.isEmpty(appinfo.packageString)) {
								info.packageString = appinfo.packageString;
								Debugs.e("star", "xxxxxx:update package:"
										+ appinfo.packageString);
							}
						}
						info.nDownloadStatus = appinfo.nDownloadStatus;
						res = true;
						break;
					}
				}
				if (res) {
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void deletAPK(AppInfo appinfo) {

			}

			@Override
			public void addApp(NavAppInfo appinfo) {
				if (appinfo != null) {
					mInstalledHashMap = MyApplication.getInstance()
							.getInstalledHashMap();
					// Marking the package as installed makes getView show the launch button for
					// every row with that package.
					mInstalledHashMap.put(appinfo.packageString, appinfo);
					Debugs.e("star", "xxxxxxxx: nav add:"
							+ appinfo.packageString);
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void AppUpgradeNum(ArrayList<AppInfo> array) {
			}

			@Override
			public void removeApp(String packageString) {
				mInstalledHashMap.remove(packageString);
				MyApplication.getInstance()
						.getInstalledHashMap().remove(packageString);
				mAdapter.notifyDataSetChanged();
			}

		});
	}

	/**
	 * Page numbers start at 1. The initial page count of 100 is replaced by "pagecount" once the
	 * first page arrives.
	 */
	int mPageIndex = 1;
	int mPageCount = 100;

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
		mListView.calculateTime();
	}

	public void manualRefresh() {
		mListView.manualRefresh();
	}

	/**
	 * Turns each element of the JSON array into an AppInfo. If the local database holds a record
	 * with the same serverId, that record's download status, sizes and package name replace the
	 * server values. The stored records are read again for each element and the last read stays in
	 * mDbAppInfos. An empty array gives an empty list.
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas) {
		int count = datas.size();
		ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
		for (int i = 0; i < count; ++i) {
			JsonObject itemJsonObject = datas.get(i).getAsJsonObject();
			AppInfo info = AppInfo.getAppInfoByJsonObject(itemJsonObject);

			mDbAppInfos = DbFun.instance(mContext).getAllAppInfos();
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

	/**
	 * Stops both the refresh and load-more indicators and stamps the refresh time. Passing false
	 * never re-enables pull-to-load; only refreshData does that.
	 */
	private void onLoad(boolean bLast) {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(UrlGet.formatTime(System.currentTimeMillis()));
		if (bLast) {
			mListView.setPullLoadEnable(false);
		}
	}

	public void goNextPage() {
		// mPageIndex changes only after a successful response, so a failed page is requested again
		// on the next pull.
		final int nextpage = mPageIndex + 1;
		// Replaces "&page=1" or "&page=" in the base URL with the next number. For example,
		// "...&page=1&pagesize=20" becomes "...&page=2&pagesize=20" when nextpage is 2.
		String nextUrl = mUrlString.replaceAll("(&page=1?)", "&page="
				+ nextpage);
		Ion.with(mContext).load(nextUrl).setTimeout(15 * 1000).noCache()
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (e == null && result.get("data") != null && result.get("data").isJsonArray()) {
							JsonArray datas = result.getAsJsonArray("data");
							// As on a refresh, page items take their local download records.
							ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
							mAdapter.addElements(arrayList);
							mPageIndex = nextpage;
							if (mPageIndex == mPageCount) {
								mListView.setPullLoadEnable(false);
							}
						}
						// Always passes false, so reaching the last page is handled by the check
						// just above, not by onLoad.
						onLoad(false);
					}
				});
	}

	/**
	 * Binds each AppInfo to a recycled row view. Because rows are reused, every branch sets
	 * visibility, text and click listeners explicitly, so nothing left over from an earlier item
	 * carries into the next one.
	 */
	class HotAdapter extends TypedListAdapter<AppInfo> {

		private DisplayImageOptions displayImageOptions = UrlGet.getDisplayImageOptions(
				mContext, true, R.drawable.ic_default);

		List<String> necetypeStrings;

		public void setStrings(List<String> necetypeStrings) {
			this.necetypeStrings = necetypeStrings;
			notifyDataSetChanged();
		}

		ArrayList<SpecialInfo> specialInfos;

		/**
		 * Replaces the banner list and redraws. The list size caps how many six-row groups get a
		 * banner.
		 */
		public void setSpecilaData(ArrayList<SpecialInfo> specialInfos) {
			this.specialInfos = specialInfos;
			notifyDataSetChanged();
		}

		public HotAdapter(Context context) {
			super(context);
			// Sets the outer fragment's specialOptions, which getView uses for banner images. The
			// field has no value until this adapter is built.
			specialOptions = UrlGet
					.getDisplayImageOptions(mContext, false,
							R.drawable.special_defualt);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are grouped in sixes. Only slot 4 of each group can show a special banner, and
			// the group number picks which special. For example, position 10 gives row 1 and slot 4,
			// so it shows specialInfos.get(1).
			final int row = position / 6;
			int slot = position % 6;
			ViewHolder holder = null;
			// A ViewHolder is built only when no recycled view is supplied. Recycled views bring
			// their holder back through the view tag set below.
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = cInflater.inflate(R.layout.gamefragment_item,
						parent, false);
				holder.hotfragment_item_progresstxt = (TextView) convertView
						.findViewById(R.id.gamefragment_item_progresstxt);
				holder.hotfragment_downinglayout = convertView
						.findViewById(R.id.gamefragment_downinglayout);
				holder.hotTextView = (TextView) convertView
						.findViewById(R.id.game_app_hot);
				holder.leftContainLayout = (LinearLayout) convertView
						.findViewById(R.id.game_item_button);
				holder.hotfg_item_fir = (ImageView) convertView
						.findViewById(R.id.game_item_fir);
				holder.hotfg_item_gov = (ImageView) convertView
						.findViewById(R.id.game_item_gov);
				holder.hotfg_item_hot = (ImageView) convertView
						.findViewById(R.id.game_item_hot);

				holder.leftContainLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				holder.thumbImageView = (ImageView) convertView
						.findViewById(R.id.game_app_icon);
				holder.titleTextView = (TextView) convertView
						.findViewById(R.id.game_app_name);
				holder.sizeTextView = (TextView) convertView
						.findViewById(R.id.game_app_size);

				holder.rightContainLayout = (RelativeLayout) convertView
						.findViewById(R.id.game_donwload_button);
				holder.progressView = (ProgressBar) convertView
						.findViewById(R.id.game_download_progressBar);
				holder.statusTextView = (TextView) convertView
						.findViewById(R.id.game_download_state_text);

				holder.hotfragment_rating = (RatingBar) convertView
						.findViewById(R.id.gamefragment_rating);
				holder.rankico = (TextView) convertView
						.findViewById(R.id.game_rankico);

				holder.sepcial_contenr = convertView
						.findViewById(R.id.sepcial_contenr);
				holder.sepcial_imageView = (ImageView) convertView
						.findViewById(R.id.hotspecial_layout_imageview1);
				holder.sepcial_title = (TextView) convertView
						.findViewById(R.id.hotspecial_layout_textv1);
				// Banner height follows the screen width read in onCreate. Example: width 1080
				// gives a height of 308 pixels.
				holder.sepcial_imageView
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								(int) (width / 3.5)));

				holder.game_description_tv = (TextView) convertView
						.findViewById(R.id.game_description_tv);
				holder.download_speed_tv = (TextView) convertView
						.findViewById(R.id.download_speed_tv);
				holder.home_rating_layout = convertView
						.findViewById(R.id.game_rating_layout);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (slot == 4) {
				// A group with no matching special (row not below the list size) hides the banner
				// instead of showing stale content.
				if (specialInfos != null && specialInfos.size() > row) {
					final SpecialInfo specialInfo = specialInfos.get(row);
					holder.sepcial_title.setText(specialInfo.title);
					UrlGet.loadImage(mContext, holder.sepcial_imageView,
							specialInfo.thumb, specialOptions);
					holder.sepcial_contenr.setVisibility(View.VISIBLE);
					holder.sepcial_contenr.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							SpecialActivity.launch(mContext,
									specialInfo.title, specialInfo.specialid);
						}
					});
				} else {
					holder.sepcial_contenr.setVisibility(View.GONE);
				}
			} else {
				holder.sepcial_contenr.setVisibility(View.GONE);
			}

			// Rank badges: positions 0 to 2 get their own backgrounds, positions 3 to 9 share
			// rankico_04 with position + 1 as text, and the badge is hidden from position 10
			// onward.
			if (rankico) {
				holder.rankico.setVisibility(View.VISIBLE);
				if (position == 0) {
					holder.rankico.setText("1");
					holder.rankico.setBackgroundResource(R.drawable.rankico_01);
				} else if (position == 1) {
					holder.rankico.setText("2");
					holder.rankico.setBackgroundResource(R.drawable.rankico_02);
				} else if (position == 2) {
					holder.rankico.setText("3");
					holder.rankico.setBackgroundResource(R.drawable.rankico_03);
				} else if (position == 3) {
					holder.rankico
							.setText(new StringBuilder(String.valueOf(position + 1)).toString());
					holder.rankico.setBackgroundResource(R.drawable.rankico_04);
				} else if (position >= 10) {
					holder.rankico.setVisibility(View.GONE);
				} else {
					holder.rankico
							.setText(new StringBuilder(String.valueOf(position + 1)).toString());
					holder.rankico.setBackgroundResource(R.drawable.rankico_04);
				}
			} else {
				holder.rankico.setVisibility(View.GONE);
			}
			final AppInfo info = getItem(position);

			holder.game_description_tv.setText(info.description);

			holder.hotfragment_rating.setRating(info.nRate);

			int Count = info.hotCount;
			// Counts of 10000 or more are shown in units of 10000 with two decimals cut off, not
			// rounded. Example: 12345 gives Count1 1 and Num "2345", shown as "1.23万人安装".
			if (Count > 9999) {
				int Count1 = Count / 10000;
				int Count2 = info.hotCount % 10000;
				// remainder padded to four digits so that e.g. 500 reads as "0500"
				String Num = String.valueOf(10000 + Count2).substring(1);
				holder.hotTextView.setText(Count1 + "." + Num.substring(0, Num.length() / 2) + "万人安装");
			} else {
				holder.hotTextView.setText(String.valueOf(Count) + "人安装");
			}
			if (info.first == 1) {
				holder.hotfg_item_fir.setVisibility(View.VISIBLE);
			} else {
				holder.hotfg_item_fir.setVisibility(View.GONE);
			}
			if (info.hot == 1) {
				holder.hotfg_item_hot.setVisibility(View.VISIBLE);
			} else {
				holder.hotfg_item_hot.setVisibility(View.GONE);
			}
			if (info.official == 1) {
				holder.hotfg_item_gov.setVisibility(View.VISIBLE);
			} else {
				holder.hotfg_item_gov.setVisibility(View.GONE);
			}

			holder.titleTextView.setText(info.titleString);
			holder.sizeTextView.setText(info.sizeString);
			UrlGet.loadImage(mContext, holder.thumbImageView, info.thumbUrlString,
					displayImageOptions);

			holder.leftContainLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DetailActivity.launch(getActivity(), info);
					BaseUtil.adidRecord(getActivity(), info.adid);
				}
			});

			// This tag is the key downloadProgress uses to find the row for a broadcast.
			holder.leftContainLayout.setTag(info.apkurlString);
			// The order of the checks sets priority: installed first, then downloaded (101), in
			// progress or waiting (100 or 98), never downloaded (0), and paused (103 or 99). Any
			// other status leaves the buttons as the recycled view had them.
			if (mInstalledHashMap.containsKey(info.packageString)) {
				holder.hotfragment_downinglayout.setVisibility(View.GONE);
				holder.home_rating_layout.setVisibility(View.VISIBLE);
				holder.statusTextView.setText("启动");
				holder.statusTextView
						.setBackgroundResource(R.drawable.game_download_text);
				holder.rightContainLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								UrlGet.openApp(mContext,
										info.packageString);
							}
						});

			} else if (info.nDownloadStatus == 101) {
				holder.hotfragment_downinglayout.setVisibility(View.GONE);
				holder.home_rating_layout.setVisibility(View.VISIBLE);
				holder.statusTextView.setText("安装");
				holder.statusTextView
						.setBackgroundResource(R.drawable.game_download_text);
				// 没有安装的应用
				holder.rightContainLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String path = FileDownloadThread
										.getDownloadedApkPrePath(info) + ".apk";
								File file = new File(path);
								// If the downloaded file is gone, the status is reset to 0 both in
								// memory and in the database, so the row offers a fresh download.
								if (file.exists()) {
									DownloadService.installDownload(
											mContext, path);
								} else {
									Toast.makeText(mContext, "安装包已丢失，请重新下载",
											Toast.LENGTH_SHORT).show();
									info.nDownloadStatus = 0;
									HotAdapter.this
											.notifyDataSetChanged();
									DbFun.instance(mContext)
											.updateDownloadData(info);
								}
							}
						});

			} else if (info.nDownloadStatus == 100
					|| info.nDownloadStatus == 98) {
				holder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
				holder.home_rating_layout.setVisibility(View.GONE);
				holder.statusTextView.setText("暂停");
				holder.statusTextView
						.setBackgroundResource(R.drawable.game_download_text);
				// A zero size gives zero progress instead of a division by zero. In that case the
				// button text is later replaced with "等待下载".
				float progres = 0;
				if (info.size == 0) {
					progres = 0;
				} else {
					progres = (info.loadedSize * 1.0f) / (info.size);
				}
				holder.progressView.setProgress((int) (progres * 100));
				holder.hotfragment_item_progresstxt.setText(UrlGet
						.FormatFileSize(info.loadedSize) + "/" + info.sizeString);

				// 正在下载
				holder.rightContainLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DownloadService
										.pauseDownload(info.apkurlString);
								DownloadService.cancelNotification(mContext,
										info);
							}
						});
				if (info.size == 0) {
					holder.statusTextView.setText("等待下载");
				}
			} else if (info.nDownloadStatus == 0) {
				holder.hotfragment_downinglayout.setVisibility(View.GONE);
				holder.home_rating_layout.setVisibility(View.VISIBLE);
				holder.statusTextView.setText("下载");
				holder.statusTextView
						.setBackgroundResource(R.drawable.game_download_text);
				// 从来没下载过
				holder.rightContainLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DownloadService.sendDownloadCommond(mContext,
										info, true);
							}
						});
			} else if (info.nDownloadStatus == 103
					|| info.nDownloadStatus == 99) {
				// 下载暂停
				holder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
				holder.home_rating_layout.setVisibility(View.GONE);
				float progres = 0;
				if (info.size == 0) {
					progres = 0;
				} else {
					progres = (info.loadedSize * 1.0f) / (info.size);
				}
				holder.progressView.setProgress((int) (progres * 100));

				holder.hotfragment_item_progresstxt.setText(UrlGet
						.FormatFileSize(info.loadedSize) + "/" + info.sizeString);
				holder.statusTextView.setText("继续");
				holder.statusTextView
						.setBackgroundResource(R.drawable.bg_download_pause);
				holder.download_speed_tv.setText("暂停中");
				holder.rightContainLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DownloadService.sendDownloadCommond(mContext,
										info, true);
							}
						});
			}
			return convertView;
		}

		class ViewHolder {
			View hotfragment_downinglayout;
			TextView hotfragment_item_progresstxt, rankico;
			View home_rating_layout;
			TextView game_description_tv, download_speed_tv;
			TextView hotTextView;
			LinearLayout leftContainLayout;
			ImageView hotfg_item_fir, hotfg_item_gov, hotfg_item_hot;
			TextView statusTextView;
			ImageView thumbImageView;
			TextView titleTextView;
			TextView sizeTextView;
			RatingBar hotfragment_rating;
			RelativeLayout rightContainLayout;
			ProgressBar progressView;
			View sepcial_contenr;
			ImageView sepcial_imageView;
			TextView sepcial_title;
		}
	}

	/**
	 * Each message's what field is the carousel page to show. The timer thread posts these
	 * messages so the pager is changed on the thread that created this Handler.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (null != mHeadViewPager) {
				mHeadViewPager.setCurrentItem(msg.what);
			}
		};
	};

	class HeadAdapter extends FragmentStatePagerAdapter implements
			IconPagerAdapter {

		ArrayList<AppInfo> appInfos;

		public HeadAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setDatas(ArrayList<AppInfo> infos) {
			appInfos = infos;
		}

		/**
		 * Returning POSITION_NONE makes notifyDataSetChanged rebuild every page when
		 * createHeadView swaps in a new head list.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int index) {
			AppInfo info = appInfos.get(index);
			return HeadFragement.newInstance(info);
		}

		@Override
		public int getCount() {
			return (null == appInfos) ? 0 : appInfos.size();
		}

		@Override
		public int getIconResId(int index) {
			return R.drawable.perm_group_calendar;
		}
	}

	HeadAdapter headAdapter;
	TextView mGame_selected;
	TextView mGame_ranking;
	TextView mGame_new;
	TextView mGame_gifts;
	TextView mGame_online;
	TextView mGame_classify;

	/**
	 * The first call with a non-empty list inflates the header, adds it to the list and starts the
	 * carousel timer. Later calls reuse the header and only swap the data. An empty or null list
	 * changes nothing.
	 */
	void createHeadView(final ArrayList<AppInfo> headArrayList) {
		if (null == headArrayList || headArrayList.size() == 0) {
			return;
		}

		if (null == mHeadView) {
			mHeadView = LayoutInflater.from(mContext).inflate(
					R.layout.gameheadview, null);
			mListView.addHeaderView(mHeadView);
			mHeadTitleTextView = (TextView) mHeadView.findViewById(R.id.headtitle);
			mHeadTagTextView = (TextView) mHeadView.findViewById(R.id.head_tag);

			headAdapter = new HeadAdapter(getChildFragmentManager());
			headAdapter.setDatas(headArrayList);

			mHeadViewPager = (ChildViewPager) mHeadView
					.findViewById(R.id.headpager);
			mHeadViewPager.setCurrentItem(0);
			// Keeps all carousel pages alive at once, so the automatic page switch does not
			// rebuild page fragments.
			mHeadViewPager.setOffscreenPageLimit(headArrayList.size());
			mHeadViewPager.setAdapter(headAdapter);
			mIconPageIndicator = (IconPageIndicator) mHeadView
					.findViewById(R.id.headindicator);
			mIconPageIndicator.setViewPager(mHeadViewPager);

			mGame_selected = (TextView) mHeadView
					.findViewById(R.id.game_selected);
			mGame_ranking = (TextView) mHeadView
					.findViewById(R.id.game_ranking);
			mGame_new = (TextView) mHeadView.findViewById(R.id.game_new);
			mGame_gifts = (TextView) mHeadView.findViewById(R.id.game_gifts);
			mGame_online = (TextView) mHeadView.findViewById(R.id.game_online);
			mGame_classify = (TextView) mHeadView
					.findViewById(R.id.game_classify);

			// Clamps the current page to the list. Example: page 4 with a three-item list uses
			// index 2.
			int currentItem = (mHeadViewPager.getCurrentItem() > (headArrayList
					.size() - 1)) ? (headArrayList.size() - 1) : (mHeadViewPager
					.getCurrentItem());
			changeHeaderStatus(headArrayList.get(currentItem));
			// The timer is created only once. The first run comes at once and later runs every six
			// seconds. Each run asks for the next page and wraps to 0 after the last.
			if (task == null) {
				task = new TimerTask() {
					@Override
					public void run() {
						int count = headAdapter.getCount();
						int current = mHeadViewPager.getCurrentItem();
						current += 1;
						if (current >= count) {
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(current);
						}
					}
				};
				timer = new Timer();
				timer.schedule(task, 0, 6 * 1000);
			}
		} else {
			// Refreshes the pager and then the indicator, so the indicator reads the new page
			// count.
			headAdapter.setDatas(headArrayList);
			headAdapter.notifyDataSetChanged();
			mIconPageIndicator.notifyDataSetChanged();
			int currentItem = (mHeadViewPager.getCurrentItem() > (headArrayList
					.size() - 1)) ? (headArrayList.size() - 1) : (mHeadViewPager
					.getCurrentItem());
			changeHeaderStatus(headArrayList.get(currentItem));
		}
		// The listeners are attached again on every call, so the page-change and tap handlers
		// below read from the newest headArrayList.
		mGame_selected.setOnClickListener(this);
		mGame_ranking.setOnClickListener(this);
		mGame_new.setOnClickListener(this);
		mGame_gifts.setOnClickListener(this);
		mGame_online.setOnClickListener(this);
		mGame_classify.setOnClickListener(this);

		mIconPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				AppInfo appInfo = headArrayList.get(arg0);
				changeHeaderStatus(appInfo);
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
						AppInfo info = headArrayList.get(mHeadViewPager
								.getCurrentItem());
						
						// headType 0 opens the app's detail page. Any other value opens a special
						// page, using serverId as the special's id. Both paths record the item's
						// adid.
						if (info.headType == 0) {
							DetailActivity.launch(mContext, info);
						} else {
							SpecialActivity.launch(mContext, info.titleString, info.serverId
									+ "");
						}
						BaseUtil.adidRecord(mContext, info.adid);

					}
				});
	}

	View mHeadView;
	ChildViewPager mHeadViewPager;
	private TextView mHeadTitleTextView;
	private TextView mHeadTagTextView;
	IconPageIndicator mIconPageIndicator;

	void changeHeaderStatus(AppInfo info) {
		mHeadTitleTextView.setText(info.titleString);
		mHeadTagTextView.setVisibility(View.GONE);
	}

	ArrayList<String> params = new ArrayList<String>();
	FrameLayout mSectionFrameLayout0;

	private TimerTask task;
	private Timer timer;

	/**
	 * Builds a fresh banner list on each call, so a header refresh replaces the banners instead of
	 * adding to them. The adapter receives the list only when the response has at least one entry.
	 */
	private void getspecialdata_multiple() {
		specialInfos_multiple = new ArrayList<SpecialInfo>();
		params.clear();
		params.add("&a=spllist");
		params.add("&type=1");
		params.add("&page=1");
		params.add("&pagesize=30");
		String urlstr = BaseUtil.getURLString(params);
		Ion.with(mContext, urlstr).setTimeout(5 * 1000).
				asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (e == null) {
							JsonArray dataArray = result.get("data")
									.getAsJsonArray();
							if (dataArray.size() > 0) {
								for (int i = 0; i < dataArray.size(); i++) {
									JsonObject dataObject = dataArray.get(i)
											.getAsJsonObject();

									SpecialInfo dataInfo = new SpecialInfo();
									dataInfo.specialid = dataObject.get("id")
											.getAsString();
									dataInfo.thumb = dataObject.get("thumb")
											.getAsString();
									dataInfo.title = dataObject.get("title")
											.getAsString();
									specialInfos_multiple.add(dataInfo);
								}
								mAdapter.setSpecilaData(specialInfos_multiple);
							}
						}
					}
				});
	}

	/**
	 * Each section link opens GameActivity with its section constant and the title shown for it.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.game_selected:
			GameActivity.launch(mContext, GameActivity.FRAGMENT_NUM_SELECTED, "精选");
			break;
		case R.id.game_ranking:
			GameActivity.launch(mContext, GameActivity.FRAGMENT_NUM_RANKING, "排行榜");
			break;
		case R.id.game_new:
			GameActivity.launch(mContext, GameActivity.FRAGMENT_NUM_NEW, "单机新品");
			break;
		case R.id.game_gifts:
			GameActivity.launch(mContext, GameActivity.FRAGMENT_NUM_GIFTS, "礼包");
			break;
		case R.id.game_online:
			GameActivity.launch(mContext, GameActivity.FRAGMENT_NUM_ONLINE, "网游");
			break;
		case R.id.game_classify:
			GameActivity.launch(mContext, GameActivity.FRAGMENT_NUM_CLASSIFY, "分类");
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPageEnd call in onPause under the same page name, so analytics
		// measures the time this page is visible.
		MobclickAgent.onPageStart("游戏首面"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("游戏首面");
	}

}
