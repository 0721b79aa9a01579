/*
 * Robolectric tests that drive the app's screens end to end: each test builds an activity or hosts
 * a fragment, clicks through it, waits for background work, then checks views, toasts, started
 * intents and services, and the server's own replies. The device side is simulated through
 * shadows: the package and activity managers hold installed apps, caches and running processes,
 * installAndAnnounce plays a package-added broadcast, and serviceHost runs the download service
 * the app starts. List checks go through each adapter's items and freshly built rows, so they see
 * what the adapter would draw. The @Before method has to run before any screen is built.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritia.market.activity.AccelerationActivity;
import com.miritia.market.activity.CleanupActivity;
import com.miritia.market.activity.EvaluatingActivity;
import com.miritia.market.activity.FindPasswordActivity;
import com.miritia.market.activity.GuessLikeActivity;
import com.miritia.market.activity.IgnoreUpgradeActivity;
import com.miritia.market.activity.LoginActivity;
import com.miritia.market.activity.MainActivity;
import com.miritia.market.activity.MovingActivity;
import com.miritia.market.activity.OrderLoadingActivity;
import com.miritia.market.activity.RegistPhoneActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.behindservice.PackageBroadcastReceiver;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.fragment.DownloadFragment;
import com.miritia.market.fragment.UpgradeSecondFragment;
import com.miritia.market.fragment.ranking.Rankinghomefragment;
import com.miritia.market.fragment.ranking.SublayerFragement;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.CommentInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.ProcessInfo;
import com.miritia.market.model.member.UserBaseInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The reworked main-version screens (clean-up, speed-up, moving, phone accounts, guesses,
 * ignored upgrades, articles, the channel's landing, the download, upgrade and ranking pages), each started
 * as the host starts it and used as a user would, against the stand-in server. The host (Android) is played
 * by the test: it runs the services the app starts, keeps the installed apps, their caches and running
 * processes (Robolectric's package and activity managers) and announces installs.
 */
@RunWith(RobolectricTestRunner.class)
public class ReworkedScreensTest {
	/**
	 * The package names come from DownloadManageTest, so this device and the catalogue queries
	 * agree with what those tests set up.
	 */
	static final String OLDER_1 = DownloadManageTest.OLDER_1;
	static final String OLDER_2 = DownloadManageTest.OLDER_2;
	static final String SAME = DownloadManageTest.SAME;
	/** An app of the device that is not in the market, with a cache and a running process. */
	static final String NOTES = DownloadManageTest.NOT_IN_MARKET;
	/**
	 * 48 KiB, the only cache on the device; the clean-up screen must show exactly this size,
	 * formatted by UrlGet.FormatFileSize.
	 */
	static final long NOTES_CACHE = 48 * 1024;

	/** The device of DownloadManageTest (three market apps, two of them older, one other app), NOTES with a cache. */
	public static class Device extends DownloadManageTest.WithInstalledApps {
		@Override
		public void onCreate() {
			// The inherited apps are installed first, and NOTES is added on top of them.
			super.onCreate();
			PackageInfo info = new PackageInfo();
			info.packageName = NOTES;
			info.versionName = "2.0";
			info.versionCode = 20;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = NOTES;
			// The flags carry no FLAG_SYSTEM bit; the moving test expects NOTES among the phone's
			// apps.
			info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
			// Adding the package together with PackageStats makes size queries for NOTES report
			// NOTES_CACHE as its cache.
			PackageStats stats = new PackageStats(NOTES);
			stats.cacheSize = NOTES_CACHE;
			shadowOf(getPackageManager()).addPackage(info, stats);
		}
	}

	private Application app;
	/**
	 * Its waitFor is used instead of Screens.waitFor wherever the awaited state depends on the
	 * download service making progress.
	 */
	private final DownloadServiceHost serviceHost = new DownloadServiceHost();

	@Before
	public void host() {
		app = RuntimeEnvironment.getApplication();
		// With storage reported as mounted, the app's file work goes to the directory that
		// Environment.getExternalStorageDirectory returns, where the tests also place and check
		// files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MyApplication.initImageLoader(app);
		// Toasts from earlier tests are dropped, so getTextOfLatestToast only reports toasts of
		// this test.
		ShadowToast.reset();
		// the start-up scan of the installed apps has run (it holds the application's lock)
		MyApplication.getInstance().getInstalledHashMap();
	}

	// ------------------------------------------------------------------ the host's part

	/** Hosts a page of the app in an activity, as the screen that shows it would. */
	static FragmentActivity show(Fragment page) {
		// A bare FragmentActivity, already set up to the resumed state, hosts the page in
		// android.R.id.content.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		// commit only queues the transaction; idling the main looper runs it, so the page has its
		// view when show returns.
		idle();
		return host;
	}

