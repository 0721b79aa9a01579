/*
 * Shows the detail page for one app passed in as a parcelable argument. It fills the header views,
 * picks a download, pause, continue, install or launch state for the two action buttons, and hosts
 * three child pages in a ViewPager that is kept in step with a RadioGroup of tabs. A broadcast
 * receiver, registered in bindView and dropped in onDestroy, updates the buttons and bottom
 * progress bar as download and package broadcasts arrive for the same apk URL. The favourite label
 * is read from and written to DbFun for the logged-in user. The calls run in this order: onCreate
 * reads the arguments, onCreateView finds the views, and onActivityCreated binds them.
 */
package com.miritia.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;
import com.miritia.market.member.NavAppInfo;
import com.miritia.market.member.UserBaseInfo;

import java.util.HashMap;

/**
 * Holds the app shown, the tab and pager views, and the comment data handed on to the comment
 * page.
 */
public class DetailFragment extends BaseFragment {
	public final String TAG = "TypesFragment";
	
	static final String EXTRA_TITLE = "EXTRA_TITLE";
	/**
	 * Argument key under which newInstance stores the AppInfo that onCreate reads back.
	 */
	static final String EXTRA_APP = "EXTRA_APP";
	AppInfo mAppInfo;
	private DbFun dbFun;


	/**
	 * Set through setCommentData and read only when the pager builds the comment page, so values
	 * must be set before that page is first created to reach it.
	 */
	String  mCommentUrlString;
	String  mCommentTitleString;
	String  mCommentIdString;
	
	/**
	 * Leaves "key" out of the arguments, so onCreate reads 0 and the pager takes its non-1
	 * branches for the comment and related pages.
	 */
	public static DetailFragment newInstance(AppInfo app) {
		DetailFragment f = new DetailFragment();
		Bundle b = new Bundle();
		b.putParcelable(EXTRA_APP, app);
		f.setArguments(b);
		return f;
	}
	/**
	 * A key of 1 makes the pager build the comment page with the key and the related page from the
	 * AppInfo itself instead of from a suggestion URL.
	 */
	public static DetailFragment newInstance(AppInfo app,int key) {
		DetailFragment f = new DetailFragment();
		Bundle b = new Bundle();
		b.putParcelable(EXTRA_APP, app);
		b.putInt("key", key);
		f.setArguments(b);
		return f;
	}
	
	
	/***
	 * 设置评论的ID,URL
	 * @param titlString
	 * @param urlString
	 * @param commentIdString
	 */
	public void setCommentData(String titlString,String urlString,String commentIdString){
		mCommentIdString = commentIdString;
		mCommentTitleString = titlString;
		mCommentUrlString = urlString;
	}
	
