/*
 * Builds the market's home screen: a five-tab host whose tabs each run MainFragmentActivity in
 * this activity's LocalActivityManager, a left sliding menu for account actions, and badges that
 * count download records and pending updates. Lifecycle calls are forwarded to the local manager
 * so the embedded tab activities follow this one. Push messages, notification taps (through the
 * intent action) and local broadcasts from DataBroadCastReceiver change the badges, login view and
 * menu. Ion requests to the user server handle daily sign-in and the new-user coin bonus; each
 * success adds coins to UserBaseInfo.point, saves it through DbFun and shows the new total.
 */
package com.miritia.market;

import android.app.LocalActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.update.UmengUpdateAgent;
import com.miritia.market.ctrl.NecessaryPopuwind;
import com.miritia.market.ctrl.QuickAction;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;
import com.miritia.market.member.NavAppInfo;
import com.miritia.market.member.UserBaseInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.BitmapUtil;
import com.miritia.market.util.Md5Factory;
import com.miritia.market.util.MyACache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for the toolbar, the new-user bonus view and every
 * sliding-menu control, and dispatches them by view id in onClick.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
	public static final String PHOTO_KEY = "photo";
	/**
	 * Static so isMenuShowing can be called without an instance; it holds the menu of the most
	 * recently created MainActivity.
	 */
	public static SlidingMenu mSlidingMenu;
	ImageView mSettingImageView;
	View mManageImageView;
	SearchView mSearchView;
	private TextView main_downloadnumber;
	BaseFragment mSearchBaseFragment;
	Menu mMenu;
	QuickAction mQuickAction;

	String mSearchString = "";
	DataBroadCastReceiver mBroadcastReceiver;
	private LocalActivityManager lam;

	private static final String ACTION_TOAPPDETAIL = "ACTION_TOAPPDETAIL";

	private TabHost tabHost;
	private View tab_home_view;

	private View tab_game_view;

	private View tab_app_view;

	private View tab_gift_view;

	private View tab_manag_view;

	private TextView tab_home_textv;

	
	private TextView tab_manag_textv;

	private TextView tab_gift_textv;

	private TextView tab_app_textv;

	private TextView tab_game_textv;

	private ImageView slidingmenuiamgeview;

	/**
	 * Consecutive sign-in count from the server, shown in center_signcount_tv and cleared to an
	 * empty string on logout.
	 */
	private String signCount;
	private TextView center_sign_tv;

	/**
	 * Gates the sign-in click: true lets onClick call SignTask, false only shows the
	 * already-signed toast; the server replies in isSignTask and SignTask keep it current.
	 */
	public boolean isSign = true;

	private View doslidingmenu;

	private Button center_login_btn;

	private Button center_regist_btn;

	private Button center_unregist_btn;

	private TextView center_username;

	private TextView center_point_tv;

	private View center_pointlayout;

	private TextView center_signcount_tv;

	private MyACache aCache;

	private DbFun dbFun;

	private DisplayImageOptions displayImageOptions;

	private TextView main_upgra_number;

	/**
	 * Count of pending updates, written by the upgrade-count broadcast and by UpgradeAsync and
	 * read by MyPagerAdapter for its last page.
	 */
	private int upgradnum;

	public static View main_transparent;

	private View maincontenter;

	private NecessaryPopuwind necessaryPopuwind;

	private ImageView main_menu_manage_im;

	private View newuser_point_layout;

	/**
	 * Filled by getPopuData as two parallel lists: arrayList holds the app groups and strings
	 * holds each group's title at the same index; both are cleared before each refill.
	 */
	ArrayList<ArrayList<AppInfo>> arrayList = new ArrayList<ArrayList<AppInfo>>();
	ArrayList<String> strings = new ArrayList<String>();
	boolean firstbroad = false;

	/**
	 * Coin reward from the last successful sign-in, parsed from the server's coin field.
	 */
	private int addcoin = 0;

	public static void launch(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, MainActivity.class);
		context.startActivity(intent);
	}

	/**
	 * The order matters: findView must bind the views that initdata, inittabhost and
	 * initSlidingMenu write to, and initdata must set aCache and dbFun before inittabhost reads
	 * updates and initSlidingMenu reads the cached avatar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		displayImageOptions = UrlGet.getDisplayImageOptions(mActivity, false,R.drawable.default_pro_pic);
		// The local manager starts the tab activities; it receives the saved state here and the
		// later resume, pause and destroy calls so that those activities follow this one.
		lam = new LocalActivityManager(this, false);
		lam.dispatchCreate(savedInstanceState);
		findView();
		initUmeng();
		initdata();
		inittabhost();
		initSlidingMenu();
	}
	
	/**
	 * Loads shared caches, handles any action the launch intent carries, registers the broadcast
	 * receiver and sets the download badge from the stored download records.
	 */
	private void initdata() {
		aCache = MyACache.get(mActivity);
		
		dbFun = DbFun.instance(mActivity);
		doDownloadFailedBroadCast(getIntent());
		registerProgressReceiver();
		
		//初始化下载管理的数字
		ArrayList<AppInfo> allAppInfos = DbFun.instance(mActivity).getAllAppInfos();
		// The badge and the manage icon take turns: with 3 records the badge shows "3" and the
		// icon is hidden, with 0 the badge is hidden and the icon shown. The receiver's
		// downloadnum branch repeats this logic.
		main_downloadnumber.setTextColor(Color.parseColor("#0994ff"));
		main_downloadnumber.getPaint().setFakeBoldText(true);
		if (allAppInfos.size()>0) {
			main_downloadnumber.setVisibility(View.VISIBLE);
			main_menu_manage_im.setVisibility(View.GONE);
			main_downloadnumber.setText(""+allAppInfos.size()+"");
		}else {
			main_downloadnumber.setVisibility(View.GONE);
			main_menu_manage_im.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Installs a handler for custom push messages and switches push delivery on or off from the
	 * SHARE_MESSAGE_NOTIF preference, which defaults to true.
	 */
	private void initUmeng() {
		UmengMessageHandler messageHandler = new UmengMessageHandler() {
			@Override
			public void dealWithCustomMessage(final Context context,
					final UMessage msg) {
				// 友盟消息
				final Handler handler = new Handler(getMainLooper());
				// The work is posted to the main looper because it touches views, notifications
				// and the database from the push callback.
				handler.post(new Runnable() {
					// These String fields shadow the Context parameter, so inside run the name
					// context means the message text read from extra.
					String context, title, ticker, id;

					@Override
					public void run() {
						// The custom text picks the action, compared one value at a time. An
						// update message posts the update notification only when at least one
						// update is stored.
						if (msg.custom.equals("更新")) {
							ArrayList<AppInfo> updataAppInfos = dbFun.getUpdataAppInfos();
							if (updataAppInfos.size() > 0) {
								showUpdateNotification(mActivity,updataAppInfos.size());
							}
						}
						// A single-push message must carry an extra object with id, context, title
						// and ticker; a missing key throws JSONException, which is printed, and no
						// notification is shown.
						if (msg.custom.equals("单推")) {
							try {
								JSONObject extra = msg.getRaw().getJSONObject(
										"extra");
								id = extra.getString("id");
								context = extra.getString("context");
								title = extra.getString("title");
								ticker = extra.getString("ticker");
								if (id != null && context != null && title != null&& ticker != null) {
									//通知点击后跳转到相应软件的详情
									showUpdateNotification_detail(mActivity, context, title, ticker, id);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// A promotion message fetches and shows the popup only when BaseUtil
						// reports a network connection.
						if (msg.custom.equals("推广")) {
							boolean checkNetworkInfo = BaseUtil
									.checkNetworkInfo(mActivity);
							if (checkNetworkInfo) {
								getPopuData();
							}
						}
					}
				});
			}
		};
		MyApplication application = MyApplication.getInstance(mActivity);
		PushAgent mPushAgent = application.mPushAgent;
		mPushAgent.setDebugMode(true);
		UmengUpdateAgent.update(this);
		Boolean shareBoolean = UrlGet.getShareBoolean(mActivity,
				"SHARE_MESSAGE_NOTIF", true);
		if (shareBoolean) {
			mPushAgent.enable();
		} else {
			mPushAgent.disable();
		}
		// The handler is set after enable or disable, so it is in place whichever state push is
		// left in.
		mPushAgent.setMessageHandler(messageHandler);
	}

	/**
	 * Inflates the same tab_home layout five times, labels each, and adds them as tabs whose
	 * content is an intent; the tag of each tab is its index as text so the change listener can
	 * parse it back.
	 */
	private void inittabhost() {
		tab_home_view = getLayoutInflater().inflate(R.layout.tab_home, null);
		tab_home_textv = (TextView) tab_home_view.findViewById(R.id.tab_img);
		tab_home_textv.setText("主页");

		tab_game_view = getLayoutInflater().inflate(R.layout.tab_home, null);
		tab_game_textv = (TextView) tab_game_view.findViewById(R.id.tab_img);
		tab_game_textv.setText("游戏");

		tab_app_view = getLayoutInflater().inflate(R.layout.tab_home, null);
		tab_app_textv = (TextView) tab_app_view.findViewById(R.id.tab_img);
		tab_app_textv.setText("应用");

		tab_gift_view = getLayoutInflater().inflate(R.layout.tab_home, null);
		tab_gift_textv = (TextView) tab_gift_view.findViewById(R.id.tab_img);
		tab_gift_textv.setText("活动");

		tab_manag_view = getLayoutInflater().inflate(R.layout.tab_home, null);
		tab_manag_textv = (TextView) tab_manag_view.findViewById(R.id.tab_img);
		main_upgra_number = (TextView) tab_manag_view.findViewById(R.id.main_upgra_number);
		tab_manag_textv.setText("管理");
		
		// setup with the local manager is required before tabs with intent content can be added.
		tabHost.setup(lam);
		// Each tab starts MainFragmentActivity with the value 1 to 5 under the extra key "123", in
		// the same order as the tabs.
		Intent intent = new Intent(this, MainFragmentActivity.class);
		intent.putExtra("123", 1);
		tabHost.addTab(tabHost.newTabSpec("0").setIndicator(tab_home_view).setContent(intent));

		Intent intent1 = new Intent(this, MainFragmentActivity.class);
		intent1.putExtra("123", 2);
		tabHost.addTab(tabHost.newTabSpec("1").setIndicator(tab_game_view).setContent(intent1));

		Intent intent2 = new Intent(this, MainFragmentActivity.class);
		intent2.putExtra("123", 3);
		tabHost.addTab(tabHost.newTabSpec("2").setIndicator(tab_app_view).setContent(intent2));

		Intent intent3 = new Intent(this, MainFragmentActivity.class);
		intent3.putExtra("123", 4);
		tabHost.addTab(tabHost.newTabSpec("3").setIndicator(tab_gift_view).setContent(intent3));

		Intent intent4 = new Intent(this, MainFragmentActivity.class);
		intent4.putExtra("123", 5);
		tabHost.addTab(tabHost.newTabSpec("4").setIndicator(tab_manag_view).setContent(intent4));
		// changeTabIcon is called directly here because the change listener is attached only
		// afterwards.
		tabHost.setCurrentTab(0);
		changeTabIcon(0);
		// The tab tags are "0" to "4", so Integer.valueOf gives the index that changeTabIcon
		// switches on; a tag that is not a number would throw NumberFormatException.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				changeTabIcon(Integer.valueOf(tabId));
			}
		});
		
		// The update badge on the manage tab is only made visible here; the receiver's
		// upgrade-count branch hides it when the count drops to 0.
		ArrayList<AppInfo> updataAppInfos = dbFun.getUpdataAppInfos();
		if (updataAppInfos.size()>0) {
			main_upgra_number.setVisibility(View.VISIBLE);
			main_upgra_number.setText(updataAppInfos.size()+"");
		}
	}

	/**
	 * Binds the toolbar and overlay views and wires the clicks that onClick handles by id.
	 */
	private void findView() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		main_downloadnumber = (TextView)findViewById(R.id.main_downloadnumber);
		mSettingImageView = (ImageView) findViewById(R.id.main_menu_setting);
		main_menu_manage_im = (ImageView)findViewById(R.id.main_menu_manage_im);
		mManageImageView = findViewById(R.id.main_menu_manage);
		doslidingmenu = findViewById(R.id.doslidingmenu);
		// The search bar is bound only to receive clicks; onClick opens SearchActivity for it.
		LinearLayout main_search_layout = (LinearLayout) findViewById(R.id.main_search_layout);
		// 主布局
		maincontenter = findViewById(R.id.maincontenter);
		main_transparent = findViewById(R.id.main_transparent);
		newuser_point_layout = findViewById(R.id.newuser_point_layout);
		View newuser_point = findViewById(R.id.newuser_point);
		doslidingmenu.setOnClickListener(this);
		main_search_layout.setOnClickListener(this);
		mManageImageView.setOnClickListener(this);
		newuser_point.setOnClickListener(this);
	}

	/**
	 * Builds the left menu from slidingmenu_layout, attaches it over the content and fills it from
	 * the current login state.
	 */
	private void initSlidingMenu() {
		View view = getLayoutInflater().inflate(R.layout.slidingmenu_layout,null);
		slidingmenuiamgeview = (ImageView) view.findViewById(R.id.slidingmenu_roundimageview);

		center_login_btn = (Button) view.findViewById(R.id.center_login_btn);
		center_regist_btn = (Button) view.findViewById(R.id.center_regist_btn);
		center_unregist_btn = (Button) view.findViewById(R.id.center_unregist_btn);

		center_username = (TextView) view.findViewById(R.id.center_username);
		View center_accountmanage_tv = view.findViewById(R.id.center_accountmanage_tv);
		View center_giftpacker_tv = view.findViewById(R.id.center_giftpacker_tv);
		View center_gold_tv = view.findViewById(R.id.center_gold_tv);
		View center_home_tv = view.findViewById(R.id.center_home_tv);
		center_sign_tv = (TextView) view.findViewById(R.id.center_sign_tv);
		View center_mycollection_tv = view.findViewById(R.id.center_mycollection_tv);
		center_point_tv = (TextView) view.findViewById(R.id.center_point_tv);
		center_pointlayout = view.findViewById(R.id.center_pointlayout);
		center_signcount_tv = (TextView) view.findViewById(R.id.center_signcount_tv);

		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setMode(SlidingMenu.LEFT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// Behind offset is the part of the content left showing while the menu is open: with an
		// mWidth of 1080 it is 216 pixels.
		mSlidingMenu.setBehindOffset((int) (MyApplication.getInstance(mActivity).mWidth * 0.2));
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		mSlidingMenu.setMenu(view);
		// A fully transparent background, since the first byte of "#00ffffff" is alpha 0.
		mSlidingMenu.setBackgroundColor(Color.parseColor("#00ffffff"));
		mSlidingMenu.setFocusable(true);

		center_login_btn.setOnClickListener(this);
		center_regist_btn.setOnClickListener(this);
		center_unregist_btn.setOnClickListener(this);
		center_accountmanage_tv.setOnClickListener(this);
		center_giftpacker_tv.setOnClickListener(this);
		center_gold_tv.setOnClickListener(this);
		center_home_tv.setOnClickListener(this);
		center_sign_tv.setOnClickListener(this);
		center_mycollection_tv.setOnClickListener(this);
		slidingmenuiamgeview.setOnClickListener(this);

		// Logged-in users get points, avatar, name and the logout button, and then the sign-in and
		// new-user bonus queries run; logged-out users only lose the points and sign-count rows.
		boolean isloginOK = MyApplication.getInstance(mActivity).isIsloginOK();
		UserBaseInfo userInfo = MyApplication.getInstance(mActivity)
				.getUserInfo();
		if (isloginOK) {
			// An empty points string is shown as "0".
			if (!TextUtils.isEmpty(userInfo.point)) {
				center_point_tv.setText(userInfo.point);
			} else {
				center_point_tv.setText("0");
			}
			// Uses the cached avatar if there is one; otherwise both image views load from
			// userPicUrl and BitmapUtil.downloadBitmap fills the cache for next time.
			Bitmap asBitmap = BitmapUtil	.getAcacheBitmap(aCache, userInfo);
			if (asBitmap==null) {
				UrlGet.loadImage(mActivity, mSettingImageView, userInfo.userPicUrl, displayImageOptions);
				UrlGet.loadImage(mActivity, slidingmenuiamgeview, userInfo.userPicUrl, displayImageOptions);
				BitmapUtil.downloadBitmap(aCache, userInfo);
			}
			else {
				mSettingImageView.setImageBitmap(asBitmap);
				slidingmenuiamgeview.setImageBitmap(asBitmap);
			}
			
			center_username.setText(userInfo.userName);
			center_unregist_btn.setVisibility(View.VISIBLE);
			center_login_btn.setVisibility(View.GONE);
			center_regist_btn.setVisibility(View.GONE);
			// The secretkey sent to the server is the result of applying Md5Factory.encryption
			// twice to account, userid and encrypt joined in that order; the same key is built in
			// onClick, the receiver and isSignTask.
			isSignTask(userInfo);
			// 新注册用户加积分
			isNewuserAddPoint(new StringBuilder(String.valueOf(userInfo.userid)).toString(),
					Md5Factory.encryption(Md5Factory.encryption(new StringBuilder(
							String.valueOf(userInfo.account)).append(userInfo.userid).append(userInfo.encrypt).toString())));
			
			
		} else {
			// Sign-in and bonus requests are not made while logged out; the receiver's login
			// branch makes these views visible and runs them later.
			center_pointlayout.setVisibility(View.GONE);
			center_signcount_tv.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets all five tabs to the plain background, black text and unselected icon, then marks
	 * only the tab at tabIndex with its selected icon and red text; an index outside 0 to 4 leaves
	 * every tab unselected.
	 */
	void changeTabIcon(int tabIndex) {
		tab_home_view.setBackgroundResource(R.drawable.tab_layout_bg);
		tab_game_view.setBackgroundResource(R.drawable.tab_layout_bg);
		tab_app_view.setBackgroundResource(R.drawable.tab_layout_bg);
		tab_gift_view.setBackgroundResource(R.drawable.tab_layout_bg);
		tab_manag_view.setBackgroundResource(R.drawable.tab_layout_bg);
		tab_home_textv.setTextColor(Color.BLACK);
		tab_game_textv.setTextColor(Color.BLACK);
		tab_app_textv.setTextColor(Color.BLACK);
		tab_gift_textv.setTextColor(Color.BLACK);
		tab_manag_textv.setTextColor(Color.BLACK);
		tab_home_textv.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.ic_tab_home), null, null);
		tab_app_textv.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.ic_tab_soft), null, null);
		tab_game_textv.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.ic_tab_newgame), null, null);
		tab_manag_textv.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.ic_tab_newmanage), null, null);
		tab_gift_textv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_tab_gift), null, null);
		switch (tabIndex) {
		case 0:
			tab_home_textv.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.ic_tab_home_selected), null, null);
			tab_home_textv.setTextColor(Color.parseColor("#e84033"));
			break;
		case 1:
			tab_game_textv.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.ic_tab_newgame_selected), null, null);
			tab_game_textv.setTextColor(Color.parseColor("#e84033"));
			break;
		case 2:
			tab_app_textv.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.ic_tab_soft_selected), null,null);
			tab_app_textv.setTextColor(Color.parseColor("#e84033"));
			break;
		case 3:
			tab_gift_textv.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.ic_tab_gift_selected), null, null);
			tab_gift_textv.setTextColor(Color.parseColor("#e84033"));
			break;
		case 4:
			tab_manag_textv.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.ic_tab_newmanage_selected), null, null);
			tab_manag_textv.setTextColor(Color.parseColor("#e84033"));
			break;
		default:
			break;
		}
	}

	/**
	 * Undoes what onCreate set up: the receiver from registerProgressReceiver, the push intent
	 * service and the local tab activities.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		Intent intent = new Intent(this,MyPushIntentService.class);
		stopService(intent);
		// isFinishing tells the local manager whether the tab activities end for good or only for
		// this configuration.
		lam.dispatchDestroy(isFinishing());
		super.onDestroy();
	}

	/**
	 * Removes the fragment in one committed transaction; null is ignored.
	 */
	private void removeFragment(BaseFragment BaseFragment) {
		if (BaseFragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction beginTransaction = fragmentManager
					.beginTransaction();
			beginTransaction.remove(BaseFragment);
			beginTransaction.commit();
		}
	}

	/**
	 * Walks a SearchView down through nested LinearLayouts and turns every TextView, EditText
	 * included, black; other view types are left unchanged, and the index argument is not used.
	 */
	public static void traverseView(View v, int index) {
		if (v instanceof SearchView) {
			SearchView v1 = (SearchView) v;
			for (int i = 0; i < v1.getChildCount(); i++) {
				traverseView(v1.getChildAt(i), i);
			}
		} else if (v instanceof LinearLayout) {
			LinearLayout ll = (LinearLayout) v;
			for (int i = 0; i < ll.getChildCount(); i++) {
				traverseView(ll.getChildAt(i), i);
			}
		} else if (v instanceof EditText) {
			((EditText) v).setTextColor(Color.BLACK);
		} else if (v instanceof TextView) {
			((TextView) v).setTextColor(Color.BLACK);
		} else if (v instanceof ImageView) {
		}
	}

	/**
	 * Starts a search for the trimmed keyword: empty input shows a prompt toast, otherwise the
	 * URL-encoded keyword fills UrlGet.URL_DATA_SEARCH and a new HotFragment replaces the content
	 * of fragment_game.
	 */
	void requestSearch(String keysting) {
		String searchQuery = keysting.trim();
		if (TextUtils.isEmpty(searchQuery)) {
			Toast.makeText(mActivity, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
		} else {
			try {
				// Encoding comes before the comparison and the format, so "a b" is stored and sent
				// as "a+b".
				searchQuery = URLEncoder.encode(searchQuery, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// A repeat of the last query is skipped only when mSearchView is non-null; with no
			// search view every request reloads.
			if (mSearchString.equals(searchQuery) && (mSearchView != null)) {
			} else {
				if (mSearchView != null) {
					mSearchView.clearFocus();
				}
				mSearchString = searchQuery;
				String format = String.format(UrlGet.URL_DATA_SEARCH,searchQuery);
				mSearchBaseFragment = HotFragment.newInstance(format, false,false);
				openFragment(mSearchBaseFragment);
			}
		}
	}

	private void openFragment(BaseFragment BaseFragment) {
		if (BaseFragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction beginTransaction = fragmentManager
					.beginTransaction();
			// replace, not add, so only one fragment stays in fragment_game at a time.
			beginTransaction.replace(R.id.fragment_game, BaseFragment);
			beginTransaction.commit();
		}
	}

	/**
	 * Notifications start this activity with an action; this path handles them when the activity
	 * already exists, and initdata handles them on first launch.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		doDownloadFailedBroadCast(intent);
	}

	/**
	 * 处理启动意图中的动作（下载失败、应用更新、应用详情）
	 * 
	 * @param intent
	 */
	private void doDownloadFailedBroadCast(Intent intent) {
		// Both download-failed and update actions pass the action to ManageActivity; the detail
		// action loads one app by id and opens DetailActivity.
		if (intent != null) {
			String action = intent.getAction();
			if ((!TextUtils.isEmpty(action))) {
				if ("ACTION_DOWNLOAD_FAILED".equals(action)) {
					ManageActivity.launch(mActivity, action);
				}
				if ("UPDATE_MSG".equals(action)) {
					ManageActivity.launch(mActivity, action);
				}
				if (ACTION_TOAPPDETAIL.equals(action)) {
					String stringExtra = intent.getStringExtra("id");
					if (stringExtra != null) {
						showLoadingDialog(true);
						// Posts the app id to the catalog API with caching off; the reply's data
						// array is parsed through getAppInfosByJsonArray.
						Ion.with(mActivity).load("http://market.example/shouji/index.php").noCache()
								.setBodyParameter("m", "catlist")
								.setBodyParameter("a", "basis_info")
								.setBodyParameter("id", stringExtra)
								.setBodyParameter("c", "index")
								.asJsonObject()
								.setCallback(new FutureCallback<JsonObject>() {
									@Override
									public void onCompleted(Exception e,
											JsonObject result) {
										// Only the first app in data is opened; an empty array
										// opens nothing.
										if (e == null) {
											JsonArray asJsonArray = result
													.get("data")
													.getAsJsonArray();
											ArrayList<AppInfo> appInfosByJsonArray = getAppInfosByJsonArray(asJsonArray);
	
											if (appInfosByJsonArray.size() > 0) {
												AppInfo appInfo = appInfosByJsonArray.get(0);
												DetailActivity.launch(mActivity,appInfo);
											}
										}
										// The loading dialog shown before the request is closed on
										// success and on error.
										showLoadingDialog(false);
									}
								});
					}
				}
			}
		}
	}
	

	/**
	 * Reads the static menu, so it reports on the menu of the last created MainActivity.
	 */
	public static boolean isMenuShowing() {
		return mSlidingMenu.isMenuShowing();
	}

	/**
	 * While the menu is open any key closes it and the key is consumed; otherwise normal key
	 * handling applies, including back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean toggle;
		if (mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.toggle();
			toggle = true;
		} else {
			toggle = super.onKeyDown(keyCode, event);
		}
		return toggle;
	}

	/**
	 * Forwards resume to the tab activities and records the page for MobclickAgent analytics;
	 * onPause is its mirror.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		lam.dispatchResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		lam.dispatchPause(isFinishing());
		MobclickAgent.onPause(this);
	}

	/**
	 * Registers for download count, update count, login, logout and profile-change actions; the
	 * action strings must match their senders exactly, spelling included.
	 */
	void registerProgressReceiver() {
		mBroadcastReceiver = new DataBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		//动态的得到保存的升级的个数的广播
		filter.addAction("ACTION_UPGRADENUMBER");
		filter.addAction("downloadnum");
		filter.addAction("ACITON_LOGINOK");
		filter.addAction("ACITON_UNLOGIN");
		filter.addAction("ACTION_MODIF");
		registerReceiver(mBroadcastReceiver, filter);
	}

	void unregisterProgressReceiver() {
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Login state is read once per click; account entries pass it on to CenterActivity together
	 * with a page title and a page number.
	 */
	@Override
	public void onClick(View v) {
		boolean isloginOK_onclick = MyApplication.getInstance(mActivity).isIsloginOK();
		switch (v.getId()) {
		case R.id.doslidingmenu:
			mSlidingMenu.showMenu();
			break;
		case R.id.main_search_layout:
			SearchActivity.launch(mActivity,"12");
			break;
			
		case R.id.main_menu_manage:
			ManageActivity.launch(mActivity, "OTHER_MSG");
			break;
		// The bonus claim only runs when logged in; otherwise the click does nothing.
		case R.id.newuser_point:
			if (isloginOK_onclick) {
				UserBaseInfo userInfo = MyApplication.getInstance(mActivity).getUserInfo();
				String strid = "" + userInfo.userid;
				String encryption = Md5Factory.encryption(Md5Factory.encryption(
						new StringBuilder(
								String.valueOf(userInfo.account)).append(
								userInfo.userid).append(userInfo.encrypt)
								.toString()));
				// 新用户领取积分
				newuserAddPoint(strid, encryption);
			}
			
			break;
		// The avatar opens the same account page as the account-manage entry.
		case R.id.slidingmenu_roundimageview:
			CenterActivity.launch(mActivity, isloginOK_onclick, "账号管理",5);
			break;
		// Logged out, the sign-in entry shows a toast and opens LoginActivity; logged in, isSign
		// decides between a request and the already-signed toast.
		case R.id.center_sign_tv:
			if (isloginOK_onclick) {

				UserBaseInfo userInfo = MyApplication
						.getInstance(mActivity).getUserInfo();
				if (isSign) {
					String encryption = Md5Factory
							.encryption(Md5Factory.encryption(new StringBuilder(
									String.valueOf(userInfo.account))
									.append(userInfo.userid)
									.append(userInfo.encrypt).toString()));
					SignTask(userInfo, encryption);
				} else {
					Toast.makeText(mActivity, "亲，您今天已经签到过了", Toast.LENGTH_LONG)
							.show();
				}

			} else {
				Toast.makeText(mActivity, "您还没有登录，请登录", Toast.LENGTH_SHORT)
						.show();
				LoginActivity.launch(mActivity);
			}

			break;
		case R.id.center_giftpacker_tv:
			CenterActivity.launch(mActivity, isloginOK_onclick, "我的礼包",2);
			break;
		case R.id.center_home_tv:
			CenterActivity.launch(mActivity, isloginOK_onclick, "个人主页",3);
			break;
		case R.id.center_gold_tv:
			CenterActivity.launch(mActivity, isloginOK_onclick, "我的金币",4);
			break;
		case R.id.center_accountmanage_tv:
			CenterActivity.launch(mActivity, isloginOK_onclick, "账号管理",5);
			break;
		case R.id.center_mycollection_tv:
			CenterActivity.launch(mActivity, isloginOK_onclick, "我的收藏",7);
			break;

		case R.id.center_login_btn:
			LoginActivity.launch(mActivity);
			break;
		case R.id.center_regist_btn:
			RegistActivity.launch(mActivity);
			break;
		// Logout is done through the broadcast, so this activity's receiver branch and any other
		// receiver of ACITON_UNLOGIN react to it.
		case R.id.center_unregist_btn:
			sendBroadcast(new Intent("ACITON_UNLOGIN"));
			break;

		}
	}

	/**
	 * Inner receiver so it can update this activity's views and fields; each branch tests the
	 * action separately, and any action not listed leaves everything as it is.
	 */
	class DataBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (!TextUtils.isEmpty(action)) {
					// Recounts the download records on each broadcast rather than reading a count
					// from the intent.
					if (intent.getAction().equals("downloadnum")) {
						
						ArrayList<AppInfo> allAppInfos = DbFun.instance(mActivity).getAllAppInfos();
						main_downloadnumber.setTextColor(Color.parseColor("#0994ff"));
						main_downloadnumber.getPaint().setFakeBoldText(true);
						if (allAppInfos.size()>0) {
							main_downloadnumber.setVisibility(View.VISIBLE);
							main_menu_manage_im.setVisibility(View.GONE);
							main_downloadnumber.setText(""+allAppInfos.size()+"");
							
						}else {
							main_downloadnumber.setVisibility(View.GONE);
							main_menu_manage_im.setVisibility(View.VISIBLE);
							
						}
						
					}
					
					
					// Recounts the stored updates, keeps the count in upgradnum and hides the
					// badge when it is 0; INVISIBLE keeps the badge's space in the tab.
					if (intent.getAction().equals("ACTION_UPGRADENUMBER")) {
						
						ArrayList<AppInfo> updataAppInfos = dbFun.getUpdataAppInfos();
						upgradnum = updataAppInfos.size();
						if (upgradnum==0) {
							main_upgra_number.setVisibility(View.INVISIBLE);
						}else {

							main_upgra_number.setVisibility(View.VISIBLE);
							main_upgra_number.setText(upgradnum+"");
						}
						
					}
					// Redraws the menu for the user now stored in MyApplication and starts the
					// sign-in and new-user bonus queries, as initSlidingMenu does at startup.
					if (intent.getAction().equals("ACITON_LOGINOK")) {
						UserBaseInfo userInfo = MyApplication.getInstance(mActivity).getUserInfo();
						if (!TextUtils.isEmpty(userInfo.point)) {
							center_point_tv.setText(userInfo.point);
						}
						else {
							center_point_tv.setText("0");
						}

						// The avatar cache download and the direct loads into both image views
						// start together, so the views do not wait for the cache.
						BitmapUtil.downloadBitmap(aCache, userInfo);
						UrlGet.loadImage(mActivity, slidingmenuiamgeview, userInfo.userPicUrl, displayImageOptions);
						UrlGet.loadImage(mActivity, mSettingImageView, userInfo.userPicUrl, displayImageOptions);

						center_username.setText(userInfo.userName);
						center_unregist_btn.setVisibility(View.VISIBLE);
						center_login_btn.setVisibility(View.GONE);
						center_regist_btn.setVisibility(View.GONE);
						center_pointlayout.setVisibility(View.VISIBLE);
						center_signcount_tv.setVisibility(View.VISIBLE);
						isSignTask(userInfo);
						isNewuserAddPoint(new StringBuilder(String.valueOf(userInfo.userid)).toString(),
								Md5Factory.encryption(Md5Factory.encryption(new StringBuilder(String.valueOf(userInfo.account)).
										append(userInfo.userid).
										append(userInfo.encrypt).toString())));
					}
					
					// Clears the login flag, saves the user with status "1" and returns the menu
					// to its logged-out look, the sign-in label and the hidden bonus view
					// included.
					if (intent.getAction().equals("ACITON_UNLOGIN")) {
						MyApplication.getInstance(mActivity).setIsloginOK(false);
						UserBaseInfo userInfo = MyApplication.getInstance(mActivity).getUserInfo();
						userInfo.status = "1";
						dbFun.upDataUserbaseinfo(userInfo);
						center_username.setText("未登录");
						slidingmenuiamgeview.setImageResource(R.drawable.default_pro_pic);
						mSettingImageView.setImageResource(R.drawable.default_pro_pic);
						
						center_unregist_btn.setVisibility(View.GONE);
						center_login_btn.setVisibility(View.VISIBLE);
						center_regist_btn.setVisibility(View.VISIBLE);
						center_pointlayout.setVisibility(View.GONE);
						center_signcount_tv.setVisibility(View.GONE);
						// Resetting signCount and the label keeps the previous user's sign-in
						// state from showing.
						signCount = "";
						center_sign_tv.setText("今日签到");
						newuser_point_layout.setVisibility(View.GONE);
						
						
					}
					
					// The MODFI_KEY extra chooses what changed: a new photo is reloaded from the
					// avatar cache, other changes refresh points and name.
					if (intent.getAction().equals("ACTION_MODIF")) {
						UserBaseInfo userInfo = MyApplication.getInstance(mActivity).getUserInfo();
						String mODFI_KEY = intent.getStringExtra("MODFI_KEY");
						if (mODFI_KEY.equals("MODFI_KEY_PHOTO")) {
							Bitmap acacheBitmap = BitmapUtil.getAcacheBitmap(aCache, userInfo);
							slidingmenuiamgeview.setImageBitmap(acacheBitmap);
							mSettingImageView.setImageBitmap(acacheBitmap);
						}
						if (mODFI_KEY.equals("MODFI_KEY_OTHER")) {
							if(userInfo.point != null && !TextUtils.isEmpty(userInfo.point) && center_point_tv!=null){
								center_point_tv.setText(userInfo.point);
							}else {
								center_point_tv.setText("0");
							}
						
							center_username.setText(userInfo.userName);
							// Other changes also send a sign-in request, which shows the new total
							// when the server accepts it.
							SignTask(userInfo, Md5Factory.encryption(Md5Factory.encryption(new StringBuilder(String.valueOf(userInfo.account))
									.append(userInfo.userid)
									.append(userInfo.encrypt).toString())));
							
						}
					}
					

				}
			}
		}
	}

	/**
	 * Sends a sign-in for the user; on success the server's coin field is added to the stored
	 * points, saved through DbFun and shown with the consecutive count from num.
	 */
	private void SignTask(UserBaseInfo userInfo, String encryption) {
		// A 5000 ms timeout; a network error sets isSign back to true so the user can try again.
		Ion.with(mActivity)
				.load("https://user.example/api.php?op=az_user")
				.setTimeout(5000)
				.setBodyParameter("act", "sign")
				.setBodyParameter("uid", userInfo.userid + "")
				.setBodyParameter("secretkey", encryption).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception arg0, JsonObject result) {
				if (arg0 == null) {
					try {
						JSONObject jsonObject = new JSONObject(result.toString());
						String mesage = jsonObject.getString("mesage");
						// Success is recognised only by this exact message text; any other message
						// keeps isSign true.
						if (mesage.equals("签到成功")) {
							signCount = jsonObject.getString("num");
							addcoin = Integer.valueOf(jsonObject.getString("coin"));
							UserBaseInfo userInfo = MyApplication.getInstance(mActivity).getUserInfo();
							// Adds the reward to the latest stored user's points, with an empty
							// value counted as 0: points "120" and coin "5" give "125". A
							// non-numeric points or coin value throws NumberFormatException, which
							// is not caught here.
							int currentpoint = (TextUtils.isEmpty(userInfo.point) ? 0 : Integer.valueOf(userInfo.point))+addcoin;
							userInfo.point = new StringBuilder(String.valueOf(currentpoint)).toString();
							dbFun.upDataUserbaseinfo(userInfo);
							center_point_tv.setText(userInfo.point);
							
							Toast.makeText(mActivity, "恭喜签到成功，奖励金币"+addcoin+"个,每月连续签到有额外金币哦",Toast.LENGTH_LONG).show();
							center_sign_tv.setText("今日已签到");
							center_signcount_tv.setText("已连续签到"	+ signCount + "次");
							// Set last, so the sign-in entry is locked only after the new points
							// are saved and shown.
							isSign = false;
						} 
						else {
							isSign = true;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					isSign = true;
				}
			}
		});
	}

	/**
	 * Asks the server whether this user has signed in today and sets the labels and isSign from
	 * the answer.
	 */
	public void isSignTask(UserBaseInfo userInfo) {
		Builders.Any.U builders = Ion.with(mActivity)
				.load("https://user.example/api.php?op=az_user").setTimeout(5000)
				.setBodyParameter("act", "issign")
				.setBodyParameter("uid", userInfo.userid + "")
				.setBodyParameter("secretkey", Md5Factory.encryption(Md5Factory.encryption(new StringBuilder(String.valueOf(userInfo.account))
								.append(userInfo.userid)
								.append(userInfo.encrypt).toString())));
		builders.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception arg0, JsonObject result) {
				if (arg0 == null) {
					// Status "1" means already signed, with signnum the consecutive count; "0"
					// means not yet. Any other status and any request error leave the labels and
					// isSign as they were.
					String status = result.get("status").getAsString();
					if (status.equals("1")) {
						signCount = result.get("signnum").getAsString();
						center_sign_tv.setText("今日已签到");
						center_signcount_tv.setText("已连续签到" + signCount
								+ "次");
						isSign = false;
					}
					if (status.equals("0")) {
						center_sign_tv.setText("今日签到");
						center_signcount_tv.setText("未签到");
						isSign = true;
					}

				}
			}
		});

	}

	/**
	 * Turns every element of the Gson array into an AppInfo in order; an element that is not an
	 * object makes getAsJsonObject throw. An empty array gives an empty list.
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray jsonArray) {
		int size = jsonArray.size();
		ArrayList<AppInfo> appItems = new ArrayList<AppInfo>();
		for (int i = 0; i < size; i++) {
			JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
			AppInfo appInfo = AppInfo.getAppInfoByJsonObject(jsonObject);
			appItems.add(appInfo);
		}
		return appItems;
	}

	/** 显示通知 */
	public static void showUpdateNotification(Context context, int upgrade) {
		// Tapping the notification starts MainActivity with UPDATE_MSG, which
		// doDownloadFailedBroadCast sends on to ManageActivity.
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// 定义Notification的各种属性
		Intent appdetatlintent = new Intent(context, MainActivity.class);
		appdetatlintent.setAction("UPDATE_MSG");
		// Request code 0 with no flags, so a matching earlier PendingIntent is reused as it
		// stands.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,appdetatlintent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(contentIntent)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
								android.R.drawable.stat_sys_download))
				.setTicker("你有应用需要更新").setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle("有应用更新，请升级！")
				.setContentText("您有" + upgrade + "个应用需要更新！");

		// Notification id 1 is also used by showUpdateNotification_detail, so each notification
		// replaces the last one posted by either method.
		mNotificationManager.notify(1, builder.build());
	}

	/**
	 * Posts a push notification with the given text whose tap opens this activity with
	 * ACTION_TOAPPDETAIL and the app id.
	 */
	private void showUpdateNotification_detail(Context context, String content,String title,String tickerText,String id) {
		// 1.get the notification manager
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 定义Notification的各种属性
		Intent appdetatlintent = new Intent(context, MainActivity.class);
		appdetatlintent.putExtra("id", id);
		appdetatlintent.setAction(ACTION_TOAPPDETAIL);
		// FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, so a tap opens
		// the newest id, not an earlier one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				appdetatlintent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 2.build the notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_default)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
								android.R.drawable.stat_sys_download))
				.setTicker(tickerText).setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(title).setContentText(content);
		// 3.send the notification
		mNotificationManager.notify(1, builder.build());
	}

	/*****************************
	 * 推广活动：获取装机必备数据并弹窗显示
	 ****************************/
	private void getPopuData() {
		// One popup object is made on first use and reused for later promotions, anchored to the
		// main content view.
		if (necessaryPopuwind == null) {
			necessaryPopuwind = new NecessaryPopuwind(this, maincontenter);
		}
		// The GET request has a 15000 ms timeout and no cache, so each promotion fetches fresh
		// groups.
		Builders.Any.B request = Ion.with(this, "http://market.example/shouji/index.php?m=catlist&c=index&a=necessary_new&types=3").noCache().setTimeout(15000);
		request.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			JsonObject listJsonObject;

			@Override
			public void onCompleted(Exception arg0, JsonObject result) {
				// Request errors are dropped silently and no popup appears.
				if (arg0 == null) {
					JsonArray asJsonArray = result.getAsJsonArray("data");
					// An empty data array leaves the previous lists and shows nothing.
					if (asJsonArray.size() != 0) {
						arrayList.clear();
						strings.clear();
						for (int i = 0; i < asJsonArray.size(); i++) {
							ArrayList<AppInfo> infos = new ArrayList<AppInfo>();
							JsonObject asJsonObject = asJsonArray.get(i).getAsJsonObject();
							JsonArray list = asJsonObject.getAsJsonArray("list");
							for (int j = 0; j < list.size(); j++) {
								listJsonObject = list.get(j).getAsJsonObject();
								infos.add(AppInfo.getAppInfoByJsonObject(listJsonObject));
							}
							// Only two groups are shown: the first and the one at size/2. With 5
							// groups that is index 0 and 2; with 1 group both tests are true at
							// index 0, so that group appears twice.
							if (i==0) {
								arrayList.add(infos);
								JsonObject cattitle2 = asJsonObject.getAsJsonObject("cattitle");
								String name = cattitle2.get("catname").getAsString();
								strings.add(name);
							}
							
							// Each kept group's title comes from cattitle.catname and is added
							// right after its apps, keeping the two lists aligned.
							if (i==(asJsonArray.size()/2)) {
								arrayList.add(infos);
								JsonObject cattitle2 = asJsonObject.getAsJsonObject("cattitle");
								String name = cattitle2.get("catname").getAsString();
								strings.add(name);
							}
							
						}

						necessaryPopuwind.showPopupWindow(maincontenter,arrayList, strings);
					}

				}

			}
		});
	}

	/**
	 * Claims the new-user coin bonus; the timeout is 50000 ms.
	 */
	private void newuserAddPoint(String strid, String encryption) {
		// 新用户领取积分接口
		// 参数act=regeditcoin uid 用户id secretkey 效验码
		Ion.with(mActivity)
				.load("https://user.example/api.php?op=az_user")
				.setTimeout(50000).setBodyParameter("act", "regeditcoin")
				.setBodyParameter("uid", strid)
				.setBodyParameter("secretkey", encryption).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception arg0, JsonObject result) {
				// On success the bonus view is hidden and coin is added to the stored points the
				// way SignTask does it: points "30" and coin "20" give "50".
				if (arg0 == null) {

					String status = result.get("status").getAsString();
					if (status.equals("1")) {
						newuser_point_layout.setVisibility(View.GONE);
						String coin = result.get("coin").getAsString();
						UserBaseInfo userInfo = MyApplication.getInstance(mActivity).getUserInfo();
						int currentpoint = (TextUtils.isEmpty(userInfo.point) ? 0 : Integer.valueOf(userInfo.point))
								+ Integer.valueOf(coin);
						userInfo.point = new StringBuilder(String.valueOf(currentpoint)).toString();
						dbFun.upDataUserbaseinfo(userInfo);
						center_point_tv.setText(userInfo.point);
						Toast.makeText(mActivity, "成功领取金币" + coin + "个!",Toast.LENGTH_LONG).show();
					}

				}
				else {
					// Only a request error gives a toast; a status other than "1" changes nothing.
					Toast.makeText(mActivity, "网络连接失败!", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * Asks whether the bonus was already claimed: status "1" hides the bonus view, "0" shows it,
	 * and other values or errors leave it unchanged.
	 */
	private void isNewuserAddPoint(String strid, String encryption) {
		// 查询新用户是否已领取积分
		// 参数act=iscoin uid 用户id secretkey 效验码
		Ion.with(mActivity)
				.load("https://user.example/api.php?op=az_user")
				.setTimeout(50000).setBodyParameter("act", "iscoin")
				.setBodyParameter("uid", strid)
				.setBodyParameter("secretkey", encryption).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception arg0, JsonObject result) {
				if (arg0 == null) {

					String status = result.get("status").getAsString();
					if (status.equals("1")) {
						newuser_point_layout.setVisibility(View.GONE);
					} 
					if (status.equals("0")) {
						newuser_point_layout.setVisibility(View.VISIBLE);
					} 
				}
			}
		});
	}
	
	/**
	 * Five fixed pages: the first is a HotFragment, the next two are SectionFragement lists built
	 * from web and app URL pairs, then a gift page, and any other position gets SearchFragment.
	 */
	public class MyPagerAdapter extends FragmentStatePagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			BaseFragment myFragment = null;
			if (position == 0) {
				myFragment = HotFragment.newInstance(UrlGet.URL_DATA_JINXUAN,true, false,false, true, false);
			} else if (position == 1) {
				myFragment = SectionFragement.newInstance(UrlGet.URL_DATA_NEWEST_WEB, UrlGet.URL_DATA_HOT_WEB,3);
			} else if (position == 2) {
				myFragment = SectionFragement.newInstance(UrlGet.URL_DATA_NEWEST_APP, UrlGet.URL_DATA_HOT_APP,1);
			} else if (position == 3) {
				myFragment = GiftFragment.newInstance();
			} else {
				myFragment = SearchFragment
						.newInstance(upgradnum + "");
			}

			return myFragment;
		}

		@Override
		public int getCount() {
			return 5;
		}
	}

	/**
	 * Sends the installed apps and their versions to the upgrade API and stores the apps the
	 * server returns as the update list.
	 */
	class UpgradeAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// Builds "package:versionCode;" for each installed app, for example
			// "com.a:3;com.b:12;", off the main thread.
			String string = "";// upinfo

			ArrayList<NavAppInfo> cnavAppInfos = MyApplication.getInstance(mActivity).getInstalledAppInfos();
			for (int i = 0; i < cnavAppInfos.size(); i++) {
				NavAppInfo navAppInfo = cnavAppInfos.get(i);
				string += navAppInfo.packageString + ":"
						+ navAppInfo.versionCode + ";";

			}
			return string;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// With no installed apps the string is empty and no request is sent.
			if (!TextUtils.isEmpty(result)) {
				Ion	.with(mActivity, "https://market.example/shouji/index.php")
						.setTimeout(20000)
						.noCache()
						.setBodyParameter("upinfo", result)
						.setBodyParameter("m", "catlist")
						.setBodyParameter("c","index")
						.setBodyParameter("a", "upgrade").asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception arg0, JsonObject result) {
						if (arg0 == null) {
							JsonArray jsonArray = result.getAsJsonArray("data");
							ArrayList<AppInfo> appInfosByJsonArray = getAppInfosByJsonArray(jsonArray);
							//选择不再提醒的应用后，再更新应用升级数据时，不显示该应用的信息
							String string = aCache.getAsString("dis");
							// The "dis" cache entry is a comma-separated list of package names
							// whose updates the user chose to hide.
							if (string!=null) {
								String[] split = string.split(",");
								if (split.length>0) {
									// Compares each hidden name with the packages in the reply and
									// removes the entries that match before they are stored.
									for (int i = 0; i < split.length; i++) {
										for (int j = 0; j < appInfosByJsonArray.size(); j++) {
											if(split[i].equals(appInfosByJsonArray.get(j).packageString)){
												appInfosByJsonArray.remove(j);
											}
										}
									}
								}
							}
							
							// The stored update list is cleared and rewritten, so it holds only
							// this reply's apps.
							dbFun.deleteAllUpdataAppinfo();
							for (int i = 0; i < appInfosByJsonArray.size(); i++) {
								dbFun.addUpdataAppData(appInfosByJsonArray.get(i));
							}
							// The new count goes into upgradnum before the count broadcast is sent
							// through PackageBroadcastReceiver.
							upgradnum = appInfosByJsonArray.size();
							PackageBroadcastReceiver.sendUpdateSumBroadCast(mActivity);
						}
					}
				});

			}
		}

	}

}