	/** Installs an app from its downloaded package and announces it, as Android does. */
	private void installAndAnnounce(String pkg, String version, int code) {
		// Besides recording the package, a launcher activity is registered for it so that a launch
		// intent for the package resolves; the guess test later expects a tap to start an activity
		// in this package.
		DownloadManageTest.install(app, pkg, version, code);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		ResolveInfo main = new ResolveInfo();
		main.activityInfo = new ActivityInfo();
		main.activityInfo.packageName = pkg;
		main.activityInfo.name = pkg + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, main);
		// The broadcast goes straight to the receiver instead of through the system, and idling
		// then runs the UI updates it posts.
		new PackageBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		idle();
	}

	private static RunningProcess process(String pkg, int pid) {
		return new RunningProcess(pkg, pid);
	}

	/** A running process of an app, as the activity manager lists it. */
	static class RunningProcess extends ActivityManager.RunningAppProcessInfo {
		RunningProcess(String pkg, int pid) {
			// The process name is the package name, and its package list holds just that package.
			super(pkg, pid, new String[] { pkg });
		}
	}

	/** Runs a process of each app, the first using 2 MB of private memory, the next 1 MB, and so on. */
	private void runProcesses(String... pkgs) {
		List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (int i = 0; i < pkgs.length; i++) {
			// Pids count up from 4000 so each process is distinct, and 2048 >> i halves the
			// private memory per app: for four packages that is 2048, 1024, 512 and 256 KB.
			list.add(process(pkgs[i], 4000 + i));
			ShadowProcessMemory.setPrivateDirtyKb(4000 + i, 2048 >> i);
		}
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Replaces the whole running list, so the screens see exactly these processes and no
		// others.
		shadowOf(am).setProcesses(list);
	}

	private String killedPackage() {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Robolectric's shadow keeps only the package of the latest killBackgroundProcesses call,
		// or null before any; callers that expect several kills have to sample it repeatedly.
		return shadowOf(am).getBackgroundPackage();
	}

	static void idle() {
		// Runs every task due now on the main looper without moving its clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ------------------------------------------------------------------ screens

	static String text(View root, int id) {
		// The cast assumes the id names a TextView; any other view type throws ClassCastException.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static boolean shown(View v) {
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	/**
	 * Gives the label a row shows for each known item type: an app or navigation app's title, a
	 * comment's content, a process's app name; any other item gives null and is left out by
	 * titles.
	 */
	static String title(Object item) {
		return item instanceof AppInfo ? ((AppInfo) item).titleString
				: item instanceof NavAppInfo ? ((NavAppInfo) item).titleString
						: item instanceof CommentInfo ? ((CommentInfo) item).content
								: item instanceof ProcessInfo ? ((ProcessInfo) item).getAppname() : null;
	}

	static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// A missing adapter yields an empty list instead of throwing, so waits can poll a list
		// before its data arrives.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (title(adapter.getItem(i)) != null) {
				out.add(title(adapter.getItem(i)));
			}
		}
		return out;
	}

	/** The row of a list showing that item, as its adapter builds it. */
	static View row(ListView list, String title) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (title.equals(title(adapter.getItem(i)))) {
				// No convertView is passed, so every call builds a new row from the item's current
				// state; that is why tests call row again after each change instead of keeping one
				// view.
				return adapter.getView(i, null, list);
			}
		}
		// The failure message lists the titles the list did hold.
		throw new AssertionError("no row " + title + " in " + titles(list));
	}

	static List<String> titlesOf(JsonArray apps) {
		List<String> out = new ArrayList<String>();
		for (JsonElement e : apps) {
			// Each element must be an object with a string title; anything else makes Gson throw.
			out.add(e.getAsJsonObject().get("title").getAsString());
		}
		return out;
	}

	static AppInfo catalogueAppInfo(String pkg) throws Exception {
		JsonObject a = DownloadManageTest.catalogueApp(pkg);
		AppInfo info = AppInfo.getAppInfoByJsonObject(a);
		// The parsed info gets the catalogue's description set explicitly, whatever the parser
		// filled in.
		info.description = a.get("description").getAsString();
		return info;
	}

	private Intent nextStarted() {
		// Each call removes the intent it returns from the queue, so two calls give two different
		// started activities.
		return shadowOf(app).getNextStartedActivity();
	}

	// ------------------------------------------------------------------ 1. clean-up and speed-up

	@Test
	@Config(application = Device.class)
	public void cleanupMeasuresCachesPackagesAndProcessesThenClearsThem() throws Exception {
		// A 30 KiB leftover package in the download folder; clean-up must report its size and
		// delete it.
		File apk = new File(Environment.getExternalStorageDirectory(), "Download/old.apk");
		apk.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(apk);
		out.write(new byte[30 * 1024]);
		out.close();
		// With one package, i is 0, so NOTES runs with 2048 KB, which the screen must show as
		// memory garbage.
		runProcesses(NOTES);

		final CleanupActivity cleanup = Robolectric.buildActivity(CleanupActivity.class).setup().get();
		// The button shows this text once scanning is over; the size fields are read only after
		// that.
		Screens.waitFor(() -> "一键清理".equals(text(cleanup, R.id.cleanup_btn)));
		assertEquals(UrlGet.FormatFileSize(NOTES_CACHE), text(cleanup, R.id.cache_garbage));
		assertEquals(UrlGet.FormatFileSize(apk.length()), text(cleanup, R.id.installation_cleanup));
		// 2048 KB times 1024 gives the byte count of NOTES's process.
		assertEquals(UrlGet.FormatFileSize(2048 * 1024), text(cleanup, R.id.memory_garbage));
		// Opening the cache section lists the apps with a cache; NOTES is the only one, with its
		// own size on its row.
		cleanup.findViewById(R.id.cleanup_cache_linear).performClick();
		ListView caches = (ListView) cleanup.findViewById(R.id.cleanup_listview);
		assertTrue(shown(caches));
		assertEquals(Arrays.asList(NOTES), titles(caches));
		assertEquals(UrlGet.FormatFileSize(NOTES_CACHE), text(row(caches, NOTES), R.id.cleanup_item_size));

		// Clearing deletes the leftover package and kills NOTES's process, which killedPackage
		// then reports.
		cleanup.findViewById(R.id.cleanup_btn).performClick();
		Screens.waitFor(() -> shown(cleanup.findViewById(R.id.cleanup_finish)));
		assertFalse(apk.exists());
		assertEquals(NOTES, killedPackage());
		assertEquals("清理完成", text(cleanup, R.id.cache_garbage));
		assertTrue(text(cleanup, R.id.clenup_finish_text).startsWith("成功清理垃圾"));
		Screens.show(cleanup, "v2b-cleanup");
	}

	@Test
	@Config(application = Device.class)
	public void speedUpListsRunningAppsWithTheirMemoryAndEndsTheCheckedOnes() throws Exception {
		// Four processes with 2048, 1024, 512 and 256 KB of private memory, in that order.
		runProcesses(NOTES, OLDER_1, OLDER_2, SAME);
		final AccelerationActivity speedUp = Robolectric.buildActivity(AccelerationActivity.class).setup().get();
		final ListView running = (ListView) speedUp.findViewById(R.id.accelerate_listView);
		Screens.waitFor(() -> titles(running).size() == 4);
		// The button's count starts with all four running apps checked.
		assertEquals("一键清理(4个)", text(speedUp, R.id.accelerate_oneKey));
		assertEquals(UrlGet.FormatFileSize(2048 * 1024), text(row(running, NOTES), R.id.cleanup_item_size));
		assertEquals(UrlGet.FormatFileSize(1024 * 1024), text(row(running, OLDER_1), R.id.cleanup_item_size));

		// the user keeps OLDER_1 running
		int older = titles(running).indexOf(OLDER_1);
		// Tapping OLDER_1's row unchecks it, and the button's count falls to three.
		running.performItemClick(running.getAdapter().getView(older, null, running), older, older);
		assertEquals("一键清理(3个)", text(speedUp, R.id.accelerate_oneKey));

		speedUp.findViewById(R.id.accelerate_oneKey).performClick();
		// the phone's clock runs on (the rows collapse) while the checked apps are ended one by one
		Set<String> ended = new HashSet<String>();
		// The wait is capped at fifteen seconds of wall time; each turn moves the looper clock 20
		// ms so delayed steps such as the row animations run, and sleeps so background threads
		// progress too.
		long end = System.currentTimeMillis() + 15000;
		while (!shown(speedUp.findViewById(R.id.accelerate_finish)) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Only the latest kill is kept, so it is sampled every turn to collect each ended
			// package.
			if (killedPackage() != null) {
				ended.add(killedPackage());
			}
			Thread.sleep(20);
		}
		// Exactly the three checked apps are ended, and OLDER_1, the unchecked one, is the only
		// row left.
		assertEquals(new HashSet<String>(Arrays.asList(NOTES, OLDER_2, SAME)), ended);
		assertEquals(Arrays.asList(OLDER_1), titles(running));
		assertTrue(text(speedUp, R.id.accelerate_finish_text).startsWith("手机成功提速"));
	}

	// ------------------------------------------------------------------ 2. moving

	@Test
	@Config(application = Device.class)
	public void movingListsThePhonesAndTheSdCardsAppsAndItsTabsFollowThePages() throws Exception {
		// SAME is installed on the SD card
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(SAME).applicationInfo.flags |=
				ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		// The flag is changed before the screen is built, so the screen reads SAME as an app on
		// the SD card.
		MovingActivity moving = Robolectric.buildActivity(MovingActivity.class).setup().get();
		// Idling runs the posted work that fills the lists.
		idle();
		ListView phoneApps = (ListView) moving.findViewById(R.id.callphone_listview);
		assertTrue(titles(phoneApps).containsAll(Arrays.asList(OLDER_1, OLDER_2, NOTES)));
		assertFalse(titles(phoneApps).contains(SAME));
		// The label's count must match the number of rows in the phone list.
		assertEquals("手机内存中的应用(" + titles(phoneApps).size() + ")", text(moving, R.id.callphone_count));

		// Tapping a phone app opens the system's app details settings for that package.
		phoneApps.performItemClick(row(phoneApps, NOTES), titles(phoneApps).indexOf(NOTES), 0);
		Intent settings = nextStarted();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.parse("package:" + NOTES), settings.getData());

		ViewPager pager = (ViewPager) moving.findViewById(R.id.moving_pager);
		// The SD tab moves the pager to page 1, and idling lets that page fill its list before it
		// is read.
		moving.findViewById(R.id.moving_tab_sd).performClick();
		assertEquals(1, pager.getCurrentItem());
		idle();
		assertEquals(Arrays.asList(SAME), titles((ListView) moving.findViewById(R.id.sdcard_listview)));
		assertEquals("SD卡中的应用(1)", text(moving, R.id.sdcard_count));
		// Moving the pager back to page 0 must check the phone tab, so tabs and pages follow each
		// other in both directions.
		pager.setCurrentItem(0);
		assertEquals(R.id.moving_tab_cellphone,
				((android.widget.RadioGroup) moving.findViewById(R.id.moving_radiogroup)).getCheckedRadioButtonId());
	}

	// ------------------------------------------------------------------ 3. phone accounts

	/** The code the stand-in texted to a phone (asked again, it sends the same code while it is unused). */
	static String textedCode(String phone, int type) throws Exception {
		// Posts the same create_code form the screens use and reads phone_code from the JSON
		// reply; the tests below use type 0 for registration and 1 for a password reset.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				"http://www.appmarket.example/api.php?op=user_box").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("act=create_code&phone=" + phone + "&code_type=" + type).getBytes("UTF-8"));
		return com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(c.getInputStream(), "UTF-8"))
				.getAsJsonObject().get("phone_code").getAsString();
	}

	@Test
	public void phoneRegistrationAsksTheCodeCountsDownAndRegistersAndLogsTheUserIn() throws Exception {
		final RegistPhoneActivity regist = Robolectric.buildActivity(RegistPhoneActivity.class).setup().get();
		AccountTest.type(regist, R.id.regis_account_edit, "13912345678");
		regist.findViewById(R.id.send_verification).performClick();
		AccountTest.waitToast("验证码已发送");
		// The send button shows a countdown suffix and stays unclickable while it runs.
		Screens.waitFor(() -> text(regist, R.id.send_verification).endsWith("秒后重新获取"));
		assertFalse(regist.findViewById(R.id.send_verification).isClickable());

		// The code is fetched from the server directly, since the test has no phone to receive it.
		AccountTest.type(regist, R.id.regis_verification_edit, textedCode("13912345678", 0));
		AccountTest.type(regist, R.id.regis_psw_edit, "secret1");
		regist.findViewById(R.id.regis_regisbtn).performClick(); // sent to an https:// address
		// The screen finishes itself once registration succeeds; the user is then logged in under
		// the phone number.
		Screens.waitFor(regist::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertTrue(MyApplication.getInstance().isIsloginOK());
		assertEquals("13912345678", MyApplication.getInstance().getUserInfo().account);
		// The new account and password are accepted by the server afterwards.
		assertNotNull(AccountTest.userinfo("13912345678", "secret1"));
	}

	@Test
	public void passwordResetChecksTheFormThenSetsTheNewPasswordWithTheTextedCode() throws Exception {
		final FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		// An empty form is stopped at the phone number check before any request is made.
		find.findViewById(R.id.dofind).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		AccountTest.type(find, R.id.find_account_edit, "13800000001"); // demo's phone
		assertTrue(shown(find.findViewById(R.id.find_account_empty)));
		// With a valid number but no code, the check moves on to the missing code.
		find.findViewById(R.id.dofind).performClick();
		assertEquals("请输入手机验证码", ShadowToast.getTextOfLatestToast());

		find.findViewById(R.id.send_verification).performClick(); // code request and reset go to https:// addresses
		// The button is disabled right after the tap, before the toast about the sent code
		// appears.
		assertFalse(find.findViewById(R.id.send_verification).isClickable());
		AccountTest.waitToast("验证码已发送");
		AccountTest.type(find, R.id.find_verification_edit, textedCode("13800000001", 1));
		AccountTest.type(find, R.id.find_psw_edit, "newpass9");
		find.findViewById(R.id.dofind).performClick();
		Screens.waitFor(find::isFinishing);
		assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
		// After a successful reset the send button is usable again.
		assertTrue(find.findViewById(R.id.send_verification).isClickable());
		assertNotNull(AccountTest.userinfo("demo", "newpass9"));
		// The old password is no longer accepted, so the reset really replaced it.
		assertNull(AccountTest.userinfo("demo", "demo123"));
	}

	// ------------------------------------------------------------------ 4. guesses

	@Test
	public void guessListShowsTheServersAppsAndDownloadsPausesResumesInstallsAndOpensOne() throws Exception {
		final GuessLikeActivity guess = Robolectric.buildActivity(GuessLikeActivity.class).setup().get();
		final ListView list = (ListView) guess.findViewById(R.id.guesslike_listview);
		// The first page of five items of the indexpos query; the list must show exactly these
		// titles in this order.
		List<String> expected = titlesOf(StartAppTest.catalogue("&a=indexpos&page=1&pagesize=5").getAsJsonArray("data"));
		Screens.waitFor(() -> !titles(list).isEmpty());
		assertEquals(expected, titles(list));
		assertEquals("猜你喜欢", text(guess, R.id.main_title));

		final String name = expected.get(0);
		// Adapter positions include the list's header views, so the first app sits at the header
		// count.
		final AppInfo info = (AppInfo) list.getAdapter().getItem(list.getHeaderViewsCount());
		// the device has no package of it yet (the download folder outlives a test)
		File apk = new File(FileDownloadThread.getDownloadedApkPrePath(info) + ".apk");
		// Both the finished .apk and the partial .tmp are removed, so the row starts in its
		// not-downloaded state.
		apk.delete();
		new File(FileDownloadThread.getDownloadedApkPrePath(info) + ".tmp").delete();
		assertEquals("下载", text(row(list, name), R.id.home_download_state_text));
		row(list, name).findViewById(R.id.home_donwload_layout).performClick();
		// The first tap starts the download; the row switches to its pause label once the service
		// is running.
		serviceHost.waitFor(() -> "暂停".equals(text(row(list, name), R.id.home_download_state_text)));
		row(list, name).findViewById(R.id.home_donwload_layout).performClick();
		// The second tap pauses it, and the row offers to continue.
		Screens.waitFor(() -> "继续".equals(text(row(list, name), R.id.home_download_state_text)));
		// The stored record of the paused download has status 103.
		assertEquals(103, DbFun.instance(app).isExistAppInfo(info).nDownloadStatus);

		// A third tap resumes the download until the file is complete and the row offers to
		// install it.
		row(list, name).findViewById(R.id.home_donwload_layout).performClick();
		serviceHost.waitFor(() -> "安装".equals(text(row(list, name), R.id.home_download_state_text)));
		assertTrue(apk.exists());
		// Earlier started activities are cleared so the next one read is the install intent, whose
		// data is the file's URI.
		shadowOf(app).clearNextStartedActivities();
		row(list, name).findViewById(R.id.home_donwload_layout).performClick();
		assertEquals(Uri.fromFile(apk), nextStarted().getData());

		JsonObject market = DownloadManageTest.catalogueApp(info.packageString);
		// Installing at the catalogue's own version makes the app current, so the row switches to
		// its launch label and a tap starts an activity in that package.
		installAndAnnounce(info.packageString, market.get("version").getAsString(), market.get("versioncode").getAsInt());
		assertEquals("启动", text(row(list, name), R.id.home_download_state_text));
		row(list, name).findViewById(R.id.home_donwload_layout).performClick();
		assertEquals(info.packageString, nextStarted().getComponent().getPackageName());
	}

	// ------------------------------------------------------------------ 5. ignored upgrades

	@Test
	@Config(application = Device.class)
	public void anIgnoredUpgradeIsListedApartAndCanBeOfferedAgainOrUninstalled() throws Exception {
		final UpgradeSecondFragment upgrades = UpgradeSecondFragment.newInstance("", false, false);
		show(upgrades);
		final ListView list = (ListView) upgrades.getView().findViewById(R.id.hot_list);
		final String older1 = DownloadManageTest.catalogueApp(OLDER_1).get("title").getAsString();
		final String older2 = DownloadManageTest.catalogueApp(OLDER_2).get("title").getAsString();
		// The two rows are the market apps whose installed versions are older than the
		// catalogue's.
		Screens.waitFor(() -> titles(list).size() == 2);

		// the user ignores OLDER_1's upgrade from its row's actions
		row(list, older1).findViewById(R.id.manage_download_down).performClick();
		// The row's actions are opened first by its drop-down button, then the upgrade is ignored.
		row(list, older1).findViewById(R.id.update_dismiss).performClick();
		assertEquals(Arrays.asList(older2), titles(list));
		TextView ignored = (TextView) upgrades.getView().findViewById(R.id.ignore_tv);
		// The link counts the ignored upgrades.
		assertEquals("查看被忽略更新的应用 (1 )", ignored.getText().toString());
		// With checkActivities on, Robolectric throws when an activity is not declared in the
		// manifest.
		shadowOf(app).checkActivities(true); // as on a device: only a declared screen opens
		ignored.performClick();
		Intent open = nextStarted();
		assertEquals(IgnoreUpgradeActivity.class.getName(), open.getComponent().getClassName());
		// Turned off again because the uninstall intent has no declared activity in this test.
		shadowOf(app).checkActivities(false); // the uninstaller is the system's

		// Built with the captured intent, so the activity gets the extras the upgrade page sent.
		IgnoreUpgradeActivity ignore = Robolectric.buildActivity(IgnoreUpgradeActivity.class, open).setup().get();
		ListView ignoredList = (ListView) ignore.findViewById(R.id.listView1);
		assertEquals("忽略的应用(1)", text(ignore, R.id.main_title));
		assertEquals(Arrays.asList(older1), titles(ignoredList));

		// Uninstalling asks the system with ACTION_DELETE for that package.
		row(ignoredList, older1).findViewById(R.id.unInstalled).performClick();
		Intent uninstall = nextStarted();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:" + OLDER_1), uninstall.getData());

		// Cancelling the ignore empties the list, sets the count to 0 and shows the no-data view.
		row(ignoredList, older1).findViewById(R.id.cancel_ignore).performClick();
		assertTrue(titles(ignoredList).isEmpty());
		assertEquals("忽略的应用(0)", text(ignore, R.id.main_title));
		assertTrue(shown(ignore.findViewById(R.id.ignore_nodata)));
		// the upgrade page hears of it and offers the upgrade again
		Screens.waitFor(() -> titles(list).size() == 2);
		// With no ignored upgrades left, the link to them is hidden.
		assertFalse(shown(ignored));
	}

	// ------------------------------------------------------------------ 6. articles

	private EvaluatingActivity openArticle(AppInfo info) throws Exception {
		Intent intent = new Intent(app, EvaluatingActivity.class);
		intent.putExtra(EvaluatingActivity.EXTRA_INFO, info);
		final EvaluatingActivity article = Robolectric.buildActivity(EvaluatingActivity.class, intent).setup().get();
		// Any of these means the article's data has arrived: a praise count other than 0, a
		// comment row, or the no-comment view.
		Screens.waitFor(() -> !"0".equals(text(article, R.id.evaluating_bottom_toolbar_praise_tv))
				|| ((ListView) article.findViewById(R.id.evaluating_comment_listview)).getAdapter().getCount() > 0
				|| shown(article.findViewById(R.id.evaluating_notcomment)));
		return article;
	}

	private static JsonObject articleOf(long appId) throws Exception {
		// The server's article for the app's server id, which carries its content, praise count
		// and comment id.
		return StartAppTest.catalogue("&a=article_show&relation=" + appId);
	}

	@Test
	public void articleShowsWithItsCommentsTakesAPraiseOnceAndANewComment() throws Exception {
		AppInfo info = catalogueAppInfo(OLDER_1);
		JsonObject expected = articleOf(info.serverId);
		final EvaluatingActivity article = openArticle(info);
		assertEquals(info.titleString, text(article, R.id.evaluating_title));
		// The web view's content is read through the shadow's last loadDataWithBaseURL call.
		assertEquals(expected.get("content").getAsString(),
				shadowOf((android.webkit.WebView) article.findViewById(R.id.evaluating_webView)).getLastLoadDataWithBaseURL().data);

		// praise: the count the stand-in gives back, and only once on this device
		final int before = expected.get("praise").getAsInt();
		article.findViewById(R.id.evaluating_bottom_toolbar_praise).performClick();
		// The shown count must be the server's count plus one.
		Screens.waitFor(() -> String.valueOf(before + 1).equals(text(article, R.id.evaluating_bottom_toolbar_praise_tv)));
		// A second tap only shows a toast; the server's count stays at one more than before.
		article.findViewById(R.id.evaluating_bottom_toolbar_praise).performClick();
		assertEquals("谢谢，你已点赞", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, articleOf(info.serverId).get("praise").getAsInt());

		// a comment from the comment bar
		final ListView comments = (ListView) article.findViewById(R.id.evaluating_comment_listview);
		// The comment button is reached from the toolbar image; the input then opens as a dialog
		// fragment tagged "dialog".
		article.findViewById(R.id.evaluating_bottom_toolbar_img).performClick();
		article.findViewById(R.id.evaluating_bottom_toolbar2_comment).performClick();
		// Idling commits the dialog fragment's transaction so it can be found by tag.
		idle();
		DialogFragment dialog = (DialogFragment) article.getSupportFragmentManager().findFragmentByTag("dialog");
		Dialog d = dialog.getDialog();
		((EditText) d.findViewById(R.id.subcomment_content)).setText("评测写得很详细");
		d.findViewById(R.id.subcomment_commit).performClick();
		Screens.waitFor(() -> titles(comments).contains("评测写得很详细"));
		assertFalse(shown(article.findViewById(R.id.evaluating_notcomment)));
		// The server lists the new comment first for this article's comment id.
		JsonArray listed = StartAppTest.catalogue("&a=comment&commentid=" + expected.get("commentid").getAsString())
				.getAsJsonArray("data");
		assertEquals("评测写得很详细", listed.get(0).getAsJsonObject().get("content").getAsString());
		assertEquals("助手网友", listed.get(0).getAsJsonObject().get("username").getAsString());
	}

	@Test
	public void articleFavouriteNeedsALoginThenIsAddedAndRemoved() throws Exception {
		AppInfo info = catalogueAppInfo(OLDER_2);
		final EvaluatingActivity loggedOut = openArticle(info);
		loggedOut.findViewById(R.id.btn_evaluating_collection).performClick();
		// Logged out, the favourite button only opens the login screen.
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

		// A new page is opened after logging in, so it starts in the logged-in state.
		UserBaseInfo user = DetailTest.login();
		final EvaluatingActivity article = openArticle(info);
		article.findViewById(R.id.btn_evaluating_collection).performClick();
		Screens.waitFor(() -> "已收藏".equals(text(article, R.id.btn_evaluating_collection)));
		assertEquals(1, favourites(user).size());
		// The favourite's contentid is the app's server id.
		assertEquals(String.valueOf(info.serverId), favourites(user).get(0).getAsJsonObject().get("contentid").getAsString());

		// the page opened again knows it, and a second tap takes it out
		final EvaluatingActivity again = openArticle(info);
		// A page opened again reads the favourite from the server and starts in the favourited
		// state.
		Screens.waitFor(() -> "已收藏".equals(text(again, R.id.btn_evaluating_collection)));
		again.findViewById(R.id.btn_evaluating_collection).performClick();
		Screens.waitFor(() -> "收藏".equals(text(again, R.id.btn_evaluating_collection)));
		assertEquals(0, favourites(user).size());
	}

	/**
	 * A page size of 1000 keeps every favourite of the user on one page.
	 */
	private static JsonArray favourites(UserBaseInfo user) throws Exception {
		return DetailTest.post("http://s.market.example/index.php?m=openbox&c=user_index", "a", "collection",
				"uid", String.valueOf(user.userid), "pagesize", "1000").getAsJsonArray("data");
	}

	// ------------------------------------------------------------------ 7. landing, download, upgrade, ranking pages

	@Test
	public void channelLandingShowsTheChannelsAppInstallsItAndEntersTheMarket() throws Exception {
		// this build's channel: the manifest's meta-data "<name>-<app id>"
		JsonObject channelApp = StartAppTest.catalogue("&a=basis_push&id="
				+ OrderLoadingActivity.readChannelFromMeta(app, OrderLoadingActivity.CUSTOM_KEY_META)).getAsJsonArray("data")
				.get(0).getAsJsonObject();
		// The landing screen shows the title of the channel's app once its data arrives.
		final OrderLoadingActivity order = Robolectric.buildActivity(OrderLoadingActivity.class).setup().get();
		Screens.waitFor(() -> channelApp.get("title").getAsString().equals(text(order, R.id.order_title)));
		// Started services are cleared so the next one read is the download the install button
		// starts.
		shadowOf(app).clearStartedServices();
		order.findViewById(R.id.order_instanll).performClick();
		Intent download = shadowOf(app).getNextStartedService();
		// The download intent carries the channel app's AppInfo as a parcelable extra.
		assertEquals(DownloadService.ACTION_DOWNLOAD, download.getAction());
		assertEquals(channelApp.get("package").getAsString(),
				((AppInfo) download.getParcelableExtra(DownloadService.EXTRA_DATA)).packageString);

		// The finish button opens the main screen and closes the landing screen.
		order.findViewById(R.id.order_finish).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(order.isFinishing());
	}

	@Test
	public void downloadPageListsTheDownloadsAndDeletesOne() throws Exception {
		AppInfo info = catalogueAppInfo(OLDER_2);
		// The download is started directly, and serviceHost waits until the .apk is complete.
		DownloadService.startDownload(app, info, true);
		final File apk = new File(FileDownloadThread.getDownloadedApkPrePath(info) + ".apk");
		serviceHost.waitFor(() -> apk.exists());

		final DownloadFragment downloads = DownloadFragment.newInstance("", false, true);
		show(downloads);
		final ListView list = (ListView) downloads.getView().findViewById(R.id.hot_list);
		final String name = info.titleString;
		Screens.waitFor(() -> titles(list).contains(name));
		// A finished download offers installation, and the clear bar is shown.
		assertEquals("安装", text(row(list, name), R.id.download_state_text));
		assertTrue(shown(downloads.getView().findViewById(R.id.clear_layout)));

		// The row's actions are opened first; deleting then removes the row, the file and the
		// database record, and the empty-list text appears.
		row(list, name).findViewById(R.id.manage_download_down).performClick();
		assertTrue(shown(row(list, name).findViewById(R.id.drop_layout)));
		row(list, name).findViewById(R.id.donwload_delete).performClick();
		assertTrue(titles(list).isEmpty());
		assertFalse(apk.exists());
		assertNull(DbFun.instance(app).isExistAppInfo(info));
		assertTrue(Screens.texts(downloads.getView()).contains("亲没有下载任务哦！"));
	}

	@Test
	@Config(application = Device.class)
	public void upgradePageListsTheNewerMarketAppsAndUpgradesThemAll() throws Exception {
		final UpgradeSecondFragment upgrades = UpgradeSecondFragment.newInstance("", false, false);
		show(upgrades);
		View page = upgrades.getView();
		final ListView list = (ListView) page.findViewById(R.id.hot_list);
		Screens.waitFor(() -> titles(list).size() == 2);
		List<String> expected = Arrays.asList(DownloadManageTest.catalogueApp(OLDER_1).get("title").getAsString(),
				DownloadManageTest.catalogueApp(OLDER_2).get("title").getAsString());
		assertTrue(titles(list).containsAll(expected));
		assertEquals("升级", text(row(list, expected.get(0)), R.id.download_state_text));
		// The button's text starts with the number of upgrades, two here.
		assertTrue(text(page, R.id.upgrade_all).startsWith("全部升级2个应用"));

		// Cleared so only the downloads started by upgrade-all are counted.
		shadowOf(app).clearStartedServices();
		page.findViewById(R.id.upgrade_all).performClick();
		// The dialog is confirmed, which starts one download per listed app.
		upgradesDialog(upgrades).findViewById(R.id.sure).performClick();
		List<String> started = new ArrayList<String>();
		Intent download;
		// Drains the queue of started services; each must carry an AppInfo extra.
		while ((download = shadowOf(app).getNextStartedService()) != null) {
			started.add(((AppInfo) download.getParcelableExtra(DownloadService.EXTRA_DATA)).packageString);
		}
		assertEquals(2, started.size());
		assertTrue(started.containsAll(Arrays.asList(OLDER_1, OLDER_2)));
	}

	private static Dialog upgradesDialog(UpgradeSecondFragment page) {
		// The dialog is read by reflection from the private field upgradeAllDialog, so renaming
		// that field breaks this helper.
		return (Dialog) org.robolectric.util.ReflectionHelpers.getField(page, "upgradeAllDialog");
	}

	/** The ranking page's sub-page whose first list asks that query. */
	private static View rankingPage(Rankinghomefragment ranking, String firstQuery) {
		// Only child fragments that already exist are searched; each must have arguments holding
		// KEY_URL1.
		for (Fragment f : ranking.getChildFragmentManager().getFragments()) {
			if (f.getArguments().getString(SublayerFragement.KEY_URL1).contains(firstQuery)) {
				return f.getView();
			}
		}
		throw new AssertionError("no ranking page " + firstQuery);
	}

	@Test
	public void rankingPagesShowTheServersRankingsAndFollowTheirTabs() throws Exception {
		final Rankinghomefragment ranking = new Rankinghomefragment();
		show(ranking);
		View page = ranking.getView();
		// The first sub-page's first tab asks the type 1 ranking; its list must match the server's
		// first page of 20.
		View software = rankingPage(ranking, "&a=rank_single&type=1&");
		List<String> rising = titlesOf(StartAppTest.catalogue("&a=rank_single&type=1&page=1&pagesize=20").getAsJsonArray("data"));
		final ListView first = (ListView) software.findViewById(R.id.ranking_tab0).findViewById(R.id.game_list);
		Screens.waitFor(() -> !titles(first).isEmpty());
		assertEquals(rising, titles(first));

		// The month tab shows the second list and hides the first; that list must match the type 2
		// ranking.
		software.findViewById(R.id.tab_month).performClick();
		View second = software.findViewById(R.id.ranking_tab1);
		assertTrue(shown(second));
		assertFalse(shown(software.findViewById(R.id.ranking_tab0)));
		List<String> boys = titlesOf(StartAppTest.catalogue("&a=rank_single&type=2&page=1&pagesize=20").getAsJsonArray("data"));
		final ListView secondList = (ListView) second.findViewById(R.id.game_list);
		Screens.waitFor(() -> !titles(secondList).isEmpty());
		assertEquals(boys, titles(secondList));

		// The fourth radio button moves the pager to index 2, whose first list asks the type_hot
		// query.
		page.findViewById(R.id.RankingHomeRadio4).performClick();
		ViewPager pager = (ViewPager) page.findViewById(R.id.RankingHomepager);
		assertEquals(2, pager.getCurrentItem());
		View all = rankingPage(ranking, "&a=type_hot&type=1&order=1&");
		List<String> daily = titlesOf(StartAppTest.catalogue("&a=type_hot&type=1&order=1&page=1&pagesize=20").getAsJsonArray("data"));
		final ListView allList = (ListView) all.findViewById(R.id.ranking_tab0).findViewById(R.id.game_list);
		Screens.waitFor(() -> !titles(allList).isEmpty());
		assertEquals(daily, titles(allList));
		// Moving the pager to 1 checks the third radio button, so the tabs follow the pages as
		// well.
		pager.setCurrentItem(1);
		assertEquals(R.id.RankingHomeRadio3,
				((android.widget.RadioGroup) page.findViewById(R.id.RankingHomeRadioGroup)).getCheckedRadioButtonId());
	}
}
