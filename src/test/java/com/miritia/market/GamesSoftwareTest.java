/*
 * Checks the games and software tabs of MainActivity and the screens their shortcuts open,
 * comparing what each list shows with the answer StartAppTest.catalogue gives for the matching
 * query. openTab builds a fresh MainActivity and stores it in main, which open, layout(main),
 * checkCarousel and checkTopicRow then use, so openTab must run first. Lists are read only after
 * filled or Screens.waitFor has seen them load. The paging tests first call biggerCatalogue, which
 * points the server at a temporary enlarged data folder through the static bigger field, and
 * catalogueBack undoes that after every test.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.activity.GameActivity;
import com.miritia.market.activity.GiftActivity;
import com.miritia.market.activity.MainActivity;
import com.miritia.market.activity.SectionActivity;
import com.miritia.market.activity.SectionTypeDetailActivity;
import com.miritia.market.activity.SpecialActivity;
import com.miritia.market.activity.TypeDetailActivity;
import com.miritia.market.fragment.GiftCenterFragment;
import com.miritia.market.model.member.AppInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.server.MarketServer;

/**
 * The games tab (extra "123" = 2) and the software tab ("123" = 3) of the main screen, and the screens their
 * shortcuts open, each checked against what the stand-in answers the request the screen stands for.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesSoftwareTest {
	/**
	 * Null until openTab runs; each openTab call replaces it, so screens opened earlier keep using
	 * the activity they were built from.
	 */
	private MainActivity main;
	/** the data folder of biggerCatalogue(..) while a test uses it */
	private static File bigger;

	/**
	 * Runs after every test, passed or failed, but does work only when biggerCatalogue set bigger,
	 * so other tests keep the default data folder.
	 */
	@After
	public void catalogueBack() {
		if (bigger != null) {
			// Dropping the property before MarketServer.reset() is the reverse of the pair
			// biggerCatalogue applies.
			System.clearProperty("stub.dir");
			MarketServer.reset();
			// The symbolic link goes first, then data.json, because File.delete on a directory
			// only succeeds once it is empty; deleting the link removes the link itself.
			new File(bigger, "files").delete();
			new File(bigger, "data.json").delete();
			bigger.delete();
			// Cleared so the next test's cleanup skips this work.
			bigger = null;
		}
	}

	/**
	 * Reads the answer's "data" array in order and takes each entry's "title"; an answer without
	 * "data" fails with a NullPointerException.
	 */
	static List<String> titles(JsonObject answer) {
		JsonArray data = answer.getAsJsonArray("data");
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < data.size(); i++) {
			out.add(data.get(i).getAsJsonObject().get("title").getAsString());
		}
		return out;
	}

	/** Titles of the apps the stand-in answers a catalogue request with. */
	static List<String> titles(String query) throws Exception {
		return titles(StartAppTest.catalogue(query));
	}

	/**
	 * Keeps only adapter items that are AppInfo and skips any others; a list with no adapter
	 * yields an empty result because the loop condition checks the adapter first.
	 */
	static List<AppInfo> apps(ListView list) {
		List<AppInfo> out = new ArrayList<AppInfo>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof AppInfo) {
				out.add((AppInfo) adapter.getItem(i));
			}
		}
		return out;
	}

	/** Waits for the list to fill, then returns the titles it holds. */
	static List<String> filled(final ListView list) throws Exception {
		// Reads the list a second time after the wait, so the result reflects the rows present
		// once at least one title has appeared.
		Screens.waitFor(() -> !StartAppTest.listed(list).isEmpty());
		return StartAppTest.listed(list);
	}

	/** The main screen with tab N (0-based) tapped; returns the tab's content. */
	View openTab(int index) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		// Index 1 is the games tab and 2 the software tab in the tests below; the assertion then
		// proves that the click switched tabs.
		tabs.getTabWidget().getChildTabViewAt(index).performClick();
		assertEquals(index, tabs.getCurrentTab());
		return tabs.getCurrentView();
	}

	/** Taps a view and opens the screen it starts. */
	<T extends Activity> T open(View view, Class<T> screen) {
		// Clearing first means the intent read back is the one this click started, not one queued
		// by earlier steps.
		shadowOf(main).clearNextStartedActivities();
		view.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// If the click started nothing, next is null and this line fails with a
		// NullPointerException.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// Building the screen from the captured intent passes its extras through, as a real launch
		// would.
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Lays the screen out at the size Screens draws, so lists make their rows. */
	static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Without an exact measure the list is zero-sized, makes no rows, and
		// getLastVisiblePosition and the header views cannot be checked.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** A finger drags over a view by dy (down when positive), or taps it when dy is 0 (the main looper not run). */
	static void drag(View view, int dy) {
		long t = SystemClock.uptimeMillis();
		// Starts at mid-width and at 20% of the height when dragging down, leaving room for the
		// move; taps and upward drags start at mid-height.
		float x = view.getWidth() / 2f, y = view.getHeight() * (dy > 0 ? 0.2f : 0.5f);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of dy/10, 10 ms apart, then the up at t+120. Example: height 800, dy 600
		// starts at y=160, moves through 220 to 760 and lifts at 760. With dy 0 the loop is
		// skipped, so down and up at one point make a tap.
		for (int i = 1; dy != 0 && i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/** The list inside each fragment of a screen's pager or frames, in the order they were added. */
	static List<ListView> lists(FragmentActivity screen, int listId) {
		List<ListView> out = new ArrayList<ListView>();
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			collectLists(f, listId, out);
		}
		return out;
	}

	/**
	 * Depth-first: a parent fragment is considered before its children, which keeps the order in
	 * which they were added.
	 */
	private static void collectLists(Fragment f, int listId, List<ListView> out) {
		// A fragment's list counts only if it has no child fragments, so a container whose view
		// includes its children's lists is not counted twice.
		if (f.getView() != null && f.getView().findViewById(listId) != null && f.getChildFragmentManager().getFragments().isEmpty()) {
			out.add((ListView) f.getView().findViewById(listId));
		}
		for (Fragment child : f.getChildFragmentManager().getFragments()) {
			collectLists(child, listId, out);
		}
	}

	/** The carousel holds the answer's head items; a tap opens the one on show (app detail or topic). */
	void checkCarousel(ListView list, JsonObject answer) throws Exception {
		ViewPager pager = (ViewPager) list.findViewById(R.id.headpager);
		JsonArray head = answer.getAsJsonArray("head");
		// The pager must hold exactly one page per entry of the answer's "head" array.
		assertEquals(head.size(), pager.getAdapter().getCount());
		// Layout is needed before the header title and the tap can be checked on the visible page.
		layout(main);
		JsonObject shown = head.get(pager.getCurrentItem()).getAsJsonObject();
		assertEquals(shown.get("title").getAsString(), ((TextView) list.findViewById(R.id.headtitle)).getText().toString());
		shadowOf(main).clearNextStartedActivities();
		drag(pager, 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		// htype 0 must open DetailActivity with an AppInfo whose serverId is the entry's id; any
		// other htype must open SpecialActivity titled after the entry.
		if (shown.get("htype").getAsInt() == 0) {
			assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
			AppInfo app = next.getParcelableExtra(DetailActivity.EXTRA_INFO);
			assertEquals(shown.get("id").getAsLong(), app.serverId);
		} else {
			assertEquals(SpecialActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(shown.get("title").getAsString(), next.getStringExtra(SpecialActivity.EXTRA_TITLE));
		}
	}

	/** The fifth row of each six carries a topic banner: scrolled to, the first one shows the first topic. */
	void checkTopicRow(final ListView list, String topicsQuery) throws Exception {
		final String first = titles(topicsQuery).get(0);
		// The fifth data row sits after the header views. Example: with one header the topic
		// banner is at position 5.
		final int row = list.getHeaderViewsCount() + 4;
		// Each poll lays the list out and, while that row is not yet visible, scrolls down by a
		// third of the list height, so repeated polls walk down until the first topic's title is
		// shown.
		Screens.waitFor(() -> {
			layout(main);
			if (list.getLastVisiblePosition() < row) {
				list.scrollListBy(list.getHeight() / 3);
				layout(main);
			}
			return Screens.texts(list).contains(first);
		});
	}

	// ---------------------------------------------------------------- games tab

	@Test
	public void gamesTabListsGamesWithCarouselAndTopics() throws Exception {
		ListView list = (ListView) openTab(1).findViewById(R.id.game_list);
		JsonObject answer = StartAppTest.catalogue("&a=type_all&type=2&page=1&pagesize=30");
		assertEquals(titles(answer), filled(list));
		// Every entry of the answer must be of type 2, so a list matching it holds only games.
		for (JsonElement app : answer.getAsJsonArray("data")) {
			assertEquals(2, app.getAsJsonObject().get("type").getAsInt());
		}
		checkCarousel(list, answer);
		checkTopicRow(list, "&a=spllist&type=1&page=1&pagesize=30");
	}

	@Test
	public void gameShortcutsListFeaturedNewOfflineAndOnlineGamesAndOpenTheGiftCentre() throws Exception {
		View tab = openTab(1);
		filled((ListView) tab.findViewById(R.id.game_list));
		// The three arrays are parallel: shortcut i opens the screen listing queries[i], and
		// columns[i] is the catid each app must have, 0 meaning no catid check.
		int[] shortcuts = {R.id.game_selected, R.id.game_new, R.id.game_online};
		String[] queries = {"&a=type_good&fltype=2&page=1&pagesize=20", "&a=index_game&catid=11&page=1&pagesize=20",
				"&a=index_game&catid=45&page=1&pagesize=20&order=2"};
		int[] columns = {0, 11, 45}; // the single-player and the online games columns (catid)
		for (int i = 0; i < shortcuts.length; i++) {
			GameActivity screen = open(tab.findViewById(shortcuts[i]), GameActivity.class);
			// The opened screen's title must repeat the text of the shortcut tapped.
			assertEquals(((TextView) tab.findViewById(shortcuts[i])).getText().toString(),
					((TextView) screen.findViewById(R.id.main_title)).getText().toString());
			assertEquals(queries[i], titles(queries[i]), filled((ListView) screen.findViewById(R.id.game_list)));
			// The first updatetime must sort at or below "9999" as a string, and each later one at
			// or below the one before it, so the list runs in non-increasing string order.
			String newer = "9999";
			for (JsonElement e : StartAppTest.catalogue(queries[i]).getAsJsonArray("data")) {
				JsonObject app = e.getAsJsonObject();
				assertEquals(2, app.get("type").getAsInt());
				if (columns[i] != 0) {
					assertEquals(columns[i], app.get("catid").getAsInt());
				}
				if (i == 1) { // new ones: newest first
					assertTrue(app.get("updatetime").getAsString().compareTo(newer) <= 0);
					newer = app.get("updatetime").getAsString();
				}
			}
		}
		// The gift shortcut opens a GameActivity whose container fragment is the gift centre
		// rather than a list.
		GameActivity gifts = open(tab.findViewById(R.id.game_gifts), GameActivity.class);
		assertTrue(gifts.getSupportFragmentManager().findFragmentById(R.id.gameactivity_container) instanceof GiftCenterFragment);
	}

	/** The three ranking tabs (week, month, total) list the section's apps in three different orders. */
	void checkRankings(FragmentActivity screen, int listId, int type) throws Exception {
		List<ListView> tabs = lists(screen, listId);
		// Exactly three lists must be found, one per ranking frame.
		assertEquals(3, tabs.size());
		int[] buttons = {R.id.tab_week, R.id.tab_month, R.id.tab_total};
		int[] frames = {R.id.ranking_tab0, R.id.ranking_tab1, R.id.ranking_tab2};
		List<List<String>> orders = new ArrayList<List<String>>();
		// Order 1 to 3 maps to button and frame index order-1: clicking a button must show its
		// frame, and that tab's list must match the type_hot query for that order.
		for (int order = 1; order <= 3; order++) {
			screen.findViewById(buttons[order - 1]).performClick();
			assertEquals(View.VISIBLE, screen.findViewById(frames[order - 1]).getVisibility());
			List<String> expected = titles("&a=type_hot&type=" + type + "&order=" + order + "&page=1&pagesize=20");
			assertEquals(expected, filled(tabs.get(order - 1)));
			orders.add(expected);
		}
		// All three pairs must differ, so data that sorts the same way under two orders fails the
		// test.
		assertNotEquals(orders.get(0), orders.get(1));
		assertNotEquals(orders.get(1), orders.get(2));
		assertNotEquals(orders.get(0), orders.get(2));
	}

	@Test
	public void gameRankingsListEachOrder() throws Exception {
		View tab = openTab(1);
		filled((ListView) tab.findViewById(R.id.game_list));
		checkRankings(open(tab.findViewById(R.id.game_ranking), GameActivity.class), R.id.game_list, 2);
	}

	/** Categories: eight in the head, the rest in the grid; a category's hot and new tabs list only its apps. */
	<T extends FragmentActivity> void checkCategories(FragmentActivity screen, int type, Class<T> detail, int listId)
			throws Exception {
		final List<String> categories = titles("&a=classfl&fltype=" + type);
		T category = firstCategory(screen, type, detail);
		// Index 7 is the eighth category, the last one in the head; the grid holds the rest.
		// Example: 12 categories leave 4 grid cells.
		assertEquals(categories.get(7), ((TextView) screen.findViewById(R.id.typehead_title8)).getText().toString());
		assertEquals(categories.size() - 8, ((android.widget.GridView) screen.findViewById(R.id.type_grid)).getCount());

		assertEquals(categories.get(0), ((TextView) category.findViewById(R.id.main_title)).getText().toString());
		// The first category's serverid scopes both tab queries and must equal each listed app's
		// typeId.
		long serverid = StartAppTest.catalogue("&a=classfl&fltype=" + type).getAsJsonArray("data").get(0)
				.getAsJsonObject().get("serverid").getAsLong();
		List<ListView> tabs = lists(category, listId);
		assertEquals(2, tabs.size());
		// Tab 0 is matched against the liststop query and tab 1 against lists.
		String[] actions = {"liststop", "lists"};
		for (int i = 0; i < 2; i++) {
			String query = "&a=" + actions[i] + "&fltype=" + type + "&serverid=" + serverid;
			assertEquals(query, titles(query), filled(tabs.get(i)));
			for (AppInfo app : apps(tabs.get(i))) {
				assertEquals(serverid, app.typeId);
			}
		}
		// Tapping the new tab must move the pager to page 1.
		category.findViewById(R.id.tab_new).performClick();
		assertEquals(1, ((ViewPager) category.findViewById(R.id.pager)).getCurrentItem());
	}

	/** Opens the first category of a categories screen once its head has loaded. */
	<T extends FragmentActivity> T firstCategory(FragmentActivity screen, int type, Class<T> detail) throws Exception {
		final String first = titles("&a=classfl&fltype=" + type).get(0);
		final TextView head = (TextView) screen.findViewById(R.id.typehead_title1);
		// Waiting for the first head title ensures the categories have loaded before the first
		// category entry is tapped.
		Screens.waitFor(() -> head.getText().toString().equals(first));
		return open(screen.findViewById(R.id.typehead_linear1), detail);
	}

	@Test
	public void gameCategoriesOpenACategoryListingOnlyItsGames() throws Exception {
		View tab = openTab(1);
		filled((ListView) tab.findViewById(R.id.game_list));
		checkCategories(open(tab.findViewById(R.id.game_classify), GameActivity.class), 2, TypeDetailActivity.class,
				R.id.game_list);
	}

	// ---------------------------------------------------------------- software tab

	@Test
	public void softwareTabListsAppsWithCarouselTopicHeaderAndTopicsAndRefreshes() throws Exception {
		final ListView list = (ListView) openTab(2).findViewById(R.id.section_list);
		JsonObject answer = StartAppTest.catalogue("&a=type_all&type=1&page=1&pagesize=30");
		assertEquals(titles(answer), filled(list));
		for (JsonElement app : answer.getAsJsonArray("data")) {
			assertEquals(1, app.getAsJsonObject().get("type").getAsInt());
		}
		// The answer's specialdata description must appear in the topic header of the list.
		String topic = answer.getAsJsonObject("specialdata").get("description").getAsString();
		assertEquals(topic, ((TextView) list.findViewById(R.id.specialdata_tv)).getText().toString());
		checkCarousel(list, answer);
		checkTopicRow(list, "&a=spllist&type=2&page=1&pagesize=30");

		// swiped back to the top and pulled down, the list loads again and keeps one topic header
		int headers = list.getHeaderViewsCount();
		// Pull-to-refresh is followed through this header hint text.
		final TextView hint = (TextView) list.findViewById(R.id.xlistview_header_hint_textview);
		// Up to five attempts, each laying out and dragging down 600 px, stop once the hint shows
		// the refreshing text.
		for (int i = 0; i < 5 && !hint.getText().toString().equals("正在刷新..."); i++) {
			layout(main);
			drag(list, 600);
		}
		assertEquals("正在刷新...", hint.getText().toString());
		// Waits for the hint to return to its idle text, which marks the reload as finished.
		Screens.waitFor(() -> hint.getText().toString().equals("下拉刷新"));
		// The header count must not grow, so a reload does not add a second topic header.
		assertEquals(headers, list.getHeaderViewsCount());
		assertEquals(titles(answer), StartAppTest.listed(list));
	}

	@Test
	public void softwareShortcutsListFeaturedAndRankingsAndOpenTheTopicCentre() throws Exception {
		View tab = openTab(2);
		filled((ListView) tab.findViewById(R.id.section_list));
		SectionActivity featured = open(tab.findViewById(R.id.section_selected), SectionActivity.class);
		assertEquals(titles("&a=type_good&fltype=1&page=1&pagesize=20"),
				filled((ListView) featured.findViewById(R.id.section_list)));

		checkRankings(open(tab.findViewById(R.id.section_ranking), SectionActivity.class), R.id.section_list, 1);

		// The topics shortcut opens GiftActivity, and every app topic title must appear in some
		// text on that screen.
		final GiftActivity topics = open(tab.findViewById(R.id.section_topics), GiftActivity.class);
		final List<String> appTopics = titles("&a=spllist&type=2&page=1&pagesize=30");
		Screens.waitFor(() -> Screens.texts(topics.getWindow().getDecorView()).containsAll(appTopics));
	}

	@Test
	public void softwareCategoriesOpenACategoryListingOnlyItsApps() throws Exception {
		View tab = openTab(2);
		filled((ListView) tab.findViewById(R.id.section_list));
		checkCategories(open(tab.findViewById(R.id.section_classify), SectionActivity.class), 1,
				SectionTypeDetailActivity.class, R.id.section_list);
	}

	// ---------------------------------------------------------------- paging

	/**
	 * The stand-in's catalogue holds fewer apps of each type than a tab's page (30); this one adds that many copies
	 * of them (new ids and titles), so each type fills more than one page.
	 */
	static void biggerCatalogue(int copies) throws Exception {
		File dir = Files.createTempDirectory("catalogue").toFile();
		// Set before anything can throw, so catalogueBack still cleans up the folder if a later
		// step fails.
		bigger = dir;
		File source = MarketServer.dataDir().getAbsoluteFile();
		JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(new File(source, "data.json").toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		JsonArray apps = root.getAsJsonArray("apps");
		// The size is taken before appending, so copies are never copied again.
		int count = apps.size();
		// Runs copies rounds with c from 2. Example: copies 1 gives one round with ids 5000+i,
		// titles ending " 2" and packages ending ".copy2"; c 3 would give 6000+i.
		for (int c = 2; c <= copies + 1; c++) {
			for (int i = 0; i < count; i++) {
				JsonObject copy = apps.get(i).getAsJsonObject().deepCopy();
				copy.addProperty("id", 1000 * c + 3000 + i);
				copy.addProperty("title", copy.get("title").getAsString() + " " + c);
				copy.addProperty("package", copy.get("package").getAsString() + ".copy" + c);
				apps.add(copy);
			}
		}
		Files.write(new File(dir, "data.json").toPath(), new Gson().toJson(root).getBytes(StandardCharsets.UTF_8));
		// The files folder is linked, not copied; catalogueBack later deletes only the link.
		Files.createSymbolicLink(new File(dir, "files").toPath(), new File(source, "files").toPath());
		System.setProperty("stub.dir", dir.getPath());
		MarketServer.reset();
	}

	/** Tapping "more" under the list adds the next page, until the last page, where "more" goes. */
	static void checkPaging(final ListView list, String query) throws Exception {
		JsonObject first = StartAppTest.catalogue(query);
		int pages = first.get("pagecount").getAsInt();
		// At least two pages are required, or the paging loop would check nothing.
		assertTrue(pages > 1);
		// Mutable: each later page's titles are appended so the whole list is compared after every
		// load.
		final List<String> expected = titles(first);
		assertEquals(expected, filled(list));
		View more = list.findViewById(R.id.xlistview_footer_content);
		for (int page = 2; page <= pages; page++) {
			assertEquals(View.VISIBLE, more.getVisibility());
			more.performClick();
			// The query must contain "&page=1" literally, as the one occurrence that is rewritten
			// to the page wanted.
			expected.addAll(titles(query.replace("&page=1", "&page=" + page)));
			// Waiting on the size first keeps the order comparison from running on a half-loaded
			// page.
			Screens.waitFor(() -> StartAppTest.listed(list).size() == expected.size());
			assertEquals(expected, StartAppTest.listed(list));
		}
		// After the last page the footer must be hidden.
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void gamesAndSoftwareTabsPageThroughALargerCatalogue() throws Exception {
		biggerCatalogue(1);
		View games = openTab(1);
		checkPaging((ListView) games.findViewById(R.id.game_list), "&a=type_all&type=2&page=1&pagesize=30");
		// Switching tabs on the same main keeps the games screen's state, where openTab would
		// build a new activity.
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		tabs.getTabWidget().getChildTabViewAt(2).performClick();
		checkPaging((ListView) tabs.getCurrentView().findViewById(R.id.section_list),
				"&a=type_all&type=1&page=1&pagesize=30");
	}

	@Test
	public void aCategoryOfMoreThanOnePageListsEachAppOnce() throws Exception {
		biggerCatalogue(5); // the first category of each type (201, 101) holds 4 apps: 24 with the copies
		View games = openTab(1);
		filled((ListView) games.findViewById(R.id.game_list));
		TypeDetailActivity gameCategory = firstCategory(open(games.findViewById(R.id.game_classify), GameActivity.class), 2,
				TypeDetailActivity.class);
		// get(0) is the category's liststop list; with 24 apps and pages of 20 it spans two pages.
		checkPaging(lists(gameCategory, R.id.game_list).get(0), "&a=liststop&fltype=2&serverid=201&page=1&pagesize=20");

		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		tabs.getTabWidget().getChildTabViewAt(2).performClick();
		View software = tabs.getCurrentView();
		filled((ListView) software.findViewById(R.id.section_list));
		SectionTypeDetailActivity appCategory = firstCategory(open(software.findViewById(R.id.section_classify),
				SectionActivity.class), 1, SectionTypeDetailActivity.class);
		// get(1) is the software category's lists list, the second of its two tabs.
		checkPaging(lists(appCategory, R.id.section_list).get(1), "&a=lists&fltype=1&serverid=101&page=1&pagesize=20");
	}
}
