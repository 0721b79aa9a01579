/*
 * Checks the home tab of MainActivity and the screens reached from it against catalogue answers
 * fetched through StartAppTest.catalogue. home() builds the main screen, stores it in main and its
 * current tab view in homeTab, and waits for the home list; rowOf and most tests read those two
 * fields, so home() must run first. drag and tap feed synthetic MotionEvent sequences to views.
 * layout measures the window at 480x800 so that lists create child rows and headers get real
 * heights. shownPage advances a ViewPager's scroll so that its current page is on show. Each
 * started screen is reached by popping the Intent the app queued and building that activity.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.activity.GiftActivity;
import com.miritia.market.activity.HeadViewTipActivity;
import com.miritia.market.activity.MainActivity;
import com.miritia.market.activity.SpecialActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.SpecialInfo;
import com.miritia.market.util.Md5Factory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The home tab's jobs, from the main screen as a new user meets it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

	/**
	 * The image loader is set up again before each test because every test gets a fresh
	 * application.
	 */
	@Before
	public void fresh() {
		MyApplication.initImageLoader(RuntimeEnvironment.getApplication());
	}

	/**
	 * Set by each home() call; a second call replaces both with a new main screen.
	 */
	MainActivity main;
	View homeTab;

	/** The main screen with its home list filled; returns the list. */
	ListView home() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		homeTab = ((TabHost) main.findViewById(R.id.tabhost)).getCurrentView();
		final ListView list = (ListView) homeTab.findViewById(R.id.hot_list);
		// The home list fills asynchronously; the test waits until StartAppTest.listed finds at
		// least one title.
		Screens.waitFor(() -> !StartAppTest.listed(list).isEmpty());
		return list;
	}

	/** The next screen the app started (from any of its activities). */
	static Intent started() {
		// Removes the Intent from Robolectric's queue, so every started screen can be read once
		// only.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	static <T extends Activity> T open(Class<T> type) {
		// The popped Intent must name TYPE; the activity is then built from it, extras included.
		Intent next = started();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	static List<String> titles(JsonArray data) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < data.size(); i++) {
			out.add(data.get(i).getAsJsonObject().get("title").getAsString());
		}
		return out;
	}

	/** The titles of the topics a list holds. */
	static List<String> topics(ListView list) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Rows that are not SpecialInfo items are skipped, so the list may mix topics with
			// other rows.
			if (adapter.getItem(i) instanceof SpecialInfo) {
				out.add(((SpecialInfo) adapter.getItem(i)).title);
			}
		}
		return out;
	}

	/** A finger drags a view by dy pixels (negative: up). */
	static void drag(View view, int dy) {
		// The finger starts 80% down the view when dragging up and 20% down when dragging down, so
		// the whole drag stays inside the view. It moves in ten steps 10 ms apart: with height 800
		// and dy -600 it starts at 640, passes 580, 520 and so on, and lifts at 40 after 120 ms.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = dy < 0 ? view.getHeight() * 0.8f : view.getHeight() * 0.2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/** A finger taps a view in its middle. */
	static void tap(View view) {
		// Down and up come 50 ms apart at the same point, with no move between them.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Lays the screen out at the size Screens draws (480x800) so lists make their rows. */
	static void layout(Activity activity) {
		// Exact measure specs force the 480x800 size whatever the views ask for.
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	@Test
	public void homeListShowsFirstPageWithCarouselAndTopicsThenNextPageOnPullUp() throws Exception {
		final ListView list = home();
		JsonObject first = StartAppTest.catalogue("&a=init&page=1");
		List<String> page1 = titles(first.getAsJsonArray("data"));
		assertEquals(page1, StartAppTest.listed(list));
		ViewPager carousel = (ViewPager) list.findViewById(R.id.headpager);
		// The carousel sits in a header of the list, so it is found through the list; it must have
		// one page for each "head" entry.
		assertEquals(first.getAsJsonArray("head").size(), carousel.getAdapter().getCount());
		// a topic banner above the fifth row
		List<String> banners = titles(StartAppTest.catalogue("&a=index_splist&page=1&pagesize=30").getAsJsonArray("data"));
		// rowOf(list, 4) is the fifth data row, whose banner should show the first index_splist
		// title.
		assertEquals(banners.get(0), ((TextView) rowOf(list, 4).findViewById(R.id.hotspecial_layout_textv1)).getText());

		// Up to 20 upward drags are made while the list still holds only page 1, idling the main
		// looper after each so the load can post its rows.
		for (int i = 0; i < 20 && StartAppTest.listed(list).size() == page1.size(); i++) {
			drag(list, -600);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<String> both = new ArrayList<String>(page1);
		// Page 2 is requested with pagesize 20, and the list must end up as page 1 followed by
		// page 2.
		both.addAll(titles(StartAppTest.catalogue("&a=init&page=2&pagesize=20").getAsJsonArray("data")));
		Screens.waitFor(() -> StartAppTest.listed(list).size() == both.size());
		assertEquals(both, StartAppTest.listed(list));
	}

	@Test
	public void tabLabelsShowWholeUnderTheirIcons() throws Exception {
		home();
		layout(main);
		TabWidget tabs = ((TabHost) main.findViewById(R.id.tabhost)).getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// icon, padding and the text's lines all within the label, the label within its tab
			TextView label = (TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_text);
			// Top padding, the height of the text's laid-out lines and bottom padding together
			// must fit in the label's height.
			assertTrue(label.getCompoundPaddingTop() + label.getLayout().getHeight() + label.getCompoundPaddingBottom()
					<= label.getHeight());
			assertTrue(label.getTop() >= 0 && label.getBottom() <= tabs.getChildTabViewAt(i).getHeight());
		}
	}

	@Test
	public void pullHeaderIsClosedAtRestAndOpensWhilePulledToRefresh() throws Exception {
		final ListView list = home();
		final View header = list.findViewById(R.id.xlistview_header);
		// Screens.show returns the texts on screen; the pull prompt must not be among them at
		// rest.
		assertFalse(Screens.show(main, "home-1").contains("下拉刷新"));
		assertEquals(0, header.getHeight());

		// The drag opens the header, but its height only shows after another layout.
		drag(list, 500);
		layout(main);
		assertTrue(header.getHeight() > 0);
		assertTrue(Screens.texts(header).contains("正在刷新..."));
		// Each poll advances the clock by 100 ms and lays out again until the header closes.
		Screens.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			layout(main);
			return header.getHeight() == 0;
		});
		// After the refresh the list must hold page 1 once, not twice.
		assertEquals(titles(StartAppTest.catalogue("&a=init&page=1").getAsJsonArray("data")), StartAppTest.listed(list));
	}

	/** The row view of the home list's data item at position, scrolled into view. */
	View rowOf(ListView list, int position) {
		// Header views come before data rows, so with one header position 4 is list item 5.
		// getChildAt counts from the first visible item, so if item 5 is first on screen the row
		// is child 0.
		int at = list.getHeaderViewsCount() + position;
		list.setSelection(at);
		layout(main);
		return list.getChildAt(at - list.getFirstVisiblePosition());
	}

	@Test
	public void oneKeyDownloadHandsEveryAppToTheDownloadServiceThenStaysHiddenFor72Hours() throws Exception {
		home();
		final AdapterView<?> strip = (AdapterView<?>) homeTab.findViewById(R.id.headview_horizontalListView);
		Screens.waitFor(() -> strip.getAdapter() != null);
		List<String> offered = titles(StartAppTest.catalogue("&a=basis_info").getAsJsonArray("data"));
		// The one-key strip must be showing before the click.
		assertEquals(View.VISIBLE, homeTab.findViewById(R.id.headview_updata_layout).getVisibility());

		long before = System.currentTimeMillis();
		// Earlier started services are cleared so the loop below reads only the ones this click
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		homeTab.findViewById(R.id.head_onkeydown).performClick();
		long after = System.currentTimeMillis();
		List<String> handed = new ArrayList<String>();
		Intent service;
		// Every queued service is drained; each must be DownloadService, and the titles must come
		// in the order basis_info lists them.
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
			handed.add(((AppInfo) service.getParcelableExtra(DownloadService.EXTRA_DATA)).titleString);
		}
		assertEquals(offered, handed);
		assertEquals(View.GONE, homeTab.findViewById(R.id.headview_updata_layout).getVisibility());

		// hidden for 72 hours: the app's cache entry (stamped with its expiry time, see MyACache) says so,
		// and the main screen started again keeps the strip hidden
		File entry = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "ACache"),
				Md5Factory.encryption("onekeydown"));
		DataInputStream in = new DataInputStream(new FileInputStream(entry));
		long expiry = in.readLong();
		in.close();
		// 72 hours is 259,200,000 ms; the expiry must fall between the times just before and just
		// after the click, each plus that span.
		assertTrue(expiry >= before + 72 * 3600 * 1000L && expiry <= after + 72 * 3600 * 1000L);
		// A rebuilt main screen must read the cache entry and keep the strip hidden.
		home();
		assertEquals(View.GONE, homeTab.findViewById(R.id.headview_updata_layout).getVisibility());
	}

	@Test
	public void carouselItemOpensAppDetailOrTopic() throws Exception {
		ListView list = home();
		JsonArray head = StartAppTest.catalogue("&a=init&page=1").getAsJsonArray("head");
		ViewPager carousel = (ViewPager) list.findViewById(R.id.headpager);
		layout(main);
		for (int i = 0; i < head.size(); i++) {
			JsonObject item = head.get(i).getAsJsonObject();
			// Switching without smooth scroll puts page i in place at once, so the tap lands on
			// that page.
			carousel.setCurrentItem(i, false);
			tap(carousel);
			Intent next = started();
			// htype 0 opens an app's DetailActivity carrying its title; any other value opens
			// SpecialActivity with the item's title and id.
			if (item.get("htype").getAsInt() == 0) {
				assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
				assertEquals(item.get("title").getAsString(),
						((AppInfo) next.getParcelableExtra("EXTRA_INFO")).titleString);
			} else {
				assertEquals(SpecialActivity.class.getName(), next.getComponent().getClassName());
				assertEquals(item.get("title").getAsString(), next.getStringExtra(SpecialActivity.EXTRA_TITLE));
				assertEquals(item.get("id").getAsString(), next.getStringExtra(SpecialActivity.EXTRA_URL));
			}
		}
	}

	/** The page a pager shows (its current item), after letting its swipe run as drawing does. */
	static View shownPage(Activity activity, ViewPager pager) throws Exception {
		// Advances the clock by 100 frames of 16 ms, calling computeScroll after each so that a
		// swipe in progress finishes.
		layout(activity);
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pager.computeScroll();
		}
		// the pager's own record of the position each page holds
		Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
		position.setAccessible(true);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (position.getInt(pager.getChildAt(i).getLayoutParams()) == pager.getCurrentItem()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page on show");
	}

	/** The NeceFragment's list on the pager's current page. */
	static ListView currentList(ViewPager pager) {
		// Asks the adapter for the item at the current position and reads hot_list from its view,
		// which must already be created.
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return (ListView) page.getView().findViewById(R.id.hot_list);
	}

	/** The first four apps of every group of four or more, as the must-have screen lists them. */
	static List<String> necessary(String types) throws Exception {
		// Groups with fewer than four apps add nothing: groups of six, three and four give 4 + 0 +
		// 4 = 8 titles.
		List<String> out = new ArrayList<String>();
		JsonArray groups = StartAppTest.catalogue("&a=necessary" + types).getAsJsonArray("data");
		for (int i = 0; i < groups.size(); i++) {
			List<String> apps = titles(groups.get(i).getAsJsonObject().getAsJsonArray("list"));
			if (apps.size() >= 4) {
				out.addAll(apps.subList(0, 4));
			}
		}
		return out;
	}

	@Test
	public void mustHaveShortcutOpensThreeTabsOfGroupedApps() throws Exception {
		home();
		homeTab.findViewById(R.id.head_nece).performClick();
		HeadViewTipActivity nece = open(HeadViewTipActivity.class);
		ViewPager pager = (ViewPager) nece.findViewById(R.id.mypager);
		layout(nece);
		// Tabs and type filters are paired by index, and clicking tab i must move the pager to
		// page i.
		int[] tabs = { R.id.nece_acti_all_tab, R.id.nece_acti_app_tab, R.id.nece_acti_game_tab };
		String[] types = { "", "&types=1", "&types=2" };
		for (int i = 0; i < 3; i++) {
			nece.findViewById(tabs[i]).performClick();
			assertEquals(i, pager.getCurrentItem());
			final ListView list = currentList(pager);
			Screens.waitFor(() -> !StartAppTest.listed(list).isEmpty());
			assertEquals(necessary(types[i]), StartAppTest.listed(list));
		}
		shownPage(nece, pager);
		Screens.show(nece, "home-necessary");
	}

	@Test
	public void hotShortcutOpensTheRankingList() throws Exception {
		home();
		homeTab.findViewById(R.id.head_hot).performClick();
		HeadViewTipActivity hot = open(HeadViewTipActivity.class);
		final ListView list = (ListView) hot.findViewById(R.id.game_list);
		Screens.waitFor(() -> !StartAppTest.listed(list).isEmpty());
		// The hot shortcut's list must match the liststop list with fltype 4, page 1, pagesize 20.
		assertEquals(titles(StartAppTest.catalogue("&a=liststop&fltype=4&page=1&pagesize=20").getAsJsonArray("data")),
				StartAppTest.listed(list));
		Screens.show(hot, "home-hot");
	}

	@Test
	public void topicsOpenFromTheHomeListAndTheTopicCentre() throws Exception {
		ListView list = home();
		// the first topic banner of the home list
		JsonObject topic = StartAppTest.catalogue("&a=index_splist&page=1&pagesize=30").getAsJsonArray("data")
				.get(0).getAsJsonObject();
		View banner = rowOf(list, 4).findViewById(R.id.sepcial_contenr);
		banner.performClick();
		SpecialActivity special = open(SpecialActivity.class);
		final ListView apps = (ListView) special.findViewById(R.id.hot_list);
		Screens.waitFor(() -> !StartAppTest.listed(apps).isEmpty());
		String id = topic.get("id").getAsString();
		// The topic screen's rows must match a special request for the banner's id, page 1,
		// pagesize 20.
		JsonObject answer = StartAppTest.catalogue("&a=special&id=" + id + "&page=1&pagesize=20");
		assertEquals(titles(answer.getAsJsonArray("data")), StartAppTest.listed(apps));
		List<String> shown = Screens.show(special, "home-topic");
		assertTrue(shown.contains(topic.get("title").getAsString()));
		// The screen must also show the topic's title and the description from specialdata.
		assertTrue(shown.contains(answer.getAsJsonObject("specialdata").get("description").getAsString()));

		// the topic centre: games, apps, mixed
		homeTab.findViewById(R.id.head_spe).performClick();
		GiftActivity centre = open(GiftActivity.class);
		ViewPager pager = (ViewPager) centre.findViewById(R.id.pager_game_Fragment);
		layout(centre);
		// Tab i shows the spllist of type i + 1: games 1, apps 2, mixed 3.
		int[] tabs = { R.id.btn_game_Game, R.id.btn_game_Application, R.id.btn_game_Integrated };
		for (int i = 0; i < 3; i++) {
			centre.findViewById(tabs[i]).performClick();
			assertEquals(i, pager.getCurrentItem());
			final ListView topics = (ListView) shownPage(centre, pager).findViewById(R.id.special_viewpager_listview);
			Screens.waitFor(() -> !topics(topics).isEmpty());
			assertEquals(titles(StartAppTest.catalogue("&a=spllist&type=" + (i + 1) + "&page=1&pagesize=30")
					.getAsJsonArray("data")), topics(topics));
		}
		Screens.show(centre, "home-topic-centre");
	}

	@Test
	public void topicTheStandInDoesNotKnowShowsTheNoDataState() throws Exception {
		// Id 999 is expected to get no data, so the screen must show its no-data text and hide the
		// list.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecialActivity.class);
		intent.putExtra(SpecialActivity.EXTRA_TITLE, "专题");
		intent.putExtra(SpecialActivity.EXTRA_URL, "999");
		final SpecialActivity special = Robolectric.buildActivity(SpecialActivity.class, intent).setup().get();
		Screens.waitFor(() -> Screens.texts(special.getWindow().getDecorView()).contains("暂无相关数据"));
		assertEquals(View.GONE, special.findViewById(R.id.hot_list).getVisibility());
	}

	/** Installs of 10000 or more show in 万 with two decimals, cut not rounded (140939: 14.09万). */
	@Test
	public void rowsShowInstallCountsInTenThousandsWithTwoDecimals() throws Exception {
		ListView list = home();
		JsonArray apps = StartAppTest.catalogue("&a=init&page=1").getAsJsonArray("data");
		for (int i = 0; i < apps.size(); i++) {
			int count = apps.get(i).getAsJsonObject().get("hotcount").getAsInt();
			// Counts above 9999 show whole ten-thousands, then two decimals cut rather than
			// rounded: 10050 gives "1.00万人安装", and 9999 stays "9999人安装".
			String expected = count > 9999 ? count / 10000 + "." + String.format("%02d", count % 10000 / 100) + "万人安装"
					: count + "人安装";
			assertEquals(expected, ((TextView) rowOf(list, i).findViewById(R.id.home_hotcount)).getText().toString());
		}
	}
}
