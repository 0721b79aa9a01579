/*
 * Opens the game screens and the software screen against the catalogue and compares the titles
 * shown in their lists, banners, cards and tabs with the matching catalogue queries.
 * Screens.waitFor polls until the asynchronous loads arrive. Scrolling a list to its end is used
 * to check that a second page is appended after the first. A list row's download button is
 * followed through engine.waitFor until both the stored record and the row's own AppInfo reach the
 * completed status. Every activity opened through open() and any download a test started are torn
 * down in close().
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.miritia.market.Screens.layout;
import static com.miritia.market.Screens.text;
import static com.miritia.market.Screens.textsOfRows;
import static com.miritia.market.Screens.titles;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lib.download.contact.DownloadStatusFormatter;
import com.miritia.market.Screens.FragmentHost;
import com.miritia.market.activity.AppDetailTestActivity;
import com.miritia.market.activity.OnlineGameMarketActivity;
import com.miritia.market.activity.SimpleAppListActivity;
import com.miritia.market.activity.SoftActivity;
import com.miritia.market.activity.SpecialActivity;
import com.miritia.market.fragment.GameBestFragment;
import com.miritia.market.fragment.GameGiftFragment;
import com.miritia.market.fragment.GameOffLineFragment;
import com.miritia.market.fragment.GameOnlineFragment;
import com.miritia.market.fragment.SoftClassificationFragment;
import com.miritia.market.fragment.SoftRecommendFragment;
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
import java.util.Arrays;
import java.util.List;

/**
 * V3: the games (online game market, and the best, online, single-player and
 * gift pages of the games section) and the software screen (recommend tab with banner, four featured
 * apps and a paged list; a tab per category), against the stand-in; a list row's download reaches the
 * download engine.
 */
@RunWith(RobolectricTestRunner.class)
public class V3GamesSoftTest {

	private Application app;
	private final V3Engine engine = new V3Engine();
	/**
	 * Every controller that open() builds is kept here, so close() can pause, stop and destroy it
	 * after the test.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void host() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The app whose download a test started: its download is deleted after the test. */
	private AppInfo downloaded;

	@After
	public void close() {
		for (ActivityController<?> c : opened) {
			// Takes each opened screen through the rest of its lifecycle, so its loads and
			// registrations end with the test.
			c.pause().stop().destroy();
		}
		if (downloaded != null) {
			// Set only after a row's download started, so a test that fails later still leaves no
			// download record behind.
			DownloadManager.getInstance().deleteTask(downloaded);
		}
		engine.stop();
	}

	private <T extends android.app.Activity> T open(Class<T> screen) {
		// The explicit intent names the screen's own class, as a launch from the app would.
		ActivityController<T> c = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
		opened.add(c);
		return c.get();
	}

	/** The values of one field of a catalogue answer's rows. */
	private static List<String> field(String query, String name) throws Exception {
		List<String> out = new ArrayList<String>();
		// Collects the named field from every row of the data array, in order.
		for (JsonElement e : StartAppTest.catalogue(query).getAsJsonArray("data")) {
			out.add(e.getAsJsonObject().get(name).getAsString());
		}
		return out;
	}

	/** The titles of the app rows a recycler view shows (the row layout's item_title). */
	private static List<String> rowTitles(RecyclerView list) {
		// Laid out tall enough that the RecyclerView binds every loaded row, not only those that
		// fit one screen.
		layout(list, 20000);
		return textsOfRows(list, R.id.item_title);
	}

