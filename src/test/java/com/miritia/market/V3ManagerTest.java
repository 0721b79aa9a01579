/*
 * Robolectric tests that drive the market's manager screens from start to finish: the manager
 * screen, two download screens, the update and ignored-update pages, uninstall, clean-up and
 * settings. Each test starts a screen the way the app requests it. A caller activity emits the
 * intent, and follow builds the named activity from that same intent. The test then lays the
 * window out tall and finds list rows by their title text. host resets shared statics before every
 * test and fixes memory and storage at known figures, so the assertions can check exact scores and
 * sizes. Background work is pumped through the V3Engine's waitFor, and stopServices stops it after
 * each test.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.miritia.market.Screens.idle;
import static com.miritia.market.Screens.text;
import static com.miritia.market.Screens.titles;
import static com.miritia.market.V3Engine.homeApp;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.lib.download.DownloadDirectory;
import com.miritia.market.activity.FragmentContainerActivity;
import com.miritia.market.activity.ManagerActivity;
import com.miritia.market.activity.ManagerDLActivity;
import com.miritia.market.activity.ManagerDownloadActivity;
import com.miritia.market.fragment.ManagerClearFragment;
import com.miritia.market.fragment.ManagerNeedUpdateFragment;
import com.miritia.market.fragment.ManagerUpdateIgnoreFragment;
import com.miritia.market.fragment.ManagerSettingFragment;
import com.miritia.market.fragment.ManagerUninstallFragment;
import com.miritia.market.fragment.ManagerUpdateFragment;
import com.miritia.market.io.DAO.AppInfoDao;
import com.miritia.market.io.DAO.NavAppDao;
import com.miritia.market.io.db.AppDownloadDao;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.manager.install.ApkInstallChecker;
import com.miritia.market.manager.setting.AutoInstallConfig;
import com.miritia.market.service.ServiceCenter;
import com.miritia.market.view.circleprogress.ArcProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The newest version's manager: the manager screen (score from the memory in use, ending the
 * running apps, the update count, the tools), the download screens (through the V3 engine), the update
 * pages, uninstall, clean-up and settings, each started as the host (or the screen before it) starts it.
 * The host (Android) is played by the test: the installed apps (those of DownloadManageTest's device),
 * the memory, storage and running processes, the services the app starts, package announcements.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DownloadManageTest.WithInstalledApps.class)
public class V3ManagerTest {
	/** The installed catalogue apps of the device, with the version code each has. */
	private static final String[] INSTALLED = { DownloadManageTest.OLDER_1, DownloadManageTest.SAME, DownloadManageTest.OLDER_2 };
	/**
	 * Bytes in a mebibyte. The memory figures multiply it as longs because 4000 * MB, about 4.19
	 * billion, overflows an int.
	 */
	private static final int MB = 1024 * 1024;

	private Application app;
	/**
	 * JUnit 4 builds a new test instance for each test method, so each test gets its own engine,
	 * which stopServices stops.
	 */
	private final V3Engine engine = new V3Engine();

	/**
	 * Runs before each test. It clears the statics and files that earlier tests leave behind, then
	 * sets the memory and storage figures the assertions compute from.
	 */
	@Before
	public void host() {
		app = RuntimeEnvironment.getApplication();
		// Reports external storage as mounted before anything below asks for the download
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a new device: no downloads yet (the engine and its folder are kept in statics for the whole run)
		ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
		// Only the top-level files are deleted. listFiles returns null when the folder does not
		// exist, and the loop guard allows for that.
		File[] downloaded = new File(DownloadDirectory.getDownloadDir()).listFiles();
		for (int i = 0; downloaded != null && i < downloaded.length; i++) {
			downloaded[i].delete();
		}
		// the start-up scan of the installed apps has run (it holds the application's lock); the
		// newest version's snapshot of them is taken
		com.miritia.market.base.MyApplication.getInstance().getInstalledHashMap();
		NavAppDao.init();
		// Clears earlier toasts so getTextOfLatestToast reflects only what this test shows.
		ShadowToast.reset();
		// AutoInstallConfig is a singleton whose values outlive a test, so both options are reset
		// to off here; the settings test turns delete-after-install on.
		AutoInstallConfig.getInstance().setNotifyAfterDownload(false);
		AutoInstallConfig.getInstance().setDeleteAfterInstall(false);
		// the phone: 4000 MB of memory, 1000 MB free; 64 GB of storage, 16 GB free
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 4000L * MB;
		memory.availMem = 1000L * MB;
		// The shadow returns this info from getMemoryInfo: 3000 MB used of 4000, which is 75% in
		// use.
		shadowOf(activityManager()).setMemoryInfo(memory);
		// ShadowStatFs counts in 4096-byte blocks. 16 Mi blocks give 64 GiB in total, and 4 Mi
		// available blocks give 16 GiB free, so 48 GB is in use.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 16 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024);
		// External storage gets zero blocks, so only the data partition adds to the storage
		// figures.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 0, 0, 0);
	}

	/**
	 * Stops what the engine started, so no background work carries into the next test.
	 */
	@After
	public void stopServices() {
		engine.stop();
	}

	// ------------------------------------------------------------------ the host's part

	private ActivityManager activityManager() {
		return (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/** The screen the app asked to start, started as the host would. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T follow(Intent intent, Class<T> screen) {
		// Fails if the app started nothing, or started a different screen than the one expected.
		assertNotNull(intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T started = Robolectric.buildActivity(screen, intent).setup().get();
		// Runs the tasks the new screen posted while it went through create, start and resume.
		idle();
		return started;
	}

	/** A screen of the app that starts the manager's screens (as its toolbar and tools do). */
	private static Activity caller() {
		// A bare Activity serves as the caller, because its shadow records every intent passed to
		// startActivity.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A manager page in the container screen, started as the manager's tools start it. */
	private static FragmentContainerActivity page(Class<? extends Fragment> fragment, Bundle params) {
		Activity caller = caller();
		FragmentContainerActivity.start(caller, fragment.getName(), params);
		// getNextStartedActivity removes the recorded intent, so a fresh caller is built for each
		// page.
		return follow(shadowOf(caller).getNextStartedActivity(), FragmentContainerActivity.class);
	}

	private static Fragment hosted(FragmentContainerActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	// ------------------------------------------------------------------ the stand-in's data

	/** Titles of the installed apps the stand-in has a newer version of. */
	private static List<String> upgradeTitles() throws Exception {
		List<String> out = new ArrayList<String>();
		// Installed version codes in the same order as INSTALLED: OLDER_1 at 1, SAME at the
		// catalogue's own code, OLDER_2 at 2.
		int[] installedCodes = { 1, DownloadManageTest.catalogueApp(DownloadManageTest.SAME).get("versioncode").getAsInt(), 2 };
		for (int i = 0; i < INSTALLED.length; i++) {
			JsonObject app = DownloadManageTest.catalogueApp(INSTALLED[i]);
			// Only strictly newer versions count, so SAME is never listed. For example, an app
			// catalogued at 3 with 1 installed would be listed.
			if (app.get("versioncode").getAsInt() > installedCodes[i]) {
				out.add(app.get("title").getAsString());
			}
		}
		return out;
	}

	// ------------------------------------------------------------------ views

	/** The shown views under root whose text view id shows text. */
	private static List<View> rowsWith(View root, int id, String text) {
		List<View> out = new ArrayList<View>();
		collect(root, id, text, out);
		return out;
	}

	/** Rows are the item views of lists; the innermost list's row holding the text is taken. */
	private static void collect(View v, int id, String text, List<View> out) {
		// Hidden subtrees are skipped. A leaf view cannot be a row, because a row has to contain
		// the text view.
		if (v.getVisibility() != View.VISIBLE || !(v instanceof ViewGroup)) {
			return;
		}
		// Children are searched first. If any descendant row matched, this view is not added as
		// well, so a row inside another list's row wins over the outer row.
		int before = out.size();
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), id, text, out);
		}
		if (out.size() > before) {
			return;
		}
		View t = v.findViewById(id);
		// A row is a direct child of a ListView or a RecyclerView. ExpandableListView extends
		// ListView, so its group and child rows count, but GridView cells do not.
		boolean row = v.getParent() instanceof ListView || v.getParent() instanceof RecyclerView;
		// findViewById can match v itself and returns the first match in the subtree, and that one
		// view's text must equal the text exactly.
		if (row && t instanceof TextView && ((TextView) t).getText().toString().equals(text)) {
			out.add(v);
		}
	}

	private static View row(View root, int id, String text) {
		List<View> rows = rowsWith(root, id, text);
		if (rows.isEmpty()) {
			// The message lists the texts under root, to show what was there instead.
			throw new AssertionError("no row " + text + " in " + Screens.texts(root));
		}
		return rows.get(0);
	}

	private static boolean hasRow(View root, int id, String text) {
		return !rowsWith(root, id, text).isEmpty();
	}

	/** Lays the screen out tall (2400) so that its lists lay out all their rows, then runs what that posts. */
	private static void layout(Activity a) {
		// Rows outside the laid-out height are not attached as children, and rowsWith walks only
		// attached children.
		Screens.layout(a.getWindow().getDecorView(), 2400);
		idle();
	}

	// ------------------------------------------------------------------ the manager screen

	@Test
	public void managerShowsScoreUpdateCountAndToolsAndEndsTheRunningApps() throws Exception {
		List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		// A process with pid 4001 whose package list names only the app that has no catalogue
		// entry; one-key optimise is expected to end it.
		running.add(new ActivityManager.RunningAppProcessInfo(DownloadManageTest.NOT_IN_MARKET, 4001,
				new String[] { DownloadManageTest.NOT_IN_MARKET }));
		shadowOf(activityManager()).setProcesses(running);

		ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class).setup().get();
		final View root = manager.getWindow().getDecorView();
		// 75% of the memory in use: (100 - 75) / 50 * 100
		assertEquals("50", text(root, R.id.run_score));
		final List<String> upgrades = upgradeTitles();
		final GridView grid = (GridView) manager.findViewById(R.id.manager_gridView);
		// The update count arrives in the background, so the test waits until the first tool cell
		// exists and its badge is visible.
		engine.waitFor(() -> grid.getChildCount() > 0 && grid.getChildAt(0).findViewById(R.id.tv_down_number).getVisibility() == View.VISIBLE);
		assertEquals(String.valueOf(upgrades.size()), text(grid.getChildAt(0), R.id.tv_down_number));
		// The two bar labels hold the upgrade titles in either order, hence the set comparison.
		// The third label being gone means exactly two upgrades are expected.
		assertEquals(new HashSet<String>(upgrades), new HashSet<String>(Arrays.asList(
				text(root, R.id.fragmet_manager_updatebar_tv1), text(root, R.id.fragmet_manager_updatebar_tv2))));
		assertEquals(View.GONE, root.findViewById(R.id.fragmet_manager_updatebar_tv3).getVisibility());
		engine.waitFor(() -> text(root, R.id.run_desc).startsWith("存储已用"));
		// 48 GB used of 64 GB follows from the StatFs figures set in host.
		assertEquals("存储已用48GB/64GB", text(root, R.id.run_desc));

		// the tools: upgrades with their count, downloads
		assertEquals(6, grid.getAdapter().getCount());
		// The grid has six tools, and only the first two are exercised. Item 0 is the upgrade
		// tool, which goes through the fragment container.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent upgrade = shadowOf(manager).getNextStartedActivity();
		// The extras are read under the container's own key spellings, fragmentClassName and
		// fragmentPrams.
		assertEquals(ManagerUpdateFragment.class.getName(), upgrade.getStringExtra("fragmentClassName"));
		assertEquals(upgrades.size(), upgrade.getBundleExtra("fragmentPrams").getInt(ManagerUpdateFragment.UPDATE_KEY));
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// The second tool starts ManagerDLActivity directly, not the container.
		assertEquals(ManagerDLActivity.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());

		// one-key optimise ends the running apps that are not the system's
		root.findViewById(R.id.run_bg).performClick();
		engine.waitFor(() -> "优化完毕".equals(text(root, R.id.one_key_text)));
		// The shadow records the last package passed to killBackgroundProcesses.
		assertEquals(DownloadManageTest.NOT_IN_MARKET, shadowOf(activityManager()).getBackgroundPackage());
		// Once the process has ended, the score is polled until it reaches at least 95.
		engine.waitFor(() -> Integer.parseInt(text(root, R.id.run_score)) >= 95);
	}

	// ------------------------------------------------------------------ downloads

	@Test
	public void downloadScreenResumesAPausedDownloadAndDeletesAFinishedOne() throws Exception {
		final AppInfo finished = homeApp(0);
		DownloadManager.getInstance().startDownload(app, finished, null);
		// 5 is the status that waitDownloaded also treats as done.
		engine.waitFor(() -> AppDownloadDao.getInstance().find(finished).getDownloadStatus() == 5);
		final AppInfo paused = homeApp(1);
		startPaused(paused);

		// Both downloads exist before the screen opens, so its first layout already shows both
		// sections.
		ManagerDLActivity screen = openDownloadScreen();
		final View root = screen.getWindow().getDecorView();
		// The section headers are read from dl_list in order, with the active section first.
		assertEquals(Arrays.asList("下载任务", "已完成"), sectionTitles(root));
		View pausedRow = row(root, R.id.item_title, paused.getTitle());
		// The paused row shows 继续 and the finished row shows 安装, so the button label follows each
		// record's status.
		assertEquals("继续", text(pausedRow, R.id.item_button));
		assertEquals("安装", text(row(root, R.id.item_title, finished.getTitle()), R.id.item_button));

		// resume: the download completes through the engine and the row moves to 已完成
		pausedRow.findViewById(R.id.item_button).performClick();
		engine.waitFor(() -> AppDownloadDao.getInstance().find(paused).getDownloadStatus() == 5);
		// Layout runs inside the poll because the list changes only after a new layout pass. Once
		// the paused app finishes, the active section is empty and only 已完成 remains.
		engine.waitFor(() -> {
			layout(screen);
			return sectionTitles(root).equals(Arrays.asList("已完成"));
		});
		// The resumed app now sits under 已完成.
		assertTrue(hasRow(root, R.id.item_title, paused.getTitle()));

		// delete: 编辑, then the row's button
		TextView edit = (TextView) root.findViewById(R.id.dl_edit);
		// Edit mode changes the toggle's own label to 完成 and turns the row buttons into delete
		// buttons.
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		layout(screen);
		View finishedRow = row(root, R.id.item_title, finished.getTitle());
		assertEquals("删除", text(finishedRow, R.id.item_button));
		finishedRow.findViewById(R.id.item_button).performClick();
		idle();
		// Deleting removes the record, and find returns null for an app it has no record of.
		assertNull(AppDownloadDao.getInstance().find(finished));
		layout(screen);
		assertFalse(hasRow(root, R.id.item_title, finished.getTitle()));
		// Only the chosen row goes; the other finished download stays.
		assertTrue(hasRow(root, R.id.item_title, paused.getTitle()));
	}

	@Test
	public void downloadScreenMovesADownloadThatFinishesToItsOwnSection() throws Exception {
		final AppInfo info = homeApp(1);
		startPaused(info);

		ManagerDLActivity screen = openDownloadScreen();
		final View root = screen.getWindow().getDecorView();
		// Only the paused download exists, so a single section shows before the resume.
		assertEquals(Arrays.asList("下载任务"), sectionTitles(root));
		row(root, R.id.item_title, info.getTitle()).findViewById(R.id.item_button).performClick();
		engine.waitFor(() -> AppDownloadDao.getInstance().find(info).getDownloadStatus() == 5);
		engine.waitFor(() -> {
			layout(screen);
			return sectionTitles(root).equals(Arrays.asList("已完成"));
		});
	}

	/** Starts the app's download and pauses it once some bytes are written. */
	private void startPaused(final AppInfo info) throws Exception {
		DownloadManager.getInstance().startDownload(app, info, null);
		// Pausing waits until some bytes are written, so the paused record has partial progress to
		// resume from.
		engine.waitFor(() -> AppDownloadDao.getInstance().find(info).getLoadedSize() > 0);
		DownloadManager.getInstance().pauseDownload(info);
		// 3 is the status the record reaches once pauseDownload takes effect.
		engine.waitFor(() -> AppDownloadDao.getInstance().find(info).getDownloadStatus() == 3);
	}

	/** Opens the download screen as ManagerDLActivity.start does, laid out. */
	private ManagerDLActivity openDownloadScreen() throws Exception {
		Activity caller = caller();
		ManagerDLActivity.start(caller);
		ManagerDLActivity screen = follow(shadowOf(caller).getNextStartedActivity(), ManagerDLActivity.class);
		layout(screen);
		return screen;
	}

	private static List<String> sectionTitles(View root) {
		List<String> out = new ArrayList<String>();
		// Only children currently attached to the RecyclerView are read, so the screen must have
		// been laid out first.
		RecyclerView list = (RecyclerView) root.findViewById(R.id.dl_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(text(list.getChildAt(i), R.id.dl_title));
		}
		return out;
	}

	@Test
	public void downloadCentrePausesResumesAndDeletesThroughTheEngine() throws Exception {
		final AppInfo info = homeApp(2);
		DownloadManager.getInstance().startDownload(app, info, null);
		// Waits only for status 2, then opens the screen while the download is still under way.
		engine.waitFor(() -> AppDownloadDao.getInstance().find(info).getDownloadStatus() == 2);

		Activity caller = caller();
		ManagerDownloadActivity.start(caller);
		ManagerDownloadActivity screen = follow(shadowOf(caller).getNextStartedActivity(), ManagerDownloadActivity.class);
		layout(screen);
		final View root = screen.getWindow().getDecorView();
		ExpandableListView list = (ExpandableListView) root.findViewById(R.id.fragment_manager_download_listview);
		// Group 0 holds the active downloads and group 1 the finished ones, so the one running app
		// sits in group 0.
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));

		// pause
		row(root, R.id.item_title, info.getTitle()).findViewById(R.id.item_button).performClick();
		engine.waitFor(() -> AppDownloadDao.getInstance().find(info).getDownloadStatus() == 3);
		// The label is read again after each layout, until it changes to 继续.
		engine.waitFor(() -> {
			layout(screen);
			return "继续".equals(text(row(root, R.id.item_title, info.getTitle()), R.id.item_button));
		});
		// resume: it completes and moves to 已下载
		row(root, R.id.item_title, info.getTitle()).findViewById(R.id.item_button).performClick();
		engine.waitFor(() -> AppDownloadDao.getInstance().find(info).getDownloadStatus() == 5);
		// The finished group gains the app only after the adapter refreshes, so the test polls for
		// it.
		engine.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(1) == 1);
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
		// delete
		layout(screen);
		// This screen deletes through a separate item_delete view rather than the main button.
		row(root, R.id.item_title, info.getTitle()).findViewById(R.id.item_delete).performClick();
		idle();
		assertNull(AppDownloadDao.getInstance().find(info));
		// The count is read right after idle, so the adapter must already be updated without
		// another layout.
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));
	}

	// ------------------------------------------------------------------ updates

	@Test
	public void updatePagesListNewerVersionsUpdateOneAndIgnoreAndUnignore() throws Exception {
		// the manager asks for the updates; its upgrade tool opens the page with their count
		ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class).setup().get();
		final List<String> upgrades = upgradeTitles();
		// Waits until the update list the manager requested matches the expected count, then opens
		// the page.
		engine.waitFor(() -> AppInfoDao.getUpdateApps().size() == upgrades.size());
		GridView grid = (GridView) manager.findViewById(R.id.manager_gridView);
		// Item 0 is the upgrade tool. Its intent goes through follow into the container.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		FragmentContainerActivity screen = follow(shadowOf(manager).getNextStartedActivity(), FragmentContainerActivity.class);
		layout(screen);
		final View root = screen.getWindow().getDecorView();
		ViewPager pager = (ViewPager) root.findViewById(R.id.game_viewpager);
		assertEquals("更新", pager.getAdapter().getPageTitle(0));
		assertEquals("忽略", pager.getAdapter().getPageTitle(1));
		// The pager's fragments are reached through the adapter's getItem, and their views are
		// searched directly.
		View updates = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
		View ignoredPage = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
		for (String title : upgrades) {
			assertTrue(title, hasRow(updates, R.id.item_title, title));
		}

		// ignore the last row: that row, not another, leaves the updates for the ignored page
		RecyclerView updateList = (RecyclerView) updates.findViewById(R.id.fragment_manager_update_listview);
		// The last and first attached rows are captured before ignoring, so the checks can tell
		// that the right row left.
		String ignored = text(updateList.getChildAt(updateList.getChildCount() - 1), R.id.item_title);
		String kept = text(updateList.getChildAt(0), R.id.item_title);
		// The ignore takes effect at once: the page, getIgnoredApps and getUpdateApps are all
		// checked without waiting.
		row(updates, R.id.item_title, ignored).findViewById(R.id.item_ignore).performClick();
		layout(screen);
		assertFalse(hasRow(updates, R.id.item_title, ignored));
		assertTrue(hasRow(updates, R.id.item_title, kept));
		assertEquals(Arrays.asList(ignored), titles(AppInfoDao.getIgnoredApps()));
		assertFalse(titles(AppInfoDao.getUpdateApps()).contains(ignored));
		// Switches to the ignored page and lays it out, so that its row is attached.
		pager.setCurrentItem(1);
		layout(screen);
		View ignoredRow = row(ignoredPage, R.id.item_title, ignored);
		// On the ignored page, the row's button reads 忽略取消 and undoes the ignore.
		assertEquals("忽略取消", text(ignoredRow, R.id.item_button));

		// un-ignore: back among the updates
		ignoredRow.findViewById(R.id.item_button).performClick();
		assertTrue(AppInfoDao.getIgnoredApps().isEmpty());
		// After the un-ignore, the full set of upgrades is back in the update list.
		assertEquals(new HashSet<String>(upgrades), new HashSet<String>(titles(AppInfoDao.getUpdateApps())));

		// update one: its new version downloads through the engine
		pager.setCurrentItem(0);
		layout(screen);
		// The last upgrade title is updated, and waitDownloaded polls the download records until
		// that title reaches 5.
		final String updated = upgrades.get(upgrades.size() - 1);
		row(updates, R.id.item_title, updated).findViewById(R.id.item_button).performClick();
		waitDownloaded(updated);
	}

	@Test
	public void ignoredUpdatesPageDialogTakesAnAppBackAndUpdatesIt() throws Exception {
		// The manager is built only so that it requests the update list; the activity is not used
		// further.
		Robolectric.buildActivity(ManagerActivity.class).setup();
		final List<String> upgrades = upgradeTitles();
		engine.waitFor(() -> AppInfoDao.getUpdateApps().size() == upgrades.size());
		FragmentContainerActivity need = page(ManagerNeedUpdateFragment.class, null);
		layout(need);
		RecyclerView list = (RecyclerView) need.findViewById(R.id.fragment_manager_update_listview);
		// Each upgrade shows as one attached row on the needs-update page.
		assertEquals(upgrades.size(), list.getChildCount());
		final String ignored = text(list.getChildAt(0), R.id.item_title);
		// Ignoring from ManagerNeedUpdateFragment stores the app where the ignore page reads it.
		list.getChildAt(0).findViewById(R.id.item_ignore).performClick();
		assertEquals(Arrays.asList(ignored), titles(AppInfoDao.getIgnoredApps()));

		FragmentContainerActivity screen = page(ManagerUpdateIgnoreFragment.class, null);
		layout(screen);
		View root = screen.getWindow().getDecorView();
		View row = row(root, R.id.manager_ignoreupdate_item_appname, ignored);
		row.findViewById(R.id.manager_ignoreupdate_item_btn).performClick();
		idle();
		// The dialog is found by its tag, update, in the container's fragment manager.
		DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("update");
		assertEquals(ignored, text(dialog.getView(), R.id.update_dialog_title));
		// Updating from the dialog removes the app from the ignored list and starts its download.
		dialog.getView().findViewById(R.id.update_dialog_update).performClick();
		idle();
		assertTrue(AppInfoDao.getIgnoredApps().isEmpty());
		layout(screen);
		assertFalse(hasRow(root, R.id.manager_ignoreupdate_item_appname, ignored));
		waitDownloaded(ignored);
	}

	/** Waits until the download of the app with the title is done (5), running the services the app starts. */
	private void waitDownloaded(final String title) throws Exception {
		// The title, not the package, identifies the record. Any record with that title at status
		// 5 ends the wait.
		engine.waitFor(() -> {
			for (AppInfo a : AppDownloadDao.getInstance().getDownloadApps()) {
				if (title.equals(a.getTitle()) && a.getDownloadStatus() == 5) {
					return true;
				}
			}
			return false;
		});
	}

	// ------------------------------------------------------------------ uninstall

	@Test
	public void uninstallPageListsTheUsersAppsAndFollowsARemoval() throws Exception {
		// ServiceCenter is created and sent one start command, with flags 0 and start id 1, before
		// the page opens.
		Robolectric.buildService(ServiceCenter.class).create().startCommand(0, 1);
		FragmentContainerActivity screen = page(ManagerUninstallFragment.class, null);
		layout(screen);
		View root = screen.getWindow().getDecorView();
		ListView list = (ListView) root.findViewById(R.id.fragment_manager_uninstall_listview);
		List<String> packages = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter's items are NavAppInfo records, and their package names are collected.
			packages.add(((com.miritia.market.io.db.table.NavAppInfo) list.getAdapter().getItem(i)).getPackageName());
		}
		// containsAll allows other installed apps to be listed too. NOT_IN_MARKET is listed even
		// though it has no catalogue entry.
		assertTrue(packages.containsAll(Arrays.asList(DownloadManageTest.OLDER_1, DownloadManageTest.SAME,
				DownloadManageTest.OLDER_2, DownloadManageTest.NOT_IN_MARKET)));
		// The row shows the label the package manager reports, so the lookup uses that label.
		String label = String.valueOf(app.getPackageManager().getApplicationInfo(DownloadManageTest.NOT_IN_MARKET, 0)
				.loadLabel(app.getPackageManager()));
		View notes = row(root, R.id.manager_uninstall_item_appname, label);
		assertEquals("2.0", text(notes, R.id.manager_uninstall_item_version));
		assertTrue(text(notes, R.id.manager_uninstall_item_size).startsWith("占用空间 "));

		notes.findViewById(R.id.manager_uninstall_item_btn_uninstall).performClick();
		// The uninstall intent is started from the application context, so it is read from the
		// application's shadow.
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// ACTION_DELETE with a package: URI is the platform's request to uninstall that package.
		assertEquals("package:" + DownloadManageTest.NOT_IN_MARKET, uninstall.getDataString());

		// the user confirms: Android removes the app and announces it
		shadowOf(app.getPackageManager()).deletePackage(DownloadManageTest.NOT_IN_MARKET);
		// Together with the deletePackage call, this broadcast does what the platform does after
		// the user confirms, and the page is expected to drop exactly one row.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + DownloadManageTest.NOT_IN_MARKET)));
		idle();
		assertEquals(packages.size() - 1, list.getAdapter().getCount());
		layout(screen);
		assertFalse(hasRow(root, R.id.manager_uninstall_item_appname, label));
	}

	// ------------------------------------------------------------------ clean-up and settings

	@Test
	public void clearPageShowsStorageAndMemoryAndClearsTheCache() throws Exception {
		// A 64 KB file in the cache directory gives the scan a known amount of cache to find.
		File cached = new File(app.getCacheDir(), "images.cache");
		FileOutputStream out = new FileOutputStream(cached);
		out.write(new byte[64 * 1024]);
		out.close();

		final FragmentContainerActivity screen = page(ManagerClearFragment.class, null);
		final View root = screen.getWindow().getDecorView();
		// 16 GB available of 64 GB in total, from the StatFs figures set in host.
		assertEquals("16GB/64GB", text(root, R.id.manager_clear_freetototalsize));
		final ArcProgress rom = (ArcProgress) root.findViewById(R.id.manager_clear_romsize);
		final ArcProgress ram = (ArcProgress) root.findViewById(R.id.manager_clear_ramsize);
		// Both arcs reach 75: storage has 48 of 64 GB in use, and memory has 3000 of 4000 MB in
		// use.
		engine.waitFor(() -> rom.getProgress() == 75 && ram.getProgress() == 75);

		// textView43 opens the scan panel, which is a popup window.
		root.findViewById(R.id.textView43).performClick();
		engine.waitFor(() -> scanResult().startsWith("发现缓存垃圾"));
		// The reported size equals the file written above, 64 KB.
		assertEquals("发现缓存垃圾64KB", scanResult());
		// The same button then clears the cache. The file is gone once the result reads 已清理缓存.
		scanButton().performClick();
		engine.waitFor(() -> scanResult().startsWith("已清理缓存"));
		assertFalse(cached.exists());
		// Back closes the panel, not the screen
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// onKeyDown returned true for Back, and the activity is not finishing, so the panel took
		// the key.
		assertFalse(screen.isFinishing());
	}

	private static View scanPanel() {
		// The most recent popup shown in the application is taken as the panel, and it must exist.
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		return popup.getContentView();
	}

	private static String scanResult() {
		return text(scanPanel(), R.id.scan_result);
	}

	private static Button scanButton() {
		return (Button) scanPanel().findViewById(R.id.scan_action);
	}

	@Test
	public void settingsPersistAndTheInstallerFollowsThem() throws Exception {
		FragmentContainerActivity screen = page(ManagerSettingFragment.class, null);
		View root = screen.getWindow().getDecorView();
		// The path row shows DownloadDirectory's download path.
		assertEquals(DownloadDirectory.getDownloadPath(), text(root, R.id.setting_app_path));
		ToggleButton deleteAfterInstall = (ToggleButton) root.findViewById(R.id.setting_deletafterinstall);
		assertFalse(deleteAfterInstall.isChecked());
		// The toggle starts unchecked because host reset the option, and the click writes straight
		// through to AutoInstallConfig.
		deleteAfterInstall.performClick();
		assertTrue(AutoInstallConfig.getInstance().isDeleteAfterInstall());
		// fast install needs root, which this phone has not
		ToggleButton fast = (ToggleButton) root.findViewById(R.id.setting_fastinstall);
		// On this phone the toggle is set back to unchecked, and a toast names the reason.
		fast.performClick();
		assertFalse(fast.isChecked());
		assertEquals("您的手机尚未root", ShadowToast.getTextOfLatestToast());
		// the version check asks the stand-in, which holds a newer release of the market, then none once it runs
		final JsonObject release = DownloadManageTest.standInData().getAsJsonArray("self").get(0).getAsJsonObject();
		root.findViewById(R.id.setting_checkversion).performClick();
		// Polls until the toast names that release's version.
		Screens.waitFor(() -> ("发现新版本" + release.get("version").getAsString()).equals(ShadowToast.getTextOfLatestToast()));
		// Raising the app's own versionCode to the release's code means the second check finds
		// nothing newer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode =
				release.get("versioncode").getAsInt();
		root.findViewById(R.id.setting_checkversion).performClick();
		Screens.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		com.umeng.update.UmengUpdateAgent.setUpdateListener(null); // the settings page is gone with the test

		// a new settings page shows what was kept
		FragmentContainerActivity again = page(ManagerSettingFragment.class, null);
		// A fresh page reads the stored setting, so a checked toggle shows the setting persisted.
		assertTrue(((ToggleButton) again.findViewById(R.id.setting_deletafterinstall)).isChecked());

		// the installer follows it: the apk goes once the app is installed
		AppInfo info = homeApp(3);
		// The apk is named after the package and placed in DownloadDirectory's apk folder.
		File apk = new File(DownloadDirectory.getApkDir() + info.getPackageName() + ".apk");
		Files.write(apk.toPath(), new byte[] { 1, 2, 3 });
		ApkInstallChecker installer = new ApkInstallChecker(app);
		// install reports true for the request. The file is expected to be gone once
		// ACTION_PACKAGE_ADDED for that package has been broadcast and handled.
		assertTrue(installer.install(info, apk.getPath()));
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.getPackageName())));
		idle();
		assertFalse(apk.exists());
	}
}
