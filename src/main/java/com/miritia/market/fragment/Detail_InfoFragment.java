/*
 * Shows an app's detail page: its description in a WebView that folds to three text-line heights
 * and unfolds on tap, a horizontal strip of screenshot thumbnails, and an eight-slot "guess you
 * like" grid filled from a network request. The AppInfo arrives as a Parcelable argument and is
 * read in onCreate. The views are looked up in onCreateView, and data is bound in
 * onActivityCreated. Clicks on a grid image open that app's detail page, and clicks on a grid
 * download label start a download. Both do nothing until the request has returned at least eight
 * items.
 */
package com.miritia.market.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.miritia.market.R;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.activity.ImageDetailActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.util.BaseUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalBitmap;

/**
 * 应用详情介绍
 * 
 */
public class Detail_InfoFragment extends BaseFragment implements OnClickListener {
	/**
	 * Bundle key under which newInstance stores the AppInfo and onCreate reads it back.
	 */
	public static final String EXTRA_DATA = "EXTRA_DATA";

	/**
	 * Default font size, passed to the WebView settings before the description is loaded.
	 */
	private static final int WEBVIEWTEXTSIZE = 13; // 在webview中字体大小

	/* 猜你喜欢 */
	private ImageView guess_imageView1;
	private ImageView guess_imageView2;
	private ImageView guess_imageView3;
	private ImageView guess_imageView4;
	private ImageView guess_imageView5;
	private ImageView guess_imageView6;
	private ImageView guess_imageView7;
	private ImageView guess_imageView8;
	private TextView guess_textView1;
	private TextView guess_textView2;
	private TextView guess_textView3;
	private TextView guess_textView4;
	private TextView guess_textView5;
	private TextView guess_textView6;
	private TextView guess_textView7;
	private TextView guess_textView8;
	private TextView guess_download1;
	private TextView guess_download2;
	private TextView guess_download3;
	private TextView guess_download4;
	private TextView guess_download5;
	private TextView guess_download6;
	private TextView guess_download7;
	private TextView guess_download8;

	/**
	 * Stays null until the guess request succeeds; both click handlers check it before indexing
	 * into it.
	 */
	private ArrayList<AppInfo> guess_arrayList;

	AppInfo mAppInfo;
	ProgressBar mPhotoProgressBar;
	LinearLayout mThumbContainer;
	WebView ttWebView;
 
	/**
	 * Starts true because bindView also folds the WebView to three text-line heights; the "more"
	 * listener flips it on each tap.
	 */
	boolean collapsed = true;
	private LinearLayout more;
	private TextView more_textview;
	/**
	 * Matches a '<', any run of characters other than '>', then '>'; filterHtml uses it to find
	 * each tag.
	 */
	private static final String regxpForHtml = "<([^>]*)>";

	/**
	 * The Bundle is attached before the Parcelable is put in, which still works because the
	 * fragment keeps the same Bundle object.
	 */
	public static Detail_InfoFragment newInstance(AppInfo app) {
		Detail_InfoFragment f = new Detail_InfoFragment();
		Bundle b = new Bundle();
		f.setArguments(b);
		b.putParcelable(EXTRA_DATA, app);
		return f;
	}

	/**
	 * Static and so shared by all instances. It holds the scroll view of whichever instance last
	 * ran findView or onResume, so the static scrollViewbottom can reach it without an instance.
	 */
	static ScrollView mScrollView;

	public static void scrollViewbottom() {
		if (mScrollView != null)
			mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-points the shared field at this instance's scroll view each time it resumes, because
		// another instance may have replaced it.
		if (getView() != null)
			mScrollView = (ScrollView) getView().findViewById(R.id.scrollView1);
	}

