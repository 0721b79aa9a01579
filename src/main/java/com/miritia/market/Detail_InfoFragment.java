/*
 * Shows the detail tab for one AppInfo passed in through the fragment arguments: its description
 * in a WebView the user can expand and collapse, a horizontal strip of screenshot thumbnails, and
 * five recommended apps from the same category. onCreate reads the AppInfo, onCreateView looks up
 * the views through findView, and bindView fills them once the activity exists, so bindView
 * depends on both earlier steps. Recommendations arrive asynchronously and are stored in
 * guess_arrayList, which the click handler reads to open the chosen app. Until five items arrive,
 * clicks on those rows do nothing.
 */
package com.miritia.market;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.miritia.market.member.AppInfo;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalBitmap;

public class Detail_InfoFragment extends BaseFragment implements
		View.OnClickListener {

	private TextView more_textview;

	/**
	 * Stores appInfo under EXTRA_DATA, which onCreate reads back, so a fragment created any other
	 * way has no AppInfo and bindView finishes the activity.
	 */
	public static Detail_InfoFragment newInstance(AppInfo appInfo) {
		final Detail_InfoFragment f = new Detail_InfoFragment();

		final Bundle args = new Bundle();
		f.setArguments(args);
		args.putParcelable(EXTRA_DATA, appInfo);
		return f;
	}

	public static final String EXTRA_DATA = "EXTRA_DATA";

	/**
	 * Five fixed recommendation slots. Index n of guess_arrayList maps to slot n+1 in both
	 * getGuessData and onClick.
	 */
	private ImageView guess_imageView1, guess_imageView2, guess_imageView3,
			guess_imageView4, guess_imageView5;

	private TextView guess_textView1, guess_textView2, guess_textView3,
			guess_textView4, guess_textView5;
	WebView ttWebView;

	AppInfo mAppInfo;
	ProgressBar mPhotoProgressBar;
	LinearLayout mThumbContainer;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null if no AppInfo was supplied; bindView then finishes the activity instead of binding.
		mAppInfo = getArguments().getParcelable(EXTRA_DATA);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.detail_infofragment,
				container, false);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();
	}

	private static final String regxpForHtml = "<([^>]*)>"; // 过滤所有以<开头以>结尾的标签

	/**
	 * Removes every substring running from a < to the next >, keeping the text between tags; for
	 * example "<p>Hi<br/>there</p>" becomes "Hithere". A < with no later > is left in place. The
	 * replacement is empty, so appendReplacement has no $ or backslash to interpret.
	 */
	public static String filterHtml(String str) {
		Pattern pattern = Pattern.compile(regxpForHtml);
		Matcher matcher = pattern.matcher(str);
		StringBuffer sb = new StringBuffer();
		boolean result1 = matcher.find();
		while (result1) {
			matcher.appendReplacement(sb, "");
			result1 = matcher.find();
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Default font size given to the description WebView in bindView.
	 */
	private static final int WEBVIEWTEXTSIZE = 13;

	void findView(View v) {
		guess_imageView1 = (ImageView) v.findViewById(R.id.guess_imageView1);
		guess_imageView2 = (ImageView) v.findViewById(R.id.guess_imageView2);
		guess_imageView3 = (ImageView) v.findViewById(R.id.guess_imageView3);
		guess_imageView4 = (ImageView) v.findViewById(R.id.guess_imageView4);
		guess_imageView5 = (ImageView) v.findViewById(R.id.guess_imageView5);
		guess_textView1 = (TextView) v.findViewById(R.id.guess_textView1);
		guess_textView2 = (TextView) v.findViewById(R.id.guess_textView2);
		guess_textView3 = (TextView) v.findViewById(R.id.guess_textView3);
		guess_textView4 = (TextView) v.findViewById(R.id.guess_textView4);
		guess_textView5 = (TextView) v.findViewById(R.id.guess_textView5);
		
		View guess_layout1 = v.findViewById(R.id.guess_layout1);
		View guess_layout2 = v.findViewById(R.id.guess_layout2);
		View guess_layout3 = v.findViewById(R.id.guess_layout3);
		View guess_layout4 = v.findViewById(R.id.guess_layout4);
		View guess_layout5 = v.findViewById(R.id.guess_layout5);
		
		guess_layout1.setOnClickListener(this);
		guess_layout2.setOnClickListener(this);
		guess_layout3.setOnClickListener(this);
		guess_layout4.setOnClickListener(this);
		guess_layout5.setOnClickListener(this);
		
		mPhotoProgressBar = (ProgressBar) v.findViewById(R.id.phto_imageloading);
		ttWebView = (WebView) v.findViewById(R.id.ttt);
		mThumbContainer = (LinearLayout) v.findViewById(R.id.detail_imgcontain);

		more_textview = (TextView) v.findViewById(R.id.more_textview);
		// Bounds must be set by hand because setCompoundDrawables, unlike its WithIntrinsicBounds
		// variant, draws each drawable at its current bounds.
		final Drawable ic_more = getResources().getDrawable(
				R.drawable.ic_more);
		ic_more.setBounds(0, 0, ic_more.getMinimumWidth(),
				ic_more.getMinimumHeight());

		final Drawable ic_moreup = getResources().getDrawable(
				R.drawable.ic_moreup);
		ic_moreup.setBounds(0, 0, ic_moreup.getMinimumWidth(),
				ic_moreup.getMinimumHeight());

		more_textview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// b true means collapsed. The WebView expands to wrap the whole description and
				// shows the up arrow; otherwise its height is fixed at 100 pixels and the down
				// arrow returns. The new LayoutParams assume the WebView's parent is a
				// LinearLayout.
				if (b) {
					ttWebView
							.setLayoutParams(new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
					more_textview.setText("收起");
					more_textview.setCompoundDrawables(null, null, ic_moreup,
							null);
					b = false;
				} else {
					ttWebView
							.setLayoutParams(new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT, 100));
					more_textview.setText("展开");
					more_textview.setCompoundDrawables(null, null, ic_more, null);
					b = true;
				}
			}
		});
	}

	/**
	 * Toggle state for the more button. It starts true, so the first click expands.
	 */
	boolean b = true;

	void bindView() {

		if (mAppInfo == null) {
			getActivity().finish();
			return;
		}

		// Html.fromHtml turns the description markup into styled text and toString keeps only its
		// characters, so the WebView receives the text without tags.
		String descText = Html.fromHtml(mAppInfo.desc).toString();
		ttWebView.getSettings().setDefaultFontSize(WEBVIEWTEXTSIZE);// 设置字号大小
		ttWebView.loadDataWithBaseURL(null, descText, "text/html", "UTF-8", null);

		// Delayed by 500 ms so the thumbnail strip has a chance to be measured. If it has not been
		// measured yet, getHeight returns 0 and the WebView gets zero height until the more button
		// is used.
		mThumbContainer.postDelayed(new Runnable() {

			@Override
			public void run() {
				int imageheight = mThumbContainer.getHeight();
				ttWebView
						.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								imageheight));
			}
		}, 500);

		addThumbImageView();

		getGuessData();

	}

	/**
	 * Adds one ImageView per entry in bigArrayList and loads the same index of smallArrayList into
	 * it, so smallArrayList must be at least as long. Each thumbnail opens ImageDetailActivity on
	 * the full-size list at its own index.
	 */
	void addThumbImageView() {
		final int imageHeight = getResources().getDimensionPixelSize(
				R.dimen.detail_imagescrollHeight);
		final int left = getResources().getDimensionPixelSize(
				R.dimen.detail_thumb_margin_left);
		final int topOrbottom = getResources().getDimensionPixelSize(
				R.dimen.thumb_paddingtoporbottom);

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).build();

		for (int i = 0; i < mAppInfo.bigArrayList.size(); i++) {
			final ImageView thumbImageView = new ImageView(
					mContext);
			{
				// Copied into a final local so the click listener captures this iteration's index
				// rather than the changing loop variable.
				final int index = i;
				thumbImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ImageDetailActivity.launch(mContext,
								mAppInfo.bigArrayList, index);
					}
				});
			}

			thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			final LinearLayout.LayoutParams thumbLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			// Only thumbnails after the first get the left margin, so there is space between
			// images but none before the first.
			if (i == 0) {
				thumbLayoutParams.leftMargin = 0;
			} else {
				thumbLayoutParams.leftMargin = left;
			}
			mThumbContainer.addView(thumbImageView, thumbLayoutParams);

			ImageLoader.getInstance().displayImage(
					mAppInfo.smallArrayList.get(i), thumbImageView, options,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							// The single progress bar is hidden by whichever thumbnail finishes
							// first, whether it loaded or failed.
							mPhotoProgressBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							mPhotoProgressBar.setVisibility(View.GONE);
							thumbImageView.setLayoutParams(thumbLayoutParams);
							thumbImageView.setBackgroundColor(Color.RED);
							// Width is scaled to keep the bitmap's aspect ratio at the fixed strip
							// height. With imageHeight 300 and a 200x400 bitmap, scale is 0.75 and
							// the width is 150.
							final double scale = 1.0 * imageHeight
									/ loadedImage.getHeight();
							thumbLayoutParams.width = (int) (scale * loadedImage
									.getWidth());
							thumbImageView.setLayoutParams(thumbLayoutParams);
							thumbImageView.setImageBitmap(loadedImage);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});
		}
	}

	/**
	 * Filled by getGuessData's callback and null until the response arrives.
	 */
	private ArrayList<AppInfo> guess_arrayList;

	/**
	 * Posts the category id to the recommendation endpoint and, on success, fills the five slots
	 * from the "data" array. The timeout is 150000 ms (150 seconds), and noCache forces a fresh
	 * request. Nothing is shown on error or when fewer than five items come back, although
	 * guess_arrayList is still replaced.
	 */
	private void getGuessData() {
		// 猜你喜欢，取分类id
		final String urlString = "http://www.market.example/shouji/index.php";
		Ion.with(mContext)
				.load(urlString)
				.setTimeout(150000)
				.noCache()
				.setBodyParameter("m", "catlist")
				.setBodyParameter("c", "index")
				.setBodyParameter("a", "guess")
				.setBodyParameter("catid", mAppInfo.catid + "")
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject json) {

						if (e == null) {
							final JsonArray asJsonArray = json.get("data")
									.getAsJsonArray();
							guess_arrayList = getAppInfosByJsonArray(asJsonArray);

							// Slots are filled only when there are at least five items. Any extra
							// items stay in the list but are not displayed.
							if (guess_arrayList.size() >= 5) {
								FinalBitmap finalBitmap = FinalBitmap
										.create(mContext);

								finalBitmap.display(guess_imageView1,
										guess_arrayList.get(0).thumbUrlString);
								finalBitmap.display(guess_imageView2,
										guess_arrayList.get(1).thumbUrlString);
								finalBitmap.display(guess_imageView3,
										guess_arrayList.get(2).thumbUrlString);
								finalBitmap.display(guess_imageView4,
										guess_arrayList.get(3).thumbUrlString);
								finalBitmap.display(guess_imageView5,
										guess_arrayList.get(4).thumbUrlString);

								guess_textView1.setText(guess_arrayList.get(0).titleString);
								guess_textView2.setText(guess_arrayList.get(1).titleString);
								guess_textView3.setText(guess_arrayList.get(2).titleString);
								guess_textView4.setText(guess_arrayList.get(3).titleString);
								guess_textView5.setText(guess_arrayList.get(4).titleString);
							}
						}
					}

				});
	}

	/**
	 * Converts each element, which must be a JSON object, into an AppInfo in array order. An empty
	 * array gives an empty list.
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas) {
		int count = datas.size();
		final ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
		for (int i = 0; i < count; i++) {
			final JsonObject itemJsonObject = datas.get(i).getAsJsonObject();
			AppInfo appinfo = AppInfo.getAppInfoByJsonObject(itemJsonObject);
			arrayList.add(appinfo);
		}
		return arrayList;
	}

	@Override
	public void onClick(View v) {
		// Uses the same five-item threshold as getGuessData, so a row whose slot was never filled
		// does nothing.
		if (guess_arrayList == null || guess_arrayList.size() < 5)
			return;
		switch (v.getId()) {
		case R.id.guess_layout1:
			DetailActivity.launch(mContext, guess_arrayList.get(0));
			break;
		case R.id.guess_layout2:
			DetailActivity.launch(mContext, guess_arrayList.get(1));
			break;
		case R.id.guess_layout3:
			DetailActivity.launch(mContext, guess_arrayList.get(2));
			break;
		case R.id.guess_layout4:
			DetailActivity.launch(mContext, guess_arrayList.get(3));
			break;
		case R.id.guess_layout5:
			DetailActivity.launch(mContext, guess_arrayList.get(4));
			break;
		default:
			break;
		}
	}
}
