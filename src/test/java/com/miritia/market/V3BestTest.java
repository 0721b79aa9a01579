/*
 * Drives the best-apps list, an app's article and the must-have tabs as real activities built by
 * Robolectric, and checks what they show against the catalogue answers fetched directly with
 * StartAppTest.catalogue. Each test builds its screen with setup(), polls with Screens.waitFor
 * until the screen's background loads have landed, and calls layout before reading rows so that
 * row views exist. The shared V3Engine runs the services a download button starts: waitDownloaded
 * polls the download table through it, and stopServices stops it after every test. host() prepares
 * the image loader and mounted external storage before any screen is built.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.miritia.market.Screens.layout;
import static com.miritia.market.Screens.rowsWith;
import static com.miritia.market.Screens.text;
import static com.miritia.market.Screens.textsOfRows;
import static com.miritia.market.Screens.titles;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.miritia.market.activity.AppDetailTestActivity;
import com.miritia.market.activity.BestAppActivity;
import com.miritia.market.activity.BestAppListActivity;
import com.miritia.market.activity.FragmentContainerActivity;
import com.miritia.market.activity.NeceAppActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.db.AppDownloadDao;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.view.dialog.ShareDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists: the best apps (BestAppListActivity, paged, a row opens its article), the
 * article (BestAppActivity: praise, comments, a new comment, the app's download) and the must-have
 * apps (NeceAppActivity with a NecessaryAppPagerItemFragment per tab, a row's download reaching the
 * V3 engine), each started as the host starts it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class V3BestTest {

	/**
	 * Set in host() for each test to the Application Robolectric created for it, and used as the
	 * context of every intent built here.
	 */
	private Application app;
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own engine and no
	 * download of one test runs on another's engine.
	 */
	private final V3Engine engine = new V3Engine();

	@Before
	public void host() {
		app = RuntimeEnvironment.getApplication();
		// Runs before any screen is built, because setup() runs the screens' creation at once.
		MyApplication.initImageLoader(app);
		// Reported as mounted before each test, so the downloads started in the article and
		// must-have tests see external storage available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServices() {
		// Stops what the engine ran, so no download started by this test keeps running into the
		// next one.
		engine.stop();
	}

	/** Waits until the app's record of the download says done (5), running the services it starts. */
	private void waitDownloaded(final AppInfo info) throws Exception {
		// The engine runs the started services while it polls, so the download can progress
		// between checks.
		engine.waitFor(() -> {
			// find may answer null until the download has been stored, which is why the null check
			// comes first.
			AppInfo record = AppDownloadDao.getInstance().find(info);
			return record != null && record.getDownloadStatus() == 5;
		});
	}

	// ------------------------------------------------------------------ the best apps' list

	@Test
	public void bestAppListShowsTheFeaturedAppsPagesOnAndOpensAnArticle() throws Exception {
		// Two pages of ten, fetched directly, give the expected titles.
		JsonArray page1 = StartAppTest.catalogue("&a=type_good&page=1&pagesize=10").getAsJsonArray("data");
		JsonArray page2 = StartAppTest.catalogue("&a=type_good&page=2&pagesize=10").getAsJsonArray("data");
		// A non-empty second page is required, or the scrolling below would have nothing to
		// append.
		assertTrue(page2.size() > 0);
		final BestAppListActivity activity = Robolectric.buildActivity(BestAppListActivity.class,
				new Intent(app, BestAppListActivity.class)).setup().get();
		final XRecyclerView list = (XRecyclerView) activity.findViewById(R.id.beauty_app_list);
		// The adapter counts more items than page one holds only once page one has been added, so
		// this is the wait for the first load.
		Screens.waitFor(() -> list.getAdapter().getItemCount() > page1.size());
		// Measures and lays out the window so the recycler creates the row views that textsOfRows
		// reads.
		layout(activity);
		// Only the first two titles are compared, so the check does not depend on how many rows
		// fit on the laid-out screen.
		assertEquals(titles(page1).subList(0, 2), textsOfRows(list, R.id.best_app_title).subList(0, 2));
		// Kept so the pull-down below can be checked to return to exactly the first page's count.
		final int firstCount = list.getAdapter().getItemCount();

		// scrolled to its end, the list asks for the next page, and past the last one it says so
		final List<String> all = titles(page1);
		all.addAll(titles(page2));
		// Each scroll of 100000 pixels reaches the end of the list; waiting until isLoadingMore is
		// false lets each page land before the next scroll.
		for (int i = 0; i < 3; i++) {
			list.scrollBy(0, 100000);
			Screens.waitFor(() -> !list.isLoadingMore());
			layout(activity);
		}
		// The last title of page two among the rows shows that the second page was appended after
		// the first.
		assertTrue(textsOfRows(list, R.id.best_app_title).contains(all.get(all.size() - 1)));
		// The end-of-list text must show once scrolling has gone past everything the server holds.
		assertTrue(Screens.texts(list).contains("没有更多了"));
		Screens.show(activity, "v3_best_list");

		// pulled down, the list starts over from the first page
		list.setRefreshing(true);
		Screens.waitFor(() -> !list.isRefreshing());
		layout(activity);
		// Equal to firstCount only if the refresh dropped the appended pages and reloaded page one
		// alone.
		assertEquals(firstCount, list.getAdapter().getItemCount());
		assertTrue(!Screens.texts(list).contains("没有更多了"));

		// a row opens its app's article
		list.scrollToPosition(0);
		// Laid out again after scrolling to the top, so the first row from rowsWith is the first
		// app.
		layout(activity);
		View row = rowsWith(list, R.id.best_app_title).get(0);
		String title = text(row, R.id.best_app_title);
		// all.get(0) is page one's first title, which ties the clicked row to page1.get(0), whose
		// id is checked below.
		assertEquals(all.get(0), title);
		row.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(BestAppActivity.class.getName(), started.getComponent().getClassName());
		// The article receives the row's AppInfo as a parcel under EXTRA_KEY_APPINFO.
		AppInfo opened = started.getParcelableExtra("EXTRA_KEY_APPINFO");
		assertEquals(page1.get(0).getAsJsonObject().get("id").getAsInt(), opened.getAppId());
	}

	// ------------------------------------------------------------------ an app's article

	/** Opens the article as a best-app row does; it is ready once its comments say showAll. */
	private BestAppActivity openArticle(AppInfo info, final String showAll) throws Exception {
		Intent intent = new Intent(app, BestAppActivity.class);
		intent.putExtra("EXTRA_KEY_APPINFO", info);
		final BestAppActivity activity = Robolectric.buildActivity(BestAppActivity.class, intent).setup().get();
		// Both conditions must hold: the comment link shows the expected label and state_layout is
		// no longer visible.
		Screens.waitFor(() -> ((TextView) activity.findViewById(R.id.beauty_show_comment)).getText().toString().equals(showAll)
				&& activity.findViewById(R.id.state_layout).getVisibility() != View.VISIBLE);
		layout(activity);
		return activity;
	}

	@Test
	public void articleIsPraisedOnceTakesANewCommentAndDownloadsItsApp() throws Exception {
		// The second featured app, built with Rows.app from the catalogue row; the article itself
		// is read directly so that its praise count and commentid can be compared.
		final AppInfo info = Rows.app(StartAppTest.catalogue("&a=type_good&page=1&pagesize=10")
				.getAsJsonArray("data").get(1).getAsJsonObject());
		JsonObject article = StartAppTest.catalogue("&a=article_show&relation=" + info.getAppId());
		// Opened while the article has no comments, so the link shows its plain label.
		final BestAppActivity activity = openArticle(info, "评论");
		assertEquals(info.getTitle(), ((TextView) activity.findViewById(R.id.beauty_title)).getText().toString());
		final TextView praise = (TextView) activity.findViewById(R.id.beauty_toolbar_praise_tv);
		assertEquals(article.get("praise").getAsString(), praise.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.beauty_notcomment).getVisibility());

		// praise: once per device
		int before = article.get("praise").getAsInt();
		activity.findViewById(R.id.beauty_toolbar_praise).performClick();
		// The first tap raises the shown count by one, for example from 12 to 13.
		Screens.waitFor(() -> praise.getText().toString().equals(String.valueOf(before + 1)));
		// A second tap is refused with a toast, and the server's count, read again, shows that
		// only one praise arrived.
		activity.findViewById(R.id.beauty_toolbar_praise).performClick();
		assertEquals("已点过赞", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, StartAppTest.catalogue("&a=article_show&relation=" + info.getAppId())
				.get("praise").getAsInt());

		// share: the sheet with the app's name
		activity.findViewById(R.id.beauty_toolbar_share).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
		// Dismissed so that the sheet does not stay open over the comment dialog opened next.
		ShadowDialog.getLatestDialog().dismiss();

		// a new comment through the comment bar's dialog
		activity.findViewById(R.id.beauty_toolbar2_comment).performClick();
		// The comment bar opens an AlertDialog; the text is typed into its field and sent with its
		// confirm button.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.comments_dialog_contenteditx)).setText("排版很清爽");
		dialog.findViewById(R.id.comments_dialog_comfirbtn).performClick();
		final TextView showAll = (TextView) activity.findViewById(R.id.beauty_show_comment);
		// The link then shows a count of one, and the no-comment hint is hidden.
		Screens.waitFor(() -> showAll.getText().toString().equals("查看全部评论(1)"));
		ListView preview = (ListView) activity.findViewById(R.id.beauty_comment_listview);
		assertEquals(1, preview.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.beauty_notcomment).getVisibility());
		// The server's list for the article's commentid must hold the new text as its first entry.
		JsonArray listed = StartAppTest.catalogue("&a=comment&commentid=" + article.get("commentid").getAsString())
				.getAsJsonArray("data");
		assertEquals("排版很清爽", listed.get(0).getAsJsonObject().get("content").getAsString());
		// opened again, the article lists the server's comment
		BestAppActivity again = openArticle(info, "查看全部评论(1)");
		Screens.show(again, "v3_best_article");
		// "all comments" opens the comments screen with them
		again.findViewById(R.id.beauty_show_comment).performClick();
		Intent all = shadowOf(again).getNextStartedActivity();
		assertEquals(FragmentContainerActivity.class.getName(), all.getComponent().getClassName());
		// Built here from the captured intent, because Robolectric only records the started
		// activity and does not launch it.
		final Activity comments = Robolectric.buildActivity(FragmentContainerActivity.class, all).setup().get();
		Screens.waitFor(() -> Screens.texts(comments.getWindow().getDecorView()).contains("排版很清爽"));
		assertEquals(View.GONE, again.findViewById(R.id.beauty_notcomment).getVisibility());

		// the download button fetches the app through the V3 engine
		again.findViewById(R.id.btn_beauty_download).performClick();
		// The first tap starts the download; after the record reaches status 5, a second tap
		// answers with the finished toast instead of downloading again.
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		waitDownloaded(info);
		again.findViewById(R.id.btn_beauty_download).performClick();
		assertEquals("下载已完成", ShadowToast.getTextOfLatestToast());
	}

	// ------------------------------------------------------------------ the must-have apps

	@Test
	public void mustHaveTabsShowTheirGroupsAndARowDownloadsOrOpensItsApp() throws Exception {
		final NeceAppActivity activity = Robolectric.buildActivity(NeceAppActivity.class,
				new Intent(app, NeceAppActivity.class)).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.necessary_viewpager);
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.necessary_tabstrip);
		// Games come first and apps second, matching the order of types below.
		assertEquals("游戏", tabs.getTabAt(0).getText().toString());
		assertEquals("应用", tabs.getTabAt(1).getText().toString());

		FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
		// Catalogue types in tab order: tab 0 (games) asks types=2, tab 1 (apps) types=1.
		int[] types = {2, 1};
		ListView games = null;
		for (int tab = 0; tab < 2; tab++) {
			JsonArray groups = StartAppTest.catalogue("&a=necessary&types=" + types[tab]).getAsJsonArray("data");
			List<String> expected = new ArrayList<String>();
			// Expected rows put each group's category name before its apps' titles, group after
			// group, as the flattened list shows them.
			for (JsonElement g : groups) {
				expected.add(g.getAsJsonObject().getAsJsonObject("cattitle").get("catname").getAsString());
				expected.addAll(titles(g.getAsJsonObject().getAsJsonArray("list")));
			}
			final ListView list = (ListView) adapter.getItem(tab).getView().findViewById(R.id.neceapppageritem_listview);
			Screens.waitFor(() -> list.getAdapter().getCount() > 0);
			List<String> shown = new ArrayList<String>();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				// Items that are not AppInfo are group headers, compared by their toString.
				shown.add(item instanceof AppInfo ? ((AppInfo) item).getTitle() : item.toString());
			}
			assertEquals(expected, shown);
			if (tab == 0) {
				games = list;
			}
		}

		Screens.show(activity, "v3_best_musthave");
		// the first game's row: its button downloads the app through the V3 engine, a tap opens its detail
		tabs.getTabAt(0).select();
		layout(activity);
		// Position 1 is the first game, right after the first group's header at position 0.
		final AppInfo first = (AppInfo) games.getAdapter().getItem(1);
		// The child index is the position minus the first visible position, for example 1 - 0
		// gives child 1 when the list is at its top.
		View row = games.getChildAt(1 - games.getFirstVisiblePosition());
		assertEquals(first.getTitle(), ((TextView) row.findViewById(R.id.pinned_app_title)).getText().toString());
		row.findViewById(R.id.pinned_app_button).performClick();
		waitDownloaded(first);
		assertNotNull(AppDownloadDao.getInstance().find(first));

		// A tap on the same row, position 1 and id 1, must open the app's detail screen rather
		// than download it.
		games.performItemClick(row, 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppDetailTestActivity.class.getName(), started.getComponent().getClassName());
	}
}
