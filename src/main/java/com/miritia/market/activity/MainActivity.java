/*
 * Builds the market's main screen: a TabHost of five tabs that each run MainFragmentActivity
 * through a LocalActivityManager, a left SlidingMenu holding the user's account panel, and a title
 * bar whose look follows the selected tab. onCreate calls its setup steps in a fixed order,
 * because inittabhost reads the selectors built by initSkin and the DbFun set by initdata, and
 * initSlidingMenu reads aCache. Push messages, the shared broadcast receiver and taps on this
 * activity's own notifications all feed back into the same views and fields, such as isSign,
 * signCount and the upgrade badge. Sign-in, new-user coin and popup data come from asynchronous
 * HTTP calls. Their callbacks update the menu and save the user's point total through DbFun.
 */
package com.miritia.market.activity;

import android.app.LocalActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.update.UmengUpdateAgent;
import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.behindservice.MainBroadcastReceiver;
import com.miritia.market.behindservice.MyPushIntentService;
import com.miritia.market.coustomview.NecessaryPopuwind;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.fragment.SearchFragment;
import com.miritia.market.model.interfaceholder.OnBroadcastReviceListener;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.skin.SelectorCreator;
import com.miritia.market.skin.SkinContact;
import com.miritia.market.skin.SkinFactory;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.BitmapUtil;
import com.miritia.market.util.Md5Factory;
import com.miritia.market.util.MyACache;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so a single onClick switches on the view id for the title
 * bar, the new-user coin button and every item of the sliding menu.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	public final static String PHOTO_KEY = "photo";
	/**
	 * Action placed on the single-app push notification's intent; doDownloadFailedBroadCast
	 * matches it to fetch that app by id and open its detail page.
	 */
	private static final String ACTION_TOAPPDETAIL = "ACTION_TOAPPDETAIL";
	/**
	 * Hosts the activities shown inside the tabs. onCreate, onResume, onPause and onDestroy each
	 * forward their lifecycle step to it, so the embedded tab activities follow this one.
	 */
	private LocalActivityManager lam;
	private TextView mSearch_tv;
	private ImageView mSao_image;
	private ImageView slidingmenuiamgeview;
	/**
	 * Icon selectors for the five tabs. initSkin builds them from skin files or from resources,
	 * and inittabhost draws them above each tab label.
	 */
	private StateListDrawable mHome_selector;
	private StateListDrawable mGame_selector;
	private StateListDrawable mApp_selector;
	private StateListDrawable mGift_selector;
	private StateListDrawable mManage_selector;
	/**
	 * Label color lists for the tabs. In both branches of initSkin, the gift and manage tabs start
	 * from the home tab's resource list.
	 */
	private ColorStateList mTabHomeTxetColorSelector;
	private ColorStateList mTabGameTxetColorSelector;
	private ColorStateList mTabAppTxetColorSelector;
	private ColorStateList mTabGiftTxetColorSelector;
	private ColorStateList mTabManageTxetColorSelector;
	private View doslidingmenu;
	ImageView mSettingImageView;
	private TabHost tabHost;

	private View tab_home_view;
	private View tab_game_view;
	private View tab_manag_view;
	private View tab_app_view;
	private View tab_gift_view;
	private TextView tab_home_textv;
	private TextView tab_game_textv;
	private TextView tab_app_textv;
	private TextView tab_gift_textv;
	private TextView tab_manag_textv;
	/**
	 * Badge on the manage tab counting apps with updates. It is set from the database at start and
	 * from AppUpgradeNum broadcasts afterwards.
	 */
	private TextView main_upgra_number;
	private DisplayImageOptions displayImageOptions;
	private MainBroadcastReceiver mReceiver;
	private TextView center_username;
	private TextView center_point_tv;
	private TextView center_sign_tv;
	private TextView center_signcount_tv;
	private View center_pointlayout;
	private Button center_login_btn;
	private Button center_regist_btn;
	private Button center_unregist_btn;
	private View newuser_point_layout;
	private DbFun dbFun;
	private MyACache aCache;
	private LinearLayout mTitlelayout;
	SearchView mSearchView;
	BaseFragment mSearchBaseFragment;
	private SkinFactory skinFactory;
	/**
	 * Created on the first popup request and reused after that, anchored to maincontenter.
	 */
	private NecessaryPopuwind necessaryPopuwind;
	private View maincontenter;
	String mSearchString = "";
	/**
	 * Consecutive sign-in count as the server returns it, as a string; logging out resets it to
	 * empty.
	 */
	private String signCount;
	/**
	 * True while the user may still sign in today. The sign item's click calls SignTask only when
	 * this is true, and the check and sign callbacks set it false once the server reports today's
	 * sign-in.
	 */
	public boolean isSign = true;
	Menu mMenu;

	/**
	 * Static so isMenuShowing and onKeyDown can reach it. It is reassigned each time
	 * initSlidingMenu runs, so it refers to the menu of the most recently created instance.
	 */
	public static SlidingMenu mSlidingMenu;
	public static View main_transparent;
	/**
	 * Parallel lists filled by getPopuData: entry k of strings is the category name for the app
	 * list at entry k of arrayList.
	 */
	ArrayList<ArrayList<AppInfo>> arrayList = new ArrayList<ArrayList<AppInfo>>();
	ArrayList<String> strings = new ArrayList<String>();
	boolean firstbroad = false;
	/**
	 * Coins awarded by the last successful sign-in, parsed from the response's coin field.
	 */
	private int addcoin = 0;
	private int upgradnum;

	/**
	 * Starts this activity from the given Context with an explicit intent that carries no extras
	 * and no flags.
	 */
	public static void launch(Context activity) {
		Intent intent = new Intent();
		intent.setClass(activity, MainActivity.class);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Turns off automatic per-activity duration tracking; onResume and onPause still report to
		// the analytics agent.
		MobclickAgent.openActivityDurationTrack(false);
		displayImageOptions = UrlGet.getDisplayImageOptions(mActivity, false,
				R.drawable.default_pro_pic);
		// The manager must exist and receive dispatchCreate with the saved state before
		// inittabhost calls tabHost.setup(lam) and adds intent tabs.
		lam = new LocalActivityManager(this, false);
		lam.dispatchCreate(savedInstanceState);

		// Order matters here. initSkin must fill the selectors before inittabhost attaches them,
		// initdata must set dbFun before inittabhost reads the update list, and aCache must exist
		// before initSlidingMenu looks up the cached avatar.
		findView();
		getinputword();
		initUmeng();
		initdata();
		initSkin();
		inittabhost();
		initSlidingMenu();
		registerProgressReceiver();

		// Builds the base request URL with no extra parameters; the result is only logged.
		ArrayList<String> params = new ArrayList<String>();
		String urlString = BaseUtil.getURLString(params);
		Log.e("URL", urlString);
	}

	private void initdata() {
		aCache = MyACache.get(mActivity);
		dbFun = DbFun.instance(mActivity);
	}

	/**
	 * Registers a handler for custom push messages, applies the user's notification preference to
	 * the application's push agent and starts the update check.
	 */
	private void initUmeng() {
		UmengMessageHandler messageHandler = new UmengMessageHandler() {
			@Override
			public void dealWithCustomMessage(final Context context,
					final UMessage msg) {
				// Each message is posted to the main looper, so the database read, the
				// notifications and the popup below run on the UI thread.
				new Handler(getMainLooper()).post(new Runnable() {
					// Fields of the Runnable hold the values read from the message's extra object.
					// The field named context shadows the handler's Context parameter, which is
					// why the code writes this.context.
					private String id;
					private String ticker;
					private String title;
					private String context;

					@Override
					public void run() {
						// First message kind: read the pending update list from the database and
						// post the count notification, but only when the list is non-empty.
						if (msg.custom.equals("更新")) {
							ArrayList<AppInfo> updataAppInfos = dbFun
									.getUpdataAppInfos();
							if (updataAppInfos.size() > 0) {
								MainActivity.showUpdateNotification(
										mActivity, updataAppInfos.size());
							}
						}
						// Second message kind: the raw message's extra object must carry id,
						// context, title and ticker. A missing key throws JSONException, which is
						// printed, and no notification is shown.
						if (msg.custom.equals("单推")) {
							try {

								JSONObject jsonObject = msg.getRaw()
										.getJSONObject("extra");
								id = jsonObject.getString("id");
								this.context = jsonObject.getString("context");
								title = jsonObject.getString("title");
								ticker = jsonObject.getString("ticker");

								if (id != null && this.context != null
										&& title != null && ticker != null) {
									showUpdateNotification_detail(mActivity,
											this.context, title, ticker, id);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Third message kind: fetch and show the recommended-apps popup, but only
						// when BaseUtil reports a network connection.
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
		// Debug mode is switched on and the update check is started every time this activity is
		// created.
		PushAgent mPushAgent = MyApplication.getInstance().mPushAgent;
		mPushAgent.setDebugMode(true);
		UmengUpdateAgent.update(this);
		// The SHARE_MESSAGE_NOTIF preference, which defaults to true, decides on every creation
		// whether push is enabled or disabled.
		Boolean shareBoolean = UrlGet.getShareBoolean(mActivity,
				"SHARE_MESSAGE_NOTIF", true);
		if (shareBoolean) {
			mPushAgent.enable();
		} else {
			mPushAgent.disable();
		}

		mPushAgent.setMessageHandler(messageHandler);

	}

	/**
	 * Inflates every tab indicator from the same tab_home layout, so each tab gets its own
	 * tab_text view. Only the manage tab keeps a reference to its upgrade badge.
	 */
	private void inittabhost() {

		tab_home_view = getLayoutInflater().inflate(R.layout.tab_home, null);
		tab_home_textv = (TextView) tab_home_view.findViewById(R.id.tab_text);
		tab_home_textv.setText("主页");
		// Draws the selector above the label. The selected state that changeTabIcon sets switches
		// the icon and the text color together.
		tab_home_textv.setCompoundDrawablesWithIntrinsicBounds(null,
				mHome_selector, null, null);
		tab_home_textv.setTextColor(mTabHomeTxetColorSelector);

		tab_game_view = getLayoutInflater().inflate(R.layout.tab_home, null);
		tab_game_textv = (TextView) tab_game_view.findViewById(R.id.tab_text);
		tab_game_textv.setText("游戏");
		tab_game_textv.setCompoundDrawablesWithIntrinsicBounds(null,
				mGame_selector, null, null);
		tab_game_textv.setTextColor(mTabGameTxetColorSelector);

		tab_app_view = getLayoutInflater().inflate(R.layout.tab_home, null);
		tab_app_textv = (TextView) tab_app_view.findViewById(R.id.tab_text);
		tab_app_textv.setText("软件");
		tab_app_textv.setTextColor(mTabAppTxetColorSelector);
		tab_app_textv.setCompoundDrawablesWithIntrinsicBounds(null,
				mApp_selector, null, null);

		tab_gift_view = getLayoutInflater().inflate(R.layout.tab_home, null);
		tab_gift_textv = (TextView) tab_gift_view.findViewById(R.id.tab_text);
		tab_gift_textv.setText("活动");
		tab_gift_textv.setCompoundDrawablesWithIntrinsicBounds(null,
				mGift_selector, null, null);
		tab_gift_textv.setTextColor(mTabGiftTxetColorSelector);

		tab_manag_view = getLayoutInflater().inflate(R.layout.tab_home, null);
		tab_manag_textv = (TextView) tab_manag_view.findViewById(R.id.tab_text);
		main_upgra_number = (TextView) tab_manag_view
				.findViewById(R.id.main_upgra_number);
		tab_manag_textv.setText("管理");

		tab_manag_textv.setCompoundDrawablesWithIntrinsicBounds(null,
				mManage_selector, null, null);
		tab_manag_textv.setTextColor(mTabManageTxetColorSelector);

		// setup(lam) is required before adding intent-based tabs. All five tabs start
		// MainFragmentActivity, and only the "123" extra differs: 1 for tab "0" through 5 for tab
		// "4".
		tabHost.setup(lam);
		Intent intent = new Intent(this, MainFragmentActivity.class);
		intent.putExtra("123", 1);
		// Tab tags are the strings "0" to "4" so onTabChanged can parse a tag back into the index
		// changeTabIcon expects; for example, tag "2" selects the app tab.
		tabHost.addTab(tabHost.newTabSpec("0").setIndicator(tab_home_view)
				.setContent(intent));

		intent = new Intent(this, MainFragmentActivity.class);
		intent.putExtra("123", 2);
		tabHost.addTab(tabHost.newTabSpec("1").setIndicator(tab_game_view)
				.setContent(intent));

		intent = new Intent(this, MainFragmentActivity.class);
		intent.putExtra("123", 3);
		tabHost.addTab(tabHost.newTabSpec("2").setIndicator(tab_app_view)
				.setContent(intent));

		intent = new Intent(this, MainFragmentActivity.class);
		intent.putExtra("123", 4);
		tabHost.addTab(tabHost.newTabSpec("3").setIndicator(tab_gift_view)
				.setContent(intent));

		intent = new Intent(this, MainFragmentActivity.class);
		intent.putExtra("123", 5);
		tabHost.addTab(tabHost.newTabSpec("4").setIndicator(tab_manag_view)
				.setContent(intent));

		// changeTabIcon is called directly for the first tab because the change listener is only
		// set afterwards.
		tabHost.setCurrentTab(0);
		changeTabIcon(0);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				changeTabIcon(Integer.valueOf(tabId));
			}
		});
		// Sets the badge from the database. With an empty list the badge keeps its layout
		// visibility; later AppUpgradeNum broadcasts keep it current.
		ArrayList<AppInfo> updataAppInfos = dbFun.getUpdataAppInfos();
		if (updataAppInfos.size() > 0) {
			main_upgra_number.setVisibility(View.VISIBLE);
			main_upgra_number.setText(updataAppInfos.size() + "");
		}
	}

	private void findView() {
		tabHost = (TabHost) findViewById(R.id.tabhost);

		mSearch_tv = (TextView) findViewById(R.id.main_search_tv);
		mSao_image = (ImageView) findViewById(R.id.main_sao_image);
		mTitlelayout = (LinearLayout) findViewById(R.id.title_layout);
		mSettingImageView = (ImageView) findViewById(R.id.main_menu_setting);
		doslidingmenu = findViewById(R.id.doslidingmenu);
		maincontenter = findViewById(R.id.maincontenter);
		main_transparent = findViewById(R.id.main_transparent);
		newuser_point_layout = findViewById(R.id.newuser_point_layout);
		View newuser_point = findViewById(R.id.newuser_point);
		doslidingmenu.setOnClickListener(this);
		mSearch_tv.setOnClickListener(this);
		newuser_point.setOnClickListener(this);
		mSao_image.setOnClickListener(this);
	}

	/**
	 * Builds the left menu from slidingmenu_layout, attaches it to this activity, routes its items
	 * to onClick and fills the account panel from the application's login state.
	 */
	private void initSlidingMenu() {
		View view = getLayoutInflater().inflate(R.layout.slidingmenu_layout,
				null);
		slidingmenuiamgeview = (ImageView) view
				.findViewById(R.id.slidingmenu_roundimageview);
		center_login_btn = (Button) view.findViewById(R.id.center_login_btn);
		center_regist_btn = (Button) view.findViewById(R.id.center_regist_btn);
		center_unregist_btn = (Button) view
				.findViewById(R.id.center_unregist_btn);
		center_username = (TextView) view.findViewById(R.id.center_username);

		View center_accountmanage_tv = view
				.findViewById(R.id.center_accountmanage_tv);
		View center_giftpacker_tv = view
				.findViewById(R.id.center_giftpacker_tv);
		View center_gold_tv = view.findViewById(R.id.center_gold_tv);
		View center_home_tv = view.findViewById(R.id.center_home_tv);
		center_sign_tv = (TextView) view.findViewById(R.id.center_sign_tv);
		View center_mycollection_tv = view
				.findViewById(R.id.center_mycollection_tv);
		center_point_tv = (TextView) view.findViewById(R.id.center_point_tv);

		center_pointlayout = view.findViewById(R.id.center_pointlayout);
		center_signcount_tv = (TextView) view
				.findViewById(R.id.center_signcount_tv);
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setMode(SlidingMenu.LEFT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// The behind offset is 20% of the width stored on the application, so the open menu covers
		// the other 80%. For example, a width of 1080 gives an offset of 216.
		mSlidingMenu.setBehindOffset((int) (MyApplication.getInstance().mWidth * 0.2));
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		mSlidingMenu.setMenu(view);
		// Alpha 00 makes the sliding menu's own background fully transparent.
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
		boolean isloginOK = MyApplication.getInstance().isIsloginOK();
		UserBaseInfo userInfo = MyApplication.getInstance().getUserInfo();
		// When logged in, an empty point string shows "0". The avatar comes from the ACache if
		// present; otherwise both image views load the URL and downloadBitmap fills the cache for
		// the next start.
		if (isloginOK) {
			if (!TextUtils.isEmpty(userInfo.point)) {
				center_point_tv.setText(userInfo.point);
			} else {
				center_point_tv.setText("0");

			}
			Bitmap asBitmap = BitmapUtil.getAcacheBitmap(aCache, userInfo);
			if (asBitmap == null) {
				UrlGet.loadImage(mActivity, mSettingImageView,
						userInfo.userPicUrl, displayImageOptions);
				UrlGet.loadImage(mActivity, slidingmenuiamgeview,
						userInfo.userPicUrl, displayImageOptions);
				BitmapUtil.downloadBitmap(aCache, userInfo);
			} else {
				mSettingImageView.setImageBitmap(asBitmap);
				slidingmenuiamgeview.setImageBitmap(asBitmap);
			}

			center_username.setText(userInfo.userName);
			center_unregist_btn.setVisibility(View.VISIBLE);
			center_login_btn.setVisibility(View.GONE);
			center_regist_btn.setVisibility(View.GONE);
			// Queries the server for both sign-in state and new-user coin eligibility. The secret
			// key is MD5 applied twice to account + userid + encrypt, the same derivation used by
			// every account request in this class.
			isSignTask(userInfo);
			isNewuserAddPoint(userInfo.userid + "", Md5Factory
					.encryption(Md5Factory.encryption(userInfo.account
							+ userInfo.userid + userInfo.encrypt)));
		} else {
			// When logged out, only the point layout and the sign count are hidden; the login and
			// register buttons keep their layout visibility.
			center_pointlayout.setVisibility(View.GONE);
			center_signcount_tv.setVisibility(View.GONE);
		}
		// SearchFragment reports a sign-in made elsewhere through this static callback, which
		// updates the menu text and isSign.
		SearchFragment.setSingtInterface(new SearchFragment.SingtInterface() {

			@Override
			public void setSing(String signCount, boolean IsSing) {
				center_sign_tv.setText("今日已签到");
				center_signcount_tv.setText("已连续签到" + signCount + "次");
				isSign = IsSing;
			}
		});
	}

	/**
	 * Clears every label's selected state, then selects one tab and recolors the title bar and
	 * scan icon. Tab 4 hides the title bar, so each other case sets it visible again; an index
	 * outside 0-4 leaves all labels unselected.
	 */
	void changeTabIcon(int which) {

		tab_home_textv.setSelected(false);
		tab_game_textv.setSelected(false);
		tab_app_textv.setSelected(false);
		tab_gift_textv.setSelected(false);
		tab_manag_textv.setSelected(false);

		switch (which) {
		case 0:
			tab_home_textv.setSelected(true);
			mTitlelayout.setBackgroundResource(R.drawable.bg_title_lightblue);
			mSao_image.setImageResource(R.drawable.ic_sao_lightblue);
			mTitlelayout.setVisibility(View.VISIBLE);
			break;
		case 1:
			tab_game_textv.setSelected(true);
			mTitlelayout.setBackgroundResource(R.drawable.bg_title_cyan);
			mSao_image.setImageResource(R.drawable.ic_sao_cyan);
			mTitlelayout.setVisibility(View.VISIBLE);

			break;
		case 2:
			tab_app_textv.setSelected(true);
			mTitlelayout.setBackgroundResource(R.drawable.bg_title_yellow);
			mSao_image.setImageResource(R.drawable.ic_sao_yellow);

			mTitlelayout.setVisibility(View.VISIBLE);

			break;
		case 3:
			tab_gift_textv.setSelected(true);
			mTitlelayout.setBackgroundResource(R.drawable.bg_title_lightblue);
			mSao_image.setImageResource(R.drawable.ic_sao_lightblue);

			mTitlelayout.setVisibility(View.VISIBLE);
			break;
		case 4:
			tab_manag_textv.setSelected(true);
			mTitlelayout.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	/**
	 * Stops the push intent service and destroys the embedded tab activities, telling them whether
	 * this activity is finishing, before the superclass teardown runs.
	 */
	@Override
	protected void onDestroy() {
		Intent intent = new Intent(MainActivity.this, MyPushIntentService.class);
		stopService(intent);
		lam.dispatchDestroy(isFinishing());

		super.onDestroy();
	}

	/**
	 * Removes the fragment in one committed transaction; a null fragment is ignored.
	 */
	private void removeFragment(BaseFragment baseFragment) {
		if (baseFragment == null) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.remove(baseFragment);
		fragmentTransaction.commit();
	}

	/**
	 * Descends only through SearchView and LinearLayout children and sets every EditText and
	 * TextView it reaches to black text. Other view groups are not entered. EditText is tested
	 * before its superclass TextView, though both get the same color.
	 */
	public static void traverseView(View v, int deep) {
		if (v instanceof SearchView) {

			SearchView view = (SearchView) v;

			for (int i = 0; i < view.getChildCount(); i++) {
				traverseView(view.getChildAt(i), i);
			}
		}

		else if (v instanceof LinearLayout) {

			LinearLayout view = (LinearLayout) v;
			for (int i = 0; i < view.getChildCount(); i++) {
				traverseView(view.getChildAt(i), i);
			}
		}
		else if (v instanceof EditText) {
			((EditText) v).setTextColor(Color.BLACK);
		} else if (v instanceof TextView) {
			((TextView) v).setTextColor(Color.BLACK);
		}
		else if (v instanceof ImageView) {

		}
	}

	/**
	 * Replaces whatever is in the fragment_game container with the given fragment; a null fragment
	 * is ignored.
	 */
	private void openFragment(BaseFragment baseFragment) {
		if (baseFragment == null) {
			return;
		}

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_game, baseFragment);
		fragmentTransaction.commit();
	}

	/**
	 * Taps on this activity's notifications arrive here when the activity already exists; the
	 * intent's action decides what opens.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		doDownloadFailedBroadCast(intent);
	}

	/**
	 * ACTION_DOWNLOAD_FAILED and UPDATE_MSG both open ManageActivity with the action.
	 * ACTION_TOAPPDETAIL fetches the pushed app by id and opens its detail page. A null intent, an
	 * empty action or any other action does nothing.
	 */
	private void doDownloadFailedBroadCast(Intent intent) {

		if (intent != null) {

			String actionString = intent.getAction();

			if (!TextUtils.isEmpty(actionString)) {

				if ("ACTION_DOWNLOAD_FAILED".equals(actionString)) {
					ManageActivity.launch(mActivity, actionString);
				}
				if ("UPDATE_MSG".equals(actionString)) {
					ManageActivity.launch(mActivity, actionString);
				}
				if (ACTION_TOAPPDETAIL.equals(actionString)) {
					String id = intent.getStringExtra("id");
					// Without an id no request is made. Otherwise the loading dialog shown here is
					// hidden in the callback whether the request succeeded or failed.
					if (id != null) {
						showLoadingDialog(true);
						Ion.with(mActivity)
								.load("http://s.appstore.example/index.php?")
								.noCache()
								.setBodyParameter("m", "openbox")
								.setBodyParameter("c", "index")
								.setBodyParameter("apimd",
										Md5Factory.getCurrentTimeMD5())
								.setBodyParameter("a", "basis_push")
								.setBodyParameter("id", id).asJsonObject()
								.setCallback(new FutureCallback<JsonObject>() {

									@Override
									public void onCompleted(Exception e,
											JsonObject result) {
										if (e == null) {
											Log.e("单推", result.toString());
											JsonArray asJsonArray = result.get(
													"data").getAsJsonArray();
											// Only the first app in the data array is opened; an
											// empty array opens nothing.
											ArrayList<AppInfo> appInfosByJsonArray = getAppInfosByJsonArray(asJsonArray);
											if (appInfosByJsonArray.size() > 0) {
												AppInfo appInfo = appInfosByJsonArray
														.get(0);
												DetailActivity
														.launch(mActivity,
																appInfo);
											}
										}
										showLoadingDialog(false);
									}

								});
					}

				}
			}
		}

	}

	public static boolean isMenuShowing() {

		return mSlidingMenu.isMenuShowing();
	}

	/**
	 * While the menu is open, any key press, not only back, closes it and is consumed. With the
	 * menu closed, keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.toggle();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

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
	 * Subscribes to the application's shared MainBroadcastReceiver. This listener updates the
	 * account panel on login, logout and profile changes, and the upgrade badge; the download and
	 * app-list events are left empty.
	 */
	void registerProgressReceiver() {

		mReceiver = MyApplication.getInstance().getBroadcastReceiver();
		mReceiver.setOnBroadcastReviceListener(new OnBroadcastReviceListener() {

			@Override
			public void unlogin() {

				// Resets the menu to the logged-out look and clears signCount; isSign is not
				// changed.
				center_username.setText("未登录");
				slidingmenuiamgeview
						.setImageResource(R.drawable.default_pro_pic);
				mSettingImageView.setImageResource(R.drawable.default_pro_pic);
				center_unregist_btn.setVisibility(View.GONE);
				center_login_btn.setVisibility(View.VISIBLE);
				center_regist_btn.setVisibility(View.VISIBLE);
				center_pointlayout.setVisibility(View.GONE);
				center_signcount_tv.setVisibility(View.GONE);
				signCount = "";
				center_sign_tv.setText("今日签到");

				newuser_point_layout.setVisibility(View.GONE);

			}

			@Override
			public void removeApp(String packageString) {

			}

			@Override
			public void netchange(ArrayList<AppInfo> info) {
			}

			// Handles two flags. MODFI_KEY_PHOTO reloads both avatars from the cache;
			// MODFI_KEY_OTHER refreshes points and name and then sends a SignTask request.
			@Override
			public void modif(String flag, UserBaseInfo userInfo) {
				if (flag.equals("MODFI_KEY_PHOTO")) {
					Bitmap acacheBitmap = BitmapUtil.getAcacheBitmap(aCache,
							userInfo);
					slidingmenuiamgeview.setImageBitmap(acacheBitmap);
					mSettingImageView.setImageBitmap(acacheBitmap);
				}
				if (flag.equals("MODFI_KEY_OTHER")) {
					// A null or empty point string shows "0".
					if (userInfo.point != null
							&& !TextUtils.isEmpty(userInfo.point)
							&& center_point_tv != null) {
						center_point_tv.setText(userInfo.point);
					} else {
						center_point_tv.setText("0");
					}

					center_username.setText(userInfo.userName);
					SignTask(userInfo, Md5Factory.encryption(Md5Factory
							.encryption(userInfo.account + userInfo.userid
									+ userInfo.encrypt)));
				}
			}

			// Matches the logged-in branch of initSlidingMenu, except that it always loads both
			// avatars from the URL while downloadBitmap refreshes the cache, and it also makes the
			// point layout and sign count visible.
			@Override
			public void loginOK(UserBaseInfo userInfo) {
				if (!TextUtils.isEmpty(userInfo.point)) {
					center_point_tv.setText(userInfo.point);
				} else {
					center_point_tv.setText("0");
				}
				BitmapUtil.downloadBitmap(aCache, userInfo);
				UrlGet.loadImage(mActivity, slidingmenuiamgeview,
						userInfo.userPicUrl, displayImageOptions);
				UrlGet.loadImage(mActivity, mSettingImageView,
						userInfo.userPicUrl, displayImageOptions);
				center_username.setText(userInfo.userName);
				center_unregist_btn.setVisibility(View.VISIBLE);
				center_login_btn.setVisibility(View.GONE);
				center_regist_btn.setVisibility(View.GONE);
				center_pointlayout.setVisibility(View.VISIBLE);
				center_signcount_tv.setVisibility(View.VISIBLE);
				isSignTask(userInfo);

				isNewuserAddPoint(userInfo.userid + "", Md5Factory
						.encryption(Md5Factory.encryption(userInfo.account
								+ userInfo.userid + userInfo.encrypt)));
			}

			@Override
			public void downloadProgress(AppInfo appInfo) {

			}

			@Override
			public void downlistnum(ArrayList<AppInfo> arrayList2) {

			}

			@Override
			public void downRefesh(AppInfo appInfo) {

			}

			@Override
			public void deletAPK(AppInfo deletInfo) {

			}

			@Override
			public void addApp(NavAppInfo appInfo) {

			}

			// Zero updates hides the badge with INVISIBLE, which keeps its space in the tab
			// layout. Otherwise the count is shown; for example, 3 apps show "3".
			@Override
			public void AppUpgradeNum(ArrayList<AppInfo> appInfos) {
				upgradnum = appInfos.size();
				if (upgradnum == 0) {
					main_upgra_number.setVisibility(View.INVISIBLE);
				} else {
					main_upgra_number.setVisibility(View.VISIBLE);
					main_upgra_number.setText(upgradnum + "");
				}
			}
		});
	}

	/**
	 * Reads the login state once per click. The account items pass it to CenterActivity with a
	 * title and a page number; the avatar and the account-manage item both open page 5.
	 */
	@Override
	public void onClick(View v) {
		boolean isloginOK_onclick = MyApplication.getInstance().isIsloginOK();
		switch (v.getId()) {
		case R.id.doslidingmenu:
			mSlidingMenu.showMenu();
			break;
		case R.id.main_search_tv:
			SearchActivity.launch(mActivity);
			break;
		case R.id.main_sao_image:
			MipcaActivityCapture.launch(mActivity);
			break;
		// The new-user coin claim is silently ignored when nobody is logged in.
		case R.id.newuser_point:
			if (isloginOK_onclick) {
				UserBaseInfo userInfo = MyApplication.getInstance()
						.getUserInfo();
				newuserAddPoint(userInfo.userid + "", Md5Factory
						.encryption(Md5Factory.encryption(userInfo.account
								+ userInfo.userid + userInfo.encrypt)));
			}
			break;
		case R.id.slidingmenu_roundimageview:
			CenterActivity.launch(mActivity, isloginOK_onclick, "账号管理", 5);
			break;
		case R.id.center_login_btn:
			LoginActivity.launch(mActivity);
			break;
		case R.id.center_regist_btn:
			RegistActivity.launch(mActivity);
			break;
		case R.id.center_unregist_btn:
			// Logout is only broadcast as ACITON_UNLOGIN; no views change here.
			Intent unloginintent = new Intent("ACITON_UNLOGIN");
			sendBroadcast(unloginintent);

			break;
		case R.id.center_sign_tv:
			if (isloginOK_onclick) {

				UserBaseInfo userInfo = MyApplication.getInstance()
						.getUserInfo();
				// isSign true means the user has not signed in today, so the request is sent;
				// false only shows a toast. Either way SearchFragment receives the current flag,
				// which still holds the value from before the request because SignTask updates it
				// asynchronously.
				if (isSign) {
					SignTask(userInfo, Md5Factory.encryption(Md5Factory
							.encryption(userInfo.account + userInfo.userid
									+ userInfo.encrypt)));
				} else {

					Toast.makeText(mActivity, "亲，您今天已经签到过了", Toast.LENGTH_LONG)
							.show();

				}
				SearchFragment.setIsSing(isSign);

			} else {
				// When nobody is logged in, a toast is shown and the login screen opens.
				Toast.makeText(mActivity, "您还没有登录，请登录", Toast.LENGTH_SHORT)
						.show();
				LoginActivity.launch(mActivity);
			}
			break;
		case R.id.center_gold_tv:
			CenterActivity.launch(mActivity, isloginOK_onclick, "我的金币", 4);
			break;
		case R.id.center_giftpacker_tv:
			CenterActivity.launch(mActivity, isloginOK_onclick, "我的礼包", 2);
			break;
		case R.id.center_home_tv:
			CenterActivity.launch(mActivity, isloginOK_onclick, "个人主页", 3);
			break;
		case R.id.center_accountmanage_tv:
			CenterActivity.launch(mActivity, isloginOK_onclick, "账号管理", 5);
			break;
		case R.id.center_mycollection_tv:
			CenterActivity.launch(mActivity, isloginOK_onclick, "我的收藏", 7);
			break;

		default:
			break;
		}
	}

	/**
	 * Converts each element, which must be a JSON object, through AppInfo.getAppInfoByJsonObject,
	 * keeping the array's order. An empty array gives an empty list.
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas) {

		int count = datas.size();
		ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();

		for (int i = 0; i < count; i++) {
			JsonObject itemJsonObject = datas.get(i).getAsJsonObject();

			AppInfo info = AppInfo.getAppInfoByJsonObject(itemJsonObject);


			arrayList.add(info);
		}
		return arrayList;
	}

	/**
	 * Posts notification id 1, whose tap opens MainActivity with action UPDATE_MSG for onNewIntent
	 * to handle. The content line includes the count; for example, num 2 puts 2 in the text. The
	 * single-app notification also uses id 1, so each replaces the other.
	 */
	public static void showUpdateNotification(Context context, int num) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setAction("UPDATE_MSG");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(contentIntent)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								android.R.drawable.stat_sys_download))
				.setTicker("你有应用需要更新").setWhen(System.currentTimeMillis())
				.setAutoCancel(true).setContentTitle("有应用更新，请升级！")
				.setContentText("您有" + num + "个应用需要更新！");
		nm.notify(1, builder.build());
	}

	/**
	 * FLAG_UPDATE_CURRENT lets a newer push replace the id extra in an existing PendingIntent with
	 * the same action, so a tap always carries the latest id to the ACTION_TOAPPDETAIL handling.
	 */
	private void showUpdateNotification_detail(Context context,
			String contxt_inymessage, String titlemessage,
			String tickertmessage, String id) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.putExtra("id", id);
		notificationIntent.setAction(ACTION_TOAPPDETAIL);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_launcher)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								android.R.drawable.stat_sys_download))
				.setTicker(tickertmessage).setWhen(System.currentTimeMillis())
				.setAutoCancel(true).setContentTitle(titlemessage)
				.setContentText(contxt_inymessage);
		nm.notify(1, builder.build());
	}

	/**
	 * Fetches the categories of recommended apps and shows two of them in the popup. A failed
	 * request or an empty data array leaves the popup unshown and the previous lists intact.
	 */
	private void getPopuData() {

		if (necessaryPopuwind == null) {

			necessaryPopuwind = new NecessaryPopuwind(MainActivity.this,
					maincontenter);
		}

		Ion.with(
				MainActivity.this,
				"http://www.softsite.example/shouji/index.php?m=catlist&c=index&a=necessary_new&types=3")
				.noCache().setTimeout(15 * 1000).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					private JsonObject listJsonObject;

					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (e == null) {
							JsonArray asJsonArray = result
									.getAsJsonArray("data");
							// The lists are cleared only once data has arrived, so an empty reply
							// keeps the previous content.
							if (asJsonArray.size() != 0) {
								arrayList.clear();
								strings.clear();

								// Each category's app list is parsed in full, even for categories
								// that are not kept.
								for (int i = 0; i < asJsonArray.size(); i++) {
									ArrayList<AppInfo> infos = new ArrayList<AppInfo>();
									JsonObject asJsonObject = asJsonArray.get(i)
											.getAsJsonObject();

									JsonArray list = asJsonObject
											.getAsJsonArray("list");
									for (int j = 0; j < list.size(); j++) {
										listJsonObject = list.get(j)
												.getAsJsonObject();
										infos.add(AppInfo
												.getAppInfoByJsonObject(listJsonObject));
									}

									// only the first and the middle category go into the popup
									if (i == 0) {
										arrayList.add(infos);
										String catname = asJsonObject
												.getAsJsonObject("cattitle")
												.get("catname").getAsString();
										strings.add(catname);
									}
									// For example, with 5 categories indexes 0 and 2 are kept, and
									// with 2 categories indexes 0 and 1. With a single category,
									// 1/2 is 0, so index 0 is added twice and the popup gets two
									// identical entries.
									if (i == asJsonArray.size() / 2) {
										arrayList.add(infos);
										String catname = asJsonObject
												.getAsJsonObject("cattitle")
												.get("catname").getAsString();
										strings.add(catname);
									}

								}
								necessaryPopuwind.showPopupWindow(
										maincontenter, arrayList, strings);

							}
						}

					}
				});
	}

	/**
	 * Posts the sign action with the uid and the caller's secret key, with a 5 s timeout. Only a
	 * reply whose mesage equals the success text changes anything: num becomes signCount, and coin
	 * is added to the point total, which is saved and shown. Any other reply or a failed request
	 * sets isSign true so the user can retry.
	 */
	private void SignTask(final UserBaseInfo baseInfo, String secretkey) {

		Ion.with(mActivity, "https://www.appstore.example/api.php?op=az_user").setTimeout(5000)
				.setBodyParameter("act", "sign")
				.setBodyParameter("uid", baseInfo.userid + "")
				.setBodyParameter("secretkey", secretkey).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (e == null) {
							try {
								JSONObject jsonObject = new JSONObject(result
										.toString());
								String string = jsonObject.getString("mesage");
								if (string.equals("签到成功")) {
									signCount = jsonObject.getString("num");
									addcoin = Integer.valueOf(jsonObject
											.getString("coin"));
									UserBaseInfo userInfo = MyApplication
											.getInstance().getUserInfo();
									// Adds coins to a point total stored as a string, treating an
									// empty value as 0. For example, point "120" plus coin 5
									// becomes "125".
									userInfo.point = (TextUtils.isEmpty(userInfo.point) ? 0 : Integer.valueOf(
											userInfo.point).intValue())
											+ addcoin + "";
									dbFun.upDataUserbaseinfo(userInfo);
									center_point_tv.setText(userInfo.point);
									Toast.makeText(mActivity,
											"恭喜签到成功，奖励金币" + addcoin + "个,每月连续签到有额外金币哦",
											Toast.LENGTH_LONG).show();
									center_sign_tv.setText("今日已签到");
									center_signcount_tv.setText("已连续签到"
											+ signCount + "次");
									isSign = false;
									SearchFragment.setIsSing(isSign);
								} else {
									isSign = true;
								}

							} catch (JSONException e1) {
								e1.printStackTrace();
							}

						} else {
							isSign = true;
						}

					}
				});

	}

	/**
	 * Asks whether today's sign-in is done. Status "1" shows the consecutive count and sets isSign
	 * false; "0" shows the not-signed text and sets it true. A failure or any other status leaves
	 * the views and the flag unchanged.
	 */
	public void isSignTask(final UserBaseInfo baseInfo) {
		Ion.with(mActivity, "https://www.appstore.example/api.php?op=az_user").setTimeout(5000)
				.setBodyParameter("act", "issign")
				.setBodyParameter("uid", baseInfo.userid + "")
				.setBodyParameter(
						"secretkey",
						Md5Factory.encryption(Md5Factory
								.encryption(baseInfo.account + baseInfo.userid
										+ baseInfo.encrypt))).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (e == null) {
							String asString = result.get("status")
									.getAsString();
							if (asString.equals("1")) {
								signCount = result.get("signnum")
										.getAsString();
								center_sign_tv.setText("今日已签到");
								center_signcount_tv.setText("已连续签到"
										+ signCount + "次");
								isSign = false;
							}
							if (asString.equals("0")) {
								center_sign_tv.setText("今日签到");
								center_signcount_tv.setText("未签到");
								isSign = true;
							}

						}
					}
				});
	}

	/**
	 * Claims the new-user coins, with a 50 s timeout rather than the 5 s used by the sign
	 * requests. Status "1" hides the claim button and adds the returned coin to the stored points;
	 * for example, "0" plus "50" gives "50". A failed request shows a network toast, and other
	 * statuses do nothing.
	 */
	private void newuserAddPoint(String uid, String secretkey) {
		Ion.with(mActivity, "https://www.appstore.example/api.php?op=az_user").setTimeout(50000)
				.setBodyParameter("act", "regeditcoin")
				.setBodyParameter("uid", uid)
				.setBodyParameter("secretkey", secretkey).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (e == null) {

							String asString = result.get("status")
									.getAsString();
							if (asString.equals("1")) {
								newuser_point_layout.setVisibility(View.GONE);
								String coin = result.get("coin").getAsString();
								UserBaseInfo userInfo = MyApplication
										.getInstance().getUserInfo();
								userInfo.point = (TextUtils.isEmpty(userInfo.point) ? 0 : Integer
										.valueOf(userInfo.point).intValue())
										+ Integer.valueOf(coin).intValue()
										+ "";

								dbFun.upDataUserbaseinfo(userInfo);
								center_point_tv.setText(userInfo.point);
								Toast.makeText(mActivity,
										"成功领取金币" + coin + "个!", Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(mActivity, "网络连接失败!",
									Toast.LENGTH_LONG).show();
						}

					}
				});

	}

	/**
	 * Decides whether the coin claim button appears: status "1" hides it and "0" shows it.
	 * Failures and other statuses leave it as it is.
	 */
	private void isNewuserAddPoint(String uid, String secretkey) {
		Ion.with(mActivity, "https://www.appstore.example/api.php?op=az_user").setTimeout(50000)
				.setBodyParameter("act", "iscoin")
				.setBodyParameter("uid", uid)
				.setBodyParameter("secretkey", secretkey).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (e == null) {

							String asString = result.get("status")
									.getAsString();
							if (asString.equals("1")) {
								newuser_point_layout.setVisibility(View.GONE);
							}
							if (asString.equals("0")) {
								newuser_point_layout.setVisibility(View.VISIBLE);
							}

						}
					}
				});

	}

	/**
	 * When SkinFactory reports a skin, builds each tab selector from an unselected and a selected
	 * image under skinBasePath, and each text color list from a text file with the resource list
	 * passed alongside. Otherwise it uses the bundled selectors and color lists directly.
	 */
	private void initSkin() {
		skinFactory = SkinFactory.getInstance(mActivity);
		String skinBasePath = skinFactory.skinBasePath;
		ColorStateList colorStateList_home = getResources().getColorStateList(
				R.color.tab_hometv_selector);
		ColorStateList colorStateList_game = getResources().getColorStateList(
				R.color.tab_gametv_selector);
		ColorStateList colorStateList_app = getResources().getColorStateList(
				R.color.tab_apptv_selector);
		if (SkinFactory.isExists) {
			mHome_selector = SelectorCreator.createSelectSelectorDrawable(
					mActivity, skinBasePath + "ic_tab_home.png",
					skinBasePath + "ic_tab_home_selected.png");
			mGame_selector = SelectorCreator.createSelectSelectorDrawable(
					mActivity, skinBasePath + "ic_tab_game.png",
					skinBasePath + "ic_tab_game_selected.png");
			mApp_selector = SelectorCreator.createSelectSelectorDrawable(
					mActivity, skinBasePath + "ic_tab_soft.png",
					skinBasePath + "ic_tab_soft_selected.png");
			mGift_selector = SelectorCreator.createSelectSelectorDrawable(
					mActivity, skinBasePath + "ic_tab_gift.png",
					skinBasePath + "ic_tab_gift_selected.png");
			// The manage tab's selected image name comes from SkinContact, while the other tabs'
			// file names are literals.
			mManage_selector = SelectorCreator.createSelectSelectorDrawable(
					mActivity, skinBasePath + "ic_tab_manage.png",
					skinBasePath + SkinContact.TAB_MANAGE_SELECTED_NAME);
			mTabHomeTxetColorSelector = SelectorCreator
					.createTextSelecColorSelector(skinBasePath
							+ "tab_home_color.txt",
							colorStateList_home);
			mTabGameTxetColorSelector = SelectorCreator
					.createTextSelecColorSelector(skinBasePath
							+ "tab_game_color.txt",
							colorStateList_game);
			mTabAppTxetColorSelector = SelectorCreator
					.createTextSelecColorSelector(skinBasePath
							+ "tab_app_color.txt",
							colorStateList_app);
			mTabGiftTxetColorSelector = SelectorCreator
					.createTextSelecColorSelector(skinBasePath
							+ "tab_gift_color.txt",
							colorStateList_home);
			mTabManageTxetColorSelector = SelectorCreator
					.createTextSelecColorSelector(skinBasePath
							+ "tab_manage_color.txt",
							colorStateList_home);

		} else {
			mHome_selector = (StateListDrawable) getResources().getDrawable(
					R.drawable.tab_home_selector);
			mGame_selector = (StateListDrawable) getResources().getDrawable(
					R.drawable.tab_game_selector);
			mApp_selector = (StateListDrawable) getResources().getDrawable(
					R.drawable.tab_app_selector);
			mGift_selector = (StateListDrawable) getResources().getDrawable(
					R.drawable.tab_gift_selector);
			mManage_selector = (StateListDrawable) getResources()
					.getDrawable(R.drawable.tab_manag_selector);

			mTabHomeTxetColorSelector = colorStateList_home;
			mTabGameTxetColorSelector = colorStateList_game;
			mTabAppTxetColorSelector = colorStateList_app;
			mTabGiftTxetColorSelector = colorStateList_home;
			mTabManageTxetColorSelector = colorStateList_home;
		}
	}

	/**
	 * Search hint shared statically. It starts with a built-in word and is overwritten by
	 * getinputword.
	 */
	public static String inputwrod = "梦幻西游";

	/**
	 * Requests the hint words and keeps only the inputword of the last array element, since each
	 * loop pass overwrites the previous one; for example, three entries leave the third.
	 */
	public void getinputword() {

		ArrayList<String> params = new ArrayList<String>();
		params.clear();
		params.add("&a=inputwrod");
		String url = BaseUtil.getURLString(params);
		Ion.with(mActivity).load(url).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e,
							JsonObject jsonObject) {
						if (e == null) {
							JsonArray asJsonArray = jsonObject
									.get("data")
									.getAsJsonArray();
							for (int i = 0; i < asJsonArray
									.size(); i++) {
								inputwrod = asJsonArray
										.get(i)
										.getAsJsonObject()
										.get("inputword")
										.getAsString();
							}
						}

						// Runs even when the request failed, so the search box then shows whatever
						// hint inputwrod currently holds.
						mSearch_tv.setText(inputwrod);
					}
				});
	}
}
