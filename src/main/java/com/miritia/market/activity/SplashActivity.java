/*
 * Runs the launch screen, which may show a promotional image and title; after four seconds a
 * posted runnable moves on to the main screen. The next button skips straight to the main screen.
 * The go button cancels the timer and requests the ad's app, then opens its detail screen on
 * success or the main screen on failure. Each path that leaves early first removes the pending
 * runnable, so the timer cannot open the main screen a second time.
 */
package com.miritia.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.commonlib.utils.ToastUtils;
import com.miritia.market.R;
import com.miritia.market.io.api.request.SplashDataRequest;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.manager.ad.SplashAdManager;

/**
 * 启动欢迎页
 */
public class SplashActivity extends BaseActivity implements View.OnClickListener {

    // 四秒后自动执行跳转任务
    private static final int SPLASH_DELAY = 4000;

    private View showLayout;
    private ImageView welcomeImage;
    private TextView titleText;
    private Button nextButton;
    private View goView;

    SplashAdManager adManager = new SplashAdManager();

    private int adId;

    private Handler handler = new Handler();

    private Runnable skipRunnable = new SplashSkipRunnable(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        statusBarTint = false;

        super.onCreate(savedInstanceState);

        // The full-screen flag is set before setContentView, so the layout is drawn without the
        // status bar.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.welcomeactivity);
        findViews();
        setListeners();
        showAd();

        scheduleSkip();

        // Runs after showAd has already read the title, image URL and id for this launch.
        adManager.refresh();
    }

    @Override
    public void onBackPressed() {
        // Back only closes the splash; the pending runnable is removed so the main screen does not
        // open afterwards.
        cancelSkip();
        finish();
    }

    @Override
    protected void onDestroy() {
        cancelSkip();

        // The ad image bypassed Glide's memory cache, and here the whole memory cache is cleared
        // as the screen goes away.
        com.bumptech.glide.Glide.get(this).clearMemory();
        super.onDestroy();
    }

    private void findViews() {
        showLayout = findViewById(R.id.show_layout);
        welcomeImage = (ImageView) findViewById(R.id.welcome_img);
        titleText = (TextView) findViewById(R.id.welcome_title);
        nextButton = (Button) findViewById(R.id.welcome_next);
        goView = findViewById(R.id.welcome_go);
    }

    private void setListeners() {
        nextButton.setOnClickListener(this);
        goView.setOnClickListener(this);
        showLayout.setOnClickListener(this);
    }

    private void showAd() {

        // 首次进入时只清除标记，不展示广告
        if (adManager.isFirstShow()) {
            adManager.setFirstShow(false);
            return;
        }

        String title = adManager.getTitle();
        String url = adManager.getImageUrl();
        // adId is stored before the emptiness check, so fetchAppInfo uses it even when no ad is
        // drawn; it stays 0 if the first-show branch returned.
        adId = adManager.getAdId();

        // 标题或图片地址为空时不展示
        if (title == null || title.isEmpty() || url == null || url.isEmpty())
            return;

        showLayout.setVisibility(View.VISIBLE);
        welcomeImage.setVisibility(View.VISIBLE);

        titleText.setText(title);

        // The image is fetched with no memory or disk caching, and a thumbnail at 0.2 of its size
        // is shown first while the full image loads.
        com.bumptech.glide.Glide
                .with(this)
                .load(url)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .thumbnail(0.2f)
                .centerCrop()
                .into(welcomeImage);

    }

    protected void fetchAppInfo() {
        // Cancelled before the request starts, so the four-second timer cannot open the main
        // screen while the app lookup is still running.
        cancelSkip();
        ToastUtils.show(this, "马上进入精彩世界...");
        SplashDataRequest.create(adId).execute(new SplashAppCallback(this));
    }

    protected void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    protected void openAppDetail(AppInfo appInfo) {
        AppDetailTestActivity.launch(this, appInfo);
        finish();
    }

    private void scheduleSkip() {
        handler.postDelayed(skipRunnable, SPLASH_DELAY);
    }

    final void cancelSkip() {
        handler.removeCallbacks(skipRunnable);
    }

    @Override
    public void onClick(View v) {
        // showLayout is also registered here but has no case of its own, so taps on it are
        // consumed and do nothing.
        switch (v.getId()) {
            case R.id.welcome_next:
                cancelSkip();
                goToMain();
                break;

            case R.id.welcome_go:
                fetchAppInfo();
                break;

            default:
                break;
        }
    }

    /**
     * After the splash delay: on to the main screen.
     */
    static class SplashSkipRunnable implements Runnable {
        private final SplashActivity activity;

        SplashSkipRunnable(SplashActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.goToMain();
        }
    }

    /**
     * The ad's app: its detail screen opens; without it the main screen does.
     */
    static class SplashAppCallback extends BaseDataSourceCallback<Void, AppInfo> {
        private final SplashActivity activity;

        SplashAppCallback(SplashActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, AppInfo result) {
            // A reply that arrives after back was pressed, or after another path finished the
            // activity, is ignored.
            if (activity.isFinishing()) {
                return;
            }
            activity.cancelSkip();
            activity.openAppDetail(result);
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            if (activity.isFinishing()) {
                return;
            }
            activity.cancelSkip();
            activity.goToMain();
        }
    }
}
