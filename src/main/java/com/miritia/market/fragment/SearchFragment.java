/*
 * Runs the account and management screen: it shows login state, badges for upgradable and
 * downloaded apps, and sends taps on to other activities, cache clearing and a share dialog.
 * newInstance stores the upgrade count, and onCreate reads it, opens DbFun and MyACache, and hooks
 * a listener onto the application's shared broadcast receiver. onCreateView finds the views and
 * fills the account area, then onActivityCreated binds clicks and badges. Sign-in is two-step:
 * isSignTask asks the server whether the user has already signed today and sets the static isSign.
 * A tap on the login view calls SignTask only while isSign is true. SignTask then credits coins,
 * saves the user and notifies the static mSingtInterface.
 */
package com.miritia.market.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.message.PushAgent;
import com.miritia.market.R;
import com.miritia.market.activity.AboutActivity;
import com.miritia.market.activity.CenterActivity;
import com.miritia.market.activity.FeedbackActivity;
import com.miritia.market.activity.LoginActivity;
import com.miritia.market.activity.ManageActivity;
import com.miritia.market.activity.ManagesettingActivity;
import com.miritia.market.activity.RegistActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.behindservice.MainBroadcastReceiver;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.interfaceholder.OnBroadcastReviceListener;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.BitmapUtil;
import com.miritia.market.util.Md5Factory;
import com.miritia.market.util.MyACache;
import com.miritia.market.view.dialog.CacheClearDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends BaseFragment implements View.OnClickListener {
	private ArrayList<String> mSearchContentList;
	private LinearLayout manage_collection, manage_phoneclear, manage_unintall,
			manage_shareapp, manage_feedback, manage_about, manage_setting;
	private RelativeLayout manage_upgrade, manage_download;
	private TextView searchfg_upgra_number, searchfg_download_number,
			manage_login, manage_regist, manage_username;
	private MainBroadcastReceiver mReceiver;
	private String upgradnumstring;
	private static final String UPGRDANUM_KEY = "UPGRDANUM_KEY";
	private ImageView manage_roundimageview;
	private DisplayImageOptions displayImageOptions;
	private MyACache aCache;
	private DbFun dbFun;
	private String signCount;
	/**
	 * Static, so every instance shares it; it can also be set through setIsSing. True means a
	 * sign-in request may be sent. The isSignTask and SignTask callbacks update it.
	 */
	public static boolean isSign = true;
	private int addcoin = 0;
	/**
	 * Static callback that SignTask calls with the sign count after a successful sign-in. It must
	 * be set with setSingtInterface before such a result arrives.
	 */
	public static SingtInterface mSingtInterface;
	private PushAgent mPushAgent;
	ArrayList<ColorData> mArrayList;

	/**
	 * The upgrade count travels as a string that bindView parses with Integer.parseInt. For
	 * example, "3" shows the badge with 3 and "0" hides it.
	 */
	public static SearchFragment newInstance(String upgrdanum) {
		SearchFragment SearchFragment = new SearchFragment();
		Bundle bundle = new Bundle();
		bundle.putString(UPGRDANUM_KEY, upgrdanum);
		SearchFragment.setArguments(bundle);
		return SearchFragment;
	}

	public static void setIsSing(Boolean Sign) {
		isSign = Sign;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is non-null only when the fragment is built through newInstance.
		upgradnumstring = getArguments().getString(UPGRDANUM_KEY);
		dbFun = DbFun.instance(mContext);
		aCache = MyACache.get(mContext);
		// The listener's callbacks write to views assigned in findView, so they expect
		// onCreateView to have run before a broadcast arrives.
		registerProgressReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.searchfragment, container, false);
		// Built before findView because findView's logged-in branch passes these options to
		// UrlGet.loadImage.
		displayImageOptions = UrlGet.getDisplayImageOptions(mContext, false,
				R.drawable.default_pro_pic);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();
	}

	void findView(View view) {
		{

			manage_about = (LinearLayout) view.findViewById(R.id.manage_about);
			manage_feedback = (LinearLayout) view
					.findViewById(R.id.manage_feedback);
			manage_shareapp = (LinearLayout) view
					.findViewById(R.id.manage_share);
			manage_unintall = (LinearLayout) view
					.findViewById(R.id.manage_unintall);

			manage_upgrade = (RelativeLayout) view
					.findViewById(R.id.manage_upgrade);
			manage_phoneclear = (LinearLayout) view
					.findViewById(R.id.manage_phoneclear);
			manage_collection = (LinearLayout) view
					.findViewById(R.id.manage_collection);
			searchfg_upgra_number = (TextView) view
					.findViewById(R.id.searchfg_upgra_number);
			searchfg_download_number = (TextView) view.findViewById(R.id.searchfg_download_number);

			manage_login = (TextView) view.findViewById(R.id.manage_login);
			manage_regist = (TextView) view.findViewById(R.id.manage_regist);
			manage_username = (TextView) view
					.findViewById(R.id.manage_username);

			manage_roundimageview = (ImageView) view
					.findViewById(R.id.manage_roundimageview);
			manage_download = (RelativeLayout) view
					.findViewById(R.id.manage_download);
			manage_setting = (LinearLayout) view
					.findViewById(R.id.manage_setting);

		}

		// Logged in: the labels switch, the user name shows, isSignTask asks the server for
		// today's sign state, and the avatar comes from the cache or the network.
		boolean isloginOK = MyApplication.getInstance().isIsloginOK();
		UserBaseInfo userInfo = MyApplication.getInstance().getUserInfo();
		if (isloginOK) {
			manage_login.setText("签到");

			manage_regist.setText("退出");
			manage_username.setText(userInfo.userName);
			Bitmap acacheBitmap = BitmapUtil.getAcacheBitmap(aCache, userInfo);
			isSignTask(userInfo);
			// On a cache miss the picture is loaded from userPicUrl into the view, and
			// BitmapUtil.downloadBitmap is also called with the same aCache.
			if (acacheBitmap == null) {
				UrlGet.loadImage(mContext, manage_roundimageview,
						userInfo.userPicUrl, displayImageOptions);
				BitmapUtil.downloadBitmap(aCache, userInfo);
			} else {
				manage_roundimageview.setImageBitmap(acacheBitmap);
			}

		} else {
			manage_login.setText("登陆");

			manage_regist.setText("注册");
		}
	}

	/**
	 * Runs from onActivityCreated, after findView has assigned every view used here.
	 */
	void bindView() {

		mArrayList = new ArrayList<ColorData>();
		manage_unintall.setOnClickListener(this);
		manage_upgrade.setOnClickListener(this);
		manage_phoneclear.setOnClickListener(this);
		manage_collection.setOnClickListener(this);
		manage_regist.setOnClickListener(this);
		manage_login.setOnClickListener(this);
		manage_download.setOnClickListener(this);
		manage_about.setOnClickListener(this);
		manage_shareapp.setOnClickListener(this);
		manage_feedback.setOnClickListener(this);
		manage_setting.setOnClickListener(this);

		// parseInt throws NumberFormatException for null or non-numeric text. For any value of
		// zero or below, the badge is hidden but keeps the text.
		if (Integer.parseInt(upgradnumstring) > 0) {

			searchfg_upgra_number.setText(upgradnumstring);
			searchfg_upgra_number.setVisibility(View.VISIBLE);

		} else {
			searchfg_upgra_number.setText(upgradnumstring);
			searchfg_upgra_number.setVisibility(View.GONE);
		}
		// Counts every AppInfo row from DbFun, with the same show/hide rule that the downlistnum
		// callback applies later.
		ArrayList<AppInfo> list = DbFun.instance(mContext).getAllAppInfos();

		if (list.size() > 0) {
			searchfg_download_number.setVisibility(View.VISIBLE);
			searchfg_download_number.setText("" + list.size());

		} else {
			searchfg_download_number.setVisibility(View.GONE);

		}
	}

	public void onClick(View v) {
		boolean isloginOK = MyApplication.getInstance().isIsloginOK();

		switch (v.getId()) {
		case R.id.manage_login: {
			if (isloginOK) {
				UserBaseInfo userInfo = MyApplication.getInstance()
						.getUserInfo();
				// isSign is false once the server reports today's sign-in or after a successful
				// SignTask; in that case only a toast is shown.
				if (isSign) {
					// The sign-in secret key is a double MD5 of account, user id and encrypt
					String encryption = Md5Factory.encryption(Md5Factory
							.encryption(userInfo.account + userInfo.userid
									+ userInfo.encrypt));
					SignTask(userInfo, encryption);
				} else {
					Toast.makeText(mContext, "亲，您今天已经签到过了", 1).show();
				}

			} else {
				LoginActivity.launch(mContext);
			}

		}
			break;
		case R.id.manage_regist: {
			if (isloginOK) {
				// Logout is not done here; it is sent as a broadcast with this action string for
				// the app's receiver to handle.
				Intent intent = new Intent("ACITON_UNLOGIN");
				mContext.sendBroadcast(intent);
			} else {
				RegistActivity.launch(mContext);
			}

		}
			break;
		case R.id.manage_upgrade: {
			ManageActivity.launch(mContext, "UPDATE_MSG");
		}
			break;
		case R.id.manage_download: {
			ManageActivity.launch(mContext, "OTHER_MSG");
		}
			break;
		case R.id.manage_unintall: {
			ManageActivity.launch(mContext, "UNINTALL_MSG");
		}
			break;
		case R.id.manage_phoneclear: {
			// The disk cache size is measured before clearing so the toast can report how much was
			// freed; measuring afterwards would give the emptied directory.
			imageLoader = ImageLoader.getInstance();
			long cacheSize = CacheClearDialog.sizeOf(imageLoader.getDiskCache().getDirectory());
			formatFileSize = UrlGet.FormatFileSize(cacheSize);
			imageLoader.clearDiscCache();
			imageLoader.clearMemoryCache();
			Toast.makeText(mContext, "已清理本应用缓存" + formatFileSize,
					Toast.LENGTH_SHORT).show();

		}
			break;
		case R.id.manage_setting: {
			ManagesettingActivity.launch(mContext);
		}
			break;
		case R.id.manage_share: {
			// Builds a share dialog with fixed title, text, image and coordinates; show needs the
			// hosting activity.
			OnekeyShare oks = new OnekeyShare();
			oks.setNotification(R.drawable.ic_launcher,
					getString(R.string.app_name));
			oks.setTitle("分享");

			oks.setText("Market安卓助手提供当前多类型热门免费手游：http://zs.games.example/  让分享更快乐~");
			oks.setImageUrl("http://img.market.example:999/2015/0403/20150403013245678.png");
			oks.setLatitude(23.056082f);
			oks.setLongitude(113.38571f);
			oks.setSilent(false);
			oks.setTitleUrl("http://app.market.example/");
			oks.setDialogMode();
			oks.show(getActivity());
		}
			break;
		case R.id.manage_collection: {
			// Login state is read again here and passed to CenterActivity, which opens the
			// collection page.
			isloginOK = MyApplication.getInstance().isIsloginOK();
			CenterActivity.launch(mContext, isloginOK, "我的收藏", CenterActivity.FRAGMENT_NUM_COLLECTION);
		}

			break;
		case R.id.manage_feedback:
			Intent intent = new Intent();
			intent.setClass(getActivity(), FeedbackActivity.class);
			startActivity(intent);

			break;
		case R.id.manage_about: {
			AboutActivity.launch(mContext);
		}

			break;
		}
	}

	void registerProgressReceiver() {

		// The receiver is the single one held by the application, and this fragment installs its
		// listener on it.
		mReceiver = MyApplication.getInstance().getBroadcastReceiver();
		mReceiver.setOnBroadcastReviceListener(new OnBroadcastReviceListener() {

			// Logout marks the stored user with status "1", clears signCount and resets the
			// account area to its logged-out labels and default picture.
			public void unlogin() {
				MyApplication.getInstance().setIsloginOK(false);
				UserBaseInfo userInfo = MyApplication.getInstance()
						.getUserInfo();
				userInfo.status = "1";
				dbFun.upDataUserbaseinfo(userInfo);
				signCount = "";

				manage_login.setText("登陆");

				manage_regist.setText("注册");
				manage_roundimageview.setImageResource(R.drawable.default_pro_pic);
				manage_username.setText("登陆享特权");

			}

			@Override
			public void removeApp(String packageString) {

			}

			public void netchange(ArrayList<AppInfo> arrayList) {

			}

			// For the photo flag, the avatar is re-read from the cache. For the other flag, the
			// name is updated and SignTask runs straight away with a freshly derived key, without
			// checking isSign.
			public void modif(String flag, UserBaseInfo userInfo) {
				if (flag.equals("MODFI_KEY_PHOTO")) {
					Bitmap acacheBitmap = BitmapUtil.getAcacheBitmap(aCache,
							userInfo);
					manage_roundimageview.setImageBitmap(acacheBitmap);
				}
				if (flag.equals("MODFI_KEY_OTHER")) {
					manage_username.setText(userInfo.userName);
					String encryption = Md5Factory.encryption(Md5Factory
							.encryption(userInfo.account + userInfo.userid
									+ userInfo.encrypt));
					SignTask(userInfo, encryption);
				}

			}

			// Repeats findView's logged-in branch so the account area updates when a login
			// broadcast arrives.
			public void loginOK(UserBaseInfo userInfo) {
				manage_login.setText("签到");

				manage_regist.setText("退出");
				manage_username.setText(userInfo.userName);
				Bitmap acacheBitmap = BitmapUtil.getAcacheBitmap(aCache,
						userInfo);
				isSignTask(userInfo);
				if (acacheBitmap == null) {
					UrlGet.loadImage(mContext, manage_roundimageview,
							userInfo.userPicUrl, displayImageOptions);
					BitmapUtil.downloadBitmap(aCache, userInfo);
				} else {
					manage_roundimageview.setImageBitmap(acacheBitmap);
				}

			}

			@Override
			public void downloadProgress(AppInfo appInfo) {

			}

			@Override
			public void downlistnum(ArrayList<AppInfo> downloadcompletelist) {
				if (downloadcompletelist.size() > 0) {
					searchfg_download_number.setVisibility(View.VISIBLE);
					searchfg_download_number.setText(""
							+ downloadcompletelist.size());

				} else {
					searchfg_download_number.setVisibility(View.GONE);

				}

			}

			@Override
			public void downRefesh(AppInfo appInfo) {

			}

			@Override
			public void deletAPK(AppInfo packageName) {

			}

			@Override
			public void addApp(NavAppInfo info) {

			}

			@Override
			public void AppUpgradeNum(ArrayList<AppInfo> list) {
				// For example, a list of two apps shows "2". An empty list hides the badge without
				// changing its text.
				if (list.size() == 0) {
					searchfg_upgra_number.setVisibility(View.GONE);

				} else {
					searchfg_upgra_number.setVisibility(View.VISIBLE);

					searchfg_upgra_number.setText(list.size() + "");
				}
			}
		});

	}


	
	private String formatFileSize;
	private ImageLoader imageLoader;
	
	 Handler handler = new Handler(){
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            showLoadingDialog(false, "缓存清理中...");
	            Toast.makeText(mContext, "已清理缓存" + formatFileSize, Toast.LENGTH_SHORT).show();
	        };
	    };
	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Posts act=sign, uid and the key to the user API with a 5-second timeout, using Ion's
	 * asynchronous callback.
	 */
	private void SignTask(UserBaseInfo userInfo, String secretkey) {

		Ion.with(mContext, "https://www.market.example/api.php?op=az_user")
				.setTimeout(5000).setBodyParameter("act", "sign")
				.setBodyParameter("uid", userInfo.userid + "")
				.setBodyParameter("secretkey", secretkey).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (e == null) {

							try {
								JSONObject jsonObject = new JSONObject(result
										.toString());
								// Success is detected only by an exact match of the message text;
								// any other message sets isSign back to true so the user can try
								// again.
								if (jsonObject.getString("mesage")
										.equals("签到成功")) {

									signCount = jsonObject.getString("num");
									addcoin = Integer.valueOf(jsonObject
											.getString("coin"));
									UserBaseInfo userInfo = MyApplication
											.getInstance().getUserInfo();
									// An empty point counts as 0. For example, point "120" plus
									// coin "5" is saved as "125".
									int x = TextUtils.isEmpty(userInfo.point) ? 0 : Integer.valueOf(userInfo.point);
									x = x + addcoin;
									userInfo.point = x + "";

									dbFun.upDataUserbaseinfo(userInfo);
									Toast.makeText(
											mContext,
											"恭喜签到成功，奖励金币" + addcoin
													+ "个,每月连续签到有额外金币哦",
											Toast.LENGTH_LONG).show();
									// isSign is cleared before the callback, so the interface
									// always receives false here.
									isSign = false;

									mSingtInterface.setSing(signCount, isSign);

								} else {
									isSign = true;
								}

							} catch (JSONException ex) {
								ex.printStackTrace();
							}

						} else {
							// Any network or timeout error sets isSign back to true.
							isSign = true;
						}

					}
				});

	}

	/**
	 * Pairs a title with a colour value; bindView creates mArrayList for these as an empty list.
	 */
	public class ColorData {
		String titleString;
		int color;

		ColorData(String titleString, int color) {
			this.titleString = titleString;
			this.color = color;
		}
	}

	public static void setSingtInterface(SingtInterface singtInterface) {
		mSingtInterface = singtInterface;
	}

	public interface SingtInterface {
		void setSing(String signCount, boolean sing);

	}

	/**
	 * Derives the same double-MD5 key as a sign-in and posts act=issign. Status "1" stores signnum
	 * and blocks signing, and "0" allows it. Any other status, or an error, leaves isSign
	 * unchanged.
	 */
	public void isSignTask(final UserBaseInfo userInfo) {

		String encryption = Md5Factory.encryption(Md5Factory
				.encryption(userInfo.account + userInfo.userid
						+ userInfo.encrypt));

		Ion.with(mContext, "https://www.market.example/api.php?op=az_user")
				.setTimeout(5000).setBodyParameter("act", "issign")
				.setBodyParameter("uid", userInfo.userid + "")
				.setBodyParameter("secretkey", encryption).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (e == null) {
							String string = result.get("status").getAsString();
							if (string.equals("1")) {
								signCount = result.get("signnum").getAsString();
								isSign = false;

							}
							if (string.equals("0")) {

								isSign = true;

							}

						}

					}
				});

	}
	
	

}
