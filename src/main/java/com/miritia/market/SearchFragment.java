/*
 * Settings and management page for an app store: three check boxes mirror boolean preferences read
 * and written through UrlGet, and other rows open management screens, a share dialog, favourites,
 * feedback and about pages, or clear the image cache. The upgrade count arrives through the
 * fragment arguments from newInstance and is shown in a badge. A broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, re-reads the upgrade list from DbFun to refresh that
 * badge. onCreateView must run findView before onActivityCreated runs bindView, because bindView
 * uses every view field that findView sets.
 */
package com.miritia.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.message.PushAgent;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;
import com.miritia.market.util.MyACache;

import java.io.File;
import java.util.ArrayList;

/**
 * Every clickable row and check box uses this fragment as its listener, so all clicks are handled
 * by the single onClick switch below.
 */
public class SearchFragment extends BaseFragment implements View.OnClickListener {

	/*************************************************************************
	 * 变量
	 *************************************************************************/
	private CheckBox manage_installanddelete;
	private CheckBox manage_installafterdownload;
	private CheckBox manage_messagenotif;

	private RelativeLayout manage_upgrade;
	private LinearLayout manage_unintall;
	private LinearLayout manage_phoneclear;
	private LinearLayout manage_about;
	private LinearLayout manage_shareapp;
	private LinearLayout manage_feedback;
	private LinearLayout manage_collection;

	private ArrayList<String> mSearchContentList;

	/**
	 * In-memory copies of the stored preferences; they stay null until bindView loads them, and
	 * onClick unboxes them, so a click before bindView would throw a NullPointerException.
	 */
	private Boolean mbInstallAfterDownload;
	private Boolean mbDeleteAfterInstalled;

	private Boolean mMessagenotif;

	/**
	 * Fetched from MyApplication the first time notifications are toggled, then reused for later
	 * toggles.
	 */
	private PushAgent mPushAgent;

	private ImageLoader imageLoader;// 图片加载对象
	/**
	 * Readable size of the disk cache, measured before the cache is cleared, and shown in the
	 * toast.
	 */
	private String formatFileSize;// 缓存大小

	private MyACache aCache;

	ArrayList<ColorData> mArrayList;
	private TextView searchfg_upgra_number;
	private static final String UPGRDANUM_KEY = "UPGRDANUM_KEY";
	private String upgradnumstring;

	/**
	 * 创建实例
	 * 
	 * @param upgradeNum 可升级应用数量
	 * @return
	 */
	public static SearchFragment newInstance(String upgradeNum) {
		// The count goes into the arguments Bundle so that onCreate can read it back, including
		// after the system recreates the fragment.
		SearchFragment tf = new SearchFragment();
		Bundle b = new Bundle();
		b.putString(UPGRDANUM_KEY, upgradeNum);
		tf.setArguments(b);
		return tf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is non-null only for instances made through newInstance.
		upgradnumstring = getArguments().getString(UPGRDANUM_KEY);
		// The receiver lives from onCreate to onDestroy, not just while the view exists, and
		// onDestroy is the matching unregister.
		registerProgressReceiver();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.searchfragment, container, false);
		findView(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		bindView();
	}

	void findView(View v) {
		manage_about = (LinearLayout) v.findViewById(R.id.manage_about);
		manage_feedback = (LinearLayout) v.findViewById(R.id.manage_feedback);
		manage_shareapp = (LinearLayout) v.findViewById(R.id.manage_shareapp);

		manage_installanddelete = (CheckBox) v
				.findViewById(R.id.manage_installanddelete);
		manage_installafterdownload = (CheckBox) v
				.findViewById(R.id.manage_installafterdownload);

		manage_unintall = (LinearLayout) v.findViewById(R.id.manage_unintall);

		manage_upgrade = (RelativeLayout) v.findViewById(R.id.manage_upgrade);

		manage_phoneclear = (LinearLayout) v
				.findViewById(R.id.manage_phoneclear);
		manage_collection = (LinearLayout) v
				.findViewById(R.id.manage_collection);
		manage_messagenotif = (CheckBox) v
				.findViewById(R.id.manage_messagenotif);

		searchfg_upgra_number = (TextView) v
				.findViewById(R.id.searchfg_upgra_number);

	}

