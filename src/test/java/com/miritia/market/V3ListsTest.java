/*
 * Robolectric tests of the ranking screen, the top-ten rankings and the app list screens, each
 * compared with the titles the catalogue returns for the matching query. Activities are opened
 * through open, which keeps their controllers so close can pause, stop and destroy them after the
 * test and then stop the engine field. Downloads are checked through DownloadManager records and
 * apk files, with engine.waitFor polling until a download finishes. rowTitles briefly lays a
 * recycler view out very tall so that every row binds, then restores a screen-like height so later
 * scrolls still move the list.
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

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritia.market.Screens.FragmentHost;
import com.miritia.market.activity.AppListActivity;
import com.miritia.market.activity.FragmentContainerActivity;
import com.miritia.market.activity.RankingActivity;
import com.miritia.market.activity.SimpleAppListActivity;
import com.miritia.market.adapter.RecyclerViewAdapter.ListItemAdapter;
import com.miritia.market.fragment.RankFragment;
import com.miritia.market.fragment.SearchListFragment;
import com.miritia.market.fragment.TopTenFragment;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.AppData.AppInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * V3: the ranking screen (top three cards with their download, the ranked
 * list that pages, the category rankings it opens), the top-ten rankings (TopTenFragment with a
 * RankFragment per ranking), and the app lists (AppListActivity, SimpleAppListActivity,
 * SearchListFragment) with a row's download reaching the download engine.
 */
@RunWith(RobolectricTestRunner.class)
public class V3ListsTest {

	/**
	 * Set before each test to the Robolectric application and used as the context of the test
	 * intents.
	 */
	private Application app;
	/**
	 * A new engine comes with each test instance; close stops it after every test.
	 */
	private final V3Engine engine = new V3Engine();
	/**
	 * Every controller built through open, torn down in close in the order it was opened.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void host() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void close() {
		for (ActivityController<?> c : opened) {
			// Runs the remaining lifecycle in the order Android uses, pause, then stop, then
			// destroy, for each screen a test opened.
			c.pause().stop().destroy();
		}
		engine.stop();
	}

	private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the activity through create, start and resume before the test reads its
		// views.
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** The titles of the app rows a recycler view shows (the row layout's item_title). */
	private static List<String> rowTitles(RecyclerView list) {
		// At a height of 20000 the recycler view lays out and binds rows that would sit below a
		// normal screen, so textsOfRows sees them all.
		layout(list, 20000);
		List<String> out = textsOfRows(list, R.id.item_title);
		// back to a screen's height, where it scrolls
		layout(list, 800);
		return out;
	}

	// ------------------------------------------------------------------ rankings

	@Test
	public void rankingShowsTopThreeCardsTheRankedListPagesAndACardDownloads() throws Exception {
		final List<String> ranked = titles("&a=type_hot&order=3&page=1&pagesize=10");
		final List<String> page2 = titles("&a=type_hot&order=3&page=2&pagesize=10");
		final RankingActivity ranking = open(RankingActivity.class, new Intent(app, RankingActivity.class));
		final RecyclerView list = (RecyclerView) ranking.findViewById(R.id.rank_list);
		// Waits until the list has more than one row and the first card has a title, so both parts
		// of the response have been shown.
		Screens.waitFor(() -> rowTitles(list).size() > 1 && !text(ranking, R.id.first_title).isEmpty());
		Screens.show(ranking, "v3-ranking");

		assertEquals(ranked.get(0), text(ranking, R.id.first_title));
		assertEquals(ranked.get(1), text(ranking, R.id.second_title));
		// The first three ranked apps fill the three cards, using the ids first_title,
		// second_title and thrid_title as they stand.
		assertEquals(ranked.get(2), text(ranking, R.id.thrid_title));
		// the list goes on from the fourth, numbered from 4
		List<String> rows = rowTitles(list);
		// The list starts at the fourth ranked app: if seven rows show, they must equal ranked
		// entries 3 to 9.
		assertEquals(ranked.subList(3, 3 + rows.size()), rows);
		View fourth = rowsWith(list, R.id.item_title).get(0);
		// The first list row is numbered 4, the trimmed text of item_rank_num.
		assertEquals("4", ((TextView) fourth.findViewById(R.id.item_rank_num)).getText().toString().trim());

		// scrolled to its end, the list asks for the next page and adds it below
		list.scrollBy(0, 20000);
		// After the scroll the list must hold page 1 from index 3 onward followed by all of page
		// 2; the wait checks the size, then the exact order is compared.
		final List<String> expected = new ArrayList<String>(ranked.subList(3, ranked.size()));
		expected.addAll(page2);
		Screens.waitFor(() -> rowTitles(list).size() >= expected.size());
		assertEquals(expected, rowTitles(list));

		// the first card's download reaches the engine and fetches the apk
		ranking.findViewById(R.id.first_download).performClick();
		final AppInfo first = Rows.app(StartAppTest.catalogue("&a=type_hot&order=3&page=1&pagesize=10")
				.getAsJsonArray("data").get(0).getAsJsonObject());
		// Polls the DownloadManager record for the first ranked app until its status equals 5,
		// then the apk file on disk must be non-empty.
		engine.waitFor(() -> {
			AppInfo record = DownloadManager.getInstance().getRecord(first);
			return record != null && record.getDownloadStatus() == 5;
		});
		assertTrue(DownloadManager.apkFile(first).length() > 0);
	}