	@Override
	public void onDestroyView() {
		// Clears the shared field only if it still points to this fragment's scroll view, so a
		// reference set by another live instance survives.
		if (getView() != null
				&& mScrollView == getView().findViewById(R.id.scrollView1))
			mScrollView = null;
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws if the fragment was built without arguments; newInstance always sets them.
		mAppInfo = getArguments().getParcelable(EXTRA_DATA);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.detail_infofragment, container,
				false);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// bindView runs here, not in onCreateView, because its null branch calls
		// getActivity().finish().
		bindView();
	}

	void findView(View view) {
		guess_imageView1 = (ImageView) view.findViewById(R.id.guess_imageView1);
		guess_imageView2 = (ImageView) view.findViewById(R.id.guess_imageView2);
		guess_imageView3 = (ImageView) view.findViewById(R.id.guess_imageView3);
		guess_imageView4 = (ImageView) view.findViewById(R.id.guess_imageView4);
		guess_imageView5 = (ImageView) view.findViewById(R.id.guess_imageView5);
		guess_imageView6 = (ImageView) view.findViewById(R.id.guess_imageView6);
		guess_imageView7 = (ImageView) view.findViewById(R.id.guess_imageView7);
		guess_imageView8 = (ImageView) view.findViewById(R.id.guess_imageView8);
		guess_textView1 = (TextView) view.findViewById(R.id.guess_textView1);
		guess_textView2 = (TextView) view.findViewById(R.id.guess_textView2);
		guess_textView3 = (TextView) view.findViewById(R.id.guess_textView3);
		guess_textView4 = (TextView) view.findViewById(R.id.guess_textView4);
		guess_textView5 = (TextView) view.findViewById(R.id.guess_textView5);
		guess_textView6 = (TextView) view.findViewById(R.id.guess_textView6);
		guess_textView7 = (TextView) view.findViewById(R.id.guess_textView7);
		guess_textView8 = (TextView) view.findViewById(R.id.guess_textView8);
		guess_download1 = (TextView) view.findViewById(R.id.guess_download1);
		guess_download2 = (TextView) view.findViewById(R.id.guess_download2);
		guess_download3 = (TextView) view.findViewById(R.id.guess_download3);
		guess_download4 = (TextView) view.findViewById(R.id.guess_download4);
		guess_download5 = (TextView) view.findViewById(R.id.guess_download5);
		guess_download6 = (TextView) view.findViewById(R.id.guess_download6);
		guess_download7 = (TextView) view.findViewById(R.id.guess_download7);
		guess_download8 = (TextView) view.findViewById(R.id.guess_download8);
		guess_imageView1.setOnClickListener(this);
		guess_imageView2.setOnClickListener(this);
		guess_imageView3.setOnClickListener(this);
		guess_imageView4.setOnClickListener(this);
		guess_imageView5.setOnClickListener(this);
		guess_imageView6.setOnClickListener(this);
		guess_imageView7.setOnClickListener(this);
		guess_imageView8.setOnClickListener(this);
		guess_download1.setOnClickListener(new downloadClick());
		guess_download2.setOnClickListener(new downloadClick());
		guess_download3.setOnClickListener(new downloadClick());
		guess_download4.setOnClickListener(new downloadClick());
		guess_download5.setOnClickListener(new downloadClick());
		guess_download6.setOnClickListener(new downloadClick());
		guess_download7.setOnClickListener(new downloadClick());
		guess_download8.setOnClickListener(new downloadClick());
		mPhotoProgressBar = (ProgressBar) view
				.findViewById(R.id.phto_imageloading);
		 
		ttWebView = (WebView) view.findViewById(R.id.ttt);
		mThumbContainer = (LinearLayout) view
				.findViewById(R.id.detail_imgcontain);

		more_textview = (TextView) view.findViewById(R.id.more_textview);
		more = (LinearLayout) view.findViewById(R.id.more);
		// Also set here so scrollViewbottom works before the first onResume.
		mScrollView = (ScrollView) view.findViewById(R.id.scrollView1);

		// setCompoundDrawables draws only within a drawable's bounds, so both arrows get bounds at
		// their intrinsic minimum size first.
		final Drawable ic_more = getResources().getDrawable(
				R.drawable.arrow02);
		ic_more.setBounds(0, 0, ic_more.getMinimumWidth(),
				ic_more.getMinimumHeight());
		final Drawable ic_moreup = getResources().getDrawable(
				R.drawable.arrow03);
		ic_moreup.setBounds(0, 0, ic_moreup.getMinimumWidth(),
				ic_moreup.getMinimumHeight());
		more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Expanding uses WRAP_CONTENT so the WebView grows to the full description; the
				// arrow switches to the up icon.
				if (collapsed) {
					ttWebView.setLayoutParams(new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT)); // 显示内容
					more_textview.setCompoundDrawables(null, null, ic_moreup,
							null);
					collapsed = false;
				} else {
					// Folding sets the height to three times the first grid title's height, the
					// same rule bindView uses. For example, a 40px title gives 120px.
					ttWebView.setLayoutParams(new LayoutParams(   //折叠
							LayoutParams.MATCH_PARENT, 
							guess_textView1.getHeight()*3));
					more_textview.setCompoundDrawables(null, null, ic_more,
							null);
					collapsed = true;
				}
			}
		});

	}

	void bindView() {
		if (mAppInfo == null) {
			getActivity().finish();
		} else {
			// 去除HTML标签
			String descText = Html.fromHtml(mAppInfo.desc).toString();
			
			// Html.fromHtml has already stripped the tags and decoded entities from desc; the
			// plain text is then wrapped in a grey font tag so the WebView renders it in that
			// colour.
			String descHtml = "<font color=\"#666666\">"+descText+"</font>";
			ttWebView.getSettings().setDefaultFontSize(WEBVIEWTEXTSIZE); 
			// The null base URL and UTF-8 encoding let the wrapped string be shown as inline HTML.
			ttWebView.loadDataWithBaseURL(null, descHtml, "text/html", "UTF-8", null);
 
			// The 500 ms delay gives layout time to measure guess_textView1. Read earlier,
			// getHeight() can return 0, which would fold the WebView to zero height.
			guess_textView1.postDelayed(new Runnable() {
				public void run() {
					int height = guess_textView1.getHeight();
					ttWebView.setLayoutParams(new LayoutParams(
							LayoutParams.MATCH_PARENT, height*3));
				}
			}, 500);

			addThumbImageView();
			getGuessData();
		}
	}

	void addThumbImageView() {
		final int imageHeight = getResources().getDimensionPixelSize(
				R.dimen.detail_imagescrollHeight);
		final int left = getResources().getDimensionPixelSize(
				R.dimen.detail_thumb_margin_left);
		getResources().getDimensionPixelSize(
				R.dimen.thumb_paddingtoporbottom);
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_default_detail)
		.cacheInMemory(true).cacheOnDisc(true)
		.considerExifParams(true) 
				.build();
		// One thumbnail per entry in bigArrayList. Its picture is loaded from smallArrayList at
		// the same index, so smallArrayList must hold at least as many entries or get(i) throws.
		for (int i = 0; i < mAppInfo.bigArrayList.size(); i++) {
			final ImageView thumbImageView = new ImageView(mContext);
			// Copied into a final local so the click listener keeps the index of its own thumbnail
			// and not the loop's last value.
			final int index = i;
			thumbImageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the full-size image list at the tapped position.
					ImageDetailActivity.launch(mContext, mAppInfo.bigArrayList, index);
				}
			});
			thumbImageView.setScaleType(ScaleType.CENTER_CROP);
			final LayoutParams thumbLayoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			// Only the first thumbnail sits flush left; each later one is spaced by the
			// detail_thumb_margin_left dimension.
			if (i == 0)
				thumbLayoutParams.leftMargin = 0;
			else
				thumbLayoutParams.leftMargin = left;
			mThumbContainer.addView(thumbImageView, thumbLayoutParams);
			// Universal Image Loader shows ic_default_detail while loading and caches in memory
			// and on disk. The shared progress bar is hidden as soon as any thumbnail finishes or
			// fails.
			ImageLoader.getInstance().displayImage(mAppInfo.smallArrayList.get(i),thumbImageView, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) { 
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) { 
					mPhotoProgressBar.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					mPhotoProgressBar.setVisibility(View.GONE);
					thumbImageView.setLayoutParams(thumbLayoutParams);
					thumbImageView.setBackgroundColor(0xffFF0000);
					
					// Scales the width so the thumbnail keeps the bitmap's aspect ratio at the
					// fixed strip height. The 1.0 forces double maths so the division isn't
					// truncated. For example, height 300 and a 480x800 bitmap give 300/800*480 =
					// 180.
					thumbLayoutParams.width = (int) (1.0*imageHeight/loadedImage.getHeight()*loadedImage.getWidth());
					
					thumbImageView.setLayoutParams(thumbLayoutParams);
					thumbImageView.setImageBitmap(loadedImage);
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		}
		
	}

	/* 请求猜你喜欢数据 */
	private void getGuessData() {

		ArrayList<String> params = new ArrayList<String>();
		params.clear();
		// Query fragments handed to BaseUtil.getURLString: action guess, a category, page 1 and a
		// page size of 8, one for each grid slot.
		params.add("&a=guess");
		// When key is 1, a fixed catid is sent in place of the app's own category.
		if (mAppInfo.key == 1) {
			params.add("&catid=45");
		} else {
			params.add("&catid=" + mAppInfo.catid);
		}
		params.add("&page=1");
		params.add("&pagesize=8");

		String urlString2 = BaseUtil.getURLString(params);
		// Ion request with a 150000 ms (150 s) timeout, and noCache() so the response is not
		// served from cache.
		Builders.Any.B ret = Ion.with(mContext).load(urlString2)
				.setTimeout(150000).noCache();
		ret.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				// Errors are ignored and the grid keeps its layout defaults.
				if (e == null) {
					JsonArray array = result.get("data").getAsJsonArray();
					guess_arrayList = getAppInfosByJsonArray(array);
					// The grid is filled only when at least eight items arrive; fewer leaves all
					// eight slots untouched, and items past the eighth are never shown.
					if (guess_arrayList.size() >= 8) {
						// Each slot shows ic_default until FinalBitmap has loaded its
						// thumbUrlString.
						FinalBitmap bitmap =FinalBitmap.create(mContext);
						
						bitmap.configLoadingImage(R.drawable.ic_default);
						
						bitmap.display(guess_imageView1, guess_arrayList.get(0).thumbUrlString);
						bitmap.display(guess_imageView2, guess_arrayList.get(1).thumbUrlString);
						bitmap.display(guess_imageView3, guess_arrayList.get(2).thumbUrlString);
						bitmap.display(guess_imageView4, guess_arrayList.get(3).thumbUrlString);
						bitmap.display(guess_imageView5, guess_arrayList.get(4).thumbUrlString);
						bitmap.display(guess_imageView6, guess_arrayList.get(5).thumbUrlString);
						bitmap.display(guess_imageView7, guess_arrayList.get(6).thumbUrlString);
						bitmap.display(guess_imageView8, guess_arrayList.get(7).thumbUrlString);
						
						guess_textView1.setText(guess_arrayList.get(0).titleString);
						guess_textView2.setText(guess_arrayList.get(1).titleString);
						guess_textView3.setText(guess_arrayList.get(2).titleString);
						guess_textView4.setText(guess_arrayList.get(3).titleString);
						guess_textView5.setText(guess_arrayList.get(4).titleString);
						guess_textView6.setText(guess_arrayList.get(5).titleString);
						guess_textView7.setText(guess_arrayList.get(6).titleString);
						guess_textView8.setText(guess_arrayList.get(7).titleString);

					}
				}
			}
		});

	}

	/**
	 * Converts each JSON object in the array to an AppInfo through AppInfo.getAppInfoByJsonObject,
	 * keeping the order; an empty array gives an empty list.
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas) {
		int count = datas.size();
		ArrayList<AppInfo> appInfosArrayList = new ArrayList<AppInfo>();
		for (int i = 0; i < count; i++) {
			JsonObject itemJsonObject = datas.get(i).getAsJsonObject();
			AppInfo appInfo = AppInfo.getAppInfoByJsonObject(itemJsonObject);
			appInfosArrayList.add(appInfo);
		}
		return appInfosArrayList;
	}

	@Override
	public void onClick(View v) {

		// Uses the same eight-item check as the fill step, so taps before the data arrives, or
		// after a short reply, do nothing.
		if (guess_arrayList != null && guess_arrayList.size() >= 8) {
			switch (v.getId()) {
			case R.id.guess_imageView1:
				// Opens the chosen app's detail page, then passes its adid to BaseUtil.adidRecord.
				DetailActivity.launch(mContext, guess_arrayList.get(0));
				BaseUtil.adidRecord(mContext, guess_arrayList.get(0).adid);
				break;
			case R.id.guess_imageView2:
				DetailActivity.launch(mContext, guess_arrayList.get(1));
				BaseUtil.adidRecord(mContext, guess_arrayList.get(1).adid);
				break;
			case R.id.guess_imageView3:
				DetailActivity.launch(mContext, guess_arrayList.get(2));
				BaseUtil.adidRecord(mContext, guess_arrayList.get(2).adid);
				break;
			case R.id.guess_imageView4:
				DetailActivity.launch(mContext, guess_arrayList.get(3));
				BaseUtil.adidRecord(mContext, guess_arrayList.get(3).adid);
				break;
			case R.id.guess_imageView5:
				DetailActivity.launch(mContext, guess_arrayList.get(4));
				BaseUtil.adidRecord(mContext, guess_arrayList.get(4).adid);
				break;
			case R.id.guess_imageView6:
				DetailActivity.launch(mContext, guess_arrayList.get(5));
				BaseUtil.adidRecord(mContext, guess_arrayList.get(5).adid);
				break;
			case R.id.guess_imageView7:
				DetailActivity.launch(mContext, guess_arrayList.get(6));
				BaseUtil.adidRecord(mContext, guess_arrayList.get(6).adid);
				break;
			case R.id.guess_imageView8:
				DetailActivity.launch(mContext, guess_arrayList.get(7));
				BaseUtil.adidRecord(mContext, guess_arrayList.get(7).adid);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 去除HTML标签
	 */
	public static String filterHtml(String source) {
		// Removes every tag match and keeps the text between tags. For example, "<b>Hi</b> there"
		// becomes "Hi there". A '<' with no later '>' is left as it is.
		Pattern p = Pattern.compile(regxpForHtml);
		Matcher m = p.matcher(source);
		StringBuffer sb = new StringBuffer();
		boolean result = m.find();
		while (result) {
			// The empty replacement holds no '$' or '\', so appendReplacement copies nothing but
			// the text before the match.
			m.appendReplacement(sb, "");
			result = m.find();
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * A separate listener type because the fragment's own onClick already handles the grid images.
	 * Each download label gets its own instance, and the view id chooses the item.
	 */
	class downloadClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Returns early until the guess list holds at least eight items, so the fixed indices
			// 0 to 7 below always exist.
			if (guess_arrayList == null || guess_arrayList.size() < 8) {
				return;
			}
			switch (v.getId()) {
			case R.id.guess_download1:
				// Passes the matching grid item to DownloadService with the flag set to true.
				DownloadService.sendDownloadCommond(mContext,
						guess_arrayList.get(0), true);
				break;
			case R.id.guess_download2:
				DownloadService.sendDownloadCommond(mContext,
						guess_arrayList.get(1), true);
				break;
			case R.id.guess_download3:
				DownloadService.sendDownloadCommond(mContext,
						guess_arrayList.get(2), true);
				break;
			case R.id.guess_download4:
				DownloadService.sendDownloadCommond(mContext,
						guess_arrayList.get(3), true);
				break;
			case R.id.guess_download5:
				DownloadService.sendDownloadCommond(mContext,
						guess_arrayList.get(4), true);
				break;
			case R.id.guess_download6:
				DownloadService.sendDownloadCommond(mContext,
						guess_arrayList.get(5), true);
				break;
			case R.id.guess_download7:
				DownloadService.sendDownloadCommond(mContext,
						guess_arrayList.get(6), true);
				break;
			case R.id.guess_download8:
				DownloadService.sendDownloadCommond(mContext,
						guess_arrayList.get(7), true);
				break;

			default:
				break;
			}
		}

	}

}
