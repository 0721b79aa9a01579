/*
 * Exercises the V3 data classes directly, without screens. Each request is given a Got callback,
 * the test waits on it, and the result is compared with the catalogue answer fetched for the same
 * query. The paging test walks the rank loader to its end and back to the start. The recommend
 * test checks where specials are placed among the apps, and the detail test follows a detail's
 * catid and server id into its comment list. The upgrade test installs packages in Robolectric's
 * package manager before asking for upgrades, then moves one app between the updatable and ignored
 * lists.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.miritia.market.Screens.titles;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritia.market.base.MyApplication;
import com.miritia.market.io.DAO.AppInfoDao;
import com.miritia.market.io.DAO.NavAppDao;
import com.miritia.market.io.api.paging.RankListLoader;
import com.miritia.market.io.api.request.AppDetailRequest;
import com.miritia.market.io.api.request.CommentListRequest;
import com.miritia.market.io.api.request.UpdateInfoApi;
import com.miritia.market.io.element.AppData.AppCommentInfo;
import com.miritia.market.io.element.AppData.AppDetailInfo;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.element.AppData.ItemAdapterInfo;
import com.miritia.market.io.element.AppData.UpgradeInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.io.remote.source.RecommendDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The data layer the newest version's (V3) screens rest on, against the stand-in server: its paged
 * loaders, the detail parsing and the comment ids built from it, the upgrade list with the apps the
 * user ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class V3DataTest {

	/** Records what a request delivers; the subclass names R, as the screens' callbacks do. */
	static class Got<R> extends BaseDataSourceCallback<Void, R> {
		R result;
		Throwable error;
		/**
		 * Set by either callback, so waiting ends on failure as well as on success.
		 */
		boolean done;

		@Override
		public void onSuccess(Void param, R result) {
			this.result = result;
			done = true;
		}

		@Override
		public void onFailure(Void param, Throwable throwable) {
			error = throwable;
			done = true;
		}

		/**
		 * Rethrows a failure as an AssertionError that carries its cause, so a failed request
		 * fails the test instead of returning null.
		 */
		R await() throws Exception {
			Screens.waitFor(() -> done);
			if (error != null) {
				throw new AssertionError("request failed", error);
			}
			return result;
		}
	}

	@Test
	public void rankLoaderDeliversTheFirstPageThenEachNextPageThenNothing() throws Exception {
		RankListLoader loader = RankListLoader.create();
		// pagecount tells how many loadMore calls must follow; more than one page is needed for
		// the loop to test anything.
		int pages = StartAppTest.catalogue("&a=type_hot&order=3&pagesize=10").get("pagecount").getAsInt();
		assertTrue("the stand-in's ranking spans pages", pages > 1);

		Got<List<AppInfo>> first = new Got<List<AppInfo>>() {
		};
		loader.load(first);
		assertEquals(titles(StartAppTest.catalogue("&a=type_hot&order=3&pagesize=10&page=1").getAsJsonArray("data")),
				titles(first.await()));

		// Each loadMore must deliver exactly the next page; for example, with 3 pages, load gives
		// page 1 and the loop checks pages 2 and 3.
		for (int page = 2; page <= pages; page++) {
			Got<List<AppInfo>> next = new Got<List<AppInfo>>() {
			};
			loader.loadMore(next);
			assertEquals(titles(StartAppTest.catalogue("&a=type_hot&order=3&pagesize=10&page=" + page)
					.getAsJsonArray("data")), titles(next.await()));
		}
		// After the last page, hasMore is false, and a further loadMore still succeeds, with an
		// empty list.
		assertFalse(loader.hasMore());
		Got<List<AppInfo>> past = new Got<List<AppInfo>>() {
		};
		loader.loadMore(past);
		assertTrue(past.await().isEmpty());

		// load starts over at the first page
		Got<List<AppInfo>> again = new Got<List<AppInfo>>() {
		};
		loader.load(again);
		// load after the end starts paging over, so the titles match page one again.
		assertEquals(titles(first.result), titles(again.await()));
	}

	@Test
	public void recommendPagesPutOneSpecialAfterEveryFiveApps() throws Exception {
		RecommendDataSource source = RecommendDataSource.create(1);
		JsonArray apps = StartAppTest.catalogue("&a=type_all&type=1&pagesize=10&page=1").getAsJsonArray("data");
		JsonArray specials = StartAppTest.catalogue("&a=spllist&type=2&pagesize=2&page=1").getAsJsonArray("data");
		// Both sizes are checked first because the row positions below depend on 10 apps and 2
		// specials.
		assertEquals(10, apps.size());
		assertEquals(2, specials.size());

		Got<List<ItemAdapterInfo>> page = new Got<List<ItemAdapterInfo>>() {
		};
		source.load(page);
		List<ItemAdapterInfo> rows = page.await();
		assertEquals(12, rows.size());
		for (int i = 0; i < rows.size(); i++) {
			// Apps 0 to 4 fill rows 0 to 4, special 0 is row 5, apps 5 to 9 are rows 6 to 10 and
			// special 1 is row 11, giving 10 + 2 = 12 rows.
			boolean special = i == 5 || i == 11;
			assertEquals("row " + i, special ? ItemAdapterInfo.TYPE_SPECIAL : ItemAdapterInfo.TYPE_APP, rows.get(i).getType());
		}
		// Row 6 holds app 5, shifted by the one special before it.
		assertEquals(apps.get(5).getAsJsonObject().get("title").getAsString(), rows.get(6).getAppInfo().getTitle());
		assertEquals(specials.get(1).getAsJsonObject().get("id").getAsInt(), rows.get(11).getSpecialInfo().getSpecialId());

		// the same source as a plain app list leaves the specials out
		Got<List<AppInfo>> plain = new Got<List<AppInfo>>() {
		};
		// A new source asked with an app-list callback must yield the ten apps alone, in the
		// catalogue's order.
		RecommendDataSource.create(1).load(plain);
		assertEquals(titles(apps), titles(plain.await()));
	}

	@Test
	public void detailIsParsedAndItsCommentsAreFoundByColumnAndAppId() throws Exception {
		JsonObject expected = StartAppTest.catalogue("&a=detail&id=1002");
		AppInfo app = new AppInfo();
		// Only the id is filled in; every detail field checked below comes from the request's
		// answer.
		app.setAppId(1002);

		Got<AppDetailInfo> got = new Got<AppDetailInfo>() {
		};
		AppDetailRequest.create(app).execute(got);
		AppDetailInfo detail = got.await();
		assertEquals(expected.get("commentid").getAsString(), detail.getCommentId());
		assertEquals(expected.get("desc").getAsString(), detail.getExtraInfo());
		assertEquals(expected.get("catid").getAsInt(), detail.getCatid());
		assertEquals(1002, detail.getServerId());
		assertEquals(expected.get("version").getAsString(), detail.getVersion());
		assertEquals(stringsOf(expected.getAsJsonArray("images")), detail.getImages());

		JsonArray comments = StartAppTest.catalogue("&a=comment&commentid=" + detail.getCommentId()).getAsJsonArray("data");
		assertTrue("the stand-in holds comments of this app", comments.size() > 0);
		Got<List<AppCommentInfo>> list = new Got<List<AppCommentInfo>>() {
		};
		// The list is asked for by catid and server id, not by commentid, yet its entries must
		// carry the detail's commentid.
		CommentListRequest.create(detail.getCatid(), detail.getServerId()).execute(list);
		List<AppCommentInfo> got2 = list.await();
		assertEquals(comments.size(), got2.size());
		// The server's first comment is compared field by field with the first parsed one.
		JsonObject newest = comments.get(0).getAsJsonObject();
		assertEquals(newest.get("content").getAsString(), got2.get(0).getContent());
		assertEquals(newest.get("username").getAsString(), got2.get(0).getUserName());
		assertEquals(newest.get("id").getAsInt(), got2.get(0).getInfoId());
		assertEquals(detail.getCommentId(), got2.get(0).getCommentId());

		Got<AppDetailInfo> unknown = new Got<AppDetailInfo>() {
		};
		// An id the server holds no detail for must end in onFailure; done is awaited directly
		// because await would throw on the error.
		app.setAppId(999999);
		AppDetailRequest.create(app).execute(unknown);
		Screens.waitFor(() -> unknown.done);
		assertNull(unknown.result);
		assertNotNull(unknown.error);
	}

	private static List<String> stringsOf(JsonArray strings) {
		List<String> out = new ArrayList<String>();
		for (JsonElement e : strings) {
			out.add(e.getAsString());
		}
		return out;
	}

	@Test
	public void upgradesListInstalledOlderAppsAndAnIgnoredAppStaysIgnored() throws Exception {
		JsonObject newer = StartAppTest.catalogue("&a=detail&id=1005");
		JsonObject same = StartAppTest.catalogue("&a=detail&id=1007");
		// One package is installed one versioncode below the server's and the other at the same
		// versioncode, so only the first should count as an upgrade.
		install(newer.get("package").getAsString(), newer.get("versioncode").getAsInt() - 1);
		install(same.get("package").getAsString(), same.get("versioncode").getAsInt());
		NavAppDao.init();

		UpgradeInfo info = upgrades();
		assertEquals(java.util.Collections.singletonList(newer.get("title").getAsString()), titles(info.getUpgradeInfos()));
		assertTrue(info.getIgnoreInfos().isEmpty());

		// update on an upgradable app moves it to the ignored list: getUpdateApps empties and
		// getIgnoredApps holds 1005.
		AppInfoDao.update(info.getUpgradeInfos().get(0));
		assertTrue(AppInfoDao.getUpdateApps().isEmpty());
		assertEquals(1005, AppInfoDao.getIgnoredApps().get(0).getAppId());

		// a new check keeps the user's choice
		info = upgrades();
		// The fresh request lists 1005 as ignored and not as an upgrade, so the choice survives a
		// new check.
		assertTrue(info.getUpgradeInfos().isEmpty());
		assertEquals(1005, info.getIgnoreInfos().get(0).getAppId());

		// update on the ignored app moves it back, so update switches an app between the two
		// lists.
		AppInfoDao.update(info.getIgnoreInfos().get(0));
		assertEquals(1005, AppInfoDao.getUpdateApps().get(0).getAppId());
		assertTrue(AppInfoDao.getIgnoredApps().isEmpty());
	}

	private static UpgradeInfo upgrades() throws Exception {
		Got<UpgradeInfo> got = new Got<UpgradeInfo>() {
		};
		UpdateInfoApi.getInstance().request(got);
		return got.await();
	}

	private static void install(String pkg, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// versionName is derived from the code, for example 41 gives "0.41".
		info.versionName = "0." + versionCode;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// Installed through the shadow of the running application's package manager, so the app's
		// own package queries see it.
		shadowOf(MyApplication.getInstance().getPackageManager()).installPackage(info);
	}
}
