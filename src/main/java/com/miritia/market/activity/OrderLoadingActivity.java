/*
 * Loads one recommended app for the install channel and lets the user download it or go on to the
 * main screen. onCreate binds views, creates the loading-state helper and then requests the
 * channel's app list; the callback shows the first app's title and rounded thumbnail, or switches
 * the helper to a retry or no-data state, and a retry re-runs the request. A separate app-config
 * fetch relabels the install button. Leaving through the finish button stores the channel in
 * shared preferences, reports an analytics event if an app was loaded, and opens the main screen.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.model.EmptyStateView;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.util.ApiParamUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OrderLoadingActivity extends BaseActivity implements
        View.OnClickListener {
    public static final String UMENG_KEY_META = "UMENG_APPKEY";
    /**
     * Meta-data key whose value holds the channel as its second dash-separated segment.
     */
    public static final String CUSTOM_KEY_META = "COUSTOM_APPKEY";


    public static void launch(Context context) {
        Intent intent = new Intent(context, OrderLoadingActivity.class);
        context.startActivity(intent);
    }

    ProgressBar progressBar;
    Button installButton;
    /**
     * First app of the last successful response; null until then, which onClick and
     * enterMainAndFinish check for.
     */
    AppInfo appInfo;
    private ImageLoader imageLoader;
    DisplayImageOptions displayOptions;
    ImageView thumbView;
    TextView titleView;
    private Button finishButton;
    View downloadInfoLayout;
    TextView progressText;
    private View container;
    EmptyStateView loadingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_loading);
        initImageLoader();
        bindViews();
        // setupListeners creates loadingHelper, which loadCustomConfig uses at once, so this order
        // is required.
        setupListeners();
        loadCustomConfig();
        initAppConfig();
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        // The options are built once and reused for every thumbnail load.
        displayOptions = buildDisplayOptions(context, R.drawable.ic_default);
    }

    private void bindViews() {
        container = findViewById(R.id.order_container);
        progressBar = (ProgressBar) findViewById(R.id.order_prgbar);
        installButton = (Button) findViewById(R.id.order_instanll);
        thumbView = (ImageView) findViewById(R.id.order_thumb);
        titleView = (TextView) findViewById(R.id.order_title);
        finishButton = (Button) findViewById(R.id.order_finish);
        downloadInfoLayout = findViewById(R.id.order_downloadinfo_layout);
        progressText = (TextView) findViewById(R.id.order_downloadprogress);
    }

    private void setupListeners() {
        installButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        loadingHelper = new EmptyStateView(this, container);
        loadingHelper.setRetryListener(new LoadingRetryListener(this));
    }

    final void loadCustomConfig() {
        // Shows the loading state before each request, retries included.
        loadingHelper.setEmptyStyle(EmptyStateView.EmptyStyle.EmptyStyle_LOADING);
        // 从metaData中取自定义标识符
        String custom_key = readChannelFromMeta(context, CUSTOM_KEY_META);
        // Form request with a 3-second timeout and no cache; the channel from meta-data goes as
        // the id parameter, and CustomConfigCallback handles the reply.
        Ion.with(context).load("http://s.appmarket.example/index.php?").noCache()
                .setTimeout(3000).setBodyParameter("m", "openbox")
                .setBodyParameter("c", "index")
                .setBodyParameter("apimd", ApiParamUtil.getApiToken())
                .setBodyParameter("a", "basis_push")
                .setBodyParameter("id", custom_key).asJsonObject()
                .setCallback(new CustomConfigCallback(OrderLoadingActivity.this));

    }

    private void reportEvent(String eventId) {
        Map<String, String> map = new HashMap<String, String>();
        // The app title goes out as the event's single attribute.
        map.put("title", appInfo.titleString);
        com.umeng.analytics.MobclickAgent.onEventValue(context, eventId, map, Integer.MAX_VALUE);
    }

    public ArrayList<AppInfo> parseAppInfos(JsonArray arr) {
        int len = arr.size();
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        // Each element must be a JSON object, or Gson throws; order is kept, so index 0 is the
        // first app in the response.
        for (int i = 0; i < len; i++) {
            apps.add(AppInfo.getAppInfoByJsonObject(arr.get(i).getAsJsonObject()));
        }
        return apps;
    }

    /**
     * 读取application信息的一些metaData
     */
    public static String readMetaData(Context context, String key) {
        // Returned as is when the package lookup fails.
        String metaData = "";
        try {
            String pkn = context.getPackageName();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkn, PackageManager.GET_META_DATA);
            metaData = info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaData;
    }

    /**
     * 从metaData中读取channel,用split("-")后取第二段
     */
    public static String readChannelFromMeta(Context context, String key) {
        // Example: a value "abc-42-x" gives "42"; a value with no dash yields one segment and so
        // null.
        String[] starStrings = readMetaData(context, key).split("-");
        String channel = null;
        if (starStrings != null && starStrings.length >= 2) {
            channel = starStrings[1];
        }
        return channel;
    }

    void initAppConfig() {
        // Runs alongside the app request; the two touch different views, so neither result depends
        // on the other's timing.
        MyApplication.getInstance().getAppConfig().fetch(new AppConfigListener(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.order_instanll:
                // Until a successful response has set appInfo, the tap does nothing.
                if (appInfo != null) {
                    DownloadService.startDownload(context, appInfo, false);
                }
                break;

            case R.id.order_finish:
                enterMainAndFinish();
                break;
        }
    }

    final void enterMainAndFinish() {
        MainActivity.launch(context);


        // 把自定义标识符channel存入sharedPreference
        SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences(
                "INTRO", Context.MODE_PRIVATE);
        // The channel is read again from meta-data here, not taken from the request; commit writes
        // synchronously before the activity finishes.
        sharedPreferences.edit().putString("SP_COUSTOMDOWLOAD_KEY", readChannelFromMeta(context, CUSTOM_KEY_META)).commit();
        // reportEvent reads appInfo.titleString, so the event is reported only once appInfo is set.
        if (appInfo != null) {
            reportEvent("10081");
        }
        finish();
    }

    private DisplayImageOptions buildDisplayOptions(Context context,
                                                    int iconId) {
        // The icon id is shown while loading, on failure and for an empty URL; images get rounded
        // corners of radius 60 and are stretched to the view's exact size.
        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
        b.cacheInMemory(true);
        b.cacheOnDisc(true);
        b.considerExifParams(true);
        b.bitmapConfig(Bitmap.Config.ARGB_8888);
        b.cacheInMemory(true);
        b.showImageOnLoading(iconId);
        b.showImageOnFail(iconId);
        b.showImageForEmptyUri(iconId);
        b.displayer(new RoundedBitmapDisplayer(60));

        b.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        return b.build();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /** Retry of a failed request for the channel's app. */
    class LoadingRetryListener implements EmptyStateView.EmptyInterface {
        LoadingRetryListener(OrderLoadingActivity activity) {
        }

        @Override
        public void doRetry() {
            loadCustomConfig();
        }
    }

    /** The channel's app {data: [app]}: shown with its install button. */
    class CustomConfigCallback implements com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject> {
        CustomConfigCallback(OrderLoadingActivity activity) {
        }

        @Override
        public void onCompleted(Exception e, com.google.gson.JsonObject result) {
            // A network error or empty reply switches to the retry state, whose retry action
            // re-runs loadCustomConfig.
            if (e != null || result == null) {
                loadingHelper.setEmptyStyle(EmptyStateView.EmptyStyle.EmptyStyle_RETRY);
                return;
            }
            // A missing or non-array data field counts as no apps, e.g. {data: {}} leads to the
            // no-data state.
            ArrayList<AppInfo> apps = result.has("data") && result.get("data").isJsonArray()
                    ? parseAppInfos(result.getAsJsonArray("data")) : new ArrayList<AppInfo>();
            if (apps.isEmpty()) {
                loadingHelper.setEmptyStyle(EmptyStateView.EmptyStyle.EmptyStyle_NODATA);
                return;
            }
            // Only the first app is used; any others in the array are ignored.
            appInfo = apps.get(0);
            titleView.setText(appInfo.titleString);
            com.miritia.market.ctrl.SizeFormatter.displayImage(context, thumbView, appInfo.thumbUrlString, displayOptions);
            // Leaves the loading state once the title and thumbnail have been set.
            loadingHelper.setEmptyStyle(EmptyStateView.EmptyStyle.EmptyStyle_NORMAL);
        }
    }

    /** With install after download off, the button only downloads. */
    class AppConfigListener implements com.miritia.market.model.AppCollection.OnFetchListener {
        AppConfigListener(OrderLoadingActivity activity) {
        }

        @Override
        public void onFetched(com.miritia.market.model.AppCollection config) {
            // Label only; the click handler starts the same download either way.
            installButton.setText(config.installAfterDownload ? "立即安装" : "立即下载");
        }
    }
}
