/*
 * Splash screen driven by timers: it starts fetching a welcome image, fades the image view in
 * after two seconds and opens the main screen after five. The image list comes from an Ion JSON
 * request, and its entries are drawn into the same view through Universal Image Loader. onDestroy
 * cancels the pending jump so a closed splash does not launch the main screen.
 */
package com.miritia.market.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.miritia.market.R;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.util.BaseUtil;

import java.util.ArrayList;

/**
 * @Description 开机启动页
 * 
 */
public class WelcomeActivity extends Activity {
	private ImageView welcome_img;
	private String pic_url, pic_title;
	private ObjectAnimator objectAnimator;
	private Runnable jumpRunnable;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	ArrayList<String> params = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcomeactivity);
		welcome_img = (ImageView) findViewById(R.id.welcome_img);
		// The image loader is set up before getwelcome_pic, whose callback uses
		// ImageLoader.getInstance().
		MyApplication.initImageLoader(getApplicationContext());
		options = UrlGet.getDisplayImageOptions(getApplicationContext(), false,
				R.drawable.introd5);
		getwelcome_pic();
		initAinamtion();
		// 两秒后，将隐藏起来的图片ImageView显示，背景图添加渐变效果
		welcome_img.postDelayed(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				welcome_img.setVisibility(View.VISIBLE);
				// Fades alpha from 0 to 1 over 500 ms, as set up in initAinamtion before this
				// runnable was scheduled.
				objectAnimator.start();
			}
		}, 2000);
		// 5秒后跳转到主界面
		jumpRunnable = new Runnable() {
			@Override
			public void run() {
				MainActivity.launch(WelcomeActivity.this);
				finish();
			}
		};
		welcome_img.postDelayed(jumpRunnable, 5000);
	}

	@Override
	protected void onDestroy() {
		// Only the jump is removed; without this, leaving the splash early would still open the
		// main screen when the five seconds pass.
		welcome_img.removeCallbacks(jumpRunnable);
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	private void initAinamtion() {
		objectAnimator = new ObjectAnimator();
		objectAnimator.setTarget(welcome_img);
		objectAnimator.setPropertyName("alpha");
		objectAnimator.setFloatValues(0.0f, 1.0f);
		objectAnimator.setDuration(500);
	}

	void getwelcome_pic() {
		// Called once per onCreate, so params holds just this one fragment.
		params.add("&a=welcome_pic");
		String urlString = BaseUtil.getURLString(params);
		Ion.with(getApplicationContext()).load(urlString).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject result) {
						// On failure nothing is shown, and the five-second jump goes ahead as
						// normal.
						if (e == null) {
							JsonArray jsonObjects = result
									.getAsJsonArray("data");
							for (int i = 0; i < jsonObjects.size(); i++) {
								JsonObject jsonObject = jsonObjects.get(i)
										.getAsJsonObject();
								// Every entry is drawn into welcome_img in turn, and pic_url and
								// pic_title keep the last entry's values.
								pic_url = jsonObject.get("thumb")
										.getAsString();
								pic_title = jsonObject.get("title").getAsString();
								ImageLoader.getInstance().displayImage(pic_url,
										welcome_img, options);
							}
						}
					}
				});
	}
}