	@Test
	public void topTenListsTheRankingsAndEachShowsItsWeeklyMonthlyAndTotalApps() throws Exception {
		// The classfl categories, whose order must match the left menu of the top-ten screen.
		JsonArray categories = StartAppTest.catalogue("&a=classfl").getAsJsonArray("data");
		// as the home screen opens it
		FragmentHost home = open(FragmentHost.class, new Intent(app, FragmentHost.class));
		// FragmentContainerActivity.start is called from a FragmentHost activity, and the intent
		// it queues is then opened, as another screen would launch the top-ten fragment.
		FragmentContainerActivity.start(home, TopTenFragment.class.getName(), new Bundle());
		final FragmentContainerActivity host = open(FragmentContainerActivity.class, shadowOf(home).getNextStartedActivity());
		final ListView menu = (ListView) host.findViewById(R.id.topten_left_listview);
		// Waits until the menu has an adapter and at least one laid-out child before its count and
		// first item are compared with the categories.
		Screens.waitFor(() -> menu.getAdapter() != null && menu.getChildCount() > 0);
		assertEquals(categories.size(), menu.getAdapter().getCount());
		assertEquals(categories.get(0).getAsJsonObject().get("title").getAsString(), menu.getAdapter().getItem(0));

		// the first ranking is shown; a tap on the second shows that one
		shownRanking(host, categories.get(0).getAsJsonObject());
		// Clicking menu position 1 must replace the shown ranking with the second category's.
		shadowOf(menu).performItemClick(1);
		shownRanking(host, categories.get(1).getAsJsonObject());
		Screens.show(host, "v3-topten");
	}

