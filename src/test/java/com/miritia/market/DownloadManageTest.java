/*
 * Tests downloads, install after download, the manage pages and package events, with the test
 * acting as the device. DownloadServiceHost runs the services the app starts, and announce hands
 * package intents straight to PackageBroadcastReceiver. A typical test starts MainActivity and
 * taps a list's download button. installCommanded then runs started services until ACTION_INSTALL
 * is handled, and the apk file, the download record, broadcasts and notifications are compared
 * with the sample apk in MarketServer's data folder. WithInstalledApps, chosen per test with
 * @Config, seeds the device before the application starts. host() empties the download folder
 * before each test.
 */
package com.miritia.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.activity.MainActivity;
import com.miritia.market.activity.ManageActivity;
import com.miritia.market.activity.ManagesettingActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.behindservice.MyPushIntentService;
import com.miritia.market.behindservice.PackageBroadcastReceiver;
import com.miritia.market.behindservice.TestService;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stub.server.MarketServer;

/**
 * Downloads (DownloadService, FileDownloadThread), install after download, the manage screen
 * (downloads, upgrades, uninstall), the package receiver and the upgrade push, against the stand-in server.
 * The host (Android) is played by the test: it runs the services the app starts, keeps the installed apps
 * (Robolectric's package manager) and announces installs and removals.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManageTest {
	/** Catalogue apps the device of WithInstalledApps has: two older than the stand-in's, one as new. */
	static final String OLDER_1 = "com.example.liaoliao";
	static final String SAME = "com.example.meiritoutiao";
	static final String OLDER_2 = "com.example.tianqiyubaotong";
	/**
	 * Has no entry in data.json's app list, so there is no catalogue version to compare it with.
	 */
	static final String NOT_IN_MARKET = "org.example.notes";

	/** The device as the market starts on it: three catalogue apps and one other app installed. */
	public static class WithInstalledApps extends TestMarketApp {
		/**
		 * Packages are added before super.onCreate(), so they are already in the package manager
		 * when the application starts. SAME takes version and versioncode straight from data.json;
		 * OLDER_1 and OLDER_2 get codes 1 and 2, below the catalogue's.
		 */
		@Override
		public void onCreate() {
			try {
				install(this, OLDER_1, "1.0", 1);
				JsonObject same = catalogueApp(SAME);
				install(this, SAME, same.get("version").getAsString(), same.get("versioncode").getAsInt());
				install(this, OLDER_2, "1.0.1", 2);
				install(this, NOT_IN_MARKET, "2.0", 20);
			} catch (Exception e) {
				// install and catalogueApp can throw checked exceptions that onCreate cannot
				// declare, so they are rethrown unchecked.
				throw new RuntimeException(e);
			}
			super.onCreate();
		}
	}

	private Application app;
	/**
	 * One host per test instance; it runs the services started through the application during that
	 * test.
	 */
	private final DownloadServiceHost serviceHost = new DownloadServiceHost();

	@Before
	public void host() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a new device: no downloads yet (the folder's path is kept in a static for the whole run)
		File[] downloaded = new File(DownloadService.FINAL_APKPATH).listFiles();
		// listFiles returns null when the folder does not exist yet, which the loop condition
		// covers.
		for (int i = 0; downloaded != null && i < downloaded.length; i++) {
			downloaded[i].delete();
		}
		// the start-up scan of the installed apps has run (it holds the application's lock)
		MyApplication.getInstance().getInstalledHashMap();
	}

	// ------------------------------------------------------------------ the host's part

	/** Installs an app as the device would, with the sizes its package manager reports. */
	static void install(Context context, String pkg, String versionName, int versionCode) {
		// The package carries FLAG_INSTALLED and a PackageStats of 3 MiB code plus 512 KiB data;
		// the uninstall page is expected to show their sum.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = versionName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.name = pkg;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(pkg);
		stats.codeSize = 3 * 1024 * 1024;
		stats.dataSize = 512 * 1024;
		shadowOf(context.getPackageManager()).addPackage(info, stats);
	}

	/**
	 * Announces a package change to the receiver the manifest declares, as Android does (Robolectric
	 * registers manifest receivers without their data scheme, so a sent package: intent reaches none).
	 */
	private void announce(String action, String pkg) {
		// Calls onReceive directly with a package: data URI, then idles the main looper so work
		// the receiver posted is done before the test reads any list.
		new PackageBroadcastReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + pkg)));
		idle();
	}

	/** Runs the started services until the download thread's last step, the install command, has run. */
	private void installCommanded() throws Exception {
		// Handled actions are collected across polls, because one pass may run the download and a
		// later pass the install command.
		final List<String> handled = new ArrayList<String>();
		Screens.waitFor(() -> {
			handled.addAll(serviceHost.runStartedServices());
			return handled.contains(DownloadService.ACTION_INSTALL);
		});
	}

	private static void idle() {
		// Runs the tasks already due on the main looper; tasks posted with a later time stay
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ------------------------------------------------------------------ the stand-in's data

	static JsonObject standInData() throws Exception {
		// Reads data.json from MarketServer's data folder on every call, the app list the server
		// answers from.
		return JsonParser.parseReader(new InputStreamReader(Files.newInputStream(
				new File(MarketServer.dataDir(), "data.json").toPath()), "UTF-8")).getAsJsonObject();
	}

	/**
	 * Linear search by package; an unknown package fails the test with an AssertionError.
	 */
	static JsonObject catalogueApp(String pkg) throws Exception {
		for (JsonElement e : standInData().getAsJsonArray("apps")) {
			if (pkg.equals(e.getAsJsonObject().get("package").getAsString())) {
				return e.getAsJsonObject();
			}
		}
		throw new AssertionError("no app " + pkg);
	}

	/**
	 * The bytes a finished download must equal, compared byte for byte.
	 */
	private static byte[] sampleApk() throws Exception {
		return Files.readAllBytes(new File(MarketServer.dataDir(), "files/sample.apk").toPath());
	}

	/**
	 * A finished download is the pre-path plus .apk; while it runs the same pre-path plus .tmp is
	 * used, as the .tmp checks below show.
	 */
	private static File apkOf(AppInfo info) {
		return new File(FileDownloadThread.getDownloadedApkPrePath(info) + ".apk");
	}

	// ------------------------------------------------------------------ screens

	private MainActivity main;

	/** Opens the main screen, taps the download button of the home list's first app and returns that app. */
	private AppInfo downloadFromHomeList() throws Exception {
		// Builds MainActivity and waits for the home tab's list. It then clicks the download
		// layout of the first AppInfo item, skipping other adapter items; the click starts the
		// service but does not run it.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		final ListView home = (ListView) tabs.getCurrentView().findViewById(R.id.hot_list);
		Screens.waitFor(() -> !StartAppTest.listed(home).isEmpty());
		ListAdapter adapter = home.getAdapter();
		int position = 0;
		while (!(adapter.getItem(position) instanceof AppInfo)) {
			position++;
		}
		adapter.getView(position, null, home).findViewById(R.id.home_donwload_layout).performClick();
		return (AppInfo) adapter.getItem(position);
	}

	/** Taps one of the manage tab's buttons (下载管理, 应用升级, 应用卸载) and opens the screen it starts. */
	private ManageActivity openManage(int button) {
		// Reuses main when a previous step built it, so the manage tab belongs to the same screen
		// the download was started from.
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		}
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		// Tab 4, the fifth, is the manage tab; idling lets it create its embedded activity.
		tabs.getTabWidget().getChildTabViewAt(4).performClick();
		idle();
		// The tab content runs in a LocalActivityManager held in MainActivity's private field lam,
		// read by reflection to reach the button.
		LocalActivityManager lam = ReflectionHelpers.getField(main, "lam");
		// Clearing first makes the next started activity the one this tap starts.
		shadowOf(app).clearNextStartedActivities();
		lam.getCurrentActivity().findViewById(button).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ManageActivity.class.getName(), intent.getComponent().getClassName());
		// A new ManageActivity is built on each call; the upgrade test calls again to see that an
		// ignored app stays out.
		return Robolectric.buildActivity(ManageActivity.class, intent).setup().get();
	}

	/** The list of a manage page (0 downloads, 1 upgrades, 2 uninstall). */
	private static ListView page(ManageActivity manage, int index) {
		// Finds the page by fragment class: pages 0 and 1 both use hot_list in different
		// fragments, page 2 uses installed_list. Any other index, or a page not created yet, fails
		// with AssertionError.
		for (Fragment f : manage.getSupportFragmentManager().getFragments()) {
			if (index == 0 && f instanceof com.miritia.market.fragment.HotFragment) {
				return (ListView) f.getView().findViewById(R.id.hot_list);
			}
			if (index == 1 && f instanceof com.miritia.market.fragment.UpgradeFragment) {
				return (ListView) f.getView().findViewById(R.id.hot_list);
			}
			if (index == 2 && f instanceof com.miritia.market.fragment.UnInstalledFragment) {
				return (ListView) f.getView().findViewById(R.id.installed_list);
			}
		}
		throw new AssertionError("no page " + index);
	}

	/** The row of a list showing the item of that title (built by the list's adapter, as shown). */
	private static View row(ListView list, String title) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Only AppInfo and NavAppInfo items carry titles; any other item gives null, which
			// title.equals cannot match.
			String t = item instanceof AppInfo ? ((AppInfo) item).titleString
					: item instanceof NavAppInfo ? ((NavAppInfo) item).titleString : null;
			if (title.equals(t)) {
				// Returns a view freshly built by getView, not the one attached to the list, so
				// its clicks go through the adapter's listeners.
				return adapter.getView(i, null, list);
			}
		}
		return null;
	}

	private static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof AppInfo) {
				out.add(((AppInfo) item).titleString);
			} else if (item instanceof NavAppInfo) {
				out.add(((NavAppInfo) item).titleString);
			}
		}
		return out;
	}

	/** The packages of the kept upgrade list (what the manage tab's badge counts). */
	private List<String> upgradable() {
		// Reads the stored upgrade list, not the screen, so changes made by package events can be
		// checked with no page showing.
		List<String> out = new ArrayList<String>();
		for (AppInfo info : DbFun.instance(app).getUpdataAppInfos()) {
			out.add(info.packageString);
		}
		return out;
	}

	/**
	 * Sorting both sides compares contents whatever order the list or the database returns.
	 */
	private static List<String> sorted(String... items) {
		return sorted(Arrays.asList(items));
	}

	private static List<String> sorted(List<String> items) {
		List<String> out = new ArrayList<String>(items);
		Collections.sort(out);
		return out;
	}

	/**
	 * The tests read labels such as 暂停, 继续, 安装 and 升级 from this view.
	 */
	private static String state(View row) {
		return ((TextView) row.findViewById(R.id.download_state_text)).getText().toString();
	}

	private List<String> broadcastActions() {
		List<String> out = new ArrayList<String>();
		// Every broadcast sent through the application during the test, in order, including those
		// of the download service.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			out.add(i.getAction());
		}
		return out;
	}

	private Notification notification(int id) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Download notifications are looked up under the app's server id cast to int.
		return shadowOf(nm).getNotification(id);
	}

	// ------------------------------------------------------------------ download

	@Test
	public void downloadFetchesTheWholeApkRecordsItAndStartsTheInstall() throws Exception {
		final AppInfo info = downloadFromHomeList();
		// The apk path is computed from the clicked AppInfo before any service has run.
		final File apk = apkOf(info);
		installCommanded();

		// The finished file must equal the sample byte for byte, and the .tmp working file must be
		// gone.
		assertArrayEquals(sampleApk(), Files.readAllBytes(apk.toPath()));
		assertFalse(new File(FileDownloadThread.getDownloadedApkPrePath(info) + ".tmp").exists());
		AppInfo recorded = DbFun.instance(app).isExistAppInfo(info);
		// The record ends at status 101 with size equal to the sample's length.
		assertEquals(101, recorded.nDownloadStatus);
		assertEquals(sampleApk().length, recorded.size);
		// containsAll ignores order and repeats, so each of the three actions only has to be sent
		// at least once.
		assertTrue(broadcastActions().containsAll(Arrays.asList("ACTION_REFRESH", "ACTION_PROGRESS",
				"ACTION_DOWNLOAD_NUMBER")));
		assertEquals("点击安装", shadowOf(notification((int) info.serverId)).getContentText());

		// Install after download starts out on, so the install command starts an activity viewing
		// the apk with the package-archive MIME type.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void aFailedDownloadShowsAsFailedAndIsRetriedWhenTappedAgain() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView home = (ListView) ((TabHost) main.findViewById(R.id.tabhost)).getCurrentView()
				.findViewById(R.id.hot_list);
		Screens.waitFor(() -> !StartAppTest.listed(home).isEmpty());
		// The adapter's own AppInfo is changed in place, so the click below uses the altered link.
		final AppInfo info = (AppInfo) home.getAdapter().getItem(home.getHeaderViewsCount());
		String link = info.apkurlString;
		info.apkurlString = link + ".gone"; // a link the stand-in answers with 404
		home.getAdapter().getView(home.getHeaderViewsCount(), null, home).findViewById(R.id.home_donwload_layout)
				.performClick();
		// serviceHost.waitFor runs services while polling; the record's status reaching 99 marks
		// the failure.
		serviceHost.waitFor(() -> DbFun.instance(app).isExistAppInfo(info) != null
				&& DbFun.instance(app).isExistAppInfo(info).nDownloadStatus == 99);
		assertEquals("下载失败", shadowOf(notification((int) info.serverId)).getContentText());

		// Restoring the link and tapping again must take the same app through to the install
		// command.
		info.apkurlString = link;
		home.getAdapter().getView(home.getHeaderViewsCount(), null, home).findViewById(R.id.home_donwload_layout)
				.performClick();
		installCommanded();
		assertArrayEquals(sampleApk(), Files.readAllBytes(apkOf(info).toPath()));
	}

	// ------------------------------------------------------------------ install after download

	@Test
	public void withInstallAfterDownloadOffTheDownloadStartsNoInstall() throws Exception {
		ManagesettingActivity settings = Robolectric.buildActivity(ManagesettingActivity.class).setup().get();
		// One click on the checkbox, which starts checked, turns install after download off.
		settings.findViewById(R.id.manage_installafterdownload).performClick();
		assertFalse(((CheckBox) settings.findViewById(R.id.manage_installafterdownload)).isChecked());

		final AppInfo info = downloadFromHomeList();
		installCommanded();
		assertTrue(apkOf(info).exists());
		// The install command was handled, yet no activity was started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// ------------------------------------------------------------------ pause and resume

	@Test
	public void pausedDownloadResumesFromTheBytesAlreadyWritten() throws Exception {
		final AppInfo info = downloadFromHomeList();
		// One run of the started services begins the download, which goes on while the manage
		// screen opens.
		serviceHost.runStartedServices();
		ManageActivity manage = openManage(R.id.manage_download);
		final ListView downloads = page(manage, 0);
		// Rows on screen are tagged with the apk URL; the wait lasts until that row's bar shows
		// progress, so the pause lands mid-download.
		Screens.waitFor(() -> {
			View shown = downloads.findViewWithTag(info.apkurlString);
			return shown != null && ((ProgressBar) shown.findViewById(R.id.download_progressBar)).getProgress() > 0;
		});
		assertEquals("暂停", state(row(downloads, info.titleString)));
		// The label shows 暂停 while the download runs and 继续 once this tap has paused it.
		row(downloads, info.titleString).findViewById(R.id.donwload_button).performClick();
		Screens.waitFor(() -> "继续".equals(state(row(downloads, info.titleString))));

		AppInfo paused = DbFun.instance(app).isExistAppInfo(info);
		// A paused record has status 103 and a loadedSize strictly between 0 and the full length;
		// the .apk does not exist yet.
		assertEquals(103, paused.nDownloadStatus);
		long written = paused.loadedSize;
		assertTrue(written > 0 && written < sampleApk().length);
		assertFalse(apkOf(info).exists());
		// mark the first byte on disk: a download that started over would write it again
		File tmp = new File(FileDownloadThread.getDownloadedApkPrePath(info) + ".tmp");
		RandomAccessFile file = new RandomAccessFile(tmp, "rw");
		// write(int) writes the low byte of the complement, which differs from the original in
		// every bit, e.g. 0x00 becomes 0xFF.
		file.write(~sampleApk()[0]);
		file.close();

		row(downloads, info.titleString).findViewById(R.id.donwload_button).performClick();
		// The resumed file must be full length, keep the changed first byte and match the sample
		// everywhere else, which holds only if writing went on from loadedSize.
		serviceHost.waitFor(() -> apkOf(info).exists());
		byte[] got = Files.readAllBytes(apkOf(info).toPath());
		byte[] sample = sampleApk();
		assertEquals(sample.length, got.length);
		assertEquals((byte) ~sample[0], got[0]);
		assertArrayEquals(Arrays.copyOfRange(sample, 1, sample.length), Arrays.copyOfRange(got, 1, got.length));
		Screens.waitFor(() -> "安装".equals(state(row(downloads, info.titleString))));
	}

	@Test
	public void batchDeleteEntersItsEditModeAfterTheScreenIsRecreated() throws Exception {
		// The manage intent from the tab is reused to build a controller that can be recreated, as
		// on a configuration change.
		ActivityController<ManageActivity> screen = Robolectric.buildActivity(ManageActivity.class,
				openManage(R.id.manage_download).getIntent()).setup();
		screen.recreate();
		RoboMenu menu = new RoboMenu(screen.get());
		// The menu is created and the delete item selected by hand on the recreated instance; its
		// title turning to 确认删除 shows edit mode was entered.
		screen.get().onCreateOptionsMenu(menu);
		MenuItem delete = menu.findItem(R.id.action_manager_delete);
		screen.get().onOptionsItemSelected(delete);
		assertEquals("确认删除", delete.getTitle().toString());
	}

	// ------------------------------------------------------------------ manage: upgrades

	@Test
	@Config(application = WithInstalledApps.class)
	public void upgradePageListsTheInstalledAppsTheMarketHasNewerAndKeepsIgnoredOnesOut() throws Exception {
		// Only OLDER_1 and OLDER_2 are expected: SAME has the catalogue's own version and
		// NOT_IN_MARKET has no catalogue entry.
		ManageActivity manage = openManage(R.id.manage_upgrade);
		final ListView upgrades = page(manage, 1);
		String older1 = catalogueApp(OLDER_1).get("title").getAsString();
		String older2 = catalogueApp(OLDER_2).get("title").getAsString();
		Screens.waitFor(() -> !titles(upgrades).isEmpty());
		assertEquals(sorted(older1, older2), sorted(titles(upgrades)));
		assertEquals("升级", state(row(upgrades, older1)));
		TextView all = (TextView) manage.findViewById(R.id.upgrade_all);
		// Only the start of the label, with the count 2, is checked; anything after it is ignored.
		assertTrue(all.getText().toString().startsWith("全部升级2个应用"));

		// Ignoring OLDER_1 removes it from the page at once, with no wait.
		row(upgrades, older1).findViewById(R.id.update_dismiss_btn).performClick();
		assertEquals(Arrays.asList(older2), titles(upgrades));
		// upgrade-all on the same page leaves the ignored app out
		shadowOf(app).clearStartedServices();
		all.performClick();
		// Upgrade-all must start exactly one ACTION_DOWNLOAD, for OLDER_2; a second started
		// service would fail the null check.
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.ACTION_DOWNLOAD, download.getAction());
		assertEquals(OLDER_2, ((AppInfo) download.getParcelableExtra(DownloadService.EXTRA_DATA)).packageString);
		assertNull(shadowOf(app).getNextStartedService());

		// A new manage screen still leaves OLDER_1 out, so the ignore outlives the page.
		ManageActivity again = openManage(R.id.manage_upgrade);
		final ListView upgradesAgain = page(again, 1);
		Screens.waitFor(() -> !titles(upgradesAgain).isEmpty());
		assertEquals(Arrays.asList(older2), titles(upgradesAgain));
	}

	// ------------------------------------------------------------------ manage: uninstall

	@Test
	@Config(application = WithInstalledApps.class)
	public void uninstallPageListsTheUsersAppsWithSizesAndStartsAnUninstall() throws Exception {
		ManageActivity manage = openManage(R.id.manage_unintall);
		final ListView installed = page(manage, 2);
		// All four installed packages are listed, whether in the catalogue or not; the titles
		// expected are the package names.
		Screens.waitFor(() -> titles(installed).size() == 4);
		assertTrue(titles(installed).containsAll(Arrays.asList(OLDER_1, SAME, OLDER_2, NOT_IN_MARKET)));
		View row = row(installed, NOT_IN_MARKET);
		// 3 MiB of code plus 512 KiB of data is 3,670,016 bytes, shown as 3.50MB; the version line
		// uses the versionName 2.0.
		assertEquals("3.50MB", ((TextView) row.findViewById(R.id.uninstalled_size)).getText().toString());
		assertEquals("版本：2.0", ((TextView) row.findViewById(R.id.uninstalled_version)).getText().toString());

		shadowOf(app).clearNextStartedActivities();
		row.findViewById(R.id.uninstalled_button).performClick();
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		// The uninstall button starts ACTION_DELETE for package:name, leaving the removal to the
		// system.
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:" + NOT_IN_MARKET), uninstall.getData());
	}

	// ------------------------------------------------------------------ package events

	@Test
	@Config(application = WithInstalledApps.class)
	public void installedAndRemovedAppsUpdateTheInstalledAppsAndTheUpgradeList() throws Exception {
		ManageActivity manage = openManage(R.id.manage_upgrade);
		final ListView upgrades = page(manage, 1);
		final ListView installed = page(manage, 2);
		// Both pages are waited for before any event, so they start from 2 upgrades and 4
		// installed apps.
		Screens.waitFor(() -> titles(upgrades).size() == 2 && titles(installed).size() == 4);
		assertEquals(sorted(OLDER_1, OLDER_2), sorted(upgradable()));

		// the user upgrades OLDER_1: Android replaces the package (removed, then added)
		JsonObject newer = catalogueApp(OLDER_1);
		// The newer version is in the package manager before the events, so anything read back
		// from it shows the upgraded package.
		install(app, OLDER_1, newer.get("version").getAsString(), newer.get("versioncode").getAsInt());
		// REMOVED then ADDED is the order of a replace; afterwards OLDER_1 must be first in the
		// installed list, which still has 4 entries, and exactly one database row must carry the
		// new version.
		announce(Intent.ACTION_PACKAGE_REMOVED, OLDER_1);
		announce(Intent.ACTION_PACKAGE_ADDED, OLDER_1);
		assertEquals(Arrays.asList(catalogueApp(OLDER_2).get("title").getAsString()), titles(upgrades));
		assertEquals(OLDER_1, titles(installed).get(0));
		assertEquals(4, titles(installed).size());
		List<String> versions = new ArrayList<String>();
		for (NavAppInfo nav : DbFun.instance(app).getNavAppInfos()) {
			if (nav.packageString.equals(OLDER_1)) {
				versions.add(nav.versionString);
			}
		}
		assertEquals(Arrays.asList(newer.get("version").getAsString()), versions);
		// The stored upgrade list is waited for rather than read once.
		Screens.waitFor(() -> upgradable().equals(Arrays.asList(OLDER_2)));

		// the user uninstalls OLDER_2
		shadowOf(app.getPackageManager()).removePackage(OLDER_2);
		announce(Intent.ACTION_PACKAGE_REMOVED, OLDER_2);
		assertFalse(titles(installed).contains(OLDER_2));
		assertFalse(MyApplicationTest.packages(DbFun.instance(app).getNavAppInfos()).contains(OLDER_2));
		Screens.waitFor(() -> upgradable().isEmpty());
	}

	/** A download started from the gift packs' detail (key 1) is recorded without its package name. */
	@Test
	public void anInstallIsRecordedWhileADownloadWithoutPackageIsListed() throws Exception {
		JsonObject gameApp = catalogueApp(OLDER_1);
		// Like the gift-pack path, only the title and server id are set, taken from OLDER_1's
		// catalogue entry, with key 1 below.
		AppInfo giftsApp = new AppInfo();
		giftsApp.titleString = gameApp.get("title").getAsString();
		giftsApp.serverId = gameApp.get("id").getAsLong();
		Intent intent = new Intent(app, DetailActivity.class);
		intent.putExtra(DetailActivity.EXTRA_INFO, giftsApp);
		intent.putExtra("key", 1);
		final DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		Screens.waitFor(() -> detail.findViewById(R.id.detail_download_bottom) != null);
		detail.findViewById(R.id.detail_download_bottom).performClick();
		installCommanded();
		// The finished record has a null packageString, the case the following install runs
		// against.
		assertNull(DbFun.instance(app).isExistAppInfo(giftsApp).packageString);

		// Installing an unrelated app while that record exists must still add it to the installed
		// apps in the database.
		install(app, NOT_IN_MARKET, "2.0", 20);
		announce(Intent.ACTION_PACKAGE_ADDED, NOT_IN_MARKET);
		assertTrue(MyApplicationTest.packages(DbFun.instance(app).getNavAppInfos()).contains(NOT_IN_MARKET));
	}

	// ------------------------------------------------------------------ push

	@Test
	@Config(application = WithInstalledApps.class)
	public void upgradePushRunsTheUpgradeCheckAndPostsTheNotification() throws Exception {
		Intent push = new Intent(app, MyPushIntentService.class);
		// The push payload is JSON in the "body" extra; this test sends the custom value "0".
		push.putExtra("body", "{\"display_type\":\"custom\",\"body\":{\"custom\":\"0\"}}");
		// The service is created and given one start command with start id 1.
		Robolectric.buildService(MyPushIntentService.class, push).create().startCommand(0, 1);
		// Waits until notification id 1 has been posted.
		Screens.waitFor(() -> notification(1) != null);
		// the stand-in has newer versions of two of the device's apps (OLDER_1, OLDER_2)
		assertEquals("您有2个应用需要更新！", shadowOf(notification(1)).getContentText());

		// a tap hands it to the running main screen (one task), which opens the upgrades page
		ActivityInfo declared = app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class), 0);
		// MainActivity is declared singleTask, so a tap goes to the running instance; newIntent on
		// a live controller reproduces that.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, declared.launchMode);
		ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(app).clearNextStartedActivities();
		// The intent saved in the notification's PendingIntent is delivered as a new intent. The
		// main screen then starts ManageActivity, which must open on page 1, the upgrade page.
		running.newIntent(shadowOf(notification(1).contentIntent).getSavedIntent());
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(ManageActivity.class.getName(), opened.getComponent().getClassName());
		ManageActivity manage = Robolectric.buildActivity(ManageActivity.class, opened).setup().get();
		assertEquals(1, ((ViewPager) manage.findViewById(R.id.mypager)).getCurrentItem());
	}

	// ------------------------------------------------------------------ the market's own update

	/** Runs the command the app sent to behindservice/TestService in a new service, as Android does. */
	private TestService runSelfUpdate() {
		Intent command;
		// Skips other started services until one is aimed at TestService.
		do {
			command = shadowOf(app).getNextStartedService();
		} while (!TestService.class.getName().equals(command.getComponent().getClassName()));
		// Builds a fresh TestService for the command and runs one start command, returning the
		// instance so callers can wait on isStoppedBySelf.
		return Robolectric.buildService(TestService.class, command).create().startCommand(0, 1).get();
	}

	private String selfUpdateText() {
		// The self update's notification is read under id 5645; with none posted the text is null.
		Notification n = notification(5645);
		return n == null ? null : String.valueOf(shadowOf(n).getContentText());
	}

	@Test
	public void selfUpdateDownloadsTheApkWithItsProgressThenStartsTheInstall() throws Exception {
		// The folder is created and any old file deleted, so the first install command finds no
		// file.
		final File apk = new File(TestService.FILE_PATH + ".apk");
		apk.getParentFile().mkdirs();
		apk.delete();
		TestService.sendInstallAction(app);
		runSelfUpdate();
		// An install command with no file shows a toast asking to download again.
		assertEquals("安装文件不存在，请重新下载", ShadowToast.getTextOfLatestToast());

		TestService.sendUpgradeAction(app, "http://www.download.example/files/market.apk.gone"); // answered with 404
		// A failed download ends with the service stopping itself and the retry text in the
		// notification.
		final TestService failed = runSelfUpdate();
		Screens.waitFor(() -> shadowOf(failed).isStoppedBySelf());
		assertEquals("下载失败，点击重试。", selfUpdateText());

		TestService.sendUpgradeAction(app, "http://www.download.example/files/market.apk");
		final TestService service = runSelfUpdate();
		final List<String> shown = new ArrayList<String>();
		// The notification text is sampled on every poll until the service stops, so a value from
		// the middle of the download gets recorded.
		Screens.waitFor(() -> {
			shown.add(selfUpdateText());
			return shadowOf(service).isStoppedBySelf();
		});
		// The pattern needs 正在更新中... followed by 1 to 99 and %, e.g. 正在更新中...37%; 0% and 100% do
		// not match.
		assertTrue(shown.toString(), shown.stream().anyMatch(t -> t != null && t.matches("正在更新中\\.\\.\\.[1-9][0-9]?%")));
		// At the end the text offers install, the file equals the sample, the .tmp is gone and an
		// install activity is started for the file.
		assertEquals("下载完成，点击安装程序。", selfUpdateText());
		assertArrayEquals(sampleApk(), Files.readAllBytes(apk.toPath()));
		assertFalse(new File(TestService.FILE_PATH + ".tmp").exists());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
