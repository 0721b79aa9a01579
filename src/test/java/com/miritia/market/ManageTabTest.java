/*
 * Exercises the manage tab embedded in MainActivity's TabHost, its settings, feedback and about
 * screens, the exit dialog, push messages, skins and several standalone screens, by clicking real
 * views and checking the intents, files, database rows, caches and notifications that result. The
 * helpers chain together: openManageTab starts MainActivity and reads the tab's own activity out
 * of its LocalActivityManager, click records what a tap started, and open turns that recorded
 * intent into a running screen. Expected titles and comments come from StartAppTest.catalogue with
 * the same query the screen uses. Static state in SkinFactory and the ImageLoader singleton is
 * reset around every test, so one test's skin files or caches don't reach the next.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.miritia.market.activity.AboutActivity;
import com.miritia.market.activity.CommentActivity;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.activity.FeedbackActivity;
import com.miritia.market.activity.GiftActivity;
import com.miritia.market.activity.HeadViewTip2Activity;
import com.miritia.market.activity.ImageWelcomePagesActivity;
import com.miritia.market.activity.IntrodActivity;
import com.miritia.market.activity.LoginActivity;
import com.miritia.market.activity.MainActivity;
import com.miritia.market.activity.ManageActivity;
import com.miritia.market.activity.ManagesettingActivity;
import com.miritia.market.activity.WebviewFragmentActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.behindservice.PackageBroadcastReceiver;
import com.miritia.market.coustomview.MyTextView;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.db.DbFun;
import com.miritia.market.fragment.SearchPagerFragment;
import com.miritia.market.fragment.WebviewFragment;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.skin.SkinFactory;
import com.miritia.market.util.BaseUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import cn.sharesdk.onekeyshare.OnekeyShare;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stub.server.MarketServer;

/**
 * The manage/me tab (tab 5), its settings, feedback and about screens, the main screen's exit
 * dialog and push messages, skins, and the other main-version screens the host can start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageTabTest {
	/**
	 * The test application, fetched again in each setUp; its shadow records the activities and
	 * services started through it, which click, startedServices and downloadAndInstall read back.
	 */
	private Application app;
	/**
	 * Holds only the controller from the latest startMain call, so tests can later pause, resume
	 * or destroy MainActivity or deliver a new intent to it.
	 */
	private ActivityController<MainActivity> mainController;
	/**
	 * Runs the DownloadService commands queued during downloadAndInstall; JUnit makes a new test
	 * instance per test method, so each test gets its own host.
	 */
	private final DownloadServiceHost serviceHost = new DownloadServiceHost();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Reports external storage as mounted, so storage-state checks made while saving downloads
		// or caches see it as available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ImageLoader is a process-wide singleton that keeps its first configuration, so it is
		// destroyed first and MyApplication.initImageLoader then sets it up against this test's
		// application.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		MyApplication.initImageLoader(app);
		resetSkin();
	}

	@After
	public void tearDown() {
		// Reset again after the test, so a skin found during
		// skinFilesGiveTheTabsTheirIconsAndColours does not carry over to tests that run later in
		// the same process.
		resetSkin();
	}

	/** SkinFactory keeps its instance (and what it found) in statics: let the next start look again. */
	private static void resetSkin() {
		// The instance field is reached by name through reflection; clearing it together with
		// isExists makes the next start build a new SkinFactory and search for skin files again.
		ReflectionHelpers.setStaticField(SkinFactory.class, "skinFactory", null);
		SkinFactory.isExists = false;
	}

	// ------------------------------------------------------------------ helpers

	private MainActivity startMain() {
		// setup runs create, start, resume and visible, so the tab host and its first tab exist
		// when this returns.
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		return mainController.get();
	}

	/** Starts the main screen and taps its fifth tab ("管理"); returns the tab's activity. */
	private Activity openManageTab() {
		MainActivity main = startMain();
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		// Index 4 is the fifth tab widget child; the click switches the TabHost, and idle lets the
		// work it posted run before the current activity is read.
		tabs.getTabWidget().getChildTabViewAt(4).performClick();
		idle();
		// The LocalActivityManager kept in MainActivity's field lam is read by reflection; its
		// current activity is the one embedded for the selected tab, so the result is the tab's
		// screen, not MainActivity.
		LocalActivityManager lam = ReflectionHelpers.getField(main, "lam");
		return lam.getCurrentActivity();
	}

	private static void idle() {
		// Runs the tasks already queued on the main looper, so posted UI work and broadcasts
		// handled there finish before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a view and returns the activity that the click started (null if none). */
	private Intent click(Activity screen, int id) {
		// Cleared first, so the returned intent comes from this click and not from an earlier
		// step; when the click starts nothing, the shadow returns null.
		shadowOf(app).clearNextStartedActivities();
		screen.findViewById(id).performClick();
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Intent intent, Class<T> type) {
		// Fails if nothing was started or a different screen was started; otherwise builds a fresh
		// activity from that intent and runs it to resumed, because a recorded start does not
		// launch anything by itself.
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private ManagesettingActivity openSettings() {
		// Goes through the manage tab's button rather than building ManagesettingActivity
		// directly, so every settings test also checks the route from the tab.
		return open(click(openManageTab(), R.id.manage_setting), ManagesettingActivity.class);
	}

	/** The started DownloadService commands of one action (taken off the host's queue). */
	private List<Intent> startedServices(String action) {
		// Drains the whole started-service queue and keeps only commands with the given action,
		// discarding the rest; a call whose result is ignored therefore just empties the queue.
		List<Intent> out = new ArrayList<Intent>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (action.equals(intent.getAction())) {
				out.add(intent);
			}
		}
		return out;
	}

	private static AppInfo catalogueApp(long id) throws Exception {
		// Queries the catalogue for one id and builds an AppInfo from the first entry of its data
		// array; an id the catalogue lacks fails here with an index error.
		JsonObject detail = StartAppTest.catalogue("&a=basis_push&id=" + id).getAsJsonArray("data").get(0)
				.getAsJsonObject();
		return AppInfo.getAppInfoByJsonObject(detail);
	}

	/** Downloads an app through DownloadService and returns the installer the service then opened, if any. */
	private Intent downloadAndInstall(AppInfo appInfo) throws Exception {
		// The download is expected to end in this file: the prefix FileDownloadThread derives for
		// the app, plus .apk.
		final File apk = new File(FileDownloadThread.getDownloadedApkPrePath(appInfo) + ".apk");
		shadowOf(app).clearNextStartedActivities();
		app.startService(DownloadService.buildDownloadIntent(app, appInfo, true));
		// Each poll runs the queued service commands on this thread, then checks; the download
		// counts as finished only when the apk exists and DownloadService no longer reports the
		// url as downloading.
		Screens.waitFor(() -> {
			serviceHost.runStartedServices();
			return apk.exists() && !DownloadService.isDownloading(appInfo.apkurlString);
		});
		// One more pass, plus a looper idle, lets work queued as the download finished run, so an
		// installer start, if any, is recorded before it is read; null means none was started.
		serviceHost.runStartedServices();
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The system's part: hands PACKAGE_ADDED to the receiver the manifest declares (Robolectric registers
	 * manifest receivers without their data scheme, so a package: intent would reach none).
	 */
	private void packageAdded(Intent added) {
		new PackageBroadcastReceiver().onReceive(app, added);
		idle();
	}

	/** A plain screen to start others from, or to hold a fragment (the host starts what it declares). */
	private FragmentActivity host() {
		// Cleared before the host is built, so the next started activity the test reads comes from
		// the call it makes with this host.
		shadowOf(app).clearNextStartedActivities();
		return Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	private static String text(View root, int id) {
		// Casts without checking: the id must name a TextView or subclass inside root, or the call
		// fails with a cast or null-pointer error.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		// Searches from the decor view, so views outside the content view, such as a title bar,
		// are found as well.
		return text(screen.getWindow().getDecorView(), id);
	}

	private static UMessage push(String json) throws Exception {
		// Wraps a JSON payload in the message type PushAgent.deliverMessage accepts; malformed
		// JSON fails here with a JSONException.
		return new UMessage(new JSONObject(json));
	}

	private List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Lists the notifications the shadow NotificationManager currently holds; the push tests
		// read the first one or check that none was posted.
		return shadowOf(nm).getAllNotifications();
	}

	private void addUpgrades(long... ids) throws Exception {
		for (long id : ids) {
			// Each id is fetched from the catalogue and stored as a pending upgrade; the badge and
			// update-push tests below expect these rows to be counted.
			DbFun.instance(app).addUpdataAppData(catalogueApp(id));
		}
	}

	// ------------------------------------------------------------------ 1. the manage tab

	@Test
	public void manageTabButtonsOpenManagePagesSettingsFeedbackAboutAndFavourites() {
		Activity tab = openManageTab();
		// All three manage buttons open ManageActivity; only the msg extra tells which page, so
		// each one's extra is checked against its constant.
		Intent download = click(tab, R.id.manage_download);
		assertEquals(ManageActivity.class.getName(), download.getComponent().getClassName());
		assertEquals(ManageActivity.OTHER_MSG, download.getStringExtra("msg"));
		assertEquals(ManageActivity.UPDATE_MSG, click(tab, R.id.manage_upgrade).getStringExtra("msg"));
		assertEquals(ManageActivity.UNINTALL_MSG, click(tab, R.id.manage_unintall).getStringExtra("msg"));
		// favourites need a login: logged out, the login screen opens first
		assertEquals(LoginActivity.class.getName(),
				click(tab, R.id.manage_collection).getComponent().getClassName());

		// Each of these buttons is followed into its screen, and the screen's main_title text
		// identifies which one opened.
		assertEquals("设置", text(open(click(tab, R.id.manage_setting), ManagesettingActivity.class), R.id.main_title));
		assertEquals("意见反馈", text(open(click(tab, R.id.manage_feedback), FeedbackActivity.class), R.id.main_title));
		assertEquals("关于我们", text(open(click(tab, R.id.manage_about), AboutActivity.class), R.id.main_title));
	}

	@Test
	public void cleanUpClearsTheImageCaches() throws Exception {
		Activity tab = openManageTab();
		ImageLoader imageLoader = ImageLoader.getInstance();
		// an image no screen shows: the home tab's own download of an icon holds that icon's cache entry
		String url = "http://img.market.example/files/cached.png";
		// An 8x8 bitmap is saved under a url no screen uses, so only the cleanup can remove its
		// cache entries.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		imageLoader.getDiskCache().save(url, bitmap);
		// The memory-cache key is the url plus a _WIDTHxHEIGHT suffix, the shape the loader uses
		// for its keys; _8x8 matches this bitmap.
		imageLoader.getMemoryCache().put(url + "_8x8", bitmap);
		// Confirms the entry really is on disk first, so the later check cannot pass without the
		// cleanup doing anything.
		assertTrue(imageLoader.getDiskCache().get(url).exists());

		tab.findViewById(R.id.manage_phoneclear).performClick();
		idle();
		File cached = imageLoader.getDiskCache().get(url);
		// The disk cache may answer null or a File that no longer exists; either one counts as
		// cleared.
		assertTrue(cached == null || !cached.exists());
		assertNull(imageLoader.getMemoryCache().get(url + "_8x8"));
		// Only the start of the toast is compared, so anything after that fixed prefix may vary.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已清理本应用缓存"));
	}

	@Test
	public void shareAppGoesToShareSdk() {
		Activity tab = openManageTab();
		Intent chooser = click(tab, R.id.manage_share);
		// The share object the click built is read back from OnekeyShare; it must exist and carry
		// non-empty text.
		OnekeyShare shared = OnekeyShare.getLastShared();
		assertNotNull(shared);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent in EXTRA_INTENT; its text must begin with the
		// shared text, and anything appended after it is not checked.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(shared.getText().length() > 0);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(shared.getText()));
	}

	@Test
	public void upgradeBadgeShowsTheKeptUpgradeCount() throws Exception {
		// Two rows are stored before the tab starts, so the badge already reads 2 on first
		// display.
		addUpgrades(1001, 1002);
		Activity tab = openManageTab();
		TextView badge = (TextView) tab.findViewById(R.id.searchfg_upgra_number);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());

		DbFun dbFun = DbFun.instance(app);
		// After the database changes, the test sends ACTION_UPGRADENUMBER to make the tab recount;
		// idle lets that broadcast be handled before the badge is read.
		dbFun.deleteUpdataAppinfo(dbFun.getUpdataAppInfos().get(0));
		app.sendBroadcast(new Intent("ACTION_UPGRADENUMBER"));
		idle();
		assertEquals("1", badge.getText().toString());
		dbFun.deleteAllUpdataAppinfo();
		app.sendBroadcast(new Intent("ACTION_UPGRADENUMBER"));
		idle();
		// At zero rows the badge is hidden with GONE rather than showing 0.
		assertEquals(View.GONE, badge.getVisibility());
	}

	// ------------------------------------------------------------------ 2. settings

	@Test
	public void installAfterDownloadToggleDecidesWhetherTheDownloadServiceOpensTheInstaller() throws Exception {
		ManagesettingActivity settings = openSettings();
		CheckBox install = (CheckBox) settings.findViewById(R.id.manage_installafterdownload);
		assertTrue(install.isChecked());
		install.performClick();
		assertFalse(install.isChecked());
		// A second settings screen shows the same unchecked box, which shows the setting is
		// stored, not kept in the first activity.
		CheckBox reopened = (CheckBox) Robolectric.buildActivity(ManagesettingActivity.class).setup().get()
				.findViewById(R.id.manage_installafterdownload);
		assertFalse(reopened.isChecked());

		AppInfo appInfo = catalogueApp(1001);
		// With the toggle off, the download still finishes but no installer is started, so the
		// helper returns null.
		assertNull(downloadAndInstall(appInfo));

		// The first settings screen is still live; clicking its box turns the setting back on, and
		// a second download of the same app then ends with an installer whose data is the apk
		// file's uri.
		install.performClick();
		assertTrue(install.isChecked());
		Intent installer = downloadAndInstall(appInfo);
		assertNotNull(installer);
		assertEquals(Uri.fromFile(new File(FileDownloadThread.getDownloadedApkPrePath(appInfo) + ".apk")),
				installer.getData());
	}

	@Test
	public void deleteAfterInstallToggleDecidesWhetherThePackageReceiverDeletesTheApk() throws Exception {
		AppInfo appInfo = catalogueApp(1005);
		// Downloaded with default settings; any installer it starts is ignored here.
		downloadAndInstall(appInfo);
		File apk = new File(FileDownloadThread.getDownloadedApkPrePath(appInfo) + ".apk");
		assertTrue(apk.exists());
		// The package name is read from the first row of the app table, so this relies on the
		// download having stored that app as row 0.
		String pkg = DbFun.instance(app).getAllAppInfos().get(0).packageString;

		// Registers an installed package with that name in the shadow PackageManager, so a package
		// lookup during PACKAGE_ADDED finds it.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));

		// With the delete toggle still at its default (off), the receiver leaves the apk on disk.
		packageAdded(added);
		assertTrue(apk.exists());

		ManagesettingActivity settings = openSettings();
		CheckBox delete = (CheckBox) settings.findViewById(R.id.manage_installanddelete);
		assertFalse(delete.isChecked());
		delete.performClick();
		assertTrue(delete.isChecked());

		// The same broadcast after switching the toggle on deletes the apk and leaves the app
		// table empty.
		packageAdded(added);
		assertFalse(apk.exists());
		assertTrue(DbFun.instance(app).getAllAppInfos().isEmpty());
	}

	@Test
	public void messageToggleTurnsPushMessagesOffAndOn() throws Exception {
		// A stored upgrade gives an update push something to report once messages are on again.
		addUpgrades(1001);
		ManagesettingActivity settings = openSettings();
		CheckBox notif = (CheckBox) settings.findViewById(R.id.manage_messagenotif);
		assertTrue(notif.isChecked());
		notif.performClick();
		assertFalse(notif.isChecked());

		// MainActivity is started before delivery; with the toggle off, deliverMessage returns
		// false and no notification is posted.
		startMain();
		PushAgent pushAgent = MyApplication.getInstance().mPushAgent;
		assertFalse(pushAgent.deliverMessage(push("{\"body\":{\"custom\":\"更新\"}}")));
		idle();
		assertTrue(notifications().isEmpty());

		// The same settings screen is reused to switch messages back on, after which the identical
		// push is accepted and posts exactly one notification.
		notif.performClick();
		assertTrue(notif.isChecked());
		assertTrue(pushAgent.deliverMessage(push("{\"body\":{\"custom\":\"更新\"}}")));
		idle();
		assertEquals(1, notifications().size());
	}

	// ------------------------------------------------------------------ 3. feedback, about

	@Test
	public void feedbackIsSentAndTheServersAnswerShown() throws Exception {
		FeedbackActivity feedback = open(click(openManageTab(), R.id.manage_feedback), FeedbackActivity.class);
		((EditText) feedback.findViewById(R.id.feedback_content)).setText("希望增加夜间模式");
		((EditText) feedback.findViewById(R.id.feedback_contact)).setText("demo@example.com");
		// The answer arrives later than the click, so the test polls until the answer view has
		// text before comparing it.
		feedback.findViewById(R.id.feedback_send).performClick();
		final TextView answer = (TextView) feedback.findViewById(R.id.feedback_answer);
		Screens.waitFor(() -> answer.getText().length() > 0);
		assertEquals("感谢您的反馈，我们会尽快处理！", answer.getText().toString());
	}

	@Test
	public void aboutShowsAppNameAndVersion() throws Exception {
		AboutActivity about = open(click(openManageTab(), R.id.manage_about), AboutActivity.class);
		// The expected version is read from the package manager for this app, so the text follows
		// whatever version name the build declares.
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals(app.getString(R.string.app_name), text(about, R.id.about_app_name));
		assertEquals("版本：" + version, text(about, R.id.about_app_version));
	}

	// ------------------------------------------------------------------ 4. exit dialog, push messages

	@Test
	public void backKeyAsksBeforeLeaving() {
		Activity tab = openManageTab();
		// The back key goes to the tab's activity, not MainActivity; the exit dialog it opens is
		// then taken as the latest dialog.
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Cancel closes the dialog and leaves the tab running.
		dialog.findViewById(R.id.confirm_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(tab.isFinishing());

		// A second back press shows the same dialog object again, which is why the earlier
		// reference is checked for isShowing.
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.confirm_determine).performClick();
		assertTrue(tab.isFinishing());
	}

	@Test
	public void updatePushNotifiesTheUpgradeCountAndOpensTheUpgradePage() throws Exception {
		// Three stored upgrades make the notification text carry the count 3.
		addUpgrades(1001, 1002, 1003);
		startMain();
		MyApplication.getInstance().mPushAgent.deliverMessage(push("{\"body\":{\"custom\":\"更新\"}}"));
		idle();
		Notification notification = notifications().get(0);
		assertEquals("您有3个应用需要更新！", notification.extras.getString(Notification.EXTRA_TEXT));

		// The PendingIntent's saved intent is what a tap would send; passing it to the running
		// MainActivity through newIntent plays that tap.
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		shadowOf(app).clearNextStartedActivities();
		mainController.newIntent(tapped);
		// The update page is expected to be started during newIntent itself, so it is read without
		// waiting.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ManageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ManageActivity.UPDATE_MSG, next.getStringExtra("msg"));
	}

	@Test
	public void singlePushNotifiesAndOpensTheAppsDetail() throws Exception {
		startMain();
		// The extra block carries the app id plus the notification fields; title becomes the
		// notification title and context its text.
		MyApplication.getInstance().mPushAgent.deliverMessage(push("{\"body\":{\"custom\":\"单推\"},"
				+ "\"extra\":{\"id\":\"1002\",\"context\":\"新版本上线\",\"title\":\"剑影江湖\",\"ticker\":\"推荐\"}}"));
		idle();
		Notification notification = notifications().get(0);
		assertEquals("剑影江湖", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("新版本上线", notification.extras.getString(Notification.EXTRA_TEXT));

		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		shadowOf(app).clearNextStartedActivities();
		mainController.newIntent(tapped);
		// Unlike the update push, the detail screen starts only after later work completes, so the
		// test polls for a started activity.
		Screens.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		AppInfo shown = detail.getParcelableExtra(DetailActivity.EXTRA_INFO);
		// Only the title is compared with the catalogue entry for id 1002.
		assertEquals(catalogueApp(1002).titleString, shown.titleString);
	}

	@Test
	public void promotionPushShowsMustHaveAppsAndDownloadsTheTickedOnes() throws Exception {
		MainActivity main = startMain();
		// The popup appears after later work completes; the test polls until the latest popup
		// window exists and is showing.
		MyApplication.getInstance().mPushAgent.deliverMessage(push("{\"body\":{\"custom\":\"推广\"}}"));
		Screens.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null
				&& shadowOf(app).getLatestPopupWindow().isShowing());
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		// MainActivity's static overlay view must be visible while the popup is open and GONE
		// after it is dismissed.
		assertEquals(View.VISIBLE, MainActivity.main_transparent.getVisibility());

		JsonArray groups = StartAppTest.catalogue("&a=necessary_new&types=3").getAsJsonArray("data");
		JsonArray first = groups.get(0).getAsJsonObject().getAsJsonArray("list");
		// The second row's group is the one at index size/2: with 5 groups that is index 2, and
		// with 4 groups it is also 2.
		JsonArray middle = groups.get(groups.size() / 2).getAsJsonObject().getAsJsonArray("list");
		ListView list = (ListView) popup.getContentView().findViewById(R.id.necessarypop_listview);
		// Two rows, one per chosen group; each row's title_tv4 shows the fourth app (index 3) of
		// its group.
		assertEquals(2, list.getAdapter().getCount());
		View row0 = list.getAdapter().getView(0, null, list);
		View row1 = list.getAdapter().getView(1, null, list);
		assertEquals(title(first, 3), text(row0, R.id.title_tv4));
		assertEquals(title(middle, 3), text(row1, R.id.title_tv4));

		// the first two of each group come ticked; tick the third of the first group too
		row0.findViewById(R.id.necess_listitem_checkBox3).performClick();
		// Drains download commands queued earlier, so only those started by the download button
		// are counted below.
		startedServices(DownloadService.ACTION_DOWNLOAD);
		popup.getContentView().findViewById(R.id.necess_popu_downloadbutton).performClick();
		List<String> downloading = new ArrayList<String>();
		for (Intent intent : startedServices(DownloadService.ACTION_DOWNLOAD)) {
			downloading.add(((AppInfo) intent.getParcelableExtra(DownloadService.EXTRA_DATA)).titleString);
		}
		// Both lists are sorted because queue order is not checked; expected holds the first
		// group's two default-ticked apps plus the third ticked above, and the middle group's two
		// default-ticked apps, five in all.
		Collections.sort(downloading);
		List<String> expected = new ArrayList<String>(Arrays.asList(title(first, 0), title(first, 1),
				title(first, 2), title(middle, 0), title(middle, 1)));
		Collections.sort(expected);
		assertEquals(expected, downloading);

		// Dismissing closes the popup and hides the overlay again.
		popup.getContentView().findViewById(R.id.necess_popu_dismiss).performClick();
		assertFalse(popup.isShowing());
		assertEquals(View.GONE, MainActivity.main_transparent.getVisibility());
	}

	private static String title(JsonArray apps, int i) {
		// Reads an entry's title field; a missing field makes get return null and this call fail.
		return apps.get(i).getAsJsonObject().get("title").getAsString();
	}

	// ------------------------------------------------------------------ 5. skins

	@Test
	public void skinFilesGiveTheTabsTheirIconsAndColours() throws Exception {
		// Skin files are written into the directory BaseUtil.getAppPath gives for this app.
		File skin = new File(BaseUtil.getAppPath(app));
		File icon = new File(MarketServer.dataDir(), "files/icon1.png");
		// Icon names use soft for the third tab while colour files use app; both lists are written
		// exactly as given, and every icon is a copy of one picture.
		for (String name : new String[] { "home", "game", "soft", "gift", "manage" }) {
			Files.copy(icon.toPath(), new File(skin, "ic_tab_" + name + ".png").toPath());
			Files.copy(icon.toPath(), new File(skin, "ic_tab_" + name + "_selected.png").toPath());
		}
		for (String name : new String[] { "home", "game", "app", "gift", "manage" }) {
			// Each colour file sets selected to #FF0000 and normal to #00FF00.
			Files.write(new File(skin, "tab_" + name + "_color.txt").toPath(),
					"{\"STATUS_SELECTED\":\"#FF0000\",\"STATUS_NORMAL\":\"#00FF00\"}".getBytes("UTF-8"));
		}
		new File(skin, "already").createNewFile();

		MainActivity main = startMain();
		ViewGroup tabs = ((TabHost) main.findViewById(R.id.tabhost)).getTabWidget();
		TextView home = (TextView) tabs.getChildAt(0).findViewById(R.id.tab_text);
		TextView game = (TextView) tabs.getChildAt(1).findViewById(R.id.tab_text);
		// Tab 0 is selected at start and shows #FF0000, read back with its opaque alpha as
		// 0xFFFF0000; tab 1 is not selected and shows #00FF00.
		assertEquals(0xFFFF0000, home.getCurrentTextColor());
		assertEquals(0xFF00FF00, game.getCurrentTextColor());
		// Index 1 of the compound drawables is the top one; getCurrent returns the drawable for
		// the present state when it is a state container, or the drawable itself otherwise.
		Drawable top = home.getCompoundDrawables()[1].getCurrent();
		assertTrue(top instanceof BitmapDrawable);
		// Decoding only the bounds gives the source picture's pixel width without loading it; the
		// tab icon's bitmap must have that same width.
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(icon.getPath(), size);
		assertEquals(size.outWidth, ((BitmapDrawable) top).getBitmap().getWidth());
	}

	// ------------------------------------------------------------------ 6. other main-version screens

	@Test
	public void headViewTip2ShowsTheAppsOfItsPage() throws Exception {
		String url = "http://www.market.example/shouji/index.php?m=catlist&c=index&a=index_crack&page=1&pagesize=20";
		// launch is called with a plain host; the intent it starts is recorded, then built into
		// the real screen by open.
		HeadViewTip2Activity.launch(host(), "修改破解", url);
		HeadViewTip2Activity screen = open(shadowOf(app).getNextStartedActivity(), HeadViewTip2Activity.class);
		assertEquals("修改破解", text(screen, R.id.main_title));
		final ListView list = (ListView) screen.findViewById(R.id.hot_list);
		// Expected titles come from the catalogue for the query in the url, in catalogue order.
		JsonArray data = StartAppTest.catalogue("&a=index_crack&page=1&pagesize=20").getAsJsonArray("data");
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < data.size(); i++) {
			expected.add(title(data, i));
		}
		// Waits until the list shows anything, then compares the whole ordered title list.
		Screens.waitFor(() -> !StartAppTest.listed(list).isEmpty());
		assertEquals(expected, StartAppTest.listed(list));
	}

	@Test
	public void commentPageListsTheAppsComments() throws Exception {
		// The app's commentid is read from its detail entry and used both for the expected
		// comments and to start the screen.
		JsonObject detail = StartAppTest.catalogue("&a=detail&id=1001");
		String commentId = detail.get("commentid").getAsString();
		JsonArray comments = StartAppTest.catalogue("&a=comment&commentid=" + commentId + "&page=1&pagesize=20")
				.getAsJsonArray("data");
		CommentActivity.start(host(), 0, catalogueApp(1001), "星际矿工", "", commentId);
		CommentActivity screen = open(shadowOf(app).getNextStartedActivity(), CommentActivity.class);
		final ListView list = (ListView) screen.findViewById(R.id.comment_list);
		// The list must hold more than two items before checking; then each of the first up to
		// three comments' content must appear somewhere among the list's texts.
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		List<String> shown = Screens.texts(list);
		for (int i = 0; i < Math.min(3, comments.size()); i++) {
			assertTrue(shown.contains(comments.get(i).getAsJsonObject().get("content").getAsString()));
		}
		screen.findViewById(R.id.comment_back).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void introPagesShowTheirPicturesAndTheLastOneEntersTheApp() {
		IntrodActivity screen = Robolectric.buildActivity(IntrodActivity.class).setup().get();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.introd_headpager);
		assertEquals(3, pager.getAdapter().getCount());
		// ViewPager also keeps neighbouring pages as children, so the loop looks at each child and
		// takes the one whose start button is visible; any such page must show welcome_page3.
		pager.setCurrentItem(2);
		idle();
		View last = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View start = pager.getChildAt(i).findViewById(R.id.introd_page_start);
			if (start.getVisibility() == View.VISIBLE) {
				last = start;
				ImageView picture = (ImageView) pager.getChildAt(i).findViewById(R.id.introd_page_image);
				assertEquals(R.drawable.welcome_page3, shadowOf(picture.getDrawable()).getCreatedFromResId());
			}
		}
		assertNotNull(last);
		shadowOf(app).clearNextStartedActivities();
		// The start button on the last page starts MainActivity and finishes the intro screen.
		last.performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void welcomePagesShowTheWelcomePictures() {
		ImageWelcomePagesActivity.launch(host());
		ImageWelcomePagesActivity screen = open(shadowOf(app).getNextStartedActivity(),
				ImageWelcomePagesActivity.class);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pagertab_pager);
		assertEquals(3, pager.getAdapter().getCount());
		// Child 0 is expected to be the first page, and the page view itself is the ImageView.
		ImageView first = (ImageView) pager.getChildAt(0);
		assertEquals(R.drawable.welcome_page1, shadowOf(first.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void webviewPageOpensTheMarketSite() {
		WebviewFragmentActivity screen = Robolectric.buildActivity(WebviewFragmentActivity.class).setup().get();
		WebView web = (WebView) screen.findViewById(R.id.webview_fragment_web);
		// The shadow WebView records the last url passed to loadUrl, which must be
		// WebviewFragment.URL.
		assertEquals(WebviewFragment.URL, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void searchPagerPageShowsFourAppsAndOpensTheTappedOne() throws Exception {
		JsonArray guess = StartAppTest.catalogue("&a=guess&catid=11").getAsJsonArray("data");
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		// Exactly the first four guess entries are passed, so the catalogue must hold at least
		// four.
		for (int i = 0; i < 4; i++) {
			apps.add(AppInfo.getAppInfoByJsonObject(guess.get(i).getAsJsonObject()));
		}
		FragmentActivity host = host();
		// commitNow attaches the fragment synchronously, so its views exist for the lookups right
		// after.
		host.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, SearchPagerFragment.newInstance(apps)).commitNow();
		// The view ids number from 1, so textview3 and layout3 belong to apps.get(2), the third
		// app.
		assertEquals(apps.get(2).titleString, text(host, R.id.search_pager_item_textview3));
		shadowOf(app).clearNextStartedActivities();
		host.findViewById(R.id.search_pager_item_layout3).performClick();
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
	}

	/** A character wider than the view gets a line of its own (on another thread: the fault never ends). */
	@Test
	public void wrappedTextGivesACharacterWiderThanTheViewALineOfItsOwn() throws Exception {
		MyTextView view = new MyTextView(app);
		// getTextInfo runs on a daemon thread, so if wrapping never returns, the test fails on the
		// ten-second timeout and the stuck thread does not keep the JVM alive.
		FutureTask<List<CharSequence>> lines = new FutureTask<List<CharSequence>>(() -> view.getTextInfo("WW", 1));
		Thread wrap = new Thread(lines);
		wrap.setDaemon(true);
		wrap.start();
		// With a width of 1, each W is wider than the view, so two characters give two lines of
		// one W each.
		assertEquals(Arrays.asList("W", "W"), lines.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void textSizeSetAfterTheViewIsMadeIsTheSizeItWrapsAt() {
		MyTextView view = new MyTextView(app);
		// At the default size two W's fit in 100 pixels as one line; after the size is set to 200
		// px, each W is wider than 100, giving two lines.
		assertEquals(1, view.getTextInfo("WW", 100).size());
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 200);
		assertEquals(2, view.getTextInfo("WW", 100).size());
	}

	@Test
	public void tabScreensArePausedResumedAndDestroyedWithTheMainScreen() {
		// The embedded tab activity follows MainActivity's controller: pause and resume switch its
		// resumed state, and destroying the main screen destroys it too.
		Activity tab = openManageTab();
		assertTrue(tab.isResumed());
		mainController.pause();
		assertFalse(tab.isResumed());
		mainController.resume();
		assertTrue(tab.isResumed());
		mainController.pause().stop().destroy();
		assertTrue(tab.isDestroyed());
	}

	@Test
	public void popularityPageListsItsEntries() {
		// GiftActivity is built directly with the hot-top fragment key, a title and an empty
		// colour; the list is expected to hold 20 entries right after setup, with no waiting.
		Intent intent = new Intent(app, GiftActivity.class)
				.putExtra(GiftActivity.FRAGMENT_KEY, GiftActivity.FRAGMENT_NUM_HOTTOP)
				.putExtra(GiftActivity.TITLE_KEY, "人气榜").putExtra(GiftActivity.INTO_COLOR, "");
		GiftActivity screen = Robolectric.buildActivity(GiftActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.popularity_listView);
		assertEquals(20, list.getAdapter().getCount());
	}
}
