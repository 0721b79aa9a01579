/*
 * Scans for three kinds of junk at once and then removes it on request. The three scans run as
 * separate background tasks: app cache sizes through a hidden PackageManager call, .apk files on
 * external storage, and the memory of running user-installed apps. Each task posts messages to a
 * main-looper handler as it finds items, and the handler refreshes that kind's label and the
 * shared totalSize. The task that finishes last enables the clean-up button. Pressing it asks the
 * system to free caches, then runs CleanupTask, which deletes the found .apk files, kills the
 * found processes and counts the shown total down.
 */
package com.miritia.market.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.coustomview.CleanupProgressBar;
import com.miritia.market.ctrl.SizeFormatter;
import com.miritia.market.ctrl.TaskExecutor;
import com.miritia.market.model.BaseListAdapter;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.ProcessInfo;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CleanupActivity extends BaseActivity {

	/**
	 * Launches the screen from the given activity with an explicit intent and no extras.
	 */
	public static void start(Activity activity){
		Intent intent=new Intent();
		intent.setClass(activity, CleanupActivity.class);
		activity.startActivity(intent);
	}
	
	private TextView titleBack;
	CleanupProgressBar progressBar;
	TextView memoryText;
	TextView installText;
	private TextView uninstallText;
	TextView cacheText;
	private Button cleanupButton;
	private LinearLayout finishLayout;
	private LinearLayout cacheLayout;
	private TextView finishText;
	ImageView finishImage;
	private PackageManager packageManager;
	private Resources resources;
	private Drawable doneIcon;
	Drawable anticlockwiseIcon;

	ListView listView;
	ProcessAdapter adapter;
	/**
	 * Each of the three flags is set true in its own task's onPostExecute on the main thread, and
	 * the button is enabled only once all three are true.
	 */
	boolean cacheScanDone;
	boolean processScanDone;
	boolean apkScanDone;
	long processMemoryTotal;

	/**
	 * Message codes read by CleanupHandler; each one names which label to refresh, so they must
	 * stay distinct from one another.
	 */
	private final int MSG_CACHE_ITEM = 0x3230;
	private final int MSG_CACHE_DONE = 0x322f;
	private final int MSG_APK_FOUND = 0x3232;
	private final int MSG_PROCESS_FOUND = 0x3233;
	private ArrayList<NavAppInfo> installedApps = new ArrayList<NavAppInfo>();
	ArrayList<NavAppInfo> cacheApps = new ArrayList<NavAppInfo>();
	boolean scanning = false;
	long pendingBytes = 0;
	/**
	 * Counts size callbacks, whether or not the cache was big enough to list; MSG_CACHE_DONE is
	 * sent when it equals the number of installed apps.
	 */
	int measuredCount = 0;
	/**
	 * Sum in bytes of listed caches, found .apk files and process memory; it is added to from
	 * several threads, each time under the activity's monitor.
	 */
	long totalSize;
	long cacheTotal = 0;
	/**
	 * Created on the cache task's thread and counted down on binder callback threads, hence
	 * volatile.
	 */
	volatile CountDownLatch cacheLatch;
	Handler handler = new CleanupHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cleanup);
		bindViews();
		loadData();
	}

	private void bindViews() {
		progressBar = (CleanupProgressBar) findViewById(R.id.cleanup_progressBar);
		memoryText = (TextView) findViewById(R.id.memory_garbage);// 内存垃圾
		installText = (TextView) findViewById(R.id.installation_cleanup);// 安装包残留
		uninstallText = (TextView) findViewById(R.id.uninstall_remain);// 卸载残留
		cacheText = (TextView) findViewById(R.id.cache_garbage);// 缓存垃圾
		cleanupButton = (Button) findViewById(R.id.cleanup_btn);
		titleBack = (TextView) findViewById(R.id.cleanup_title_back);
		finishLayout = (LinearLayout) findViewById(R.id.cleanup_finish);
		listView = (ListView) findViewById(R.id.cleanup_listview);
		cacheLayout = (LinearLayout) findViewById(R.id.cleanup_cache_linear);
		cacheImage = (ImageView) findViewById(R.id.cleanup_cache_img);
		finishText = (TextView) findViewById(R.id.clenup_finish_text);
		finishImage = (ImageView) findViewById(R.id.cleaunp_finish_img);
	}

	void loadData() {
		packageManager = getPackageManager();
		resources = getResources();
		doneIcon = resources.getDrawable(R.drawable.icon_cleaunp_finish);
		anticlockwiseIcon = resources.getDrawable(R.drawable.dialog_style_icon_anticlockwise);
		CacheMeasureTask cacheMeasureTask = new CacheMeasureTask();
		ApkScanTask apkScanTask = new ApkScanTask();
		ProcessScanTask processScanTask = new ProcessScanTask();

		// The adapter is set before the tasks start, so a MSG_CACHE_DONE arriving early still
		// finds it.
		adapter = new ProcessAdapter(context);
		listView.setAdapter(adapter);

		progressBar.setTexttitle("垃圾总量");
		cleanupButton.setText("正在扫描");
		cleanupButton.setClickable(false);
		// From API 11 the tasks go through TaskExecutor; older platforms start them with plain
		// execute().
		if (Build.VERSION.SDK_INT >= 11) {
			TaskExecutor.execute(cacheMeasureTask, new Void[0]);
			TaskExecutor.execute(apkScanTask, new Void[0]);
			TaskExecutor.execute(processScanTask, new Void[0]);
		} else {
			cacheMeasureTask.execute();
			apkScanTask.execute();
			processScanTask.execute();
		}

		// Listeners are attached right away, but the button stays unclickable until every scan
		// ends.
		cleanupButton.setOnClickListener(new CleanupButtonListener(this));
		titleBack.setOnClickListener(new CleanupBackListener(this));
		cacheLayout.setOnClickListener(new CacheListListener(this));
	}

	/**
	 * Requests a size report for each installed app, then blocks its worker thread until one
	 * countdown per app has happened.
	 */
	class CacheMeasureTask extends AsyncTask<Void, Integer, ArrayList<NavAppInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<NavAppInfo> doInBackground(Void... arg0) {
			installedApps = MyApplication.getInstance().getInstalledApps(true);
			cacheScanDone = false;
			// The latch needs exactly one countdown per app: either the callback's or, when the
			// request throws, the catch block's. With 40 apps of which 2 throw, 38 callbacks plus
			// 2 catches release await().
			cacheLatch = new CountDownLatch(installedApps.size());
			for (NavAppInfo info : installedApps) {
				try {
					measureCache(info);
					if (info == null)
						cacheLatch.countDown();
				} catch (Exception e) {
					e.printStackTrace();
					cacheLatch.countDown();
				}
			}
			try {
				cacheLatch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return installedApps;
		}

		@Override
		protected void onPostExecute(ArrayList<NavAppInfo> installedApps) {
			super.onPostExecute(installedApps);
			cacheScanDone = true;
			// A cacheTotal of 0 means no app's cache passed the size threshold.
			if (cacheTotal == 0) {
				cacheText.setText("无");
			}
			// Whichever task finishes last sees the other two flags set, enables the button and
			// swaps the spinner for the done icon, reusing the old drawable's bounds so the icon
			// sits in the same place.
			if (apkScanDone && processScanDone) {
				cleanupButton.setClickable(true);
				cleanupButton
						.setText("一键清理");
				doneIcon.setBounds(progressBar.getIndeterminateDrawable()
						.getBounds());
				progressBar.setIndeterminateDrawable(doneIcon);
			}
		}

	}

	/**
	 * getPackageSizeInfo is reached by reflection, and its result arrives later on a
	 * PkgSizeObserver. A null app is skipped, and a failure is rethrown so the caller can count
	 * the latch down in its place.
	 */
	public void measureCache(NavAppInfo appInfo) throws Exception {
		if (appInfo != null) {
			try {
				Method method = packageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
				method.invoke(packageManager, appInfo.packageString, new PkgSizeObserver());
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Callbacks are matched to installedApps by package name. The arrival count relies on one
	 * callback per app.
	 */
	public class PkgSizeObserver extends IPackageStatsObserver.Stub {

		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
			// Only caches over 12288 bytes are added to the totals and listed; smaller ones still
			// count as measured below.
			long cacheSize = pStats.cacheSize;
			// Locks the activity, the same monitor findFiles and getRunningProcesses use for
			// totalSize.
			synchronized (CleanupActivity.this) {
				if (cacheSize > 12288) {
					handler.sendEmptyMessage(MSG_CACHE_ITEM);
					totalSize += cacheSize;
					cacheTotal += cacheSize;
					for (NavAppInfo app : installedApps) {
						if (pStats.packageName.equals(app.packageString)) {
							app.cachesize = cacheSize;
							cacheApps.add(app);
							break;
						}
					}
				}
				measuredCount++;
				// The last callback to arrive triggers display of the cache list.
				if (installedApps.size() == measuredCount) {
					handler.sendEmptyMessage(MSG_CACHE_DONE);
				}
			}
			// Counted down outside the lock; once all apps have reported, this releases the await
			// in CacheMeasureTask.
			cacheLatch.countDown();
		}
	}

	// Requests almost the whole data partition so the system frees app caches
	public void freeStorage() {
		try {
			// Asks the system, through the hidden freeStorageAndNotify, to free enough room that
			// total storage minus one byte is available. Caches are freed to try to reach that,
			// and the outcome goes to StorageFreedObserver. Reflection errors are only printed,
			// and the clean-up goes on regardless.
			Method method = packageManager.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);
			method.invoke(packageManager, getTotalStorage() - 1, new StorageFreedObserver(this));
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Size of the data partition in bytes, block count times block size; for example 1,000,000
	 * blocks of 4096 bytes gives 4,096,000,000. blockSize is a long, so the product is computed in
	 * long.
	 */
	private long getTotalStorage() {
		String path = Environment.getDataDirectory().getPath();
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		return stat.getBlockCount() * blockSize;
	}

	/**
	 * Grows across every recursive findFiles call; each call returns this same list.
	 */
	private List<File> apkFiles = new ArrayList<File>();
	long apkTotal = 0;

	/**
	 * Walks the directory depth-first. A file whose path ends in the extension is recorded, its
	 * size is added to apkTotal and totalSize, and the handler is told. Subdirectories are entered
	 * unless their path holds "/." or the app's own directory. A directory that cannot be listed
	 * yields nothing.
	 */
	public List<File> findFiles(String path, String extension, boolean folder) {
		File[] f = new File(path).listFiles();
		if (f != null)
			for (int i = 0; i < f.length; i++)
				if (f[i].isFile()) {
					// A case-sensitive suffix match on the full path: "/sdcard/a.apk" ends in
					// ".apk" and is taken, while "A.APK" is not.
					if (f[i].getPath().substring(f[i].getPath().length() - extension.length()).equals(extension)) {
						apkFiles.add(f[i]);
						apkTotal += f[i].length();
						synchronized (this) {
							totalSize += f[i].length();
						}
						handler.sendEmptyMessage(MSG_APK_FOUND);
					}
					// With folder false, the loop stops at the first file of each directory,
					// whether or not it matched.
					if (!folder)
						break;
				} else if (f[i].isDirectory() && f[i].getPath().indexOf("/.") == -1 && !f[i].getPath().contains(MyApplication.getInstance().getAppDirPath()))
					findFiles(f[i].getPath(), extension, folder);

		return apkFiles;
	}

	class ApkScanTask extends AsyncTask<Void, Integer, List<File>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<File> doInBackground(Void... arg0) {
			apkScanDone = false;
			// Starts at the external storage root with folder true, so every file of every
			// directory is checked.
			apkFiles = findFiles(Environment.getExternalStorageDirectory() + "/", ".apk", true);
			return apkFiles;
		}

		@Override
		protected void onPostExecute(List<File> result) {
			super.onPostExecute(result);
			if (result.size() == 0)
				installText.setText("无");
			apkScanDone = true;
			if (processScanDone && cacheScanDone) {
				cleanupButton.setClickable(true);
				cleanupButton
						.setText("一键清理");
				doneIcon.setBounds(progressBar.getIndeterminateDrawable()
						.getBounds());
				progressBar.setIndeterminateDrawable(doneIcon);
			}
		}
	}

	private List<ProcessInfo> processes;

	/**
	 * Builds the list of running processes that belong to user-installed apps and sums their
	 * memory, resetting the sum first. Memory is total private dirty in KB times 1024, so 2048 KB
	 * becomes 2,097,152 bytes. The list is later used by CleanupTask to kill each one.
	 */
	public List<ProcessInfo> getRunningProcesses() {
		processMemoryTotal = 0;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
		List<ProcessInfo> gridItems = new ArrayList<ProcessInfo>();
		for (ActivityManager.RunningAppProcessInfo appProcInfo : procList) {
			ProcessInfo item = new ProcessInfo();
			int pid = appProcInfo.pid;
			item.setPid(pid);
			String processName = appProcInfo.processName;
			item.setPackname(processName);
			Debug.MemoryInfo[] myMiArray = am.getProcessMemoryInfo(new int[] { pid });
			Debug.MemoryInfo myMi = myMiArray[0];
			long memSize = myMi.getTotalPrivateDirty() * 1024;
			item.setMemsize(memSize);
			try {
				PackageManager pm = packageManager;
				// The process name is looked up as a package name. A process whose name matches no
				// package throws here, and the catch skips it.
				ApplicationInfo appInfo = pm.getApplicationInfo(processName, 0);
				item.setIcon(appInfo.loadIcon(pm));
				item.setAppname(appInfo.loadLabel(pm).toString());
				boolean result = isUserInstalled(appInfo);
				if (result) {
					gridItems.add(item);
					processMemoryTotal += memSize;
					synchronized (this) {
						totalSize += memSize;
					}
					handler.sendEmptyMessage(MSG_PROCESS_FOUND);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return gridItems;
	}

	class ProcessScanTask extends AsyncTask<Void, Integer, List<ProcessInfo>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<ProcessInfo> doInBackground(Void... arg0) {
			processScanDone = false;
			processes = getRunningProcesses();
			return processes;
		}

		@Override
		protected void onPostExecute(List<ProcessInfo> result) {
			super.onPostExecute(result);
			if (result.size() == 0)
				memoryText.setText("无");
			processScanDone = true;
			if (apkScanDone && cacheScanDone) {
				cleanupButton.setClickable(true);
				cleanupButton
						.setText("一键清理");
				doneIcon.setBounds(progressBar.getIndeterminateDrawable().getBounds());
				progressBar.setIndeterminateDrawable(doneIcon);
			}
		}
	}

	// Updated system apps or apps that are not system apps
	public boolean isUserInstalled(ApplicationInfo app) {
		return (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 || (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
	}

	public void refresh() {
	}

	ImageView cacheImage;

	/**
	 * Shows the apps with a listed cache, with icon, title and cache size; it is filled by
	 * MSG_CACHE_DONE.
	 */
	class ProcessAdapter extends BaseListAdapter<NavAppInfo> {

		public ProcessAdapter(Context context) {
			super(context);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no view to recycle; a recycled row brings
			// its holder in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.cleanup_listview_item, null);

				holder.iconView = (ImageView) convertView.findViewById(R.id.cleanup_item_icon);
				holder.titleView = (TextView) convertView.findViewById(R.id.cleanup_item_title);
				holder.sizeView = (TextView) convertView.findViewById(R.id.cleanup_item_size);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.cleanup_cache_checkbox);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			NavAppInfo appInfo=getItem(position);
			holder.iconView.setImageDrawable(appInfo.iconDrawable);
			holder.titleView.setText(appInfo.titleString);
			holder.sizeView.setText(SizeFormatter.formatSize(appInfo.cachesize));
			return convertView;
		}
	}
	class ViewHolder{
		ImageView iconView;
		TextView titleView;
		TextView sizeView;
		CheckBox checkBox;
	}
	/**
	 * Subtracts each listed cache, each deleted .apk and each killed process from the scanned
	 * total, pausing 350 ms per item so the shown number visibly counts down. With 10 MB found as
	 * a 3 MB cache, a 5 MB file and 2 MB of memory, it shows 7 MB, then 2 MB, then 0. Caches are
	 * only counted here; freeStorage frees them.
	 */
	class CleanupTask extends AsyncTask<Void, Integer, List<File>> {
		long processMemory;
		long remainingBytes;
		long cacheSize;
		long fileSize;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<File> doInBackground(Void... arg0) {
			remainingBytes = totalSize;
			for (NavAppInfo app : cacheApps) {
				cacheSize = app.cachesize;
				remainingBytes -= cacheSize;
				progressBar.setTextProgress(SizeFormatter.formatSize(remainingBytes));
				try {
					Thread.sleep(350);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			for (File file : apkFiles) {
				fileSize = file.length();
				// The file's size is read before deletion and subtracted whether or not delete()
				// succeeds.
				file.delete();
				remainingBytes -= fileSize;
				progressBar.setTextProgress(SizeFormatter.formatSize(remainingBytes));
				try {
					Thread.sleep(350);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for (ProcessInfo pi : processes) {
				processMemory = pi.getMemsize();
				// The process name stored as packname is passed as the package whose background
				// processes to kill.
				am.killBackgroundProcesses(pi.getPackname());
				remainingBytes -= processMemory;
				progressBar.setTextProgress(SizeFormatter.formatSize(remainingBytes));
				try {
					Thread.sleep(350);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			processes.clear();
			return null;
		}

		@Override
		protected void onPostExecute(List<File> result) {
			super.onPostExecute(result);
			cacheText.setText("清理完成");
			installText.setText("清理完成");
			memoryText.setText("清理完成");
			finishLayout.setVisibility(View.VISIBLE);

			if (Build.VERSION.SDK_INT >= 14) {
				ObjectAnimator animator = ObjectAnimator.ofFloat(finishImage, "Scale", 0.2f, 1).setDuration(500);
				animator.start();
				animator.addUpdateListener(new FinishAnimatorListener(this));
			}
			// totalSize is never decreased, so it still holds the scanned sum to report.
			finishText.setText("成功清理垃圾" + SizeFormatter.formatSize(totalSize));
		}
	}

	/** Shows each scan's running total as its items are found, and the cache list once measured. */
	class CleanupHandler extends Handler {
		/**
		 * Bound to the main looper, so handleMessage touches views on the UI thread even though
		 * messages come from task and binder threads.
		 */
		CleanupHandler(CleanupActivity activity) {
			super(android.os.Looper.getMainLooper());
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_CACHE_ITEM:
				cacheText.setText(SizeFormatter.formatSize(cacheTotal));
				break;
			case MSG_CACHE_DONE:
				adapter.setList(cacheApps);
				break;
			case MSG_APK_FOUND:
				installText.setText(SizeFormatter.formatSize(apkTotal));
				break;
			case MSG_PROCESS_FOUND:
				memoryText.setText(SizeFormatter.formatSize(processMemoryTotal));
				break;
			// Unknown codes return before the overall total is refreshed.
			default:
				return;
			}
			// Every known message also refreshes the overall total in the middle of the progress
			// bar.
			progressBar.setTextProgress(SizeFormatter.formatSize(totalSize));
		}
	}

	/** One-key clean-up: the system frees the app caches, CleanupTask removes the rest. */
	class CleanupButtonListener implements View.OnClickListener {
		CleanupButtonListener(CleanupActivity activity) {
		}

		@Override
		public void onClick(View v) {
			// Disabled at once so a second press cannot start another clean-up.
			cleanupButton.setClickable(false);
			cleanupButton.setText("正在清理");
			progressBar.setIndeterminateDrawable(anticlockwiseIcon);
			// Cache freeing is requested first and runs asynchronously, reporting to
			// StorageFreedObserver; CleanupTask starts without waiting for it.
			freeStorage();
			TaskExecutor.execute(new CleanupTask(), new Void[0]);
		}
	}

	class CleanupBackListener implements View.OnClickListener {
		CleanupBackListener(CleanupActivity activity) {
		}

		@Override
		public void onClick(View v) {
			finish();
		}
	}

	/** The cache row opens and closes the list of apps with a cache. */
	class CacheListListener implements View.OnClickListener {
		CacheListListener(CleanupActivity activity) {
		}

		@Override
		public void onClick(View v) {
			// The list is shown if it is now hidden or gone, and hidden otherwise; the arrow image
			// follows.
			boolean open = listView.getVisibility() != View.VISIBLE;
			listView.setVisibility(open ? View.VISIBLE : View.GONE);
			cacheImage.setImageResource(open ? R.drawable.manage_download_up : R.drawable.manage_download_down);
		}
	}

	/** Told when the system has freed the caches. */
	class StorageFreedObserver extends IPackageDataObserver.Stub {
		StorageFreedObserver(CleanupActivity activity) {
		}

		@Override
		public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
			// Only logs the outcome; the screen does not wait on this.
			android.util.Log.i("CleanupActivity", "caches freed: " + succeeded);
		}
	}

	/** Grows the done picture from 0.2 to full size. */
	class FinishAnimatorListener implements android.animation.ValueAnimator.AnimatorUpdateListener {
		FinishAnimatorListener(CleanupTask task) {
		}

		@Override
		public void onAnimationUpdate(android.animation.ValueAnimator animation) {
			// Each frame's value, from 0.2 up to 1, is applied to both axes alike.
			float scale = (Float) animation.getAnimatedValue();
			finishImage.setScaleX(scale);
			finishImage.setScaleY(scale);
		}
	}
}
