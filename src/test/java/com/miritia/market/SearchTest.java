/*
 * Drives the app's search screens under Robolectric with native graphics and checks what they show
 * against answers fetched through StartAppTest.catalogue. Most tests start from openSearch, which
 * builds the main screen, waits for its search field to show the input word, clicks it and keeps
 * the started intent in searchIntent. restart reuses that intent to reopen search, so openSearch
 * must run first. Results, chips, history and dropdown items are read from the screen's views, and
 * Screens.waitFor or settle pump the paused main looper so asynchronous callbacks land before
 * assertions. The last test walks instead from the gift tab through the gift centre into
 * SearchDetailActivity.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritia.market.activity.GiftActivity;
import com.miritia.market.activity.MainActivity;
import com.miritia.market.activity.MainFragmentActivity;
import com.miritia.market.activity.SearchActivity;
import com.miritia.market.activity.SearchDetailActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.db.DbFun;
import com.miritia.market.fragment.GiftSearchFragment;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.util.MyACache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Search: the search screen opened from the main screen's search field (hot-word chips, everyone
 * downloads, autocomplete, results, history), and SearchDetailActivity as the gift centre opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

	@Before
	public void reset() {
		// Runs before every test, so the image loader is set up against the Robolectric
		// application before any screen is built.
		MyApplication.initImageLoader(RuntimeEnvironment.getApplication());
	}

	// ------------------------------------------------------------------ helpers

	private Intent searchIntent;

	/** The main screen, once its search field shows the stand-in's input word; a click on it opens search. */
	private ActivityController<SearchActivity> openSearch() throws Exception {
		// The main screen fills its search field asynchronously, so the wait below loops the main
		// looper until the field equals the last input word of the catalogue answer; the
		// empty-field test relies on that word being the hint.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final TextView field = (TextView) main.findViewById(R.id.main_search_tv);
		final String word = inputWord();
		Screens.waitFor(() -> word.equals(field.getText().toString()));
		field.performClick();
		// getNextStartedActivity takes the intent the click recorded; it is kept in a field so
		// restart can reopen search exactly as the field did.
		searchIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), searchIntent.getComponent().getClassName());
		// Passing null builds a first screen without tearing anything down.
		return restart(null);
	}

	/** Closes the search screen (if open) and opens it again as the search field does. */
	private ActivityController<SearchActivity> restart(ActivityController<SearchActivity> old) {
		// Tearing the old screen down in order (pause, stop, destroy) lets the new instance start
		// from whatever the old one kept; the history assertions depend on that.
		if (old != null) {
			old.pause().stop().destroy();
		}
		// AutoCompleteTextView only shows its dropdown when the window has focus, so without this
		// the suggestion waits would never be satisfied.
		return Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().windowFocusChanged(true);
	}

	private static String inputWord() throws Exception {
		JsonArray words = StartAppTest.catalogue("&a=inputwrod").getAsJsonArray("data");
		// Takes the last item's inputword; an empty data array makes get(-1) throw.
		return words.get(words.size() - 1).getAsJsonObject().get("inputword").getAsString();
	}

	/** The values of a field of the items of a catalogue answer. */
	private static List<String> field(JsonArray items, String name) {
		List<String> out = new ArrayList<String>();
		for (JsonElement e : items) {
			// Every item must carry the named field, or get returns null and the call fails.
			out.add(e.getAsJsonObject().get(name).getAsString());
		}
		return out;
	}

	/** The stand-in's titles holding the word, in any case, sorted. */
	private static TreeSet<String> titlesWith(String word) throws Exception {
		TreeSet<String> out = new TreeSet<String>();
		// Both sides are lowercased with Locale.ROOT, so matching does not depend on the device
		// locale; for example, the word qq matches a title containing QQ.
		for (String title : field(StartAppTest.catalogue("&a=alltitle").getAsJsonArray("data"), "title")) {
			if (title.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT))) {
				out.add(title);
			}
		}
		return out;
	}

	/** How often the stand-in has recorded a hot word (a=search_hot). */
	private static int timesSearched(String word) throws Exception {
		for (JsonElement e : StartAppTest.catalogue("&a=search_hot").getAsJsonArray("data")) {
			if (word.equals(e.getAsJsonObject().get("title").getAsString())) {
				return e.getAsJsonObject().get("count").getAsInt();
			}
		}
		// An unlisted word counts as 0, so a word's first search takes its count from 0 to 1.
		return 0;
	}

	/** Waits for the results fragment to list apps and returns their titles, sorted. */
	private static TreeSet<String> results(final SearchActivity search) throws Exception {
		Screens.waitFor(() -> {
			ListView list = (ListView) search.findViewById(R.id.hot_list);
			TextView count = (TextView) search.findViewById(R.id.search_results);
			// Ready only once the list exists and the result-count view has text; the titles come
			// back as a sorted set, so order and duplicates are ignored when compared with
			// titlesWith.
			return list != null && count.getText().length() > 0;
		});
		return new TreeSet<String>(StartAppTest.listed((ListView) search.findViewById(R.id.hot_list)));
	}

	/** Lets the word reports (an AsyncTask, then an Ion request) finish. */
	private static void settle() throws Exception {
		// A fixed 40 rounds of idle plus a 20 ms sleep, about 0.8 s, give the background reports
		// time to post back; no condition is checked.
		for (int i = 0; i < 40; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static List<String> history(SearchActivity search) {
		ListView list = (ListView) search.findViewById(R.id.search_history_listview);
		List<String> out = new ArrayList<String>();
		// Reads items from the adapter instead of laid-out children, so entries off screen count
		// too; a null adapter yields an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.search_item_title))
					.getText().toString());
		}
		return out;
	}

	private static List<TextView> chips(SearchActivity search) {
		// The hot-word layout holds rows, each a group of chip text views; the casts assume
		// exactly this two-level shape.
		ViewGroup rows = (ViewGroup) search.findViewById(R.id.searcht_addhotkey_layout);
		List<TextView> out = new ArrayList<TextView>();
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				out.add((TextView) row.getChildAt(c));
			}
		}
		return out;
	}

	private static void type(SearchActivity search, String word) {
		AutoCompleteTextView edit = (AutoCompleteTextView) search.findViewById(R.id.searchact_key_edit);
		edit.setText(word);
		// Closes the suggestion popup the new text may open, so it does not stay over the results.
		edit.dismissDropDown();
		search.findViewById(R.id.searchact_key_btn).performClick();
	}

	// ------------------------------------------------------------------ jobs

	/** The hot words (a=search_hot) are chips that search; under a waiting download, everyone downloads. */
	@Test
	public void hotWordChipsSearchAndEveryoneDownloadsShowsUnderAWaitingDownload() throws Exception {
		List<String> hot = field(StartAppTest.catalogue("&a=search_hot").getAsJsonArray("data"), "title");
		List<String> everyone = field(StartAppTest.catalogue("&a=everyone_down").getAsJsonArray("data"), "title");
		// Index 4 needs at least five hot words.
		String word = hot.get(4);
		// a download the user queued earlier, not started yet: the row says so and offers what everyone downloads
		AppInfo waiting = null;
		// Scans the first 200 apps for the one whose title is the alphabetically first match for
		// the word; if none matches, waiting stays null and the next line fails.
		for (JsonElement e : StartAppTest.catalogue("&a=init&pagesize=200").getAsJsonArray("data")) {
			AppInfo info = AppInfo.getAppInfoByJsonObject(e.getAsJsonObject());
			if (info.titleString.equals(titlesWith(word).first())) {
				waiting = info;
			}
		}
		waiting.nDownloadStatus = 100;
		// The download row is written before search opens, so it is already there when the results
		// list that app.
		DbFun.instance(RuntimeEnvironment.getApplication()).addAppDownloadDataAutoCheckExist(waiting);

		final SearchActivity search = openSearch().get();
		// Waits for the chips and for the private field appInfosEveryone, read by reflection,
		// since the everyone-downloads data arrives separately from the hot words.
		Screens.waitFor(() -> !chips(search).isEmpty()
				&& ReflectionHelpers.getField(search, "appInfosEveryone") != null);
		List<String> shown = new ArrayList<String>();
		TextView chip = null;
		for (TextView t : chips(search)) {
			shown.add(t.getText().toString());
			// Keeps the last chip whose text equals the word.
			chip = word.equals(t.getText().toString()) ? t : chip;
		}
		// Compared as sets, so chip order and repeated words don't matter.
		assertEquals(new TreeSet<String>(hot), new TreeSet<String>(shown));
		Screens.show(search, "search-1-hot");

		chip.performClick();
		assertEquals(word, ((TextView) search.findViewById(R.id.searchact_key_edit)).getText().toString());
		assertEquals(titlesWith(word), results(search));
		List<String> texts = Screens.show(search, "search-1-chip");
		assertTrue(texts.contains("等待下载"));
		GridView grid = (GridView) search.findViewById(R.id.extra_gridView);
		List<String> offered = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			offered.add(((AppInfo) grid.getAdapter().getItem(i)).titleString);
		}
		// The grid must offer the first eight everyone-downloads titles in answer order; subList
		// needs at least eight.
		assertEquals(everyone.subList(0, 8), offered);
	}

	/** Typing offers the titles (or their pinyin) that start so, from a=alltitle, cached; a pick searches it. */
	@Test
	public void autocompleteOffersMatchingTitlesAndSearchesThePick() throws Exception {
		JsonArray all = StartAppTest.catalogue("&a=alltitle").getAsJsonArray("data");
		final String typed = "ji";
		List<String> expected = new ArrayList<String>();
		for (JsonElement e : all) {
			String title = e.getAsJsonObject().get("title").getAsString();
			String pinyin = e.getAsJsonObject().get("pinyin").getAsString();
			// A title starting with an ASCII letter or digit is matched by its own lowercased
			// start, any other by its pinyin prefix; a title matching by lowercase starts with j,
			// which is ASCII, so no title is added twice.
			boolean ascii = title.matches("^[A-Za-z0-9].*");
			if (!ascii && pinyin.startsWith(typed)) {
				expected.add(title);
			}
			if (title.toLowerCase(Locale.ROOT).startsWith(typed)) {
				expected.add(title);
			}
		}
		final SearchActivity search = openSearch().get();
		final AutoCompleteTextView edit = (AutoCompleteTextView) search.findViewById(R.id.searchact_key_edit);
		// The full adapter holds one entry per title plus one more per non-ASCII title; 10 titles
		// with 3 non-ASCII give 13.
		Screens.waitFor(() -> edit.getAdapter().getCount() == all.size() + countNonAscii(all));
		// The same titles are also cached in MyACache under ALLTITLE.
		assertEquals(all.size(), MyACache.get(search, "marketacache").getAsJSONArray("ALLTITLE").length());

		// Focus comes before the text so filtering can open the popup.
		edit.requestFocus();
		edit.setText(typed);
		Screens.waitFor(() -> edit.isPopupShowing() && edit.getAdapter().getCount() == expected.size());
		// mPopup is AutoCompleteTextView's private popup, reached by reflection to get its list.
		ListView dropDown = ((ListPopupWindow) ReflectionHelpers.getField(edit, "mPopup")).getListView();
		List<String> offered = new ArrayList<String>();
		for (int i = 0; i < edit.getAdapter().getCount(); i++) {
			offered.add(((TextView) edit.getAdapter().getView(i, null, dropDown)).getText().toString());
		}
		assertEquals(expected, offered);
		Screens.show(search, "search-2-suggest");

		int pick = offered.indexOf(expected.get(expected.size() - 1));
		// Clicks the last expected title, passing its position as the id as well.
		dropDown.performItemClick(dropDown.getAdapter().getView(pick, null, dropDown), pick, pick);
		assertEquals(expected.get(expected.size() - 1), edit.getText().toString());
		assertEquals(titlesWith(expected.get(expected.size() - 1)), results(search));
	}

	private static int countNonAscii(JsonArray all) {
		int n = 0;
		for (JsonElement e : all) {
			// The regex needs a first character, so an empty title counts as non-ASCII.
			n += e.getAsJsonObject().get("title").getAsString().matches("^[A-Za-z0-9].*") ? 0 : 1;
		}
		return n;
	}

	/** A typed word lists the stand-in's matches, is recorded once, stays in history; history searches, clears. */
	@Test
	public void typedWordListsMatchesIsRecordedAndKeptInHistoryUntilCleared() throws Exception {
		// Index 3, a different hot word from the chip test's index 4.
		String word = field(StartAppTest.catalogue("&a=search_hot").getAsJsonArray("data"), "title").get(3);
		int before = timesSearched(word);
		ActivityController<SearchActivity> screen = openSearch();
		// History must start empty for the single-entry check after restart.
		assertTrue(history(screen.get()).isEmpty());
		type(screen.get(), word);
		assertEquals(titlesWith(word), results(screen.get()));
		settle();
		// Each search records the word exactly once.
		assertEquals(before + 1, timesSearched(word)); // a=searchwords, once per search
		Screens.show(screen.get(), "search-3-results");

		screen = restart(screen);
		final SearchActivity again = screen.get();
		assertEquals(Arrays.asList(word), history(again));
		assertEquals(View.VISIBLE, again.findViewById(R.id.search_clearhistroy).getVisibility());
		ListView list = (ListView) again.findViewById(R.id.search_history_listview);
		// Clicking the history entry searches it again, which is recorded a second time.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(titlesWith(word), results(again));
		settle();
		assertEquals(before + 2, timesSearched(word));

		again.findViewById(R.id.search_clearhistroy).performClick();
		assertTrue(history(again).isEmpty());
		assertEquals(View.GONE, again.findViewById(R.id.search_clearhistroy).getVisibility());
		// A fresh screen still shows no history, so clearing is kept beyond the open screen.
		assertTrue(history(restart(screen).get()).isEmpty());
	}

	/** An empty field searches the hint (the main screen's input word) and keeps no history; no match says so. */
	@Test
	public void emptyWordSearchesTheHintAndNoMatchShowsNoData() throws Exception {
		ActivityController<SearchActivity> screen = openSearch();
		// Two spaces count as empty, so the results must match the input word shown as the hint.
		type(screen.get(), "  ");
		assertEquals(titlesWith(inputWord()), results(screen.get()));
		SearchActivity search = restart(screen).get();
		assertTrue(history(search).isEmpty());

		// The word is expected to match no title, leaving an empty list and the count and no-data
		// texts.
		type(search, "zzzqqq");
		assertTrue(results(search).isEmpty());
		List<String> texts = Screens.show(search, "search-4-none");
		assertTrue(texts.contains("(0个结果)"));
		assertTrue(texts.contains("暂无相关数据"));
	}

	/** The gift centre's search opens SearchDetailActivity (key 1), which titles the word and hosts the gift search. */
	@Test
	public void giftCentreSearchOpensSearchDetailWithGiftSearch() throws Exception {
		// Built with the int extra "123" set to 4; the gift-centre view clicked next must be on
		// the screen it then shows.
		MainFragmentActivity gifts = Robolectric.buildActivity(MainFragmentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class).putExtra("123", 4)).setup().get();
		gifts.findViewById(R.id.giftfragment_giftcenter).performClick();
		Intent next = shadowOf(gifts).getNextStartedActivity();
		// Robolectric only records started activities, so each next screen is built from the
		// recorded intent.
		GiftActivity centre = Robolectric.buildActivity(GiftActivity.class, next).setup().get();
		((EditText) centre.findViewById(R.id.et_gift_sou)).setText("礼包");
		centre.findViewById(R.id.btn_gift_sou).performClick();
		next = shadowOf(centre).getNextStartedActivity();
		assertEquals(SearchDetailActivity.class.getName(), next.getComponent().getClassName());

		SearchDetailActivity detail = Robolectric.buildActivity(SearchDetailActivity.class, next).setup().get();
		assertEquals("礼包", ((TextView) detail.findViewById(R.id.main_title)).getText().toString());
		Object hosted = detail.getSupportFragmentManager().findFragmentById(R.id.searchDetailActivity_fragment_game);
		assertTrue(hosted instanceof GiftSearchFragment);
		// The typed word reaches both the screen title and the hosted fragment's "key" argument.
		assertEquals("礼包", ((GiftSearchFragment) hosted).getArguments().getString("key"));
		detail.findViewById(R.id.main_menu_left).performClick();
		// The left menu button finishes the screen.
		assertTrue(detail.isFinishing());
	}
}
