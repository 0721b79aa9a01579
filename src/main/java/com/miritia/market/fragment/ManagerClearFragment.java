/*
 * Shows storage and memory usage as two arc gauges, and opens dialogs for clearing memory,
 * clearing cache and uninstalling apps. Each onResume computes the used percentages and restarts
 * two timers; their tasks raise each gauge one point at a time from 0 to its target, posting every
 * step to the UI thread. The dialog opened last is kept in a static field so that the static
 * handleBackKey can dismiss it. onDestroy cancels both timers and dismisses and forgets that
 * dialog.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.commonlib.bean.StorageInfo;
import com.commonlib.utils.AppLauncher;
import com.commonlib.utils.FormatUtils;
import com.miritia.market.R;
import com.miritia.market.view.circleprogress.ArcProgress;
import com.miritia.market.view.dialog.CacheClearDialog;
import com.miritia.market.view.dialog.RamClearDialog;
import com.miritia.market.view.dialog.ScanDialog;
import com.miritia.market.view.dialog.UninstallDialog;

import java.util.Timer;
import java.util.TimerTask;

public class ManagerClearFragment extends BaseFragment implements View.OnClickListener {


    ArcProgress romProgress, ramProgress;
    TextView sizeText;
    View ramClearButton, cacheButton, appButton;
    /**
     * Summed over internal and external storage when internal info is available; used for the
     * label and the storage percentage.
     */
    long totalSize, freeSize;
    Timer romTimer;
    private Timer ramTimer;

    /**
     * Static so handleBackKey, which has no instance, can reach it; only the dialog opened last is
     * tracked.
     */
    static ScanDialog currentDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLauncher.setStatusBarColor(getActivity(), getResources().getColor(R.color.colorSystemBar));
    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_manager_clear, null);
        initViews(v);

        return v;
    }

    @Override
    public void onActivityCreated(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindClicks();
    }

    private void initViews(View v) {
        romProgress = (ArcProgress) v.findViewById(R.id.manager_clear_romsize);
        ramProgress = (ArcProgress) v.findViewById(R.id.manager_clear_ramsize);
        sizeText = (TextView) v.findViewById(R.id.manager_clear_freetototalsize);
        ramClearButton = v.findViewById(R.id.manager_clear_ramclear);
        cacheButton = v.findViewById(R.id.textView43);
        appButton = v.findViewById(R.id.textView44);

    }

    private void bindClicks() {
        ramClearButton.setOnClickListener(this);
        cacheButton.setOnClickListener(this);
        appButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSizes();
    }

    @Override
    public void onDestroy() {
        if (romTimer != null) {
            romTimer.cancel();
        }
        if (ramTimer != null) {
            ramTimer.cancel();
        }
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            currentDialog = null;
        }
        super.onDestroy();
    }

    private void refreshSizes() {

        // Timers from an earlier resume are cancelled before new ones start, so two tasks never
        // drive the same gauge.
        if (romTimer != null) {
            romTimer.cancel();
        }
        if (ramTimer != null) {
            ramTimer.cancel();
        }
        romTimer = null;
        ramTimer = null;
        romTimer = new Timer();
        ramTimer = new Timer();

        FragmentActivity ac = getActivity();
        StorageInfo inSi = FormatUtils.getInternalStorageInfo();//in
        StorageInfo exSi = FormatUtils.getExternalStorageInfo(context);//ex
        // Example: internal 16 GB total with 4 free plus external 32 total with 28 free gives 48
        // total and 32 free; without internal info only the external figures count.
        if(inSi!=null){
            freeSize = inSi.availableSize + exSi.availableSize;
            totalSize = inSi.totalSize + exSi.totalSize;
        }else{
            freeSize =  exSi.availableSize;
            totalSize = exSi.totalSize;
        }


        // Used share in percent: with the numbers above, (48 - 32) / 48 * 100 = 33.3, which
        // GaugeTask rounds to 33.
        double percent = ((double) (totalSize - freeSize) / (double) totalSize) * 100d;
        sizeText.setText(FormatUtils.formatFileSize(freeSize) + "/" + FormatUtils.formatFileSize(totalSize));
        // Reset to 0 so each resume animates from empty.
        romProgress.setProgress(0);
        // First tick after 50 ms, then one every 20 ms; reaching 33 takes 33 steps, about 0.7 s.
        romTimer.schedule(new RomProgressTask(this, ac, percent), 50l,20l);

        long ramFreeSize = AppLauncher.getAvailableMemory(context);
        long ramTotalSize = AppLauncher.getTotalMemory(context);
        // Same formula for memory: used bytes over total, times 100.
        double ramPerCent = (((double)(ramTotalSize - ramFreeSize))/(double)ramTotalSize)*100d;
        ramProgress.setProgress(0);

        ramTimer.schedule(new RamProgressTask(this,ac,ramPerCent),50l,20l);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.manager_clear_ramclear:
                // Each button creates a new dialog, makes it the tracked one and shows it over the
                // fragment's view.
                currentDialog = RamClearDialog.create(context);
                currentDialog.showAt(getView());

                break;
            case R.id.textView43://清理缓存
                currentDialog = CacheClearDialog.create(context);
                currentDialog.showAt(getView());
                break;
            case R.id.textView44://卸载应用
                currentDialog = UninstallDialog.create(context);
                currentDialog.showAt(getView());
                break;
            default:
                break;
        }
    }


    /**
     * Returns true only for Back while the tracked dialog is showing, after dismissing it; true
     * tells the caller the key was handled.
     */
    public static boolean handleBackKey(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Raises a gauge by one step every tick, on the UI thread, until it shows the percent; then
     * the task ends.
     */
    abstract static class GaugeTask extends TimerTask {
        final ManagerClearFragment fragment;
        final FragmentActivity activity;
        final int target;
        int value;

        GaugeTask(ManagerClearFragment fragment, FragmentActivity activity, double percent) {
            this.fragment = fragment;
            this.activity = activity;
            // Rounded half up: 33.3 gives 33 and 66.5 gives 67.
            this.target = (int) Math.round(percent);
        }

        abstract ArcProgress gauge();

        @Override
        public void run() {
            // A target of 0 cancels on the first tick, so the gauge stays at the 0 set by
            // refreshSizes.
            if (activity == null || value >= target) {
                cancel();
                return;
            }
            value++;
            // Copied into a final local so each UI runnable shows the step it was posted for, even
            // if later ticks raise value before it runs.
            final int shown = value;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gauge().setProgress(shown);
                }
            });
        }
    }

    static class RomProgressTask extends GaugeTask {
        RomProgressTask(ManagerClearFragment fragment, FragmentActivity activity, double percent) {
            super(fragment, activity, percent);
        }

        @Override
        ArcProgress gauge() {
            // Read through the fragment at every UI update rather than stored in the task.
            return fragment.romProgress;
        }
    }

    static class RamProgressTask extends GaugeTask {
        RamProgressTask(ManagerClearFragment fragment, FragmentActivity activity, double percent) {
            super(fragment, activity, percent);
        }

        @Override
        ArcProgress gauge() {
            return fragment.ramProgress;
        }
    }

}
