/*
 * Drives DownloadManager downloads of catalogue apps to completion, failure, pause and resume,
 * with V3Engine feeding the app's DownloadServer start intents to a service while a test waits. A
 * broadcast receiver records every DownloadManager broadcast, so the tests can check the order of
 * actions and each record's status and size next to the AppDownloadDao record and the files in
 * DownloadDirectory. Installs are checked through the installer intents the app starts and through
 * ACTION_PACKAGE_ADDED broadcasts the test sends in the host's place. AutoInstallConfig and
 * DownloadManager are reached through getInstance, so each test sets the settings it relies on. A
 * last test covers SplashAdManager's first-show flag and the welcome picture it stores.
 */
package com.miritia.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.miritia.market.Screens.idle;
import static com.miritia.market.V3Engine.homeApp;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lib.download.DownloadDirectory;
import com.miritia.market.activity.ManagesettingActivity;
import com.miritia.market.io.db.AppDownloadDao;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.manager.ad.SplashAdManager;
import com.miritia.market.manager.download.DownloadCountManager;
import com.miritia.market.manager.download.DownloadTask;
import com.miritia.market.manager.install.ApkInstallChecker;
import com.miritia.market.manager.setting.AutoInstallConfig;
import com.miritia.market.service.ServiceCenter;
import com.miritia.market.view.button.AnimDownloadProgressButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stub.server.MarketServer;

/**
 * The newest version's download engine: DownloadManager downloads the stand-in's apks through
 * DownloadServer (com.lib.download), pauses and resumes them, keeps their records for the download
 * screens and installs them as AutoInstallConfig says, through ApkInstallChecker. The host (Android) is
 * played by the test: it runs the services the app starts and announces installs.
 */
@RunWith(RobolectricTestRunner.class)
public class V3DownloadTest {

