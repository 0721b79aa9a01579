/*
 * Shows one app's detail page: a header filled from the AppInfo passed in the arguments, three
 * pages (info, comments, related) kept in step with a radio-button tab strip, and a bottom bar
 * that swaps between a download button, a progress bar, a comment button, an install button and a
 * launch button. The instance must come from a newInstance overload, because onCreate reads the
 * AppInfo and key from the arguments, and bindView, run from onActivityCreated after findView has
 * set the views, fills everything. Download and install state arrives later through the listener
 * handed to the application-wide broadcast receiver, which redraws the bottom bar. The isdownload
 * flag links those callbacks to changeSubLine. Favourites go to the local DbFun, and comments are
 * posted over HTTP with Ion.
 */
package com.miritia.market.fragment;

import android.app.Activity;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.activity.LoginActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.behindservice.MainBroadcastReceiver;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.interfaceholder.OnBroadcastReviceListener;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.Md5Factory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailFragment extends BaseFragment {

	/**
	 * Arguments key for the parcelable AppInfo; both newInstance overloads write it and onCreate
	 * reads it back into mAppInfo.
	 */
	static final String EXTRA_APP = "EXTRA_APP";

	static final String EXTRA_TITLE = "EXTRA_TITLE";
	AppInfo mAppInfo;
	AppInfo tmpAppInfo;// 用于记录进度条消息传递过来的appinfo
	RadioGroup mSectionRadioGroup;
	ViewPager mViewPager;
	TextView mHasVirusesTextView;
	TextView mHasAdTextView;
	TextView mHasAuthorityTextView;
	TextView mHasUsrDataTextView;
	TextView mSubLine0TextView;
	TextView mSubLine1TextView;
	TextView mSubLine2TextView;
	// information
	ImageView mThumbImageView;
	TextView mTitleTextView;
	TextView mTypeTextView;
	TextView mHotNumTextView;
	/**
	 * Looked up in the host activity's views in onAttach rather than in this fragment's layout,
	 * and updated by the downlistnum callback.
	 */
	TextView mDetail_down_number;
	RatingBar mRatingBar;
	RadioButton mDetail_tab_info;
	RadioButton mDetail_tab_comment;
	RadioButton mDetail_tab_relative;
	private Button mDownloadButton_bottom;
	private Button mCommentButton_bottom;
	ImageView official;
	CommentFragment commentFragment;
	SubmitCommentDialogFragment mSubmitCommentDialogFragment;

	/**
	 * These three comment fields are set by setCommentData, copied into the CommentFragment when
	 * the pager builds page 1, and sent as commentid, title and url with each posted comment.
	 */
	String mCommentIdString;
	String mCommentUrlString;
	String mCommentTitleString;

	private ImageView detail_collection_tv;
	private ImageView detailfragment_share;
	private ProgressBar detail_downloadprgress_bottom;


	private String nickname;
	/**
	 * Read from the arguments with getInt, so it is 0 when the one-argument newInstance was used;
	 * the value 1 picks the other comment fragment, related list and comment endpoint.
	 */
	int key;

	/**
	 * Minute-precision time of the latest submit, saved with the local copy of the comment once
	 * the server accepts it.
	 */
	String currentString;

	private DbFun dbFun;

	public static DetailFragment newInstance(AppInfo info) {
		DetailFragment f = new DetailFragment();
		Bundle b = new Bundle();
		b.putParcelable(EXTRA_APP, info);
		f.setArguments(b);
		return f;
	}

	/**
	 * Call this before bindView runs. The pager keeps all three pages alive and builds the comment
	 * page at setup, copying these values then, so later calls only affect the fields that
	 * sendCommentRequest posts.
	 */
	public void setCommentData(String titlString, String urlString,
			String commentIdString) {
		mCommentIdString = commentIdString;
		mCommentTitleString = titlString;
		mCommentUrlString = urlString;

	}

	public static DetailFragment newInstance(AppInfo info, int key) {
		DetailFragment f = new DetailFragment();
		Bundle b = new Bundle();
		b.putParcelable(EXTRA_APP, info);
		b.putInt("key", key);
		f.setArguments(b);
		return f;
	}

	public final String TAG = "TypesFragment";
	/**
	 * The application-wide map from package name to installed-app info; bindView reads it and the
	 * addApp callback writes new packages into it.
	 */
	private HashMap<String, NavAppInfo> installedHashMap;
	/**
	 * True while the progress bar stands in for the download button; changeSubLine reads it to
	 * pick which bottom control to show on pages 0 and 2.
	 */
	boolean isdownload;
	private NavAppInfo navAppInfo;
	/**
	 * Reused by getItem to build the related-apps query, so it is cleared before each build.
	 */
	ArrayList<String> params = new ArrayList<String>();
	private int viewpgaerHeight = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments set by newInstance; a fragment built with the plain constructor has
		// no arguments and fails here.
		mAppInfo = getArguments().getParcelable(EXTRA_APP);
		key = getArguments().getInt("key");
		dbFun = DbFun.instance(mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.detailfragment, container, false);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs here so the views found in onCreateView already exist when bindView fills them and
		// wires their listeners.
		bindView();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only finds the view if the activity's content already holds this id when the fragment
		// attaches; otherwise the field stays null until a later attach.
		mDetail_down_number = (TextView) activity
				.findViewById(R.id.detail_down_number);
	}

	void findView(View view) {
		mSectionRadioGroup = (RadioGroup) view
				.findViewById(R.id.lp_radiogroup);
		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mHasVirusesTextView = (TextView) view
				.findViewById(R.id.detail_hasViruses);
		mHasAdTextView = (TextView) view.findViewById(R.id.detail_hasad);
		mHasUsrDataTextView = (TextView) view
				.findViewById(R.id.detail_hasuserdata);
		mHasAuthorityTextView = (TextView) view
				.findViewById(R.id.detail_authority);
		mSubLine0TextView = (TextView) view.findViewById(R.id.detail_subline0);
		mSubLine1TextView = (TextView) view.findViewById(R.id.detail_subline1);
		mSubLine2TextView = (TextView) view.findViewById(R.id.detail_subline2);
		mThumbImageView = (ImageView) view.findViewById(R.id.detail_thumb);
		mTitleTextView = (TextView) view.findViewById(R.id.detail_title);
		mTypeTextView = (TextView) view.findViewById(R.id.detail_type);
		mRatingBar = (RatingBar) view.findViewById(R.id.detail_rating);
		mDetail_tab_info = (RadioButton) view
				.findViewById(R.id.detail_tab_info);
		mDetail_tab_comment = (RadioButton) view
				.findViewById(R.id.detail_tab_comment);
		mDetail_tab_relative = (RadioButton) view
				.findViewById(R.id.detail_tab_relative);
		mHotNumTextView = (TextView) view.findViewById(R.id.detail_hotnum);
		detail_collection_tv = (ImageView) view
				.findViewById(R.id.detail_collection_btn);

		mDownloadButton_bottom = (Button) view
				.findViewById(R.id.detail_download_bottom);
		mCommentButton_bottom = (Button) view
				.findViewById(R.id.detail_comment_bottom);

		detail_downloadprgress_bottom = (ProgressBar) view
				.findViewById(R.id.detail_downloadprgress_bottom);
		detailfragment_share = (ImageView) view
				.findViewById(R.id.detailfragment_share);
		
		official = (ImageView) view.findViewById(R.id.official);
	}

	/**
	 * All three underlines and tab labels are reset to the inactive colours first, then only the
	 * selected one is highlighted, so the method can be called for any page in any order. Index 1
	 * shows the comment button and hides both download controls; any other index that is not 0 is
	 * treated as page 2.
	 */
	void changeSubLine(int index) {
		mSubLine0TextView.setBackgroundColor(0xffdadada);
		mSubLine1TextView.setBackgroundColor(0xffdadada);
		mSubLine2TextView.setBackgroundColor(0xffdadada);
		mDetail_tab_info.setTextColor(Color.BLACK);
		mDetail_tab_comment.setTextColor(Color.BLACK);
		mDetail_tab_relative.setTextColor(Color.BLACK);
		if (index == 0) {
			mSubLine0TextView.setBackgroundColor(0xff1bbee1);
			mSectionRadioGroup.check(R.id.detail_tab_info);
			mDetail_tab_info.setTextColor(0xff1bbee1);
			mCommentButton_bottom.setVisibility(View.GONE);
			// On the info and related pages the bottom bar shows the progress bar during a
			// download and the download button otherwise.
			if (isdownload) {
				detail_downloadprgress_bottom.setVisibility(View.VISIBLE);

			} else {
				mDownloadButton_bottom.setVisibility(View.VISIBLE);
			}
		} else if (index == 1) {
			// The comment page swaps the download controls for the comment button, whatever the
			// download state.
			mSubLine1TextView.setBackgroundColor(0xff1bbee1);
			mSectionRadioGroup.check(R.id.detail_tab_comment);
			mDetail_tab_comment.setTextColor(0xff1bbee1);
			mCommentButton_bottom.setVisibility(View.VISIBLE);
			detail_downloadprgress_bottom.setVisibility(View.GONE);
			mDownloadButton_bottom.setVisibility(View.GONE);
		} else {
			mSubLine2TextView.setBackgroundColor(0xff1bbee1);
			mSectionRadioGroup.check(R.id.detail_tab_relative);
			mDetail_tab_relative.setTextColor(0xff1bbee1);
			mCommentButton_bottom.setVisibility(View.GONE);
			if (isdownload) {
				detail_downloadprgress_bottom.setVisibility(View.VISIBLE);

			} else {
				mDownloadButton_bottom.setVisibility(View.VISIBLE);
			}
		}
	}

	void bindView() {
		// Registered first, so progress and status events for this app are handled as soon as the
		// bottom bar is set up below.
		registerProgressReceiver();
		// Thumbnail options use ic_default as the fallback drawable.
		DisplayImageOptions displayImageOptions = UrlGet
				.getDisplayImageOptions(mContext, true,
						R.drawable.ic_default);
		UrlGet.loadImage(mContext, mThumbImageView, mAppInfo.thumbUrlString,
				displayImageOptions);
		mTitleTextView.setText(mAppInfo.titleString);
		mTypeTextView.setText(mAppInfo.sizeString);
		mRatingBar.setRating(mAppInfo.nRate);

		// Only an official value of exactly 1 shows the badge; any other value hides it.
		if (mAppInfo.official == 1) {
			official.setVisibility(View.VISIBLE);
		} else {
			official.setVisibility(View.GONE);
		}
		// The dialog is built once from the app's title, version and thumbnail and reused on later
		// clicks. Its commit callback is set again on each click and forwards the typed text to
		// sendCommentRequest.
		mCommentButton_bottom.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Debugs.e("star", mCommentIdString + " " + mCommentTitleString);
				if (mSubmitCommentDialogFragment == null) {
					mSubmitCommentDialogFragment = SubmitCommentDialogFragment
							.newInstance(mAppInfo.titleString,
									mAppInfo.versionString,
									mAppInfo.thumbUrlString);

				}
				mSubmitCommentDialogFragment
						.setCommitInterface(new SubmitCommentDialogFragment.CommitInterface() {
							@Override
							public void onCommitClick(String msg) {
								sendCommentRequest(msg);
							}
						});
				mSubmitCommentDialogFragment.show(getChildFragmentManager(),
						"dialog");
			}
		});
		detailfragment_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The share dialog is shown only when the share text holds a link, which becomes
				// the title URL.
				OnekeyShare oks = new OnekeyShare();
				oks.setNotification(R.drawable.ic_launcher,
						getString(R.string.app_name));
				oks.setTitle("分享");
				oks.setText(mAppInfo.shareString);
				 oks.setImageUrl(mAppInfo.thumbUrlString);
				oks.setSilent(true);
				// 分享链接取自分享文本中的第一个网址
				 Pattern p =
				 Pattern.compile("(http://|https://){1}[\\w\\.\\-/:]+");
				 // The character class allows only word characters, dots, hyphens, slashes and
				 // colons. A link followed by a space therefore matches up to the space, and a
				 // query string is cut at its question mark.
				 Matcher m = p.matcher(mAppInfo.shareString);
				//设置为弹窗模式
				 oks.setDialogMode();
				 if (m.find()){
					 oks.setTitleUrl(m.group());
					 oks.show(mContext);}
				 else {
					 // With no link in the share text, a short failure toast is shown instead of
					 // the dialog.
					 Toast.makeText(mContext, "分享失败，无分享链接",
				 Toast.LENGTH_SHORT).show();
				 }
			}
		});
		mHotNumTextView.setText("人气:" + mAppInfo.hotCount);
		mHasAdTextView.setText(mAppInfo.hasad);
		mHasAuthorityTextView.setText(mAppInfo.authority);
		mHasUsrDataTextView.setText(mAppInfo.hasuserdata);
		mHasVirusesTextView.setText(mAppInfo.hasviruses);
		mDownloadButton_bottom.setText("下载" + "(" + mAppInfo.sizeString + ")");
		// 从已安装中获取
		installedHashMap = MyApplication.getInstance().getInstalledHashMap();
		// An installed package takes priority over any download status: the button becomes a
		// launch button and no progress handling is set up.
		navAppInfo = installedHashMap.get(mAppInfo.packageString);
		if (installedHashMap.containsKey(mAppInfo.packageString)) {

			mDownloadButton_bottom.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UrlGet.openApp(mContext, mAppInfo.packageString);
				}
			});
			mDownloadButton_bottom.setText("启动");

		} else {

			// Status 0 resets the bar to a plain download button. A click sends the download
			// command and, when the info page is showing, calls
			// Detail_InfoFragment.scrollViewbottom.
			if (mAppInfo.nDownloadStatus == 0) {
				detail_downloadprgress_bottom.setVisibility(View.GONE);
				isdownload = false;
				mDownloadButton_bottom.setVisibility(View.VISIBLE);
				mDownloadButton_bottom
						.setBackgroundResource(R.drawable.detail_download_bottom);
				mDownloadButton_bottom.setText("下载" + "("
						+ mAppInfo.sizeString + ")");
				mDownloadButton_bottom
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								DownloadService.sendDownloadCommond(mContext,
										mAppInfo, true);
								if (mViewPager.getCurrentItem() == 0) {
									Detail_InfoFragment.scrollViewbottom();
								}
							}
						});
			} else if (mAppInfo.nDownloadStatus == 100
					|| mAppInfo.nDownloadStatus == 98) {
				// For status 100 or 98 the bar replaces the button only when both sizes are
				// positive; otherwise this branch changes nothing and the default download label
				// stays. For example, loadedSize 30 of size 120 gives 3000/120 = 25 in long
				// arithmetic and (int)(0.25*100) = 25 from the float path. The second setProgress
				// decides the value shown.
				float progress = 0;
				if (mAppInfo.size != 0) {
					progress = (float) (mAppInfo.loadedSize) * 1.0f
							/ mAppInfo.size;
				}
				long loadsize = mAppInfo.loadedSize;
				long totalSize = mAppInfo.size;
				if (totalSize > 0 && loadsize > 0) {
					// Multiplying in long keeps loadsize*100 from overflowing for large files.
					int downprogress = (int) ((loadsize * 100) / totalSize);
					int transprogress = (int) (progress * 100);
					detail_downloadprgress_bottom.setProgress(downprogress);
					// The adapter is set further down, so the pager still reports page 0 here and
					// the bar becomes visible.
					mDownloadButton_bottom.setVisibility(View.GONE);
					if (mViewPager.getCurrentItem() == 0
							|| mViewPager.getCurrentItem() == 2) {
						detail_downloadprgress_bottom
								.setVisibility(View.VISIBLE);
					}
					isdownload = true;
					detail_downloadprgress_bottom.setProgress(transprogress);
				}
			} else if (mAppInfo.nDownloadStatus == 103
					|| mAppInfo.nDownloadStatus == 99) {
				// For status 103 or 99 the button keeps its download label and restarts the
				// download on click. The bar is hidden but still gets the old percentage, so it
				// resumes from there if a later event shows it.
				mDownloadButton_bottom
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								DownloadService.sendDownloadCommond(mContext,
										mAppInfo, true);
							}
						});
				mDownloadButton_bottom.setVisibility(View.VISIBLE);
				detail_downloadprgress_bottom.setVisibility(View.GONE);
				isdownload = false;
				float progress = 0;
				if (mAppInfo.size != 0) {
					progress = (float) (mAppInfo.loadedSize) * 1.0f
							/ mAppInfo.size;
				}
				detail_downloadprgress_bottom
						.setProgress((int) (100 * progress));
			} else if (mAppInfo.nDownloadStatus == 101) {
				// Status 101 switches the bottom bar to the install button.
				installApp();
			}
		}
		// Setting the offscreen limit to the page count keeps all three pages alive, so getItem
		// builds every page here at setup.
		MyPagerAdapter pagerAdapter = new MyPagerAdapter(
				getChildFragmentManager());
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setOffscreenPageLimit(pagerAdapter.getCount());
		// Called before either listener is attached, so the check() inside it only marks the first
		// tab and does not move the pager.
		changeSubLine(0);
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
		// Tab ids map to pages 0, 1 and 2; moving the pager then calls changeSubLine through
		// onPageSelected.
		mSectionRadioGroup
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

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
		// A logged-out user is sent to LoginActivity. A logged-in user's app is stored once per
		// user id, and a second click on an already stored app only shows a toast.
		detail_collection_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				boolean isloginOK = MyApplication.getInstance().isIsloginOK();
				if (isloginOK) {
					UserBaseInfo userInfo = MyApplication.getInstance()
							.getUserInfo();
					AppInfo existCollectAppInfo = dbFun
							.isExistCollectAppInfo(mAppInfo, userInfo.userid);
					if (existCollectAppInfo == null) {
						dbFun.collectAppDownloadData(mAppInfo, userInfo.userid);
						detail_collection_tv
								.setImageResource(R.drawable.collection_02);
						Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(mContext, "已经被收藏", Toast.LENGTH_SHORT)
								.show();
					}

				} else {
					LoginActivity.launch(mContext);
				}
			}
		});
		// Sets the starting favourite icon for the current login state.
		isCollected();
	}

	/**
	 * Every callback of the shared receiver's listener is implemented; those that matter here
	 * redraw the bottom bar for events whose apk URL matches mAppInfo.
	 */
	void registerProgressReceiver() {
		MainBroadcastReceiver mainBroadcastReceiver = MyApplication
				.getInstance().getBroadcastReceiver();
		mainBroadcastReceiver.setOnBroadcastReviceListener(new OnBroadcastReviceListener() {

			@Override
			public void loginOK(UserBaseInfo userBaseInfo) {
			}

			// Drives the activity's download-count badge: the list size is shown, and an empty
			// list hides the badge.
			@Override
			public void downlistnum(ArrayList<AppInfo> infos) {
				if (infos.size() > 0) {
					mDetail_down_number.setVisibility(View.VISIBLE);
					mDetail_down_number.setText(infos.size() + "");
				} else {
					mDetail_down_number.setVisibility(View.GONE);
				}
			}

			// The new package is added to the shared installed map before the check. Any install
			// event therefore turns the button into a launch button whenever this app's package is
			// in the map.
			@Override
			public void addApp(NavAppInfo navAppInfo) {
				HashMap<String, NavAppInfo> hashMap = MyApplication
						.getInstance().getInstalledHashMap();
				hashMap.put(navAppInfo.packageString, navAppInfo);
				if (hashMap.containsKey(mAppInfo.packageString)) {
					openApp(mAppInfo);
				}
			}

			// The removed package name is not read; only this app's own status 101 sends it back
			// to the install button.
			@Override
			public void removeApp(String string) {
				if (mAppInfo.nDownloadStatus == 101) {
					installApp();
				}
			}

			@Override
			public void netchange(ArrayList<AppInfo> updateInfos) {

			}

			@Override
			public void AppUpgradeNum(ArrayList<AppInfo> updateInfos) {
			}

			@Override
			public void deletAPK(AppInfo newAppInfo) {
			}

			@Override
			public void modif(String sign, UserBaseInfo newAppInfo) {
			}

			@Override
			public void unlogin() {
			}

			// Only status 100 events with both sizes positive change the bar; other statuses are
			// left to downRefesh. For example, loadedSize 512 of size 2048 gives (int)(100*0.25) =
			// 25.
			@Override
			public void downloadProgress(final AppInfo newAppInfo) {
				// This is stored before the URL filter, so it holds the latest progress event for
				// any app. The bar's pause click and the retry click in downRefesh do not read
				// it.
				tmpAppInfo = newAppInfo;
				// Events are matched to this page by apk URL, so one with no URL can never match
				// and is dropped.
				if (TextUtils.isEmpty(tmpAppInfo.apkurlString)) {
					return;
				}
				String urlString = tmpAppInfo.apkurlString;
				if (mAppInfo.apkurlString.equals(urlString)) {
					long loadsize = tmpAppInfo.loadedSize;
					long totalSize = tmpAppInfo.size;
					if (totalSize > 0 && loadsize > 0) {
						if (tmpAppInfo.nDownloadStatus == 100) {
							float progress = 0;
							if (tmpAppInfo.size != 0) {
								progress = (float) (tmpAppInfo.loadedSize)
										* 1.0f / tmpAppInfo.size;
								detail_downloadprgress_bottom
										.setProgress((int) (100 * progress));
							} else {
								detail_downloadprgress_bottom.setProgress(0);
							}

							// On the comment page the bar stays hidden, but isdownload becomes
							// true, so changeSubLine shows the bar when the user leaves that page.
							if (mViewPager.getCurrentItem() == 0
									|| mViewPager.getCurrentItem() == 2) {
								detail_downloadprgress_bottom
										.setVisibility(View.VISIBLE);
							}
							isdownload = true;
							mDownloadButton_bottom.setVisibility(View.GONE);
							// Pause uses the URL of this app's progress event, then cancels
							// that download's notification.
							detail_downloadprgress_bottom
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											DownloadService
													.pauseDownload(newAppInfo.apkurlString);
											DownloadService
													.cancelNotification(
															mContext,
															newAppInfo);
										}
									});
						}
					}
				}
			}

			// Handles download status changes for this app's apk URL, and takes on the event's
			// non-empty package name so that later launches use it. An installed package wins over
			// every status; otherwise 101 gives the install button, 103 or 99 the restart button,
			// and any other status leaves the bar as it is.
			@Override
			public void downRefesh(AppInfo appinfo) {
				String urlString = appinfo.apkurlString;
				
				if (TextUtils.isEmpty(urlString)) {
					return;
				}
				if (mAppInfo.apkurlString.equals(urlString)) {
					int downloadstatus = appinfo.nDownloadStatus;
					if (!TextUtils.isEmpty(appinfo.packageString)) {
						mAppInfo.packageString = appinfo.packageString;
					}
					// The installed check uses the package name from the event, not mAppInfo's.
					if (MyApplication.getInstance().getInstalledHashMap()
							.containsKey(appinfo.packageString)) {
						openApp(mAppInfo);
					} else {
						if (downloadstatus == 101) {
							installApp();
						} else if (downloadstatus != 98
								&& (appinfo.nDownloadStatus == 103
								|| downloadstatus == 99)) {
							// The restart click resends the download command for mAppInfo with
							// true, as in bindView.
							mDownloadButton_bottom
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View arg0) {
											if (mAppInfo != null) {
												DownloadService
														.sendDownloadCommond(
																mContext,
																mAppInfo,
																true);
											}
										}
									});
							mDownloadButton_bottom.setVisibility(View.VISIBLE);
							detail_downloadprgress_bottom
									.setVisibility(View.GONE);
							isdownload = false;
							// The zero guard resets the bar to 0. Without it, a positive
							// loadedSize divided by 0f gives Infinity, and the int cast would give
							// Integer.MAX_VALUE.
							if (appinfo.size != 0) {
								float progress = (float) (appinfo.loadedSize)
										* 1.0f / appinfo.size;
								detail_downloadprgress_bottom
										.setProgress((int) (100 * progress));
							} else {
								detail_downloadprgress_bottom.setProgress(0);
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	void unregisterProgressReceiver() {
	}

	/**
	 * Shared by addApp and downRefesh, which both pass mAppInfo. It hides the bar, shows the
	 * button with the launch label and launches the given package on click.
	 */
	void openApp(final AppInfo tmpAppInfo) {
		detail_downloadprgress_bottom.setVisibility(View.GONE);
		isdownload = false;
		mDownloadButton_bottom.setVisibility(View.VISIBLE);
		mDownloadButton_bottom.setText("启动");
		mDownloadButton_bottom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UrlGet.openApp(mContext, tmpAppInfo.packageString);
			}
		});
	}

	/**
	 * The install click checks for the downloaded file at the FileDownloadThread path prefix plus
	 * ".apk". If the file is there it is handed to DownloadService. If not, a toast asks for a new
	 * download, and status 0 is saved to the database, while the button keeps its install label
	 * until the page is bound again.
	 */
	void installApp() {
		detail_downloadprgress_bottom.setVisibility(View.GONE);
		isdownload = false;
		mDownloadButton_bottom.setVisibility(View.VISIBLE);
		mDownloadButton_bottom.setText("安装");
		mDownloadButton_bottom.setEnabled(true);
		mDownloadButton_bottom.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String pathStr = FileDownloadThread
						.getDownloadedApkPrePath(mAppInfo) + ".apk";
				File file = new File(pathStr);
				if (file != null && file.exists()) {
					DownloadService.installDownload(mContext, pathStr);
				} else {
					Toast.makeText(mContext, "安装包已丢失，请重新下载", Toast.LENGTH_SHORT)
							.show();
					mAppInfo.nDownloadStatus = 0;
					DbFun.instance(mContext).updateDownloadData(mAppInfo);
				}
			}
		});
	}

	/**
	 * Icon collection_02 marks an app the logged-in user has stored; collection_01 is used when it
	 * is not stored or nobody is logged in.
	 */
	private void isCollected() {
		boolean isloginOK = MyApplication.getInstance().isIsloginOK();
		if (isloginOK) {
			UserBaseInfo userInfo = MyApplication.getInstance().getUserInfo();
			AppInfo existCollectAppInfo = dbFun.isExistCollectAppInfo(
					mAppInfo, userInfo.userid);
			if (existCollectAppInfo != null) {
				detail_collection_tv
						.setImageResource(R.drawable.collection_02);
			} else {
				detail_collection_tv
						.setImageResource(R.drawable.collection_01);
			}
		}else{
			detail_collection_tv
			.setImageResource(R.drawable.collection_01);
		}
	}

	/**
	 * FragmentStatePagerAdapter with three fixed pages whose titles come from TITLES by position.
	 */
	public class MyPagerAdapter extends FragmentStatePagerAdapter {

		private final String[] TITLES = { "详情", "评论", "推荐" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return 3;
		}

		/**
		 * Page 0 is the info fragment. Page 1 is a comment fragment, with key passed on when it is
		 * 1, given the comment fields and kept in commentFragment so that a posted comment can
		 * refresh it. Page 2 is the related list, built from the AppInfo and key when key is 1 and
		 * otherwise from a query URL. Any other position returns null.
		 */
		@Override
		public Fragment getItem(int position) {
			BaseFragment appListFragment = null;
			if (position == 0)
				appListFragment = Detail_InfoFragment.newInstance(mAppInfo);
			else if (position == 1) {
				if (key == 1) {
					appListFragment = CommentFragment.newInstance(mAppInfo,
							key);
					((CommentFragment) appListFragment)
							.setCommentData(mCommentTitleString,
									mCommentUrlString, mCommentIdString);
					commentFragment = (CommentFragment) appListFragment;
				} else {
					appListFragment = CommentFragment.newInstance(mAppInfo);
					((CommentFragment) appListFragment)
							.setCommentData(mCommentTitleString,
									mCommentUrlString, mCommentIdString);
					commentFragment = (CommentFragment) appListFragment;
				}
			} else if (position == 2) {
				if (key == 1) {
					appListFragment = SpecialHotFragment.newInstance(mAppInfo,
							false, false, false, false, false, key);
				} else {
					// The query asks for action wonderful with the app's catid, its typeId as
					// serverid, page 1 and 20 per page, and BaseUtil.getURLString joins the parts.
					params.clear();
					params.add("&a=wonderful");
					params.add("&catid=" + mAppInfo.catid);
					params.add("&serverid=" + mAppInfo.typeId);
					params.add("&page=1");
					params.add("&pagesize=20");
					String urlString2 = BaseUtil.getURLString(params);
					appListFragment = SpecialHotFragment.newInstance(
							urlString2, false, false, false, false, false);
				}
			}
			return appListFragment;
		}
	}

	/**
	 * Stamps the time, picks the nickname and posts the comment to one of two endpoints chosen by
	 * key. On status 0 both save the comment locally and refresh the comment page; any other
	 * status shows a failure toast, and a request that ends with an exception shows nothing. The
	 * callbacks read nickname and currentString when they run, not when the request was sent.
	 */
	void sendCommentRequest(final String msg) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		currentString = dateFormat.format(curDate);
		if (MyApplication.getInstance().isIsloginOK()) {
			nickname = MyApplication.getInstance().getUserInfo().userName;
		}else{
			// Logged-out users post under a fixed default nickname.
			nickname = "助手网友";
		}
		if (key == 1) {
			// The key 1 endpoint gets the app's id_9669 plus the comment fields, and sends no
			// nickname.
			Ion.with(mContext, UrlGet.URL_DATA_DETAIL_9669)
					.setBodyParameter("act", "comment")
					.setBodyParameter("id", mAppInfo.id_9669)
					.setBodyParameter("commentid", mCommentIdString)
					.setBodyParameter("title", mCommentTitleString)
					.setBodyParameter("msg", msg)
					.setBodyParameter("url", mCommentUrlString)
					.setBodyParameter("dosumbit", "1").asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {

						@Override
						public void onCompleted(Exception arg0, JsonObject arg1) {
							if (arg0 == null) {
								int status = arg1.get("status").getAsInt();
								if (status == 0) {
									Toast.makeText(mContext, "评论成功",
											Toast.LENGTH_SHORT).show();
									dbFun.addcomment(mCommentIdString,
											nickname, currentString, msg);
									if (commentFragment != null) {
										commentFragment.refreshlistview();
									}
								} else {
									Toast.makeText(mContext, "评论失败",
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
		} else {
			// The other endpoint skips the cache and sends the nickname plus an apimd value from
			// Md5Factory.getCurrentTimeMD5 next to the comment fields.
			Ion.with(mContext)
					.load("http://s.market.example/index.php?")
					.noCache()
					.setBodyParameter("a", "commentup")
					.setBodyParameter("m", "openbox")
					.setBodyParameter("c", "index")
					.setBodyParameter("apimd",
							Md5Factory.getCurrentTimeMD5())
					.setBodyParameter("nick", nickname)
					.setBodyParameter("commentid", mCommentIdString)
					.setBodyParameter("title", mCommentTitleString)
					.setBodyParameter("url", mCommentUrlString)
					.setBodyParameter("dosumbit", "dosumbit")
					.setBodyParameter("msg", msg).asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception arg0,
								JsonObject arg1) {
							if (arg0 == null) {
								int status = arg1.get("status")
										.getAsInt();
								if (status == 0) {
									Toast.makeText(mContext, "评论成功",
											Toast.LENGTH_SHORT).show();
									dbFun.addcomment(mCommentIdString,
											nickname, currentString, msg);
									if (commentFragment != null) {
										commentFragment.refreshlistview();
									}

								} else {
									Toast.makeText(mContext, "评论失败",
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					});

		}

	}
}
