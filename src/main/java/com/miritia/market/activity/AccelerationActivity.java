/*
 * Lists the user apps that are running with the private memory each one uses, lets the user check
 * or uncheck them, and ends the checked ones with one tap. onCreate reads total and free memory,
 * then LoadProcessesTask builds the list off the main thread and fills the adapter. A tap on the
 * one-key button starts KillProcessesTask, which walks the adapter, ends each checked process and
 * pauses between them. After each one it sends a message that AccelerationHandler uses, on the
 * main thread, to collapse that process's row through CollapseAnimation. When the walk ends,
 * onKillFinished removes the ended entries, restores row heights and shows how much memory was
 * freed.
 */
package com.miritia.market.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.coustomview.CleanupProgressBar;
import com.miritia.market.ctrl.SizeFormatter;
import com.miritia.market.ctrl.TaskExecutor;
import com.miritia.market.model.BaseListAdapter;
import com.miritia.market.model.member.ProcessInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AccelerationActivity extends BaseActivity {

    /**
     * Opens this screen from the given activity with an explicit intent and no extras, so onCreate
     * gathers everything it shows by itself.
     */
    static public void start(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, AccelerationActivity.class);
        activity.startActivity(intent);
    }
    /**
     * Message code that KillProcessesTask sends after each ended process; AccelerationHandler
     * ignores any message with a different code.
     */
    private final int progressMessage = 12852;
    CleanupProgressBar progressBar;
    ListView listView;
    ProcessListAdapter adapter;
    Resources resources;
    /**
     * Built in the field initializer and bound to the main looper, so the background kill task can
     * post row-collapse work to the UI thread through it.
     */
    Handler handler = new AccelerationHandler(this);
    private ImageView backButton;
    private TextView titleBackView;
    private LinearLayout finishLayout;
    Button oneKeyButton;
    private LinearLayout loadingLayout;
    ImageView finishImage;
    private TextView finishText;
    private List<ProcessInfo> processes;
    /**
     * Written by KillProcessesTask on its worker thread just before each message, and read by
     * AccelerationHandler on the main thread to find the row to collapse.
     */
    ProcessInfo currentProcess;
    /**
     * Both values are bytes and are read once in initContent, so every later percentage is taken
     * against these two snapshots.
     */
    private long availMemory, totalMemory;
    private Drawable finishDrawable;
    Drawable spinnerDrawable;
    int scanCount = 0;
    int cleanedCount = 0;
    /**
     * True from the one-key tap until onKillFinished; while it is set, row taps are ignored so the
     * checked set cannot change under the walking task.
     */
    boolean cleaning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accelerate);
        initViews();
        // Views must be looked up first because initContent wires listeners and the adapter onto
        // them.
        initContent();
    }

    void initViews() {
        backButton = (ImageView) findViewById(R.id.accelerate_back);
        titleBackView = (TextView) findViewById(R.id.accelerate_title_back);
        finishLayout = (LinearLayout) findViewById(R.id.accelerate_finish);
        finishImage = (ImageView) findViewById(R.id.accelerate_finish_img);
        finishText = (TextView) findViewById(R.id.accelerate_finish_text);
        progressBar = (CleanupProgressBar) findViewById(R.id.accelerate_progressBar);
        listView = (ListView) findViewById(R.id.accelerate_listView);
        loadingLayout = (LinearLayout) findViewById(R.id.accelerate_newsloading);
        oneKeyButton = (Button) findViewById(R.id.accelerate_oneKey);
        progressBar.setTexttitle("已用内存");
    }

    void initContent() {
        // Read before the task starts because loadRunningProcesses divides by totalMemory for its
        // running percentage.
        totalMemory = readTotalMemory();
        availMemory = readAvailableMemory();
        LoadProcessesTask task = new LoadProcessesTask();
        resources = getResources();
        finishDrawable = resources.getDrawable(R.drawable.icon_cleaunp_finish);
        spinnerDrawable = resources.getDrawable(R.drawable.dialog_style_icon_anticlockwise);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The task's onPostExecute is posted to the main thread, which is still inside
            // onCreate here, so the adapter and drawables set below exist before
            // applyLoadedProcesses uses them.
            TaskExecutor.execute(task, new Void[0]);
        } else {
            task.execute();
        }
        //获取屏幕的宽度和高度
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        adapter = new ProcessListAdapter(context);
        listView.setAdapter(adapter);
        backButton.setOnClickListener(new BackClickListener3(this));
        titleBackView.setOnClickListener(new TitleBackClickListener(this));
        oneKeyButton.setOnClickListener(new OneKeyClickListener(this));
        listView.setOnItemClickListener(new ItemClickListener2(this));
    }

    class ProcessListAdapter extends BaseListAdapter<ProcessInfo> {
        public ProcessListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated only when the list has none to recycle; recycled rows reuse
            // the holder stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.cleanup_listview_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.cleanup_item_icon);
                holder.title = (TextView) convertView.findViewById(R.id.cleanup_item_title);
                holder.size = (TextView) convertView.findViewById(R.id.cleanup_item_size);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cleanup_cache_checkbox);
                holder.container = (LinearLayout) convertView.findViewById(R.id.cleanup_linear);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.checkBox.setVisibility(View.VISIBLE);
            ProcessInfo item = getItem(position);
            // Check state comes from the model and not from the view, so a recycled row always
            // shows its own item's state.
            holder.checkBox.setChecked(item.getSelected());
            holder.icon.setImageDrawable(item.getIcon());
            holder.title.setText(item.getAppname());
            holder.size.setText(SizeFormatter.formatSize(item.getMemsize()));
            // The pid tag on the container lets AccelerationHandler find this row with
            // findViewWithTag, which matches tags by equals.
            holder.container.setTag(item.getPid());
            return convertView;
        }
    }

    /**
     * 获取正在运行的进程列表
     */
    public List<ProcessInfo> loadRunningProcesses() {
        // Builds one ProcessInfo per running process and keeps only user apps other than this one,
        // with icon, label and private dirty memory filled in.
        PackageManager pm = this.getPackageManager();
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo
                > procList = am.getRunningAppProcesses();
        List<ProcessInfo> appList = new ArrayList<ProcessInfo>();
        long mem = 0;
        for (ActivityManager.RunningAppProcessInfo appProcInfo : procList) {
            ProcessInfo item = new ProcessInfo();
            int pid = appProcInfo.pid;
            item.setPid(pid);
            String processName = appProcInfo.processName;
            item.setPackname(processName);

            // 占用的内存
            android.os.Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(new int[] {pid});

            // getTotalPrivateDirty reports kilobytes, so it is scaled to bytes; for example, 20480
            // kB becomes 20971520 bytes.
            long mempro = memoryInfo[0].getTotalPrivateDirty() * 1024;
            // The running sum counts every process seen, including ones filtered out below, so the
            // percentage shown while loading covers all of them.
            mem += mempro;
            progressBar.setTextProgress(formatPercent(totalMemory, mem));
            item.setMemsize(mempro);

            // Every entry starts checked, so the one-key button ends them all unless the user
            // unchecks some.
            item.setSelected(true);

            try {
                // The process name is looked up as a package name; a name that is not one throws,
                // and the catch drops that process from the list.
                ApplicationInfo appInfo = pm.getApplicationInfo(processName, 0);
                item.setIcon(appInfo.loadIcon(pm));
                item.setAppname(appInfo.loadLabel(pm).toString());
                //过滤本应用的进程显示
                if (isUserApp(appInfo) && !processName.equals(context.getPackageName())) {
                    appList.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return appList;
    }


    /**
     * Returns true for a system app that has been updated or for any non-system app; a system app
     * that has never been updated returns false.
     */
    public boolean isUserApp(ApplicationInfo ai) {
        //更新过的系统程序或非系统程序视为用户程序
        return (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                ||
                (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    private void animateRemove(final View v, final ProcessInfo processInfo) {
        animateCollapse(v, new RemoveAnimationListener(this, processInfo));
    }

    private void animateCollapse(final View v, final Animation.AnimationListener listener) {
        // Uses the height from the last layout pass as the starting point that CollapseAnimation
        // shrinks to zero.
        int origHeight = v.getMeasuredHeight();

        Animation anim = new CollapseAnimation(this, v, origHeight);
        if (listener != null) {
            anim.setAnimationListener(listener);
        }
        // The 350 ms duration matches the sleep in KillProcessesTask, so each collapse can finish
        // before the next row starts.
        anim.setDuration(350);
        v.startAnimation(anim);
    }

    class KillProcessesTask extends AsyncTask<Void, Object, List<File>> {
        /**
         * Sum, in bytes, of the memsize of each ended process; it starts at 0 for each new task.
         */
        long killedMemory;

        @Override
        protected List<File> doInBackground(Void... params) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Walks by index over the full list; entries are only removed afterwards, in
            // removeEndedProcesses, so indexes stay stable during the walk.
            for (int i = 0; i < adapter.getList().size(); i++) {
                ProcessInfo item = adapter.getItem(i);
                if (!item.getSelected()) {
                    continue;
                }
                currentProcess = item;
                am.killBackgroundProcesses(item.getPackname());
                killedMemory += item.getMemsize();
                // Used memory is shown as total minus free minus freed; for example, 4 GB total, 1
                // GB free and 0.5 GB freed gives 2.5 / 4, which displays as 63%.
                progressBar.setTextProgress(formatPercent(totalMemory, totalMemory - availMemory - killedMemory));
                handler.sendEmptyMessage(progressMessage);
                try {
                    // Spaces the processes out so the handler has time to collapse one row before
                    // currentProcess moves on to the next.
                    Thread.sleep(350);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<File> result) {
            onKillFinished(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onKillFinished(List<File> result) {
            super.onPostExecute(result);
            finishLayout.setVisibility(View.VISIBLE);
            // Runs after the walk, on the main thread, so the checked entries leave the list only
            // once every row animation has been started.
            removeEndedProcesses();
            cleaning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // The animator runs from 0.2 to 1.0 over 500 ms; FinishAnimatorUpdateListener
                // applies each value as the image scale.
                ObjectAnimator anim = ObjectAnimator.ofFloat(finishImage, "dummy", 0.2f, 1.0f).setDuration(500);
                anim.start();
                anim.addUpdateListener(new FinishAnimatorUpdateListener(this));
            }

            // Shows the freed memory as a share of the total, for example 0.5 GB of 4 GB gives
            // 13%.
            finishText.setText("手机成功提速" + formatPercent(totalMemory, killedMemory));
        }
    }

    class LoadProcessesTask extends AsyncTask<Void, Object, List<ProcessInfo>> {
        @Override
        protected List<ProcessInfo> doInBackground(Void... params) {
            return loadProcesses(params);
        }

        @Override
        protected void onPostExecute(List<ProcessInfo> result) {
            applyLoadedProcesses(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected List<ProcessInfo> loadProcesses(Void... params) {
            // Also stores the list in the field that applyLoadedProcesses hands to the adapter.
            processes = loadRunningProcesses();
            return processes;
        }

        protected void applyLoadedProcesses(List<ProcessInfo> result) {
            super.onPostExecute(result);
            // Replaces the loading-time percentage with total minus free; for example, 4 GB total
            // and 1 GB free gives 75%.
            progressBar.setTextProgress(formatPercent(totalMemory, totalMemory - availMemory));
            loadingLayout.setVisibility(LinearLayout.GONE);
            // The button shows how many entries are listed, and all of them start checked.
            oneKeyButton.setText("一键清理(" + result.size() + "个)");
            adapter.setList(processes);
            // The finish drawable takes over the current indeterminate drawable's bounds so it
            // draws in the same place.
            finishDrawable.setBounds(progressBar.getIndeterminateDrawable().getBounds());
            progressBar.setIndeterminateDrawable(finishDrawable);
        }
    }

    private long readTotalMemory() {
        long memory = 0;

        try {
            FileReader localFileReader = new FileReader("/proc/meminfo");
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
            // The first line of /proc/meminfo has the form "MemTotal: <number> kB", so after
            // splitting on whitespace index 1 holds the number of kilobytes.
            String[] totalInfo = localBufferedReader.readLine().split("\\s+");
            // For example, 3891256 kB becomes 3984646144 bytes.
            memory = ((long) Integer.valueOf(totalInfo[1]) * 1024);
            localBufferedReader.close();
        } catch (IOException e) {
        }
        // Stays 0 when the file cannot be read.
        return memory;
    }

    /**
     * Divides used by total and formats the result as a whole percent; for example, 1 GB of 4 GB
     * gives 0.25, which formats as "25%".
     */
    public String formatPercent(long totalmem, long usedmem) {
        DecimalFormat df = new DecimalFormat("0%");
        double usedpercent = (double) usedmem / totalmem;
        // Any share under one percent is raised to 0.01, so 10 MB of 4 GB (0.0025) displays as
        // "1%" and never as "0%".
        if (usedpercent < 0.01) {
            usedpercent = 0.01;
        }
        return df.format(usedpercent);
    }

    private long readAvailableMemory() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    class ViewHolder {
        ImageView icon;
        TextView title;
        TextView size;
        CheckBox checkBox;
        LinearLayout container;
    }

    /**
     * Collapses the row of the process just ended (its row is tagged with its pid). The list keeps
     * it while KillProcessesTask walks it by index; removeEndedProcesses takes it out after.
     */
    class AccelerationHandler extends Handler {
        AccelerationHandler(AccelerationActivity activity) {
            super(android.os.Looper.getMainLooper());
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // Skips messages with another code, and skips the case where no process has been ended
            // yet.
            if (msg.what != progressMessage || currentProcess == null) {
                return;
            }
            // Returns null when the row is scrolled off screen; that process then gets no
            // animation but still leaves the list at the end.
            View row = listView.findViewWithTag(currentProcess.getPid());
            if (row != null) {
                animateRemove(row, currentProcess);
            }
        }
    }

    /** Once the walk is over: the ended (checked) processes leave the list and the rows get their height back. */
    void removeEndedProcesses() {
        // Only unchecked entries are kept, because every checked entry was ended during the walk.
        List<ProcessInfo> left = new ArrayList<ProcessInfo>();
        for (ProcessInfo p : adapter.getList()) {
            if (!p.getSelected()) {
                left.add(p);
            }
        }
        // Recycled rows may still be at height 0 from CollapseAnimation, so each visible container
        // drops its animation and goes back to WRAP_CONTENT before the new list binds to it.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i).findViewById(R.id.cleanup_linear);
            row.clearAnimation();
            ViewGroup.LayoutParams lp = row.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            row.setLayoutParams(lp);
        }
        adapter.setList(left);
    }

    /** Keeps the row collapsed once its animation ends, until its process leaves the list. */
    class RemoveAnimationListener implements Animation.AnimationListener {
        /**
         * All three callbacks are empty, so the row keeps whatever height the last animation frame
         * gave it.
         */
        RemoveAnimationListener(AccelerationActivity activity, ProcessInfo processInfo) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
    }

    /** Shrinks a row from its height to nothing. */
    class CollapseAnimation extends Animation {
        private final View view;
        private final int origHeight;

        CollapseAnimation(AccelerationActivity activity, View view, int origHeight) {
            this.view = view;
            this.origHeight = origHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, android.view.animation.Transformation t) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                // Height falls linearly; for example, a 120 px row is 60 px at time 0.5 and 0 px
                // at time 1.0.
                lp.height = origHeight - (int) (origHeight * interpolatedTime);
                view.requestLayout();
            }
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework that the animation changes layout bounds, since each frame sets
            // a new height.
            return true;
        }
    }

    class BackClickListener3 implements View.OnClickListener {
        BackClickListener3(AccelerationActivity activity) {
        }

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    class TitleBackClickListener implements View.OnClickListener {
        TitleBackClickListener(AccelerationActivity activity) {
        }

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /** Ends the checked processes. */
    class OneKeyClickListener implements View.OnClickListener {
        OneKeyClickListener(AccelerationActivity activity) {
        }

        @Override
        public void onClick(View v) {
            // Blocks a second tap from starting another kill task while this one is walking the
            // list.
            oneKeyButton.setClickable(false);
            cleaning = true;
            oneKeyButton.setText("正在清理");
            // Swaps the finish drawable set after loading back to the spinner for the duration of
            // the cleaning.
            progressBar.setIndeterminateDrawable(spinnerDrawable);
            TaskExecutor.execute(new KillProcessesTask(), new Void[0]);
        }
    }

    /** A tap on a row checks or unchecks its process; the button counts the checked ones. */
    class ItemClickListener2 implements android.widget.AdapterView.OnItemClickListener {
        ItemClickListener2(AccelerationActivity activity) {
        }

        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            // Subtracts any header rows so the position maps to an adapter index.
            ProcessInfo item = adapter.getItem(position - listView.getHeaderViewsCount());
            // Ignored while cleaning runs, so the walking task sees a fixed selection.
            if (item == null || cleaning) {
                return;
            }
            item.setSelected(!item.getSelected());
            adapter.notifyDataSetChanged();
            // Recounts over the whole list rather than adjusting by one, so the button text always
            // matches the checked entries.
            int selected = 0;
            for (ProcessInfo p : adapter.getList()) {
                if (p.getSelected()) {
                    selected++;
                }
            }
            oneKeyButton.setText("一键清理(" + selected + "个)");
        }
    }

    /** Grows the done picture from 0.2 to full size. */
    class FinishAnimatorUpdateListener implements android.animation.ValueAnimator.AnimatorUpdateListener {
        FinishAnimatorUpdateListener(KillProcessesTask task) {
        }

        @Override
        public void onAnimationUpdate(android.animation.ValueAnimator animation) {
            // Each frame's value, from 0.2 to 1.0, is applied to both axes, so the image grows
            // evenly.
            float scale = (Float) animation.getAnimatedValue();
            finishImage.setScaleX(scale);
            finishImage.setScaleY(scale);
        }
    }
}