	private Application app;
	/**
	 * One engine per test instance, so any DownloadServer it creates belongs to this test alone.
	 */
	private final V3Engine engine = new V3Engine();
	/** What DownloadManager broadcast, in order: action and the record it carried. */
	private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Filled together with actions, so entry i here belongs to action i there. It holds null when
	 * a broadcast carried no obj list.
	 */
	private final List<AppInfo> reported = Collections.synchronizedList(new ArrayList<AppInfo>());
	private final BroadcastReceiver listener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs for every DownloadManager broadcast while the receiver is registered. Only the
			// first AppInfo of the obj list is kept.
			actions.add(intent.getAction());
			ArrayList<AppInfo> obj = intent.getParcelableArrayListExtra("obj");
			reported.add(obj == null ? null : obj.get(0));
		}
	};

	@Before
	public void host() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registering before each test means the first broadcast of a download, its start, is
		// recorded too.
		DownloadManager.registerReceiver(listener);
	}

	@After
	public void stopServices() {
		// The receiver is removed before the service ends, so broadcasts sent while it shuts down
		// are not recorded.
		DownloadManager.unregisterReceiver(listener);
		engine.stop();
	}

	// ------------------------------------------------------------------ the stand-in's data

	private static byte[] sampleApk() throws Exception {
		// The downloaded files are compared byte for byte with this file, so the apks are expected
		// to be served from it.
		return Files.readAllBytes(new File(MarketServer.dataDir(), "files/sample.apk").toPath());
	}

	/** Where the lists look for an app's finished apk. */
	private static File apkOf(AppInfo info) {
		// The path is built by string concatenation, so it relies on getApkDir ending with a
		// separator.
		return new File(DownloadDirectory.getApkDir() + info.getPackageName() + ".apk");
	}

	/** The last status DownloadManager broadcast for the app (-1: none yet). */
	private int lastStatus(AppInfo info) {
		AppInfo last = lastReport(info);
		// -1 stands for no broadcast yet, so it never matches a real status the tests wait for.
		return last == null ? -1 : last.getDownloadStatus();
	}

	/** The last record DownloadManager broadcast for the app (null: none yet). */
	private AppInfo lastReport(AppInfo info) {
		// The list is locked while scanning, so an append made during the loop cannot shift the
		// indexes.
		synchronized (reported) {
			// Scans from the newest entry and matches by apk URL, not by object, since the
			// broadcast records are copies. For [A(status 1), null, A(status 3)] the result is the
			// status-3 record, and null entries are skipped.
			for (int i = reported.size() - 1; i >= 0; i--) {
				AppInfo r = reported.get(i);
				if (r != null && info.getApkUrl().equals(r.getApkUrl())) {
					return r;
				}
			}
		}
		return null;
	}

	private void download(AppInfo info) {
		// A one-element array lets the anonymous listener store its answer.
		final boolean[] checked = new boolean[1];
		DownloadManager.getInstance().startDownload(app, info, new DownloadManager.OnCheckDownloadListener() {
			@Override
			public void onCheck(boolean canDownload) {
				checked[0] = canDownload;
			}
		});
		// Asserted right after the call, so the check callback must have run inside startDownload.
		// Otherwise the value stays false and the test fails here.
		assertTrue(checked[0]);
	}

	// ------------------------------------------------------------------ 1. download

	@Test
	public void downloadFetchesTheWholeApkReportsItsProgressAndKeepsItsRecord() throws Exception {
		// The completion notification is checked at the end, so notify-after-download is on.
		AutoInstallConfig.getInstance().setNotifyAfterDownload(true);
		final AppInfo info = homeApp(0);
		final TextView badge = new TextView(app);
		// The badge is bound to the download counter, which hides it while no download is counted.
		DownloadCountManager counter = DownloadCountManager.getInstance();
		counter.bindCountView(badge);
		assertEquals(View.GONE, badge.getVisibility());

		download(info);
		engine.waitFor(() -> badge.getVisibility() == View.VISIBLE);
		// While the one download runs, the badge is visible and reads 1.
		assertEquals("1", badge.getText().toString());
		// The DAO record exists as soon as the download has started.
		assertNotNull(AppDownloadDao.getInstance().find(info));

		// Status 5 is the completed state this test ends with, and the file is compared only after
		// it.
		engine.waitFor(() -> lastStatus(info) == 5);
		byte[] sample = sampleApk();
		assertArrayEquals(sample, Files.readAllBytes(apkOf(info).toPath()));
		assertEquals(DownloadManager.ACTION_DOWNLOAD_START, actions.get(0));
		assertEquals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, actions.get(actions.size() - 1));
		assertTrue(actions.contains(DownloadManager.ACTION_DOWNLOAD_RUNNING));
		// indexOf finds the first RUNNING action, and the same index in reported gives the record
		// it carried. Its size lies strictly between 0 and the apk length, so progress was
		// reported partway through.
		AppInfo running = reported.get(actions.indexOf(DownloadManager.ACTION_DOWNLOAD_RUNNING));
		assertTrue(running.getLoadedSize() > 0 && running.getLoadedSize() < sample.length);

		// The stored record holds the final status, with total and loaded sizes both equal to the
		// apk length.
		AppInfo record = AppDownloadDao.getInstance().find(info);
		assertEquals(5, record.getDownloadStatus());
		assertEquals(sample.length, record.getTotalSize());
		assertEquals(sample.length, record.getLoadedSize());
		// The DAO holds exactly one download, this app's.
		assertEquals(1, AppDownloadDao.getInstance().getDownloadApps().size());
		// Once the download is complete the counter drops and the badge hides again.
		engine.waitFor(() -> badge.getVisibility() == View.GONE);
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		engine.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals("下载完成", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
		// Unbinds the badge from the counter, which is reached through getInstance and so outlives
		// the test.
		counter.release();
	}

	@Test
	public void downloadTheServerCannotServeEndsFailedAndCanBeDeleted() throws Exception {
		final AppInfo info = homeApp(1);
		// Changing the extension to .bin points the download at a file the server does not serve.
		info.setApkUrl(info.getApkUrl().replace(".apk", ".bin"));
		download(info);
		// Status 4 is the failed state. The last action is still DOWNLOAD_COMPLETE, so failure
		// ends with the same broadcast as success.
		engine.waitFor(() -> lastStatus(info) == 4);
		assertEquals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, actions.get(actions.size() - 1));
		assertEquals(4, AppDownloadDao.getInstance().find(info).getDownloadStatus());

		// Deleting announces DOWNLOAD_DELETE after idle() and removes the DAO record.
		DownloadManager.getInstance().deleteTask(info);
		idle();
		assertEquals(DownloadManager.ACTION_DOWNLOAD_DELETE, actions.get(actions.size() - 1));
		assertNull(AppDownloadDao.getInstance().find(info));
	}

	// ------------------------------------------------------------------ 2. pause and resume

	@Test
	public void pausedDownloadResumesFromTheBytesAlreadyWritten() throws Exception {
		AutoInstallConfig.getInstance().setNotifyAfterDownload(false);
		final AppInfo info = homeApp(2);
		download(info);
		// Waiting until the last action is RUNNING makes the pause land partway through. The
		// isEmpty check keeps get from being called with index -1.
		engine.waitFor(() -> DownloadManager.ACTION_DOWNLOAD_RUNNING.equals(actions.isEmpty() ? null : actions.get(actions.size() - 1)));
		DownloadManager.getInstance().pauseDownload(info);
		engine.waitFor(() -> lastStatus(info) == 3);

		byte[] sample = sampleApk();
		AppInfo paused = AppDownloadDao.getInstance().find(info);
		assertEquals(3, paused.getDownloadStatus());
		final long written = paused.getLoadedSize();
		// Bytes are saved and the final apk does not exist yet, so the download stopped between
		// the first and the last byte.
		assertTrue(written > 0 && written < sample.length);
		// The last broadcast and the DAO agree on how much was written.
		assertEquals(written, lastReport(info).getLoadedSize());
		assertFalse(apkOf(info).exists());
		// the bytes written are in the file; mark the first: a download that started over would write it again
		File tmp = new File(DownloadDirectory.getDownloadDir(), info.getPackageName() + ".tmp");
		RandomAccessFile file = new RandomAccessFile(tmp, "rw");
		assertEquals(sample[0], file.readByte());
		// Byte 0 is replaced by its complement. write(int) keeps the low 8 bits, so for a byte
		// 0x0F it writes 0xF0.
		file.seek(0);
		file.write(~sample[0]);
		file.close();
		// A short real-time pause and a main-looper run give a paused download a chance to move.
		// The status and size must stay the same.
		Thread.sleep(300);
		idle();
		assertEquals(3, lastStatus(info));
		assertEquals(written, AppDownloadDao.getInstance().find(info).getLoadedSize());

		// Both lists are cleared together so that they stay parallel and the loop below sees only
		// the resumed download's reports.
		actions.clear();
		reported.clear();
		download(info);
		engine.waitFor(() -> lastStatus(info) == 5);
		for (AppInfo r : reported) {
			// No report after resuming goes below the saved size, so the download did not start
			// from zero.
			assertTrue(r.getLoadedSize() >= written);
		}
		byte[] got = Files.readAllBytes(apkOf(info).toPath());
		assertEquals(sample.length, got.length);
		// The complemented first byte survives into the finished apk, which a download that
		// started over would have overwritten. The cast is needed because ~ widens the byte to an
		// int.
		assertEquals((byte) ~sample[0], got[0]);
		assertArrayEquals(Arrays.copyOfRange(sample, 1, sample.length), Arrays.copyOfRange(got, 1, got.length));
	}

	// ------------------------------------------------------------------ 3. install and its settings

	@Test
	public void completedDownloadInstallsOnlyWhenTheInstallAfterDownloadSettingIsOn() throws Exception {
		// No notification is wanted here, only the installer intent is checked.
		AutoInstallConfig.getInstance().setNotifyAfterDownload(false);
		// the main version's settings screen holds the setting both versions follow
		ManagesettingActivity settings = Robolectric.buildActivity(ManagesettingActivity.class).setup().get();
		CheckBox installAfterDownload = (CheckBox) settings.findViewById(R.id.manage_installafterdownload);
		// Clicking only when the box is checked leaves it off whatever state an earlier test left.
		if (installAfterDownload.isChecked()) {
			installAfterDownload.performClick();
		}
		assertFalse(AutoInstallConfig.getInstance().isAutoInstall());
		final AppInfo first = homeApp(3);
		download(first);
		engine.waitFor(() -> lastStatus(first) == 5);
		idle();
		assertTrue(apkOf(first).exists());
		// With the setting off, a completed download starts no activity, so no installer opens.
		assertNull(shadowOf(app).getNextStartedActivity());

		installAfterDownload.performClick();
		assertTrue(AutoInstallConfig.getInstance().isAutoInstall());
		final AppInfo second = homeApp(4);
		download(second);
		engine.waitFor(() -> lastStatus(second) == 5);
		idle();
		// With the setting on, the next completed download starts the installer with the apk's
		// file URI and the apk MIME type.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertNotNull(install);
		assertEquals(Uri.fromFile(apkOf(second)), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void installCheckerInstallsAnApkThatIsThereAndDeletesItAfterwardsOnlyIfSetTo() throws Exception {
		AppInfo missing = homeApp(5);
		ApkInstallChecker checker = new ApkInstallChecker(app);
		final List<String> results = new ArrayList<String>();
		checker.setOnInstallResultListener(new ApkInstallChecker.OnInstallResultListener() {
			@Override
			public void onInstallResult(String packageName, boolean success) {
				results.add(packageName + " " + success);
			}
		});
		// install answers false for an apk file that does not exist and starts nothing.
		assertFalse(checker.install(missing, apkOf(missing).getPath()));
		assertNull(shadowOf(app).getNextStartedActivity());
		// fast (silent) install needs root, which this phone has not
		assertFalse(AutoInstallConfig.getInstance().setFastInstall(true));
		assertFalse(AutoInstallConfig.getInstance().isFastInstall());

		AutoInstallConfig.getInstance().setDeleteAfterInstall(false);
		AppInfo kept = homeApp(6);
		// Writing the sample apk directly lets this case run without a download.
		Files.write(apkOf(kept).toPath(), sampleApk());
		assertTrue(checker.install(kept, apkOf(kept).getPath()));
		assertEquals(Uri.fromFile(apkOf(kept)), shadowOf(app).getNextStartedActivity().getData());
		// The test announces the install as the host would: ACTION_PACKAGE_ADDED with a package:
		// URI for the package name.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + kept.getPackageName())));
		idle();
		// The checker reported one result, success for this package, and with delete-after-install
		// off the file is kept.
		assertEquals(Arrays.asList(kept.getPackageName() + " true"), results);
		assertTrue(apkOf(kept).exists());

		AutoInstallConfig.getInstance().setDeleteAfterInstall(true);
		AppInfo deleted = homeApp(7);
		download(deleted);
		engine.waitFor(() -> lastStatus(deleted) == 5);
		idle();
		// Drops the intents started so far, so that the checker's install is the next one queued.
		shadowOf(app).clearNextStartedActivities();
		assertTrue(checker.install(deleted, apkOf(deleted).getPath()));
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + deleted.getPackageName())));
		idle();
		// This is the second result after the one for the kept app.
		assertEquals(deleted.getPackageName() + " true", results.get(1));
		// With delete-after-install on, a reported install removes the apk and the DAO record and
		// ends with a DOWNLOAD_DELETE broadcast.
		assertFalse(apkOf(deleted).exists());
		assertNull(AppDownloadDao.getInstance().find(deleted));
		assertEquals(DownloadManager.ACTION_DOWNLOAD_DELETE, actions.get(actions.size() - 1));
	}

	@Test
	public void detailButtonDownloadsPausesResumesAndOpensTheInstalledApp() throws Exception {
		AutoInstallConfig.getInstance().setNotifyAfterDownload(false);
		// the app's background service passes installs on to its screens
		Robolectric.buildService(ServiceCenter.class).create().startCommand(0, 1);
		final AppInfo info = homeApp(8);
		final AnimDownloadProgressButton button = new AnimDownloadProgressButton(app);
		// DownloadTask ties the button to this app's download, and each handleClick acts on the
		// current state.
		DownloadTask task = new DownloadTask(app, button, info);
		assertEquals("下载", button.getCurrentText().toString());

		task.handleClick();
		engine.waitFor(() -> button.getCurrentText().toString().endsWith("%") && button.getProgress() > 0);
		task.handleClick();
		engine.waitFor(() -> "继续".equals(button.getCurrentText().toString()));
		assertEquals(3, AppDownloadDao.getInstance().find(info).getDownloadStatus());

		// A third click resumes the download. With notify-after-download off, completion starts
		// the installer and the button reads 安装中.
		task.handleClick();
		engine.waitFor(() -> "安装中".equals(button.getCurrentText().toString()));
		assertArrayEquals(sampleApk(), Files.readAllBytes(apkOf(info).toPath()));
		assertEquals(Uri.fromFile(apkOf(info)), shadowOf(app).getNextStartedActivity().getData());
		// the user backs out of the installer: a tap on 安装中 opens it again
		task.handleClick();
		// A tap while the button shows 安装中 starts the installer again for the same file.
		assertEquals(Uri.fromFile(apkOf(info)), shadowOf(app).getNextStartedActivity().getData());
		// a screen that goes while its install waits hears no more installs
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.getPackageName()));
		// Counts the receivers for ACTION_PACKAGE_ADDED before a second task is built, to measure
		// its registration.
		int listening = shadowOf(app).getReceiversForIntent(added).size();
		DownloadTask gone = new DownloadTask(app, new AnimDownloadProgressButton(app), info);
		gone.handleClick();
		// The second task's click adds one receiver, and release removes it again.
		assertEquals(listening + 1, shadowOf(app).getReceiversForIntent(added).size());
		gone.release();
		assertEquals(listening, shadowOf(app).getReceiversForIntent(added).size());
		app.sendBroadcast(added);
		idle();
		// After the broadcast, the first task, still registered, switches its button to 打开.
		assertEquals("打开", button.getCurrentText().toString());
		// Releases the first task's registration, which would otherwise stay on the application.
		task.release();
	}

	// ------------------------------------------------------------------ splash ad

	@Test
	public void splashAdShowsNothingTheFirstTimeThenWhatTheServerOffered() throws Exception {
		SplashAdManager first = new SplashAdManager();
		// A new manager starts with the first-show flag set.
		assertTrue(first.isFirstShow());
		first.setFirstShow(false);
		// After the flag is cleared, refresh fetches the welcome picture.
		first.refresh();
		JsonObject welcome = StartAppTest.catalogue("&a=welcome_pic").getAsJsonArray("data").get(0).getAsJsonObject();
		// The second manager is built once and polled, so its getTitle must return the fetched
		// title once the fetch is done.
		final SplashAdManager next = new SplashAdManager();
		Screens.waitFor(() -> !next.getTitle().isEmpty());
		assertFalse(next.isFirstShow());
		// The title and image URL equal the first entry of the welcome_pic answer, and the cleared
		// first-show flag carries over to the new instance.
		assertEquals(welcome.get("title").getAsString(), next.getTitle());
		assertEquals(welcome.get("thumb").getAsString(), next.getImageUrl());
	}
}
