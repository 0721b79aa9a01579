/*
 * Robolectric tests that start the application on a simulated device and check what its start-up
 * does: which installed apps it records, which service it starts, and whether it restores a stored
 * login. WithApps installs two packages before the application's own onCreate runs, so the
 * start-up scan sees both of them. The login tests store a user row and then call onCreate again
 * on the same instance, so start-up reads that row back.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.miritia.market.base.MyApplication;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.service.ServiceCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplicationTest.WithApps.class)
public class MyApplicationTest {

	/** The device as the app starts on it: one user app and one system app installed. */
	public static class WithApps extends TestMarketApp {
		@Override
		public void onCreate() {
			// Flags 0 marks an ordinary user app, which the tests expect in both the installed map
			// and the stored list.
			install(this, "com.example.userapp", 0);
			// FLAG_SYSTEM marks a system app, which the tests expect the start-up scan to leave
			// out of both.
			install(this, "com.example.systemapp", ApplicationInfo.FLAG_SYSTEM);
			// Called after the installs because start-up reads the package manager; installing
			// afterwards would leave the scan without these apps.
			super.onCreate();
		}
	}

	/**
	 * Builds a minimal PackageInfo at version 1.0, code 1, and adds it to Robolectric's shadow
	 * package manager so the app sees it as installed.
	 */
	static void install(Context context, String pkg, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.versionCode = 1;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.flags = flags;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	static List<String> packages(List<NavAppInfo> apps) {
		List<String> names = new ArrayList<String>();
		for (NavAppInfo app : apps) {
			names.add(app.packageString);
		}
		return names;
	}

	@Test
	public void startFindsUserAppsNotSystemApps() {
		MyApplication app = MyApplication.getInstance();
		assertTrue(app.getInstalledHashMap().containsKey("com.example.userapp"));
		assertFalse(app.getInstalledHashMap().containsKey("com.example.systemapp"));
		List<String> stored = packages(DbFun.instance(app).getNavAppInfos());
		assertTrue(stored.contains("com.example.userapp"));
		assertFalse(stored.contains("com.example.systemapp"));
	}

	@Test
	public void startRunsTheBackgroundService() {
		// getNextStartedService takes intents from a queue, so this checks only the earliest
		// service the application started.
		assertEquals(ServiceCenter.class.getName(),
				shadowOf(MyApplication.getInstance()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void startLogsInTheAccountMarkedLoggedIn() {
		assertEquals("alice", startWithAccount("0").getUserInfo().account);
		assertTrue(MyApplication.getInstance().isIsloginOK());
	}

	@Test
	public void startStaysLoggedOutWhenTheAccountLoggedOut() {
		assertFalse(startWithAccount("1").isIsloginOK());
	}

	/**
	 * Stores a user with the given status, then reruns onCreate so start-up picks that user up;
	 * the tests expect status "0" to leave the app logged in and "1" to leave it logged out.
	 */
	private MyApplication startWithAccount(String status) {
		MyApplication app = MyApplication.getInstance();
		UserBaseInfo user = new UserBaseInfo();
		user.account = "alice";
		user.userid = 7;
		user.userName = "Alice";
		user.status = status;
		DbFun.instance(app).addUserInfoIntoDB(user);
		app.onCreate();
		return app;
	}
}