	/***************************************************************************
	 * 其他资源适配
	 **************************************************************************/
	void bindView() {

		mArrayList = new ArrayList<ColorData>();

		manage_unintall.setOnClickListener(this);
		manage_upgrade.setOnClickListener(this);
		manage_phoneclear.setOnClickListener(this);
		manage_collection.setOnClickListener(this);
		manage_installanddelete.setOnClickListener(this);
		manage_installafterdownload.setOnClickListener(this);
		manage_about.setOnClickListener(this);
		manage_shareapp.setOnClickListener(this);
		manage_feedback.setOnClickListener(this);
		manage_messagenotif.setOnClickListener(this);

		// Defaults apply when nothing is stored yet: on first use install-after-download and
		// notifications show checked and delete-after-install shows unchecked.
		mbInstallAfterDownload = UrlGet.getShareBoolean(mContext,
				"SHARE_INSTALL_AFTER_DOWNLOAD", true);
		mbDeleteAfterInstalled = UrlGet.getShareBoolean(mContext,
				"SHARE_DELETE_AFTER_INSTALL", false);

		mMessagenotif = UrlGet.getShareBoolean(mContext,
				"SHARE_MESSAGE_NOTIF", true);

		manage_installanddelete.setChecked(mbDeleteAfterInstalled);
		manage_installafterdownload.setChecked(mbInstallAfterDownload);

		manage_messagenotif.setChecked(mMessagenotif);

		searchfg_upgra_number.setText(upgradnumstring);

	}

	// //////////////////////////
	// Class internal
	// //////////////////////////
	class ColorData {
		/**
		 * Holds a title string and a colour int; mArrayList starts empty in bindView.
		 */
		String titleString;
		int color;

		ColorData(String titleString, int color) {
			this.titleString = titleString;
			this.color = color;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 升级
		case R.id.manage_upgrade:
			ManageActivity.launch(mContext, "UPDATE_MSG");
			break;

		// 卸载
		case R.id.manage_unintall:
			ManageActivity.launch(mContext, "UNINTALL_MSG");
			break;

		// 清理
		case R.id.manage_phoneclear: {
			imageLoader = ImageLoader.getInstance();
			// 清理本应用图片缓存
			formatFileSize = UrlGet.FormatFileSize(getDirSize(imageLoader
					.getDiskCache().getDirectory()));
			// The clear runs only after getDirSize has measured the directory; in the reverse
			// order the toast would report the emptied directory.
			imageLoader.clearDiscCache();
			imageLoader.clearMemoryCache();
			Toast.makeText(mContext, "已清理本应用缓存" + formatFileSize,
					Toast.LENGTH_SHORT).show();
		}
			break;

		case R.id.manage_installafterdownload: {
			// A CheckBox flips its own checked state when clicked, so the code flips the stored
			// flag to match, saves it, and setChecked keeps the box equal to the saved value.
			mbInstallAfterDownload = !mbInstallAfterDownload;
			UrlGet.setShareBoolean(mContext,
					"SHARE_INSTALL_AFTER_DOWNLOAD", mbInstallAfterDownload);
			manage_installafterdownload.setChecked(mbInstallAfterDownload);
		}
			break;

		case R.id.manage_installanddelete: {
			mbDeleteAfterInstalled = !mbDeleteAfterInstalled;
			UrlGet.setShareBoolean(mContext,
					"SHARE_DELETE_AFTER_INSTALL", mbDeleteAfterInstalled);
			manage_installanddelete.setChecked(mbDeleteAfterInstalled);
		}
			break;

		// 消息推送
		case R.id.manage_messagenotif: {
			mMessagenotif = !mMessagenotif;

			UrlGet.setShareBoolean(mContext, "SHARE_MESSAGE_NOTIF",
					mMessagenotif);

			manage_messagenotif.setChecked(mMessagenotif);

			// The agent is taken from the application object only once and then cached in
			// mPushAgent.
			if (null == mPushAgent) {
				MyApplication app = MyApplication.getInstance(mContext);
				mPushAgent = app.mPushAgent;
			}
			// The preference is written before the agent is switched, so the saved value and the
			// push state follow the same flag.
			if (mMessagenotif)
				mPushAgent.enable();
			else
				mPushAgent.disable();

		}
			break;

		// 分享
		case R.id.manage_shareapp:
			// 启动ShareSDK一键分享
			OnekeyShare oks = new OnekeyShare();
			// Builds a one-key share with a fixed title, text, image and title link, then shows it
			// in dialog mode over the host activity.
			oks.setNotification(R.drawable.ic_launcher,
					getString(R.string.app_name));
			oks.setTitle("分享");
			oks.setText("统一安卓助手提供当前多类型热门免费手游：http://zs.appmarket.example/  让分享更快乐~");
			oks.setImageUrl("http://img.appmarket.example:999/2014/1209/20141209040409776.png");
			oks.setLatitude(23.056082f);
			oks.setLongitude(113.385710f);
			oks.setSilent(false);
			oks.setTitleUrl("http://zs.appmarket.example/");
			
			oks.setDialogMode();
			oks.show(getActivity());
			break;

		// 收藏
		case R.id.manage_collection: {
			// The current login state goes to CenterActivity together with the page title and the
			// number 7.
			MyApplication myApplication = MyApplication.getInstance(mContext);
			boolean isloginOK = myApplication.isIsloginOK();
			CenterActivity.launch(mContext, isloginOK, "我的收藏", 7);

		}
			break;

		// 反馈
		case R.id.manage_feedback: {
			Intent mIntent = new Intent();
			mIntent.setClass(getActivity(), FeedbackActivity.class);
			startActivity(mIntent);
		}
			break;

		// 关于我们
		case R.id.manage_about: {
			AboutActivity.launch(mContext);
		}
			break;

		default:
			break;
		}
	}