	/** Waits until the ranking of the category shows its weekly, monthly and total apps. */
	private static void shownRanking(final FragmentContainerActivity host, JsonObject category) throws Exception {
		int serverid = category.get("serverid").getAsInt();
		// The three section labels followed by the weekly, monthly and total lists, order 1 to 3
		// at eight apps each, for the category's serverid.
		final List<String> expected = new ArrayList<String>(java.util.Arrays.asList("周排行", "月排行", "总排行"));
		for (int order = 1; order <= 3; order++) {
			expected.addAll(titles("&a=liststop&serverid=" + serverid + "&order=" + order + "&pagesize=8"));
		}
		Screens.waitFor(() -> {
			// The fragment in fragment_rank must be a RankFragment with a view; containsAll
			// accepts any order and any other texts on it.
			Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.fragment_rank);
			return shown instanceof RankFragment && shown.getView() != null
					&& Screens.texts(shown.getView()).containsAll(expected);
		});
	}

	// ------------------------------------------------------------------ lists

	@Test
	public void listsShowTheStandInsAppsForTheirRequest() throws Exception {
		// a category ranking of the ranking screen opens AppListActivity with its apps, ranked
		final RankingActivity ranking = open(RankingActivity.class, new Intent(app, RankingActivity.class));
		// rank_view_one is clicked only once visible, so the category data has arrived.
		Screens.waitFor(() -> ranking.findViewById(R.id.rank_view_one).getVisibility() == View.VISIBLE);
		ranking.findViewById(R.id.rank_view_one).performClick();
		Intent intent = shadowOf(ranking).getNextStartedActivity();
		assertEquals(AppListActivity.class.getName(), intent.getComponent().getClassName());
		// The first type_hot app supplies the serverid whose category list, fltype 4 at twenty
		// apps, AppListActivity must show, and the fltitle its toolbar must show.
		JsonObject top = StartAppTest.catalogue("&a=type_hot&order=3&pagesize=10").getAsJsonArray("data").get(0).getAsJsonObject();
		final AppListActivity category = open(AppListActivity.class, intent);
		final RecyclerView categoryList = (RecyclerView) category.findViewById(R.id.app_list);
		final List<String> inCategory = titles("&a=liststop&fltype=4&serverid=" + top.get("serverid").getAsInt() + "&pagesize=20");
		Screens.waitFor(() -> rowTitles(categoryList).size() == inCategory.size());
		assertEquals(inCategory, rowTitles(categoryList));
		assertEquals(top.get("fltitle").getAsString(), ((TextView) category.findViewById(R.id.toolbar_title)).getText().toString());
		// Rows in this list show their rank number.
		assertEquals(View.VISIBLE, rowsWith(categoryList, R.id.item_title).get(0).findViewById(R.id.item_rank_num).getVisibility());
		Screens.show(category, "v3-applist");

		// the manager's hot recommendations (SimpleAppListActivity.startRecommend)
		SimpleAppListActivity.startRecommend(category, "热门推荐");
		final SimpleAppListActivity hot = open(SimpleAppListActivity.class, shadowOf(category).getNextStartedActivity());
		final RecyclerView hotList = (RecyclerView) hot.findViewById(R.id.app_list);
		// startRecommend must load the mobiletop list at twenty apps per page.
		final List<String> recommended = titles("&a=mobiletop&pagesize=20");
		Screens.waitFor(() -> rowTitles(hotList).size() == recommended.size());
		assertEquals(recommended, rowTitles(hotList));

		// a category's apps (SimpleAppListActivity.startWithType)
		JsonObject game = null;
		// The loop leaves game at the last category of the fltype 2 list.
		for (JsonElement c : StartAppTest.catalogue("&a=classfl&fltype=2").getAsJsonArray("data")) {
			game = c.getAsJsonObject();
		}
		// startWithType is given the category's title, type 2 and serverid; the list must show
		// page 1 at ten apps, with the title in the toolbar.
		SimpleAppListActivity.startWithType(category, game.get("title").getAsString(), 2, game.get("serverid").getAsInt());
		final SimpleAppListActivity typed = open(SimpleAppListActivity.class, shadowOf(category).getNextStartedActivity());
		final RecyclerView typedList = (RecyclerView) typed.findViewById(R.id.app_list);
		final List<String> ofType = titles("&a=liststop&fltype=2&serverid=" + game.get("serverid").getAsInt() + "&page=1&pagesize=10");
		Screens.waitFor(() -> rowTitles(typedList).size() == ofType.size());
		assertEquals(ofType, rowTitles(typedList));
		assertEquals(game.get("title").getAsString(), ((TextView) typed.findViewById(R.id.toolbar_title)).getText().toString());
	}

	@Test
	public void searchListShowsTheResultsAndARowDownloadReachesTheEngine() throws Exception {
		// the results of the stand-in's hottest search word that finds apps
		JsonArray found = new JsonArray();
		// Tries the hot search words in catalogue order, URL-encoding each as UTF-8, and stops at
		// the first word whose search returns apps; if none does, found is left empty and the size
		// check below fails.
		for (JsonElement word : StartAppTest.catalogue("&a=search_hot").getAsJsonArray("data")) {
			String w = java.net.URLEncoder.encode(word.getAsJsonObject().get("title").getAsString(), "UTF-8");
			found = StartAppTest.catalogue("&a=search&word=" + w).getAsJsonArray("data");
			if (found.size() > 0) {
				break;
			}
		}
		ArrayList<AppInfo> results = new ArrayList<AppInfo>();
		for (JsonElement e : found) {
			// Rows.app turns each JSON result into the AppInfo that SearchListFragment.newInstance
			// takes.
			results.add(Rows.app(e.getAsJsonObject()));
		}
		assertTrue(results.size() > 0);
		final FragmentHost host = open(FragmentHost.class, new Intent(app, FragmentHost.class));
		SearchListFragment fragment = SearchListFragment.newInstance(results);
		host.show(fragment);
		final ListView list = fragment.getListView();
		final ListItemAdapter adapter = fragment.getAdapter();
		// The adapter holds every result, even those whose rows are not laid out yet.
		assertEquals(results.size(), adapter.getCount());
		Screens.waitFor(() -> list.getChildCount() > 0);
		View row = list.getChildAt(0);
		assertEquals(results.get(0).getTitle(), ((TextView) row.findViewById(R.id.item_title)).getText().toString());

		row.findViewById(R.id.item_button).performClick();
		final AppInfo first = adapter.getAppInfo(0);
		// The wait reads the adapter's own AppInfo, so its status must become 5 or 9 after the
		// click; then a DownloadManager record must exist and the apk file must be non-empty.
		engine.waitFor(() -> {
			return first.getDownloadStatus() == 5 || first.getDownloadStatus() == 9;
		});
		AppInfo record = DownloadManager.getInstance().getRecord(first);
		assertNotNull(record);
		assertTrue(DownloadManager.apkFile(first).length() > 0);
	}
}
