/*
 * Robolectric tests that drive the market's splash, tab host, home list, topic centre and share
 * screens and compare what they show with the JSON that StartAppTest.catalogue returns for the
 * same queries. Each test builds an activity, acts on it by clicks, scrolls or advancing
 * main-looper time, and reads the shadows' queues of started activities and services to see where
 * the screen sent the user. The private helpers turn adapters, the started-service queue and the
 * fragment manager into plain lists or intents that the assertions can compare. The setup method
 * runs before every test, so external storage and the image loader are ready before any screen is
 * built.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.miritia.market.Screens.idle;
import static com.miritia.market.Screens.layout;
import static com.miritia.market.Screens.titles;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.google.gson.JsonObject;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.lib.download.contact.FileInfo;
import com.lib.download.service.DownloadServer;
import com.miritia.market.activity.AppDetailTestActivity;
import com.miritia.market.activity.BestAppListActivity;
import com.miritia.market.activity.FragmentContainerActivity;
import com.miritia.market.activity.HometestActivity;
import com.miritia.market.activity.MainActivity;
import com.miritia.market.activity.NeceAppActivity;
import com.miritia.market.activity.NewMainActivity;
import com.miritia.market.activity.ShareActivity;
import com.miritia.market.activity.SpecialActivity;
import com.miritia.market.activity.SpecialCenterActivity;
import com.miritia.market.activity.SplashActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.fragment.TopTenFragment;
import com.miritia.market.io.element.AppData.AppInfo;
import com.social.helper.ShareHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The newest version's splash, main tabs, home list, topic centre and share screens, each
 * started as the host starts a declared screen and tried as a user would, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class V3HomeTest {

	@Before
	public void host() {
		// Marks external storage as mounted in the shadow environment, so any read of
		// Environment.getExternalStorageState during the test returns MEDIA_MOUNTED.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Called directly with the Robolectric application before each test, because no screen is
		// built until the test itself runs.
		MyApplication.initImageLoader(RuntimeEnvironment.getApplication());
	}

	/** The texts of one view id on every row a list's adapter holds (bound as the list binds them). */
	@SuppressWarnings("unchecked")
	private static List<String> rowTexts(RecyclerView list, int textId) {
		// Binds every adapter position into a freshly created holder instead of reading the list's
		// child views, so rows that are not laid out on screen still count.
		RecyclerView.Adapter adapter = list.getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Negative view types are skipped, so for a list with one header at position 0 and ten
			// app rows, the result holds ten texts.
			int type = adapter.getItemViewType(i);
			if (type < 0) {
				continue; // XRecyclerView's own headers and footer
			}
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, type);
			adapter.bindViewHolder(holder, i);
			TextView text = (TextView) holder.itemView.findViewById(textId);
			// Rows whose layout lacks textId are left out, which lets one mixed list be split by
			// id: item_title gives the apps and item_special_title gives the topics.
			if (text != null) {
				out.add(text.getText().toString());
			}
		}
		return out;
	}

	/** The apk URLs the app asked the download engine's service to fetch since the last call. */
	private static List<String> downloadsStarted() {
		List<String> urls = new ArrayList<String>();
		Intent service;
		// Each getNextStartedService call removes an intent from the shadow queue, so the loop
		// drains it and a later call sees only services started after this one; intents for
		// services other than DownloadServer are dropped too.
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (DownloadServer.class.getName().equals(service.getComponent().getClassName())) {
				// The FileInfo parcel under "FileInfoKey" carries the URL handed to the download
				// service.
				urls.add(((FileInfo) service.getParcelableExtra("FileInfoKey")).getUrl());
			}
		}
		return urls;
	}

	private static Intent nextStarted(Activity activity) {
		// Pops the next started activity intent, or returns null when none is queued, which the
		// tests use to assert that nothing was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	// ------------------------------------------------------------------ splash

	@Test
	public void splashWaitsItsDelayThenShowsTheStandInsAdWithSkipAndItsAppsDetail() throws Exception {
		// Takes the first welcome_pic ad and the detail entry of the app its adid points to, so
		// both the ad title and the linked app's title can be checked.
		JsonObject ad = StartAppTest.catalogue("&a=welcome_pic").getAsJsonArray("data").get(0).getAsJsonObject();
		JsonObject adApp = StartAppTest.catalogue("&a=detail&id=" + ad.get("adid").getAsInt());

		// first start: no ad yet, the main screen follows the delay; the ad is fetched for next time
		SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// With no ad stored yet, show_layout stays hidden on the first start.
		assertEquals(View.GONE, first.findViewById(R.id.show_layout).getVisibility());
		// Advancing 3900 ms and then another 200 ms brackets the splash delay: nothing has started
		// at 3.9 s, and the main screen has started by 4.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
		assertEquals(null, nextStarted(first));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(MainActivity.class.getName(), nextStarted(first).getComponent().getClassName());
		assertTrue(first.isFinishing());
		// Waits until the "splash_ad" preferences hold a non-zero adid; 0 is the default that
		// getInt returns when nothing is stored, so this shows the fetched ad was saved for the
		// next start.
		Screens.waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("splash_ad", 0)
				.getInt("adid", 0) != 0);

		// next start: the ad with its title; skip goes on at once
		SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The second start finds the stored ad, so the ad layout, its image and its title are
		// shown.
		assertEquals(View.VISIBLE, second.findViewById(R.id.show_layout).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.welcome_img).getVisibility());
		assertEquals(ad.get("title").getAsString(),
				((TextView) second.findViewById(R.id.welcome_title)).getText().toString());
		Screens.show(second, "v3-splash-ad");
		// No looper time passes before the check, so welcome_next must start the main screen at
		// once rather than after the delay.
		second.findViewById(R.id.welcome_next).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(second).getComponent().getClassName());

		// and the ad's button opens the app it names, instead of the main screen
		final SplashActivity third = Robolectric.buildActivity(SplashActivity.class).setup().get();
		third.findViewById(R.id.welcome_go).performClick();
		// The detail screen is only checked once the splash is finishing, because the wait allows
		// the launch to happen later than the click.
		Screens.waitFor(() -> third.isFinishing());
		Intent detail = nextStarted(third);
		assertEquals(AppDetailTestActivity.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the app as a parcelable AppInfo whose title must match the
		// catalogue's detail entry.
		AppInfo app = detail.getParcelableExtra("EXTRA_KEY_APPINFO");
		assertEquals(adApp.get("title").getAsString(), app.getTitle());
		// After five more seconds of looper time no further activity is queued, so the delayed
		// main-screen launch does not fire once the ad button has been used.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(null, nextStarted(third));
	}

	// ------------------------------------------------------------------ main tabs and home

	@Test
	public void newMainShowsItsFiveTabsAndTheFirstRunPopupDownloadsTheMustHaveApps() throws Exception {
		// Titles of the basis_info apps, in catalogue order, as the first-run popup must list
		// them.
		List<String> mustHave = titles(StartAppTest.catalogue("&a=basis_info").getAsJsonArray("data"));
		final NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		// The tab widget must hold exactly five tabs, with the labels in the order asserted next.
		assertEquals(5, tabs.getTabWidget().getTabCount());
		List<String> shown = Screens.texts(tabs.getTabWidget());
		assertEquals(Arrays.asList("首页", "游戏", "应用", "排行", "管理"), shown);
		// Selects the fourth tab; idle lets the tab's fragment be attached before its tag and
		// content texts are read.
		tabs.setCurrentTab(3);
		idle();
		assertEquals("排行", tabs.getCurrentTabTag());
		assertTrue(Screens.texts(main.findViewById(R.id.real_tab_content)).contains("排行"));

		// first run: the must-have apps, all ticked; one tap downloads them through the engine
		Screens.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
		android.app.AlertDialog popup = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.widget.ListAdapter items = popup.getListView().getAdapter();
		List<String> offered = new ArrayList<String>();
		// String.valueOf of each list item is compared with the catalogue titles, so both the
		// order and the count must match.
		for (int i = 0; i < items.getCount(); i++) {
			offered.add(String.valueOf(items.getItem(i)));
		}
		assertEquals(mustHave, offered);
		popup.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Each offered app is ticked, so one tap on the positive button must start exactly as many
		// DownloadServer requests as there are must-have apps.
		assertEquals(mustHave.size(), downloadsStarted().size());
		// the manage tab's badge counts the unfinished downloads
		final TextView badge = (TextView) tabs.getTabWidget().getChildTabViewAt(4).findViewById(R.id.tab_dl_num);
		// (the downloads run on meanwhile: the badge follows their count)
		Screens.waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(
				String.valueOf(com.miritia.market.io.db.AppDownloadDao.getInstance().getDownloadingCount())));
		// not asked again on the next start
		assertTrue(!main.getPreferences(0).getBoolean("FirstTime", true));

		// started for an app (a notification, the splash ad): its detail opens over the tabs
		JsonObject app = StartAppTest.catalogue("&a=basis_info").getAsJsonArray("data").get(0).getAsJsonObject();
		// An intent with actionToAppDetail and the first basis_info app's id as a string asks the
		// tab screen to open that app's detail.
		Intent toApp = new Intent(RuntimeEnvironment.getApplication(), NewMainActivity.class)
				.setAction(NewMainActivity.actionToAppDetail).putExtra("id", app.get("id").getAsString());
		final NewMainActivity again = Robolectric.buildActivity(NewMainActivity.class, toApp).setup().get();
		// A one-element array lets the lambda keep the intent it popped, since a plain local
		// cannot be assigned inside the lambda.
		final Intent[] detail = new Intent[1];
		Screens.waitFor(() -> (detail[0] = nextStarted(again)) != null);
		assertEquals(AppDetailTestActivity.class.getName(), detail[0].getComponent().getClassName());
		assertEquals(app.get("title").getAsString(), ((AppInfo) detail[0].getParcelableExtra("EXTRA_KEY_APPINFO")).getTitle());
	}

	@Test
	public void homeShowsBannerTilesAndRecommendedListWithLoadMoreRefreshAndDownload() throws Exception {
		// Pages 1 and 2 of the init listing at ten apps per page, used for the first load and for
		// load-more.
		JsonObject page1 = StartAppTest.catalogue("&a=init&page=1&pagesize=10");
		JsonObject page2 = StartAppTest.catalogue("&a=init&page=2&pagesize=10");
		final HometestActivity home = Robolectric.buildActivity(HometestActivity.class).setup().get();
		final XRecyclerView list = (XRecyclerView) home.findViewById(R.id.home_test2_listview);
		final List<String> first = titles(page1.getAsJsonArray("data"));
		// Waits until the app rows equal page 1's titles exactly, in order.
		Screens.waitFor(() -> rowTexts(list, R.id.item_title).equals(first));
		ConvenientBanner<?> banner = (ConvenientBanner<?>) home.findViewById(R.id.home_header_banner);
		// The banner holds one page per entry in page 1's head array.
		assertEquals(page1.getAsJsonArray("head").size(), banner.getViewPager().getAdapter().getCount());
		// The banner's parent is the list header, which also holds the four category tiles clicked
		// at the end.
		View header = (View) banner.getParent();
		// the mixed topics sit between the apps, one after every five
		final List<String> topics = titles(StartAppTest.catalogue("&a=spllist&pagesize=30&type=3").getAsJsonArray("data"));
		// One topic follows every five apps: ten apps give 10 / 5 = 2 topics, the first two of the
		// type-3 list, capped by the number of topics the catalogue has.
		Screens.waitFor(() -> rowTexts(list, R.id.item_special_title).equals(topics.subList(0, Math.min(topics.size(), first.size() / 5))));
		layout(home);
		Screens.show(home, "v3-home");
		// a banner page opens what it shows: an app (htype 0) or a topic
		JsonObject head = page1.getAsJsonArray("head").get(0).getAsJsonObject();
		banner.getViewPager().getChildAt(0).performClick();
		Intent opened = nextStarted(home);
		// htype 0 means the head names an app, opened in the app detail screen with that id; any
		// other htype opens SpecialActivity with the head id as EXTRA_URL.
		if (head.get("htype").getAsInt() == 0) {
			assertEquals(AppDetailTestActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals(head.get("id").getAsInt(), ((AppInfo) opened.getParcelableExtra("EXTRA_KEY_APPINFO")).getAppId());
		} else {
			assertEquals(SpecialActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals(head.get("id").getAsString(), opened.getStringExtra(SpecialActivity.EXTRA_URL));
		}

		// the end of the list loads the next page below the first
		final List<String> both = new ArrayList<String>(first);
		both.addAll(titles(page2.getAsJsonArray("data")));
		// A scroll far past the content reaches the end of the list, which must append page 2
		// after page 1.
		list.scrollBy(0, 100000);
		Screens.waitFor(() -> rowTexts(list, R.id.item_title).equals(both));
		// pulling down starts over with the first page
		list.setRefreshing(true);
		Screens.waitFor(() -> !list.isRefreshing());
		assertEquals(first, rowTexts(list, R.id.item_title));

		// a row's download button hands the app to the download engine
		RecyclerView.Adapter adapter = list.getAdapter();
		// Skips the header positions, which have negative view types, to reach the first app row.
		int row = 0;
		while (adapter.getItemViewType(row) < 0) {
			row++;
		}
		RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(row));
		adapter.bindViewHolder(holder, row);
		holder.itemView.findViewById(R.id.item_button).performClick();
		// The queue has not been drained earlier in this test, so the list must hold just this one
		// apk URL: no other DownloadServer start may occur before the click.
		assertEquals(Arrays.asList(page1.getAsJsonArray("data").get(0).getAsJsonObject().get("apk").getAsString()),
				downloadsStarted());

		// the four category tiles
		header.findViewById(R.id.home_header_special).performClick();
		// Each tile starts exactly one screen, popped in click order.
		assertEquals(SpecialCenterActivity.class.getName(), nextStarted(home).getComponent().getClassName());
		header.findViewById(R.id.home_header_bestapp).performClick();
		assertEquals(BestAppListActivity.class.getName(), nextStarted(home).getComponent().getClassName());
		header.findViewById(R.id.home_header_necessary).performClick();
		assertEquals(NeceAppActivity.class.getName(), nextStarted(home).getComponent().getClassName());
		header.findViewById(R.id.home_header_rank).performClick();
		Intent rank = nextStarted(home);
		assertEquals(FragmentContainerActivity.class.getName(), rank.getComponent().getClassName());
		// The rank tile's fragment is checked through the extras' string form, which must name
		// TopTenFragment's class.
		assertTrue(rank.getExtras().toString().contains(TopTenFragment.class.getName()));
	}

	@Test
	public void homeOpenedAgainStartsItsListAtTheFirstPage() throws Exception {
		final List<String> first = titles(StartAppTest.catalogue("&a=init&page=1&pagesize=10").getAsJsonArray("data"));
		// Opens the home screen twice; the second instance must again show exactly page 1,
		// although the first went on to page 2 before it was finished.
		for (int open = 0; open < 2; open++) {
			HometestActivity home = Robolectric.buildActivity(HometestActivity.class).setup().get();
			final XRecyclerView list = (XRecyclerView) home.findViewById(R.id.home_test2_listview);
			// Waits for any rows first, then compares exactly, so a list still carrying earlier
			// pages fails the equality.
			Screens.waitFor(() -> !rowTexts(list, R.id.item_title).isEmpty());
			assertEquals(first, rowTexts(list, R.id.item_title));
			layout(home);
			list.scrollBy(0, 100000); // the first screen went on to its second page
			Screens.waitFor(() -> rowTexts(list, R.id.item_title).size() > first.size());
			home.finish();
		}
	}

	// ------------------------------------------------------------------ topic centre

	@Test
	public void specialCenterListsEachTypesTopicsAndOpensOne() throws Exception {
		// The topic centre is started with a plain intent that has no extras.
		final SpecialCenterActivity center = Robolectric.buildActivity(SpecialCenterActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SpecialCenterActivity.class)).setup().get();
		TabLayout tabs = (TabLayout) center.findViewById(R.id.specialcenter_tabstrip);
		assertEquals(3, tabs.getTabCount());
		assertEquals("游戏专题", tabs.getTabAt(0).getText().toString());
		final ViewPager pager = (ViewPager) center.findViewById(R.id.specialcenter_viewpager);
		for (int type = 1; type <= 3; type++) {
			final List<String> expected = titles(StartAppTest.catalogue("&a=spllist&pagesize=30&type=" + type)
					.getAsJsonArray("data"));
			// The catalogue must have topics of each type, otherwise the equality below would pass
			// on two empty lists.
			assertTrue(!expected.isEmpty());
			// Tab type - 1 maps to pager page type - 1, whose fragment carries EXTRA_TYPE equal to
			// type.
			tabs.getTabAt(type - 1).select();
			idle();
			final int page = type - 1;
			Screens.waitFor(() -> {
				// findList returns null until that page's fragment has a view, so the wait retries
				// until both the list exists and its titles match.
				RecyclerView rv = findList(pager, page);
				return rv != null && rowTexts(rv, R.id.special_item_title).equals(expected);
			});
		}
		layout(center);
		Screens.show(center, "v3-specialcenter");

		// a tap on a topic opens it
		RecyclerView rv = findList(pager, 2);
		// Binds position 0 of the type-3 list into a new holder of view type 0 and clicks it, as a
		// tap on the first topic would.
		RecyclerView.ViewHolder holder = rv.getAdapter().createViewHolder(rv, 0);
		rv.getAdapter().bindViewHolder(holder, 0);
		holder.itemView.performClick();
		Intent open = nextStarted(center);
		assertEquals(SpecialActivity.class.getName(), open.getComponent().getClassName());
		JsonObject topic = StartAppTest.catalogue("&a=spllist&pagesize=30&type=3").getAsJsonArray("data")
				.get(0).getAsJsonObject();
		// The opened screen gets the topic's title as EXTRA_TITLE and the topic's id as EXTRA_URL.
		assertEquals(topic.get("title").getAsString(), open.getStringExtra(SpecialActivity.EXTRA_TITLE));
		assertEquals(topic.get("id").getAsString(), open.getStringExtra(SpecialActivity.EXTRA_URL));
	}

	/** The topic list of the pager's page (its fragment's view). */
	private static RecyclerView findList(ViewPager pager, int page) {
		// The pager's context is the hosting FragmentActivity, whose support fragment manager
		// holds the page fragments.
		android.support.v4.app.FragmentActivity activity = (android.support.v4.app.FragmentActivity) pager.getContext();
		for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// Only a fragment that has both a view and arguments is considered, and it must carry
			// EXTRA_TYPE equal to page + 1; the first such fragment found wins, and null means
			// none is ready yet.
			if (f.getView() != null && f.getArguments() != null && f.getArguments().getInt("EXTRA_TYPE") == page + 1) {
				return (RecyclerView) f.getView().findViewById(R.id.specialcenteritem_rv);
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ share

	@Test
	public void shareSendsTheMarketsTextToEachTarget() throws Exception {
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)).setup().get();
		// ids and targets are parallel arrays: clicking ids[i] must record targets[i] as the last
		// share media.
		int[] ids = {R.id.share_friends, R.id.share_weixin, R.id.share_blog};
		SHARE_MEDIA[] targets = {SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA};
		for (int i = 0; i < ids.length; i++) {
			share.findViewById(ids[i]).performClick();
			assertEquals(targets[i], ShareHelper.getLastMedia());
			assertEquals(R.drawable.ic_market, ShareHelper.getLastShare().getImageRes());
			// Each target starts a chooser whose wrapped EXTRA_INTENT carries text containing the
			// market's link.
			Intent chooser = nextStarted(share);
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://app.market.example/"));
		}
		share.findViewById(R.id.share_others).performClick();
		Intent send = nextStarted(share).getParcelableExtra(Intent.EXTRA_INTENT);
		// The last button sends plain text through a chooser, and getLastMedia must still equal
		// SINA after this click.
		assertEquals("text/plain", send.getType());
		assertNotNull(send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(SHARE_MEDIA.SINA, ShareHelper.getLastMedia());
	}
}
