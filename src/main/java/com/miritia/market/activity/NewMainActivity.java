/*
 * Hosts the main screen: a FragmentTabHost with five tabs built from parallel icon, title and
 * fragment arrays, where the last tab's indicator carries the download count. Intents that arrive
 * on first creation and through onNewIntent clear a notification and can ask for the first-run
 * popup or for an app's detail screen. Each request is answered by a static callback that holds
 * the activity. A per-activity preference flag makes the popup request run at each start until a
 * non-empty answer arrives. Back presses are intercepted, so the app quits only on a second press
 * within two seconds.
 */
package com.miritia.market.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.commonlib.utils.AppLauncher;
import com.miritia.market.DownloadManager;
import com.miritia.market.R;
import com.miritia.market.fragment.TestFragment;
import com.miritia.market.io.DAO.InputWordDao;
import com.miritia.market.io.api.request.PopupRequest;
import com.miritia.market.io.api.request.SplashDataRequest;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.manager.download.DownloadCountManager;

import java.util.List;

public class NewMainActivity extends FragmentActivity {

    public static final String extraFromSplash = "EXTRA_FROMSPLASH";
    public static final String actionToAppDetail = "ACTION_TOAPPDETAIL";
    private static final String FIRST_TIME_KEY = "FirstTime";


    private LayoutInflater inflater;
    private FragmentTabHost tabHost;

    /**
     * initTabs and createTabIndicator read tabIcons, tabTitles and tabFragments by the same index,
     * so all three must keep the same length and order.
     */
    private int[] tabIcons = {
            R.drawable.new_sel_tab_home,
            R.drawable.new_sel_tab_game,
            R.drawable.new_sel_tab_app,
            R.drawable.new_sel_tab_rank,
            R.drawable.new_sel_tab_mag};

    private String[] tabTitles = {"首页", "游戏", "应用", "排行", "管理"};
    private Class[] tabFragments = {TestFragment.class, TestFragment.class, TestFragment.class, TestFragment.class, TestFragment.class};

    /**
     * Taken from getInstance when the activity is built. createTabIndicator binds the last tab's
     * count view to it, and onDestroy releases it once and clears the field.
     */
    private DownloadCountManager downloadManager = DownloadCountManager.getInstance();
    // 按下的最后时间
    private long lastBackPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        // 设置状态栏颜色
        AppLauncher.setStatusBarColor(this, getResources().getColor(R.color.colorSystemBar));
        initTabs();
        // Runs only on a fresh start. After a recreation savedInstanceState is non-null, so the
        // same intent does not show the popup or open a detail screen a second time.
        if (getIntent() != null && savedInstanceState == null) {
            handleIntent(getIntent());
        }