	// 首先定义广播类，创建对象
	private class DataBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Null intents and empty actions are ignored, and "downloadnum" is accepted but does
			// nothing. For the upgrade action the count comes from the database, not from the
			// intent: zero hides the badge, and three rows show "3".
			if (intent != null) {
				// 获取action值
				String actionString = intent.getAction();
				if (TextUtils.isEmpty(actionString))
					return;

				if (intent.getAction().equals("downloadnum")) {
					// 下载数量变化时不处理
				} else if (intent.getAction().equals(
						"ACTION_UPGRADENUMBER")) {

					DbFun dbFun = DbFun.instance(mContext);
					ArrayList<AppInfo> updataAppInfos = dbFun
							.getUpdataAppInfos();

					if (updataAppInfos.size() == 0) {
						searchfg_upgra_number.setVisibility(View.GONE);
					} else {
						searchfg_upgra_number.setVisibility(View.VISIBLE);
						searchfg_upgra_number.setText(updataAppInfos.size()
								+ "");
					}

				}
			}
		}
	}

	private DataBroadCastReceiver mBroadcastReceiver;

	/**
	 * Both actions must be in the filter for onReceive to be called for them.
	 */
	void registerProgressReceiver() {
		mBroadcastReceiver = new DataBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_UPGRADENUMBER");
		filter.addAction("downloadnum");
		mContext.registerReceiver(mBroadcastReceiver, filter);
	}

	void unregisterProgressReceiver() {
		mContext.unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Adds up sizes recursively: null gives 0, a file gives its length, and a directory gives the
	 * sum of its children. If listFiles returns null, that entry gives 0. For example, files of
	 * 100 and 250 bytes plus a subfolder holding 50 bytes give 400.
	 */
	private long getDirSize(File file) {
		if (file == null)
			return 0;
		if (file.isFile())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				size += getDirSize(child);
		}
		return size;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This unregister matches the single registration made in onCreate; unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		unregisterProgressReceiver();

	}

	/*******************************************************************************
	 * 缓存清理完成后的提示
	 ******************************************************************************/
	Handler handler = new Handler() {
		// Any message hides the loading dialog and toasts formatFileSize, so that field must be
		// set before a message is sent.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showLoadingDialog(false, "缓存清理中...");

			Toast.makeText(mContext, "已清理缓存" + formatFileSize,
					Toast.LENGTH_SHORT).show();
		};
	};

}