	/**
	 * Public no-argument constructor lets the framework recreate the fragment, after which the
	 * saved arguments supply the app and key again.
	 */
	public DetailFragment(){
	} 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is dereferenced directly, so the fragment must be created through one of
		// the newInstance methods.
		mAppInfo = getArguments().getParcelable(EXTRA_APP);
		// Bundle.getInt returns 0 when "key" is absent, which is the case for the one-argument
		// factory.
		key = getArguments().getInt("key");
		dbFun = DbFun.instance(mContext);
	}
	int key;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.detailfragment, container, false);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();
	}

	/**
	 * Caches every view that bindView, the receiver and the button helpers use, so it must run
	 * before any of them.
	 */
	void findView(View view) {
		mSectionRadioGroup = (RadioGroup) view.findViewById(R.id.lp_radiogroup);
		mViewPager = (ViewPager) view.findViewById(R.id.pager);

		mHasVirusesTextView = (TextView) view.findViewById(R.id.detail_hasViruses);
		mHasAdTextView = (TextView) view.findViewById(R.id.detail_hasad);
		mHasUsrDataTextView = (TextView) view.findViewById(R.id.detail_hasuserdata);
		mHasAuthorityTextView = (TextView) view.findViewById(R.id.detail_authority);

		mSubLine0TextView = (TextView) view.findViewById(R.id.detail_subline0);
		mSubLine1TextView = (TextView) view.findViewById(R.id.detail_subline1);
		mSubLine2TextView = (TextView) view.findViewById(R.id.detail_subline2);


		mThumbImageView = (ImageView) view.findViewById(R.id.detail_thumb);
		mTitleTextView = (TextView) view.findViewById(R.id.detail_title);
		mTypeTextView = (TextView) view.findViewById(R.id.detail_type);
		mRatingBar = (RatingBar) view.findViewById(R.id.detail_rating);
		mFtypeTextView = (TextView) view.findViewById(R.id.detail_ftype);
		mHotNumTextView = (TextView) view.findViewById(R.id.detail_hotnum);

		mDownloadButton = (Button) view.findViewById(R.id.detail_download);
		detail_collection_tv = (TextView) view.findViewById(R.id.detail_collection_btn);
		mDownloadButton_bottom = (Button) view.findViewById(R.id.detail_download_bottom);
		detail_downloadprgress_bottom = (ProgressBar) view.findViewById(R.id.detail_downloadprgress_bottom);

		detailfragment_share = (TextView) view.findViewById(R.id.detailfragment_share);
	}

	/**
	 * Clears all three underline colours, then highlights one and checks the matching tab; any
	 * value other than 0 or 1 is treated as page 2. Checking the tab fires the group listener,
	 * which only sets the pager to the page it is already on.
	 */
	void changeSubLine(int x) {
		mSubLine0TextView.setBackgroundColor(0x0043a200);
		mSubLine1TextView.setBackgroundColor(0x0043a200);
		mSubLine2TextView.setBackgroundColor(0x0043a200);
		if (x == 0) {
			mSubLine0TextView.setBackgroundColor(0xff289b62);
			mSectionRadioGroup.check(R.id.detail_tab_info);
		}else if(x==1){
			mSubLine1TextView.setBackgroundColor(0xff289b62);
			mSectionRadioGroup.check(R.id.detail_tab_comment);
			
		} else {
			mSubLine2TextView.setBackgroundColor(0xff289b62);
			mSectionRadioGroup.check(R.id.detail_tab_relative);
		}
	}

	ImageView mThumbImageView;
	TextView  mHotNumTextView;
	TextView mTitleTextView, mTypeTextView;
	RatingBar mRatingBar;
	TextView mFtypeTextView;

	RadioGroup mSectionRadioGroup;

	TextView mHasVirusesTextView, mHasAdTextView, mHasUsrDataTextView, mHasAuthorityTextView;
	TextView mSubLine0TextView, mSubLine1TextView, mSubLine2TextView;

	Button mDownloadButton;
	private TextView detail_collection_tv;
	private TextView detailfragment_share;
	private Button mDownloadButton_bottom;
	private ProgressBar detail_downloadprgress_bottom;
	ViewPager mViewPager;

	/**
	 * Fills the header from mAppInfo, chooses the button state, sets up the pager and tabs, and
	 * then shows the favourite label.
	 */
	void bindView() {
		// Registers first so progress broadcasts sent while the rest is being bound are not
		// missed; a second call replaces the earlier receiver.
		registerProgressReceiver();
		int defaultIcon = R.drawable.ic_default;
	    // Image options use ic_default as the fallback icon for the thumbnail load.
	    DisplayImageOptions options = UrlGet.getDisplayImageOptions(mContext,true,defaultIcon);
		UrlGet.loadImage(mContext, mThumbImageView, mAppInfo.thumbUrlString,options);
		mTitleTextView.setText(mAppInfo.titleString);
		mTypeTextView.setText(mAppInfo.sizeString);
		mRatingBar.setRating((float) mAppInfo.nRate);
		mFtypeTextView.setText(mAppInfo.ftypeString);

		mFtypeTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the listing for this app's type, using the type id, fltype and type name
				// from mAppInfo.
				TypeDetailActivity.launch(mContext, mAppInfo.typeId,mAppInfo.fltype, mAppInfo.ftypeString);
				
			}
		});
		
		detailfragment_share.setOnClickListener(new OnClickListener() {
			//分享功能
			@Override
			public void onClick(View arg0) {
				// Builds a share dialog from the app's share text, thumbnail URL and apk URL, then
				// shows it over the hosting activity.
				OnekeyShare oks = new OnekeyShare();
				// 分享时Notification的图标和文字
				 oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
				// title标题，微信、QQ和QQ空间等平台使用
				 oks.setTitle("分享");
				 // text是分享文本，所有平台都需要这个字段
				 oks.setText(mAppInfo.shareString);
				 // imageUrl是图片的网络路径，新浪微博、人人网、QQ空间和Linked-In支持此字段
				 oks.setImageUrl(mAppInfo.thumbUrlString);
				oks.setLatitude(23.056082f);
				oks.setLongitude(113.38571f);
			    oks.setSilent(false);
			    oks.setTitleUrl(mAppInfo.apkurlString);
			    oks.setDialogMode();
				// 启动分享GUI
				oks.show(getActivity());
				
			}

			
		});
		
		// The popularity count is shown with a fixed prefix.
		mHotNumTextView.setText("人气:"+mAppInfo.hotCount);
		mHasAdTextView.setText(mAppInfo.hasad);
		mHasAuthorityTextView.setText(mAppInfo.authority);
		mHasUsrDataTextView.setText(mAppInfo.hasuserdata);
		mHasVirusesTextView.setText(mAppInfo.hasviruses);

		// The installed map is keyed by package name; when the app is already installed, both
		// buttons launch it and no download state is shown.
		if (MyApplication.getInstance(mContext).getInstalledHashMap().containsKey(mAppInfo.packageString)) {
			mDownloadButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UrlGet.openApp(mContext,mAppInfo.packageString);
				}
			});
			mDownloadButton.setText("启动");
			mDownloadButton_bottom.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					UrlGet.openApp(mContext, mAppInfo.packageString);

				}
			});
			mDownloadButton_bottom.setText("启动");
		} else {
			// Status 0 shows both buttons, hides the progress bar, and makes both buttons start a
			// download.
			if (mAppInfo.nDownloadStatus == 0) {
				detail_downloadprgress_bottom.setVisibility(View.GONE);
				mDownloadButton.setVisibility(View.VISIBLE);
				mDownloadButton.setBackgroundColor(Color.parseColor("#0994ff"));
				mDownloadButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						DownloadService.sendDownloadCommond(mContext, mAppInfo,true);
					}
				});
				mDownloadButton_bottom.setVisibility(View.VISIBLE);
				mDownloadButton_bottom.setBackgroundColor(Color.parseColor("#0994ff"));
				mDownloadButton_bottom.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						DownloadService.sendDownloadCommond(mContext, mAppInfo,true);

					}
				});
			} else {
				// For statuses 98 and 100 the top button pauses the download and clears its
				// notification; the bottom progress bar replaces the bottom button only when both
				// sizes are positive, otherwise the button text stays unchanged.
				if (mAppInfo.nDownloadStatus == 98||mAppInfo.nDownloadStatus == 100) {//等候下载，开始下载
					
					float progres = 0;
					// Guards against dividing by zero; for example, loadedSize 250 and size 1000
					// give 0.25.
					if (mAppInfo.size != 0) {
						progres = 1.0f * mAppInfo.loadedSize / mAppInfo.size;
					}
					mDownloadButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							DownloadService.pauseDownload(mAppInfo.apkurlString);
							DownloadService.cancelNotification(mContext, mAppInfo);
						}
					});
					mDownloadButton.setVisibility(View.VISIBLE);
					long loadsize = mAppInfo.loadedSize;
					long totalSize = mAppInfo.size;
					if (totalSize > 0 && loadsize > 0) {
						// Integer percentage; 250 of 1000 gives 25. The later setProgress call
						// from the float ratio sets the value that stays on screen.
						int p = (int) (loadsize * 100 / totalSize);
						
						detail_downloadprgress_bottom.setProgress(p);
						mDownloadButton_bottom.setVisibility(View.GONE);
						detail_downloadprgress_bottom.setVisibility(View.VISIBLE);
						detail_downloadprgress_bottom.setProgress((int) (progres * 100));
						// Status 98 reads as waiting and status 100 reads as pause.
						if(mAppInfo.nDownloadStatus == 98){
							mDownloadButton.setText("等候下载");
						}else{
							mDownloadButton.setText("暂停");
						}
					}
				} else if (mAppInfo.nDownloadStatus == 101) {
					// Status 101 switches both buttons to install the downloaded file.
					installApp();
				} else if (mAppInfo.nDownloadStatus == 103||mAppInfo.nDownloadStatus == 99) {
					// Statuses 103 and 99 make the top button resume the download, and the
					// progress bar shows the portion already loaded.
					mDownloadButton.setText("继续");
					mDownloadButton.setBackgroundColor(Color.parseColor("#300e0e0e"));
					mDownloadButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							DownloadService.sendDownloadCommond(mContext, mAppInfo,true);
						}
					});
					mDownloadButton_bottom.setVisibility(View.GONE);
					detail_downloadprgress_bottom.setVisibility(View.VISIBLE);
					float progres = 0;

					if (mAppInfo.size != 0) {
						progres = 1.0f * mAppInfo.loadedSize / mAppInfo.size;
					}
					// With size 0 the ratio stays 0 and the bar shows 0.
					detail_downloadprgress_bottom.setProgress((int) (progres * 100));
				}
			}
		}
		
		
		
		

		// The child fragment manager ties the three pages to this fragment's lifecycle.
		MyPagerAdapter pagerAdapter = new MyPagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(pagerAdapter);
		// Keeping as many offscreen pages as there are pages (three) means no page is destroyed
		// and rebuilt while swiping.
		mViewPager.setOffscreenPageLimit(pagerAdapter.getCount());

		// Runs before the tab listener below is attached, so the initial check does not move the
		// pager.
		changeSubLine(0);
		// Swiping the pager updates the underline and tab; selecting a tab moves the pager, so the
		// two stay in step both ways.
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				changeSubLine(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		// Maps each tab id to pager index 0, 1 or 2; other ids are ignored.
		mSectionRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.detail_tab_info) {
					mViewPager.setCurrentItem(0);
				} else if (checkedId == R.id.detail_tab_comment) {
					mViewPager.setCurrentItem(1);
				} else if (checkedId == R.id.detail_tab_relative) {
					mViewPager.setCurrentItem(2);
				}
			}
		});
		
		
		//公共显示收藏状态
		detail_collection_tv.setOnClickListener(new OnClickListener() {
			
			
			

			// When logged in, saves the app as a favourite for the user unless DbFun already has
			// it; when not logged in, opens the login screen instead.
			@Override
			public void onClick(View arg0) {
				//1.判断登录成功后，获得userid
				boolean isloginOK = MyApplication.getInstance(mContext).isIsloginOK();
				if(isloginOK){
					UserBaseInfo userInfo = MyApplication.getInstance(mContext).getUserInfo();
					//判断数据库中是否已收藏
					AppInfo exitAppInfo = dbFun.isExistCollectAppInfo(mAppInfo,userInfo.userid);
					// A null lookup means no favourite record yet exists for this app and user.
					if(exitAppInfo == null){
						dbFun.collectAppDownloadData(mAppInfo,userInfo.userid);
						detail_collection_tv.setText("已收藏");
						Toast.makeText(mContext,"收藏成功", Toast.LENGTH_SHORT).show();
					}else{
						//收藏失败
						Toast.makeText(mContext,"已经被收藏", Toast.LENGTH_SHORT).show();
					}

				}else{
					//跳转到登录页面
					LoginActivity.launch(mContext);
				}
			}
		});
		
		
		//判断用户是不是收藏了app了。
		isCollected();
	}

	/**
	 * Reacts to four actions sent by the download and package code, and touches the views only for
	 * broadcasts about the app on this page.
	 */
	class ProgressBroadCastReceiver extends BroadcastReceiver {
		private	AppInfo tmpAppInfo;
		@Override
		public void onReceive(Context context, Intent intent) {
			// Null intents and empty actions are dropped before any extra is read.
			if (intent == null) {
				return;
			}
			String actionString = intent.getAction();
			if (TextUtils.isEmpty(actionString)) {
				return;
			}
			if ("ACTION_PROGRESS".equals(actionString)) {
				// Assumes every progress broadcast carries EXTRA_DOWN_APPINFO; the apk URL read
				// from it is dereferenced next.
				tmpAppInfo = intent.getParcelableExtra("EXTRA_DOWN_APPINFO");

				String urlString = tmpAppInfo.apkurlString;
				// Broadcasts are matched by apk URL, so progress from other downloads is ignored;
				// mAppInfo.apkurlString must be non-null here.
				if (TextUtils.isEmpty(urlString) == false && mAppInfo.apkurlString.equals(urlString)) {
					long loadsize = tmpAppInfo.loadedSize;
					long totalSize = tmpAppInfo.size;
					// Only status 100 with positive loaded and total sizes updates the bar; for
					// example, 300 of 1200 bytes shows 25.
					if (totalSize > 0 && loadsize > 0&&tmpAppInfo.nDownloadStatus == 100) {
						float progres = 0;
						if (tmpAppInfo.size != 0) {

							progres = 1.0f * tmpAppInfo.loadedSize / tmpAppInfo.size;
							
							
							detail_downloadprgress_bottom.setProgress((int) (progres * 100));
							mDownloadButton.setText("暂停");
							mDownloadButton.setBackgroundColor(Color.parseColor("#0994ff"));
						}else{
							mDownloadButton.setText("暂停");
							mDownloadButton.setBackgroundColor(Color.parseColor("#0994ff"));
							detail_downloadprgress_bottom.setProgress(0);
						}
						detail_downloadprgress_bottom.setVisibility(View.VISIBLE);
						mDownloadButton_bottom.setVisibility(View.GONE);
						// Final copy so the pause listener keeps this broadcast's app even after
						// tmpAppInfo is replaced by a later one.
						final AppInfo progressAppInfo = tmpAppInfo;
						mDownloadButton.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								DownloadService.pauseDownload(progressAppInfo.apkurlString);
								DownloadService.cancelNotification(mContext, progressAppInfo);
							}
						});
					}
				}
			} else if ("ACTION_REFRESH".equals(actionString)) {
				// Refresh broadcasts carry the new status of a download and drive the state
				// changes for launch, install or continue.
				final AppInfo appInfo = intent.getParcelableExtra("EXTRA_DOWN_APPINFO");
				String urlString = appInfo.apkurlString;
				if (TextUtils.isEmpty(urlString) == false && mAppInfo.apkurlString.equals(urlString)) {
					int nStatus = appInfo.nDownloadStatus;

					// Keeps the package name from the broadcast, so the launch buttons and the
					// installed-map checks use it later.
					if (!TextUtils.isEmpty(appInfo.packageString)) {
						mAppInfo.packageString = appInfo.packageString;
					}
					// An installed package takes priority over any download status.
					if (MyApplication.getInstance(mContext).getInstalledHashMap().containsKey(appInfo.packageString)) {
						openApp(mAppInfo);
					} else if (nStatus == 101) {
						installApp();
					} else if (nStatus != 98 && (appInfo.nDownloadStatus == 103 || nStatus == 99)) {
						// The continue button resumes with the broadcast's AppInfo, which carries
						// the latest loaded size.
						mDownloadButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								DownloadService.sendDownloadCommond(mContext, appInfo, true);
							}
						});
						float progres = 0;
						if (appInfo.size != 0) {
							progres = 1.0f * appInfo.loadedSize / appInfo.size;
							detail_downloadprgress_bottom.setProgress((int) (progres * 100));
						}else{
							detail_downloadprgress_bottom.setProgress(0);
						}
						mDownloadButton.setText("继续");
						mDownloadButton.setBackgroundColor(Color.parseColor("#300e0e0e"));
					}
				}
			} else if (intent.getAction().equals("ACTION_NAVAPP_ADD")) {
				// Adds the new package to the application-wide installed map that bindView also
				// reads, then switches to launch if it is this app.
				HashMap<String, NavAppInfo> installedHashMap = MyApplication.getInstance(mContext).getInstalledHashMap();
				NavAppInfo navAppInfo = (NavAppInfo) intent.getParcelableExtra("EXTRA_NAME");
				installedHashMap.put(navAppInfo.packageString, navAppInfo);
				if (installedHashMap.containsKey(mAppInfo.packageString)) {
					openApp(mAppInfo);
				}
			} else if (intent.getAction().equals("ACTION_NAVAPP_REMOVE")) {
			// After a package is removed, an app whose stored status is 101 goes back to offering
			// install.
			if (mAppInfo.nDownloadStatus == 101) {
				installApp();
			}
		}
	}
	}

	/**
	 * Held so that the same instance can be unregistered in onDestroy or replaced in
	 * registerProgressReceiver.
	 */
	ProgressBroadCastReceiver mProgressBroadCastReceiver;

	/**
	 * Listens for the four actions on mContext, so the registration lasts beyond the view until
	 * onDestroy.
	 */
	void registerProgressReceiver() {
		if (mProgressBroadCastReceiver != null) {
			unregisterProgressReceiver();
		}
		mProgressBroadCastReceiver = new ProgressBroadCastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_PROGRESS");
		intentFilter.addAction("ACTION_REFRESH");
		intentFilter.addAction("ACTION_NAVAPP_ADD");
		intentFilter.addAction("ACTION_NAVAPP_REMOVE");
		mContext.registerReceiver(mProgressBroadCastReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		// Unregisters before the superclass teardown so no broadcast reaches views of a destroyed
		// fragment.
		unregisterProgressReceiver();
		super.onDestroy();
	}

	void unregisterProgressReceiver() {
		mContext.unregisterReceiver(mProgressBroadCastReceiver);
	}

	/**
	 * Hides the progress bar and makes both buttons launch the given package.
	 */
	void openApp(final AppInfo tmpAppInfo) {
		detail_downloadprgress_bottom.setVisibility(View.GONE);
		mDownloadButton.setVisibility(View.VISIBLE);
		mDownloadButton.setText("启动");
		mDownloadButton_bottom.setVisibility(View.VISIBLE);
		mDownloadButton_bottom.setText("启动");
		mDownloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UrlGet.openApp(mContext,tmpAppInfo.packageString);
			}
		});
		mDownloadButton_bottom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UrlGet.openApp(mContext,tmpAppInfo.packageString);
			}
		});
	}

	/**
	 * Both install buttons rebuild the apk path from mAppInfo at click time and send an install
	 * command for that file.
	 */
	void installApp() {
		detail_downloadprgress_bottom.setVisibility(View.GONE);
		mDownloadButton.setVisibility(View.VISIBLE);
		mDownloadButton.setText("安装");
		mDownloadButton.setEnabled(true);
		mDownloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The full path is the download prefix from FileDownloadThread with ".apk"
				// appended.
				String fullPathString = FileDownloadThread.getDownloadedApkPrePath(mAppInfo) + ".apk";
				DownloadService.sendInstallCommond(mContext,fullPathString);
			}
		});
		mDownloadButton_bottom.setVisibility(View.VISIBLE);
		mDownloadButton_bottom.setText("安装");
		mDownloadButton_bottom.setEnabled(true);
		mDownloadButton_bottom.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String fullPathString = FileDownloadThread.getDownloadedApkPrePath(mAppInfo) + ".apk";
				DownloadService.sendInstallCommond(mContext,fullPathString);
				
			}
		});
	}

	/**
	 * Supplies the info, comment and related pages in that order; the titles array fixes the page
	 * count at three.
	 */
	public  class MyPagerAdapter extends FragmentStatePagerAdapter {
		private final String[] TITLES = { "详情", "评论", "推荐"};

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		/**
		 * Returns a new fragment for each position; positions outside 0 to 2 give null.
		 */
		@Override
		public Fragment getItem(int position) {
			BaseFragment baseFragment = null;
			if (position==0) {
				baseFragment = Detail_InfoFragment.newInstance(mAppInfo);
			}else if(position==1){
				// Both branches pass the stored comment fields, which are null unless
				// setCommentData was called before this page was built.
				if(key==1){
					baseFragment = CommentFragment.newInstance(mAppInfo,key);
					((CommentFragment)baseFragment).setCommentData(mCommentTitleString, mCommentUrlString, mCommentIdString);
				}else{
					baseFragment = CommentFragment.newInstance(mAppInfo);
					((CommentFragment)baseFragment).setCommentData(mCommentTitleString, mCommentUrlString, mCommentIdString);
				}
				
			}else if(position==2){
				if (key==1) {
					baseFragment=HotFragment.newInstance(mAppInfo,false,false,false,false,false,key);
				} else {
					Debugs.e("star", "xxxxxxxx:"+mAppInfo.serverId);
					// Non-1 keys load the related list from the suggestion URL built from the
					// app's catid, type id and server id.
					String urlString = UrlGet.URL_DETAIL_SUGGEST+"&catid="+mAppInfo.catid+"&Serverid="+mAppInfo.typeId+"&softid="+mAppInfo.serverId;
					baseFragment=HotFragment.newInstance(urlString,false,false,false,false,false);
				}
				
			}
			return baseFragment;
		}
	}
	

	/**
	 * Sets the favourite label from DbFun for the logged-in user; logged-out users always see the
	 * not-favourited label.
	 */
	private void isCollected() {
		boolean isloginOK = MyApplication.getInstance(mContext).isIsloginOK();
		if (isloginOK) {
			UserBaseInfo userInfo = MyApplication.getInstance(mContext).getUserInfo();
			AppInfo collectAppInfo = dbFun.isExistCollectAppInfo(mAppInfo,userInfo.userid);
			if (collectAppInfo != null) {
				detail_collection_tv.setText("已收藏");
			}else{
				detail_collection_tv.setText("收藏");
			}
		//未登录-->没有收藏
		}else{
			detail_collection_tv.setText("收藏");
		}
	
	}
}
