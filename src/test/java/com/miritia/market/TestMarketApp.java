package com.miritia.market;

import com.koushikdutta.ion.Ion;
import com.miritia.market.base.MyApplication;
import com.miritia.market.db.DbFun;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's own Application for tests. Robolectric starts a new Application (with new data folders) for each test
 * but keeps static fields, so the DbFun singleton of an earlier test would still point at that test's database:
 * clear it, then start exactly as MyApplication does. Requests an earlier test left under way end here, so their
 * answers don't land in this test's screens.
 */
public class TestMarketApp extends MyApplication {
	@Override
	public void onCreate() {
		ReflectionHelpers.setStaticField(DbFun.class, "mDbFun", null);
		Ion.getDefault(this).cancelAll();
		super.onCreate();
	}
}
