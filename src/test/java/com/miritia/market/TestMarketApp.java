package com.miritia.market;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.koushikdutta.ion.Ion;
import com.miritia.market.base.MyApplication;
import com.miritia.market.db.DbFun;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

import stub.server.MarketServer;

/**
 * The app's own Application for tests. Robolectric starts a new Application (with new data folders) for each test
 * but keeps static fields, so the DbFun singleton of an earlier test would still point at that test's database:
 * give it this app's (a thread left from an earlier test then finds it set and cannot put its own back), then
 * start exactly as MyApplication does, against the stand-in server with its data as shipped (started once for
 * the whole run, its data loaded again for each test). When a test ends, the start-up scan of the installed apps
 * is over (it holds the app's lock), the requests it left under way are cancelled and its background tasks finish
 * while its screens still stand, so no late answer lands on the main looper while Robolectric builds the next
 * test's app, and no scan reads the next test's phone into its database.
 */
public class TestMarketApp extends MyApplication implements TestLifecycleApplication {
	@Override
	public void onCreate() {
		ReflectionHelpers.setStaticField(DbFun.class, "mDbFun", new DbFun(this));
		MarketServer.start();
		MarketServer.reset();
		super.onCreate();
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		getInstalledHashMap();
		Ion.getDefault(this).cancelAll();
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 5000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && sleep() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return System.currentTimeMillis();
	}
}