	/** The titles of the apps a list view holds. */
	private static List<String> listed(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((AppInfo) list.getAdapter().getItem(i)).getTitle());
		}
		return out;
	}

	/** Scrolls a list, laid out at screen height, down to its end, as a user's swipe would. */
	private static void scrollToEnd(RecyclerView list) {
		// Laid out at screen height first, so the list has a visible end. An oversized scrollBy
		// then moves it to its last row, where the screens load the next page.
		layout(list, 800);
		list.scrollBy(0, 100000);
	}

	private static int bannerPages(View root, int id) {
		ConvenientBanner<?> banner = (ConvenientBanner<?>) root.findViewById(id);
		// Reports 0 while the banner has no adapter, so a wait can poll it before the banner data
		// has arrived.
		return banner.getViewPager().getAdapter() == null ? 0 : banner.getViewPager().getAdapter().getCount();
	}

	private static <T> List<T> concat(List<T> a, List<T> b) {
		List<T> out = new ArrayList<T>(a);
		out.addAll(b);
		return out;
	}

	// ------------------------------------------------------------------ games

	@Test
	public void gamesListTheirColumnsTheBestPagePagesAndARowDownloadReachesTheEngine() throws Exception {
		// the online game market: the online games column; a row opens the app's detail
		List<String> online = titles("&a=index_game&catid=45&pagesize=50");
		OnlineGameMarketActivity market = open(OnlineGameMarketActivity.class);
		// The market's list holds AppInfo items, which listed() reads directly.
		final ListView marketList = (ListView) market.findViewById(R.id.app_list);
		Screens.waitFor(() -> marketList.getAdapter().getCount() > 0);
		assertEquals(online, listed(marketList));
		// Clicking position 1 opens the detail activity for that app.
		marketList.performItemClick(marketList.getAdapter().getView(1, null, marketList), 1, 1);
		assertEquals(AppDetailTestActivity.class.getName(),
				shadowOf(market).getNextStartedActivity().getComponent().getClassName());
		// a row's download goes through the download engine, and the row follows it to the end
		layout(marketList, 800);
		final AppInfo first = (AppInfo) marketList.getAdapter().getItem(0);
		final Button button = (Button) marketList.getChildAt(0).findViewById(R.id.applist_downloadbtn);
		button.performClick();
		downloaded = first;
		engine.waitFor(() -> {
			AppInfo record = DownloadManager.getInstance().getRecord(first);
			// The wait requires both the stored record and the row's own AppInfo to reach status
			// 5, so the row followed the download to its end.
			return record != null && record.getDownloadStatus() == 5 && first.getDownloadStatus() >= 5;
		});
		assertTrue(DownloadManager.apkFile(first).length() > 0);
		// The row's button shows the formatter's text for the row's final status.
		assertEquals(DownloadStatusFormatter.getStatusText(first.getDownloadStatus()), button.getText().toString());

		// The fragment host is opened through open(), so close() destroys it, and each show call
		// replaces the page it displays.
		FragmentHost host = open(FragmentHost.class);
		// best: the game specials in the banner, the recommended games, and the next page at the list's end
		final View best = host.show(new GameBestFragment());
		final RecyclerView bestList = (RecyclerView) best.findViewById(R.id.game_item_best_listView);
		List<String> page1 = titles("&a=type_all&type=2&page=1&pagesize=10");
		// Waits for the first page of 10 and for the banner together, since they load separately.
		Screens.waitFor(() -> rowTitles(bestList).size() == page1.size() && bannerPages(best, R.id.game_best_banner) > 0);
		assertEquals(page1, rowTitles(bestList));
		// The banner holds one page per entry of the type 1 spllist answer.
		assertEquals(titles("&a=spllist&type=1&pagesize=30").size(), bannerPages(best, R.id.game_best_banner));
		final List<String> both = concat(page1, titles("&a=type_all&type=2&page=2&pagesize=10"));
		scrollToEnd(bestList);
		// After scrolling, page 2 must follow page 1 in the same list.
		Screens.waitFor(() -> rowTitles(bestList).size() == both.size());
		assertEquals(both, rowTitles(bestList));

		// online: the first three online games on the ranking cards, the column in the list
		final View onlinePage = host.show(new GameOnlineFragment());
		final RecyclerView onlineList = (RecyclerView) onlinePage.findViewById(R.id.game_online_listView);
		Screens.waitFor(() -> rowTitles(onlineList).size() > 0);
		// The list shows the online column, at most its first 10 titles.
		assertEquals(online.subList(0, Math.min(10, online.size())), rowTitles(onlineList));
		List<String> cards = new ArrayList<String>();
		for (View card : childrenOf(onlinePage.findViewById(R.id.game_online_header_rankingcardlayout))) {
			cards.add(text(card, R.id.textView28));
		}
		// The three ranking cards show the first three online games in order, so at least three
		// are expected.
		assertEquals(online.subList(0, 3), cards);

		// single-player: the game categories on the menu (a tap lists one), the single-player column below
		final View offline = host.show(new GameOffLineFragment());
		final RecyclerView offlineList = (RecyclerView) offline.findViewById(R.id.game_offline_listview);
		final List<String> categories = titles("&a=classfl&fltype=2");
		// textView38 is the fourth category on the menu, so waiting on its text waits for all
		// four.
		Screens.waitFor(() -> rowTitles(offlineList).size() > 0 && text(offline, R.id.textView38).length() > 0);
		assertEquals(titles("&a=index_game&catid=11&page=1&pagesize=10"), rowTitles(offlineList));
		assertEquals(categories.subList(0, 4), Arrays.asList(text(offline, R.id.textView35), text(offline, R.id.textView36),
				text(offline, R.id.textView37), text(offline, R.id.textView38)));
		// Tapping the second category opens SimpleAppListActivity with that category's serverid.
		offline.findViewById(R.id.textView36).performClick();
		Intent category = shadowOf(host).getNextStartedActivity();
		assertEquals(SimpleAppListActivity.class.getName(), category.getComponent().getClassName());
		assertEquals(field("&a=classfl&fltype=2", "serverid").get(1), "" + category.getIntExtra("serverid", 0));

		// gifts: the privilege packs (act=libao type=5) with how many are left
		final View gifts = host.show(new GameGiftFragment());
		final ListView giftList = (ListView) gifts.findViewById(R.id.game_gift_listView);
		final List<String> packs = new ArrayList<String>();
		for (JsonElement e : GiftPacksTest.api("libao", "act", "libao", "type", "5", "pagesize", "20").getAsJsonArray("giftinfo")) {
			JsonObject pack = e.getAsJsonObject();
			// Each pack is shown as its name, 剩余, and the total over libaototal.
			packs.add(pack.get("prename").getAsString() + " 剩余 " + pack.get("total").getAsString() + "/" + pack.get("libaototal").getAsString());
		}
		Screens.waitFor(() -> giftList.getAdapter().getCount() > giftList.getHeaderViewsCount());
		List<String> shown = new ArrayList<String>();
		// Starting at the header count skips the header views that the adapter also counts.
		for (int i = giftList.getHeaderViewsCount(); i < giftList.getAdapter().getCount(); i++) {
			View pack = giftList.getAdapter().getView(i, null, giftList);
			shown.add(text(pack, R.id.gift_item_title) + " " + text(pack, R.id.gift_item_left));
		}
		assertEquals(packs, shown);
	}

	private static List<View> childrenOf(View group) {
		List<View> out = new ArrayList<View>();
		// The view must be a ViewGroup, or the cast throws.
		for (int i = 0; i < ((android.view.ViewGroup) group).getChildCount(); i++) {
			out.add(((android.view.ViewGroup) group).getChildAt(i));
		}
		return out;
	}

	// ------------------------------------------------------------------ software

	@Test
	public void softwareShowsRecommendWithBannerFeaturedAppsAndPagingAndATabPerCategory() throws Exception {
		final List<String> categories = titles("&a=classfl&fltype=1");
		final SoftActivity soft = open(SoftActivity.class);
		final TabLayout tabs = (TabLayout) soft.findViewById(R.id.soft_viewpagertitle);
		// Waits until the category tabs are added after the recommend tab.
		Screens.waitFor(() -> tabs.getTabCount() > 1);
		List<String> tabTitles = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			tabTitles.add(tabs.getTabAt(i).getText().toString());
		}
		// Four tabs: 推荐 followed by the first three software categories.
		assertEquals(concat(Arrays.asList("推荐"), categories.subList(0, 3)), tabTitles);

		// recommend: the software specials in the banner, four featured apps, the recommended software paged
		ViewPager pager = (ViewPager) soft.findViewById(R.id.soft_viewpager);
		// instantiateItem returns the fragment the pager already holds at position 0, whose view
		// is read here.
		final View recommend = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
		assertTrue(((Fragment) pager.getAdapter().instantiateItem(pager, 0)) instanceof SoftRecommendFragment);
		final RecyclerView list = (RecyclerView) recommend.findViewById(R.id.soft_recommend_listView);
		final List<String> page1 = titles("&a=type_all&type=1&page=1&pagesize=10");
		final List<String> featured = titles("&a=type_good&fltype=1&pagesize=4");
		Screens.waitFor(() -> rowTitles(list).size() == page1.size() && text(recommend, R.id.textView39).length() > 0
				&& bannerPages(recommend, R.id.conv_banner) > 0);
		Screens.show(soft, "v3-software");
		assertEquals(page1, rowTitles(list));
		assertEquals(featured.subList(0, 4), Arrays.asList(text(recommend, R.id.textView36), text(recommend, R.id.textView37),
				text(recommend, R.id.textView38), text(recommend, R.id.textView39)));
		// The software banner has one page per entry of the type 2 spllist answer.
		assertEquals(titles("&a=spllist&type=2&pagesize=30").size(), bannerPages(recommend, R.id.conv_banner));
		final List<String> both = concat(page1, titles("&a=type_all&type=1&page=2&pagesize=10"));
		scrollToEnd(list);
		// Scrolling to the end appends page 2 after page 1.
		Screens.waitFor(() -> rowTitles(list).size() == both.size());
		assertEquals(both, rowTitles(list));
		// a featured app opens its detail
		recommend.findViewById(R.id.soft_tag2).performClick();
		Intent detail = shadowOf(soft).getNextStartedActivity();
		assertEquals(AppDetailTestActivity.class.getName(), detail.getComponent().getClassName());
		// a banner page opens its special
		ConvenientBanner<?> banner = (ConvenientBanner<?>) recommend.findViewById(R.id.conv_banner);
		// The first banner page's click opens SpecialActivity.
		banner.getViewPager().getChildAt(0).performClick();
		Intent special = shadowOf(soft).getNextStartedActivity();
		assertEquals(SpecialActivity.class.getName(), special.getComponent().getClassName());
		// The special's id is passed under EXTRA_URL.
		assertEquals(field("&a=spllist&type=2&pagesize=30", "id").get(0), special.getStringExtra(SpecialActivity.EXTRA_URL));

		// a category's tab: the apps of that category, most downloaded first
		Fragment second = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
		// Position 1 holds the first category's tab.
		assertTrue(second instanceof SoftClassificationFragment);
		final RecyclerView categoryList = (RecyclerView) second.getView().findViewById(R.id.soft_classification_listView);
		String serverid = field("&a=classfl&fltype=1", "serverid").get(0);
		// The category's rows come from the liststop query with that category's serverid.
		final List<String> inCategory = titles("&a=liststop&fltype=1&serverid=" + serverid + "&page=1&pagesize=10");
		Screens.waitFor(() -> rowTitles(categoryList).size() == inCategory.size());
		assertEquals(inCategory, rowTitles(categoryList));
	}
}