        InputWordDao.init();
        SharedPreferences sp = NewMainActivity.this.getPreferences(MODE_PRIVATE);
        // The flag defaults to true and only PopupCallback writes false, so the popup request
        // repeats on every start until one succeeds with apps.
        boolean isFirstTime = sp.getBoolean(FIRST_TIME_KEY, true);
        if (isFirstTime) {
            // 请求数据显示弹窗
            showPopup();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A running instance receives later intents here, so they take the same path as the intent
        // it was created with.
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadManager != null) {
            downloadManager.release();
            downloadManager = null;
        }
    }

    /**
     * 初始化tab页面
     */
    private void initTabs() {
        inflater = getLayoutInflater();
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.real_tab_content);
        for (int i = 0; i < tabFragments.length; i++) {
            // The title serves as both the tab's tag and its label text.
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTitles[i]).setIndicator(createTabIndicator(i));
            tabHost.addTab(tabSpec, tabFragments[i], null);
        }
    }

    private View createTabIndicator(int i) {
        View view = inflater.inflate(R.layout.new_tabhost_indicator, null);
        ImageView img = (ImageView) view.findViewById(R.id.tab_imageview);
        img.setImageResource(tabIcons[i]);
        TextView textView = (TextView) view.findViewById(R.id.tab_textview);

        textView.setText(tabTitles[i]);
        // Only the last tab, the fifth here, shows the download count.
        if (i == tabFragments.length - 1) {
            TextView tv = (TextView) view.findViewById(R.id.tab_dl_num);
            downloadManager.bindCountView(tv);
        }
        return view;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 阻止执行父类方法
        boolean b = true;
        // Down events of the back key, including auto-repeats while it is held, go to the
        // double-press check. The up event and every other key take the normal path.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP) {
            exitOnDoubleBack();
            // Returning false without calling super keeps the back press from reaching the
            // activity's default handling, which would finish it on the first press.
            b = false;
        } else {
            b = super.dispatchKeyEvent(event);
        }
        return b;
    }

    /**
     * 连续点击两次就退出程序
     */
    private void exitOnDoubleBack() {
        long now = System.currentTimeMillis();
        // Example: with lastBackPressTime at 0, the first press always shows the toast and stores
        // its time. A press 1500 ms later finishes the activity and ends the process; a press 2500
        // ms later shows the toast again and restarts the window.
        if (now - lastBackPressTime > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPressTime = now;
        } else {
            this.finish();
            System.exit(0);
        }
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            // 取消通知栏消息
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Every handled intent clears this notification, whatever its action.
            notificationManager.cancel(10087);
            String action = intent.getAction();
            // This action asks for the popup whatever the stored first-time flag says.
            if ("POPU".equals(action)) {
                showPopup();
            }
            if (NewMainActivity.actionToAppDetail.equals(action)) {
                String strid = intent.getStringExtra("id");
                boolean isFromSplash = intent.getBooleanExtra(extraFromSplash, false);
                // Without an "id" extra nothing is requested; otherwise the id string is parsed to
                // an int for the request.
                if (strid != null) {
                    int appid = Integer.parseInt(strid);
                    // The splash flag travels with the callback, where its only effect is whether
                    // a failure is shown to the user.
                    SplashDataRequest.create(appid).enqueue(new AppDetailCallback(this, isFromSplash));
                }
            }
        }
    }

    private void showPopup() {
        PopupRequest.create().enqueue(new PopupCallback(this));
    }

    /**
     * The app a notification or the splash ad names: its detail screen opens.
     */
    static class AppDetailCallback extends BaseDataSourceCallback<Void, AppInfo> {
        private final NewMainActivity activity;
        private final boolean fromSplash;

        AppDetailCallback(NewMainActivity activity, boolean fromSplash) {
            this.activity = activity;
            this.fromSplash = fromSplash;
        }

        @Override
        public void onSuccess(Void param, AppInfo result) {
            // If the answer comes after the activity has started finishing, no detail screen is
            // opened.
            if (!activity.isFinishing()) {
                AppDetailTestActivity.launch(activity, result);
            }
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            // From the splash ad the user is simply left on the main screen.
            if (!fromSplash && !activity.isFinishing()) {
                Toast.makeText(activity, "获取应用信息失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The first-run popup: the must-have apps, all ticked, downloaded with one tap. Once shown it
     * is not shown on later starts.
     */
    static class PopupCallback extends BaseDataSourceCallback<Void, List<AppInfo>> {
        private final NewMainActivity activity;

        PopupCallback(NewMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, final List<AppInfo> apps) {
            // On a null or empty answer, or a finishing activity, the flag is not written, so the
            // popup is asked for again at the next start.
            if (apps == null || apps.isEmpty() || activity.isFinishing()) {
                return;
            }
            // The flag is stored before the dialog appears, so closing the dialog with 取消 or back
            // still counts as shown.
            activity.getPreferences(MODE_PRIVATE).edit().putBoolean(FIRST_TIME_KEY, false).apply();
            String[] titles = new String[apps.size()];
            // Shared by both listeners. Every row starts ticked, the choice listener keeps the
            // array in step with the list, and the download button reads it.
            final boolean[] checked = new boolean[apps.size()];
            for (int i = 0; i < apps.size(); i++) {
                titles[i] = apps.get(i).getTitle();
                checked[i] = true;
            }
            new AlertDialog.Builder(activity)
                    .setTitle("装机必备")
                    .setMultiChoiceItems(titles, checked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            checked[which] = isChecked;
                        }
                    })
                    .setPositiveButton("一键下载", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Example: with three apps and the second unticked, downloads start
                            // for the first and third, in list order.
                            for (int i = 0; i < apps.size(); i++) {
                                if (checked[i]) {
                                    DownloadManager.getInstance().startDownload(activity, apps.get(i), null);
                                }
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            // No popup this time; it is asked for again on the next start.
        }
    }
}
