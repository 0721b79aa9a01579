/*
 * Drives the app detail screen under Robolectric and checks what it shows against what
 * MarketServer answers for the same request. Helpers fetch the expected JSON, either as catalogue
 * queries through StartAppTest or as form posts through post. They then build the intent a list
 * click would build, start DetailActivity, wait until its title view exists, and read views,
 * adapters and shadows back. Comment helpers find the DetailFragment, open its posting dialog by
 * tag and turn CommentInfo items into "username: content" strings, so screen and server can be
 * compared as ordered lists. login writes the user both to the database and to MyApplication, and
 * the favourite test reads both after reopening the screen.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miritia.market.activity.CenterActivity;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.activity.ImageDetailActivity;
import com.miritia.market.activity.LoginActivity;
import com.miritia.market.activity.MainFragmentActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.db.DbFun;
import com.miritia.market.fragment.DetailFragment;
import com.miritia.market.fragment.ImageFragment;
import com.miritia.market.fragment.SpecialHotFragment;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.CommentInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.UserBaseInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.onekeyshare.OnekeyShare;
import stub.server.MarketServer;

/**
 * The app detail screen (activity/DetailActivity with fragment/DetailFragment and its three
 * pages), against the stand-in server: info and safety flags, download button states, description,
 * screenshots, "you may also like", comments (list, paging, posting), the third tab, favourite, share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest {
	/** The app with the most comments in data.json (more than one page of 20). */
	static final long COMMENTED = 1001;

	/**
	 * Runs before each test, so the image loader is set up on this run's application before any
	 * screen that loads pictures is started.
	 */
	@Before
	public void setUp() {
		MyApplication.initImageLoader(RuntimeEnvironment.getApplication());
	}

	// ---------------------------------------------------------------- helpers

	/** An app as the lists hand it to the detail screen (AppInfo of a catalogue list entry). */
	static AppInfo listed(long id) throws Exception {
		// Asks for one page of up to 100 apps of all types and scans it for the id; an app beyond
		// those 100 ends in the AssertionError below.
		JsonArray all = StartAppTest.catalogue("&a=type_all&pagesize=100").getAsJsonArray("data");
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i).getAsJsonObject().get("id").getAsLong() == id) {
				// Converts the matching row with AppInfo.getAppInfoByJsonObject, giving the same
				// kind of object a list entry carries into the detail screen.
				return AppInfo.getAppInfoByJsonObject(all.get(i).getAsJsonObject());
			}
		}
		throw new AssertionError("no app " + id);
	}

	/**
	 * The detail record for this id; the tests read the expected title, sizes, comment id,
	 * category id and share fields from it.
	 */
	static JsonObject detailOf(long id) throws Exception {
		return StartAppTest.catalogue("&a=detail&id=" + id);
	}

	/**
	 * kv holds name and value pairs in order, so an odd count fails with
	 * ArrayIndexOutOfBoundsException at kv[i + 1]; the reply must be a JSON object or the cast at
	 * the end throws.
	 */
	static JsonObject post(String url, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// Example: ("act", "login", "username", "demo") gives act=login&username=demo; values
			// are URL-encoded as UTF-8, names are appended as they are.
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// setDoOutput makes HttpURLConnection send a request body, which turns the request into a
		// POST.
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		// The body stream is closed before getInputStream, which completes the request and reads
		// the reply; an error status makes getInputStream throw IOException.
		out.close();
		return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
	}

	/** Starts the detail screen with the intent a list's click builds, and waits for the detail page. */
	static DetailActivity open(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume; the page content arrives
		// later, so the wait is for the detail_title view to exist.
		final DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		Screens.waitFor(() -> detail.findViewById(R.id.detail_title) != null);
		return detail;
	}

	/**
	 * The ordinary catalogue path: only the EXTRA_INFO parcel, with no "key" extra.
	 */
	static DetailActivity open(AppInfo info) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
		intent.putExtra(DetailActivity.EXTRA_INFO, info);
		return open(intent);
	}

	/** Opens the detail as the gift pack screen does: title and server id only, key 1 (the 9669 source). */
	static DetailActivity open9669(long id, String title) throws Exception {
		// Only title and serverId are filled, so anything else the screen shows has to come from
		// the server's softinfo answer.
		AppInfo info = new AppInfo();
		info.titleString = title;
		info.serverId = id;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
		intent.putExtra(DetailActivity.EXTRA_INFO, info);
		// The "key" extra of 1 selects the 9669 source; open(AppInfo) leaves it out.
		intent.putExtra("key", 1);
		return open(intent);
	}

	/**
	 * Throws ClassCastException if the view is not a TextView, and NullPointerException if no view
	 * with this id is in the layout.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Keeps only CommentInfo items. With no adapter set yet it returns an empty list instead of
	 * throwing, so waits can poll it before the list has loaded.
	 */
	static List<CommentInfo> comments(ListView list) {
		List<CommentInfo> out = new ArrayList<CommentInfo>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof CommentInfo) {
				out.add((CommentInfo) adapter.getItem(i));
			}
		}
		return out;
	}

	/**
	 * Gives the same "username: content" shape as the JsonArray overload below, so a screen list
	 * and a server page compare with assertEquals, order included.
	 */
	static List<String> contents(List<CommentInfo> list) {
		List<String> out = new ArrayList<String>();
		for (CommentInfo c : list) {
			out.add(c.username + ": " + c.content);
		}
		return out;
	}

	static List<String> contents(JsonArray data) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < data.size(); i++) {
			JsonObject c = data.get(i).getAsJsonObject();
			out.add(c.get("username").getAsString() + ": " + c.get("content").getAsString());
		}
		return out;
	}

	/**
	 * Returns the first DetailFragment in the activity's manager; the comment dialog and the third
	 * tab's list live in this fragment's child manager.
	 */
	static DetailFragment detailFragment(DetailActivity a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof DetailFragment) {
				return (DetailFragment) f;
			}
		}
		throw new AssertionError("no detail fragment");
	}

	/** Taps "发表评论" on the comment tab, types the text into the dialog and taps its commit button. */
	static DialogFragment comment(DetailActivity a, String text) throws Exception {
		// A wait on a condition that is already true sits between steps here, as elsewhere in
		// these tests, before the comment tab and the bottom bar are tapped.
		Screens.waitFor(() -> true);
		a.findViewById(R.id.detail_tab_comment).performClick();
		a.findViewById(R.id.detail_comment_bottom).performClick();
		Screens.waitFor(() -> true);
		// The dialog is found by the tag "dialog" in the DetailFragment's child manager; a null
		// result here means the tap opened nothing.
		DialogFragment dialog = (DialogFragment) detailFragment(a).getChildFragmentManager().findFragmentByTag("dialog");
		Dialog d = dialog.getDialog();
		((EditText) d.findViewById(R.id.subcomment_content)).setText(text);
		// Commit is tapped without a wait, so callers check the toast right after this returns, as
		// the blank-input case does; the returned fragment lets them inspect or cancel the dialog.
		d.findViewById(R.id.subcomment_commit).performClick();
		return dialog;
	}

	/** Logs demo in the way LoginActivity keeps a login: the user row in the DB and the Application's state. */
	static UserBaseInfo login() throws Exception {
		// Logs in through the user API with the demo account; the reply's userinfo object becomes
		// the UserBaseInfo kept below.
		JsonObject answer = post("http://api.appmarket.example/api.php?op=az_user", "act", "login",
				"username", "demo", "password", "demo123", "logintype", "1", "key", "");
		UserBaseInfo user = UserBaseInfo.getUserBaseInfofromJson(answer.getAsJsonObject("userinfo"));
		DbFun.instance(RuntimeEnvironment.getApplication()).addUserInfoIntoDB(user);
		MyApplication.getInstance().setUserInfo(user);
		MyApplication.getInstance().setIsloginOK(true);
		return user;
	}

	/**
	 * Tells collection_01 from collection_02 by the resource id Robolectric recorded when the
	 * drawable was created.
	 */
	static int imageRes(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	// ---------------------------------------------------------------- 1. the detail and its download button

	@Test
	public void detailShowsTheServersInfoAndSafetyFlags() throws Exception {
		// Title, size, rating and popularity are expected from the detail request, while the four
		// safety flags come from this app's entry in data.json.
		JsonObject d = detailOf(COMMENTED);
		DetailActivity a = open(listed(COMMENTED));
		assertEquals(d.get("title").getAsString(), text(a, R.id.detail_title));
		assertEquals(d.get("filesize").getAsString(), text(a, R.id.detail_type));
		assertEquals(d.get("rate").getAsFloat(), ((RatingBar) a.findViewById(R.id.detail_rating)).getRating(), 0.01);
		// Popularity is the prefix 人气: followed by the integer hotcount, e.g. 人气:350 for a
		// hotcount of 350.
		assertEquals("人气:" + d.get("hotcount").getAsInt(), text(a, R.id.detail_hotnum));
		// this app's own flags in the stand-in's data
		JsonObject own = DownloadManageTest.catalogueApp(d.get("package").getAsString());
		assertEquals(own.get("hasviruses").getAsString(), text(a, R.id.detail_hasViruses));
		assertEquals(own.get("hasad").getAsString(), text(a, R.id.detail_hasad));
		assertEquals(own.get("hasuserdata").getAsString(), text(a, R.id.detail_hasuserdata));
		assertEquals(own.get("authority").getAsString(), text(a, R.id.detail_authority));
		// For an app that is neither downloading nor installed the bottom button reads
		// 下载(filesize), e.g. 下载(12.3MB) for a filesize of 12.3MB.
		assertEquals("下载(" + d.get("filesize").getAsString() + ")", text(a, R.id.detail_download_bottom));
		Screens.show(a, "detail-1-info");
	}

	@Test
	public void detailOfThe9669SourceLoadsBySoftinfo() throws Exception {
		// The expected values come from a softinfo form post for softid 1002, the id open9669
		// passes below, not from the catalogue detail request.
		JsonObject d = post("http://www.market.example/api.php?op=libao", "act", "softinfo", "softid", "1002");
		DetailActivity a = open9669(1002, "礼包");
		assertEquals(d.get("title").getAsString(), text(a, R.id.detail_title));
		assertEquals(d.get("hasad").getAsString(), text(a, R.id.detail_hasad));
		assertEquals("下载(" + d.get("filesize").getAsString() + ")", text(a, R.id.detail_download_bottom));
	}

	/**
	 * The home list marks each app with its row of the download table (or as installed); the detail it
	 * opens shows the matching button: download, progress (downloading), download again (paused),
	 * install (downloaded), launch (installed).
	 */
	@Test
	public void downloadButtonMatchesTheAppsState() throws Exception {
		// Rows 0 to 2 of the home page get download records with statuses 100, 103 and 101, row 3
		// is put in the installed map, and row 4 is left untouched as the plain case.
		JsonArray page = StartAppTest.catalogue("&a=init&page=1").getAsJsonArray("data");
		DbFun db = DbFun.instance(RuntimeEnvironment.getApplication());
		int[] status = { 100, 103, 101 };
		for (int i = 0; i < status.length; i++) {
			AppInfo row = AppInfo.getAppInfoByJsonObject(page.get(i).getAsJsonObject());
			// The record is added first and then updated, so the status and sizes set below land
			// on that stored row.
			db.addAppDownloadData(row);
			row.nDownloadStatus = status[i];
			// 1000000 loaded of 4000000 bytes is 25%, the progress the status-100 row's detail is
			// expected to show.
			row.size = 4000000;
			row.loadedSize = 1000000;
			db.updateDownloadData(row);
		}
		NavAppInfo installed = new NavAppInfo();
		installed.packageString = page.get(3).getAsJsonObject().get("package").getAsString();
		installed.titleString = page.get(3).getAsJsonObject().get("title").getAsString();
		// Row 3 goes only into the Application's installed map, not into the package manager; that
		// alone is expected to make its detail offer 启动.
		MyApplication.getInstance().getInstalledHashMap().put(installed.packageString, installed);

		// The extra "123" with value 1 starts the home activity on the tab that holds hot_list.
		Intent tab = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class).putExtra("123", 1);
		final MainFragmentActivity home = Robolectric.buildActivity(MainFragmentActivity.class, tab).setup().get();
		final ListView list = (ListView) home.findViewById(R.id.hot_list);
		// Waits for at least five listed apps, one for each prepared case.
		Screens.waitFor(() -> StartAppTest.listed(list).size() >= 5);
		String[] buttons = new String[5];
		boolean[] progress = new boolean[5];
		for (int i = 0; i < 5; i++) {
			// Adapter positions count header views, so page index i is list row i plus the header
			// count.
			int row = i + list.getHeaderViewsCount();
			// A fresh row view is built and its item_button clicked; the intent it starts is then
			// run through open().
			list.getAdapter().getView(row, null, list).findViewById(R.id.item_button).performClick();
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
			DetailActivity a = open(next);
			assertEquals(page.get(i).getAsJsonObject().get("title").getAsString(), text(a, R.id.detail_title));
			View button = a.findViewById(R.id.detail_download_bottom);
			// A hidden button is recorded as null, which is how the downloading case (status 100)
			// shows: bar visible, button gone.
			buttons[i] = button.getVisibility() == View.VISIBLE ? ((TextView) button).getText().toString() : null;
			ProgressBar bar = (ProgressBar) a.findViewById(R.id.detail_downloadprgress_bottom);
			// A row counts as showing progress only when the bar is visible and exactly at 25.
			progress[i] = bar.getVisibility() == View.VISIBLE && bar.getProgress() == 25;
		}
		// The paused record (103) is expected to offer download again with its list entry's size;
		// row 4, with no record and not installed, shows the same kind of text with its own size.
		String size = page.get(1).getAsJsonObject().get("size").getAsString();
		assertNull(buttons[0]);
		assertTrue(progress[0]);
		assertEquals("下载(" + size + ")", buttons[1]);
		assertEquals("安装", buttons[2]);
		assertEquals("启动", buttons[3]);
		assertEquals("下载(" + page.get(4).getAsJsonObject().get("size").getAsString() + ")", buttons[4]);
	}

	/** Download hands the app to the download service; its progress and state broadcasts drive the button. */
	@Test
	public void downloadTapStartsTheServiceAndFollowsItsBroadcasts() throws Exception {
		// Started services are cleared after the screen opens, so the next started one is the
		// service the tap starts.
		AppInfo app = listed(COMMENTED);
		DetailActivity a = open(app);
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		a.findViewById(R.id.detail_download_bottom).performClick();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		// Only the server id of the EXTRA_DATA parcel is checked; that same object is then fed
		// back through the service's broadcasts.
		AppInfo sent = service.getParcelableExtra(DownloadService.EXTRA_DATA);
		assertEquals(app.serverId, sent.serverId);

		// 600 of 1000 bytes under status 100 should put the bar at 60 and hide the download
		// button.
		sent.nDownloadStatus = 100;
		sent.size = 1000;
		sent.loadedSize = 600;
		DownloadService.sendProgressBroadCast(a, sent);
		Screens.waitFor(() -> true);
		ProgressBar bar = (ProgressBar) a.findViewById(R.id.detail_downloadprgress_bottom);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(60, bar.getProgress());
		assertEquals(View.GONE, a.findViewById(R.id.detail_download_bottom).getVisibility());

		sent.nDownloadStatus = 101;
		// A refresh with status 101 should hide the bar and turn the button into 安装; the false
		// argument is passed as it stands.
		DownloadService.sendRefreshBroadCast(a, sent, false);
		Screens.waitFor(() -> true);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals("安装", text(a, R.id.detail_download_bottom));
	}

	// ---------------------------------------------------------------- 2. description, screenshots, guesses

	@Test
	public void infoPageShowsDescriptionAndScreenshotsThatOpenTheImageViewer() throws Exception {
		JsonObject d = detailOf(COMMENTED);
		DetailActivity a = open(listed(COMMENTED));
		// The description WebView is read through its last loadDataWithBaseURL call; the failure
		// message is the whole loaded page.
		WebView description = (WebView) a.findViewById(R.id.ttt);
		String shown = shadowOf(description).getLastLoadDataWithBaseURL().data;
		// The server's desc is HTML, so it is reduced to plain text with Html.fromHtml before the
		// containment check.
		assertTrue(shown, shown.contains(Html.fromHtml(d.get("desc").getAsString()).toString()));

		// big_images lists the full-size pictures the viewer pages through; the thumbnail row's
		// count is checked against the app's screenshots in data.json instead.
		JsonArray big = d.getAsJsonArray("big_images");
		ViewGroup shots = (ViewGroup) a.findViewById(R.id.detail_imgcontain);
		// this app's own screenshots in the stand-in's data
		assertEquals(DownloadManageTest.catalogueApp(d.get("package").getAsString()).getAsJsonArray("screenshots").size(),
				shots.getChildCount());
		// Tapping the second thumbnail (index 1) should open ImageDetailActivity already on page
		// 1.
		shots.getChildAt(1).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), next.getComponent().getClassName());

		final ImageDetailActivity viewer = Robolectric.buildActivity(ImageDetailActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pagertab_pager);
		assertEquals(big.size(), pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		ImageView shown1 = null;
		// The pager may have built several pages, so the fragment is picked by its EXTRA_IMG_URL
		// argument matching the second big image.
		for (Fragment f : viewer.getSupportFragmentManager().getFragments()) {
			if (big.get(1).getAsString().equals(f.getArguments().getString(ImageFragment.EXTRA_IMG_URL))) {
				shown1 = (ImageView) f.getView().findViewById(R.id.image_photo);
			}
		}
		final ImageView photo = shown1;
		// Waits for a BitmapDrawable specifically, the result of the image loader fetching and
		// decoding the picture.
		Screens.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
		Screens.show(viewer, "detail-2-screenshot");
		// A tap on the photo is expected to finish the viewer.
		photo.performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void guessesShowTheServersAppsAndOpenTheirDetail() throws Exception {
		AppInfo app = listed(COMMENTED);
		// The expected guesses are page 1 of 8 apps for the detail's catid, matching the eight
		// title views.
		JsonArray guess = StartAppTest.catalogue("&a=guess&catid=" + detailOf(COMMENTED).get("catid").getAsInt()
				+ "&page=1&pagesize=8").getAsJsonArray("data");
		final DetailActivity a = open(app);
		// Waits on the eighth title, the last one the loop below checks.
		Screens.waitFor(() -> text(a, R.id.guess_textView8).length() > 0);
		int[] titles = { R.id.guess_textView1, R.id.guess_textView2, R.id.guess_textView3, R.id.guess_textView4,
				R.id.guess_textView5, R.id.guess_textView6, R.id.guess_textView7, R.id.guess_textView8 };
		for (int i = 0; i < 8; i++) {
			assertEquals(guess.get(i).getAsJsonObject().get("title").getAsString(), text(a, titles[i]));
		}
		// guess_imageView3 is the third guess, index 2 in the server list, so the new detail must
		// show that app's title.
		a.findViewById(R.id.guess_imageView3).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
		DetailActivity other = open(next);
		assertEquals(guess.get(2).getAsJsonObject().get("title").getAsString(), text(other, R.id.detail_title));
	}

	// ---------------------------------------------------------------- 3. comments

	@Test
	public void commentsListThePagesOfTheServer() throws Exception {
		// Comments are listed by the detail's commentid, not by the app id; pages hold 20 and this
		// app has more than one page.
		String commentid = detailOf(COMMENTED).get("commentid").getAsString();
		JsonArray first = StartAppTest.catalogue("&a=comment&commentid=" + commentid + "&page=1&pagesize=20")
				.getAsJsonArray("data");
		JsonArray second = StartAppTest.catalogue("&a=comment&commentid=" + commentid + "&page=2&pagesize=20")
				.getAsJsonArray("data");
		DetailActivity a = open(listed(COMMENTED));
		a.findViewById(R.id.detail_tab_comment).performClick();
		final ListView list = (ListView) a.findViewById(R.id.comment_list);
		// The list loads once the tab is shown; waiting for a non-empty list avoids comparing
		// against an adapter that is still empty.
		Screens.waitFor(() -> !comments(list).isEmpty());
		assertEquals(contents(first), contents(comments(list)));
		Screens.show(a, "detail-3-comments");

		// The footer click asks for page 2. The wait ends once more than page 1's count is shown,
		// and the list must then be page 1 followed by page 2 with nothing reordered or repeated.
		list.findViewById(R.id.xlistview_footer_content).performClick();
		Screens.waitFor(() -> comments(list).size() > first.size());
		List<String> all = contents(first);
		all.addAll(contents(second));
		assertEquals(all, contents(comments(list)));
	}

	@Test
	public void postedCommentShowsInTheListAndOnTheServer() throws Exception {
		String commentid = detailOf(COMMENTED).get("commentid").getAsString();
		final DetailActivity a = open(listed(COMMENTED));
		final ListView list = (ListView) a.findViewById(R.id.comment_list);
		// No tab is clicked here: the comment list loads while the info page shows, and comment()
		// switches tabs itself.
		Screens.waitFor(() -> !comments(list).isEmpty());

		// Three spaces count as empty: the toast asks for a comment and the dialog stays open, so
		// it is cancelled by hand before the real post.
		DialogFragment dialog = comment(a, "   ");
		assertEquals("请输入评论", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.getDialog().isShowing());
		dialog.getDialog().findViewById(R.id.subcomment_cancel).performClick();

		comment(a, "新版本很好用");
		// The posted text is expected at the top of the list; this test does not log in, and the
		// name expected is 助手网友.
		Screens.waitFor(() -> "新版本很好用".equals(comments(list).get(0).content));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertEquals("助手网友", comments(list).get(0).username);
		// With no page parameters the server's first comment for this id must be the new one,
		// which shows the post reached the server.
		JsonObject top = StartAppTest.catalogue("&a=comment&commentid=" + commentid).getAsJsonArray("data").get(0)
				.getAsJsonObject();
		assertEquals("新版本很好用", top.get("content").getAsString());

		// opened again, the server's copy and the one kept locally show once
		final DetailActivity again = open(listed(COMMENTED));
		final ListView list2 = (ListView) again.findViewById(R.id.comment_list);
		Screens.waitFor(() -> !comments(list2).isEmpty());
		// Collections.frequency catches a duplicate: the comment is both on the server and kept
		// locally, yet must appear exactly once.
		assertEquals(1, java.util.Collections.frequency(contents(comments(list2)), "助手网友: 新版本很好用"));

		// the copy kept locally still shows when the server no longer lists it
		MarketServer.reset();
		final ListView list3 = (ListView) open(listed(COMMENTED)).findViewById(R.id.comment_list);
		Screens.waitFor(() -> !comments(list3).isEmpty());
		assertEquals("助手网友: 新版本很好用", contents(comments(list3)).get(0));
	}

	@Test
	public void commentsOfThe9669SourceListAndPost() throws Exception {
		// For the 9669 source both the detail and its comments come from form posts; comments
		// arrive 10 per page under "comment" rather than under "data".
		JsonObject d = post("http://www.market.example/api.php?op=libao", "act", "softinfo", "softid", "" + COMMENTED);
		JsonArray server = post("http://www.market.example/api.php?op=libao", "act", "commentlist", "commentid",
				d.get("commentid").getAsString(), "page", "1", "pagesize", "10").getAsJsonArray("comment");
		final DetailActivity a = open9669(COMMENTED, "礼包");
		final ListView list = (ListView) a.findViewById(R.id.comment_list);
		Screens.waitFor(() -> !comments(list).isEmpty());
		assertEquals(contents(server), contents(comments(list)));

		// Posting and reopening work as in the catalogue case: the new comment heads the list and
		// appears once after reopening.
		comment(a, "礼包不错");
		Screens.waitFor(() -> "礼包不错".equals(comments(list).get(0).content));
		assertEquals("助手网友", comments(list).get(0).username);
		final DetailActivity again = open9669(COMMENTED, "礼包");
		final ListView list2 = (ListView) again.findViewById(R.id.comment_list);
		Screens.waitFor(() -> !comments(list2).isEmpty());
		assertEquals(1, java.util.Collections.frequency(contents(comments(list2)), "助手网友: 礼包不错"));
	}

	// ---------------------------------------------------------------- 4. the third tab

	@Test
	public void thirdTabListsTheServersWonderfulApps() throws Exception {
		AppInfo app = listed(COMMENTED);
		// The expected list uses the detail's catid and the AppInfo's typeId as serverid, page 1
		// of 20.
		JsonArray wonderful = StartAppTest.catalogue("&a=wonderful&catid=" + detailOf(COMMENTED).get("catid").getAsInt()
				+ "&serverid=" + app.typeId + "&page=1&pagesize=20").getAsJsonArray("data");
		final DetailActivity a = open(app);
		a.findViewById(R.id.detail_tab_relative).performClick();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// Tapping detail_tab_relative moves the pager to its third page, index 2.
		assertEquals(2, pager.getCurrentItem());
		ListView hot = null;
		// The list is in a SpecialHotFragment inside the DetailFragment's child manager; hot stays
		// null if no such fragment exists.
		for (Fragment f : detailFragment(a).getChildFragmentManager().getFragments()) {
			if (f instanceof SpecialHotFragment) {
				hot = (ListView) f.getView().findViewById(R.id.hot_list);
			}
		}
		final ListView list = hot;
		Screens.waitFor(() -> !StartAppTest.listed(list).isEmpty());
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < wonderful.size(); i++) {
			expected.add(wonderful.get(i).getAsJsonObject().get("title").getAsString());
		}
		// Titles must match the server's list in the same order.
		assertEquals(expected, StartAppTest.listed(list));
	}

	// ---------------------------------------------------------------- 5. favourite

	@Test
	public void favouriteAsksForLoginThenKeepsTheAppInTheCollection() throws Exception {
		AppInfo app = listed(COMMENTED);
		DetailActivity a = open(app);
		ImageView fav = (ImageView) a.findViewById(R.id.detail_collection_btn);
		// With no logged-in user, a tap on the favourite button starts LoginActivity instead of
		// collecting.
		fav.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		UserBaseInfo user = login();
		DbFun db = DbFun.instance(a);
		// The detail is opened again after login(); the first instance is not reused.
		a = open(app);
		fav = (ImageView) a.findViewById(R.id.detail_collection_btn);
		// collection_01 is the not-collected image and collection_02 the collected one, as the
		// toasts around the taps show.
		assertEquals(R.drawable.collection_01, imageRes(fav));
		fav.performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.collection_02, imageRes(fav));
		// A second tap adds no duplicate: the toast reports it as already collected and the table
		// still holds one row for this user.
		fav.performClick();
		assertEquals("已经被收藏", ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.getCollectionAppInfos(user.userid).size());
		assertEquals(app.serverId, db.getCollectionAppInfos(user.userid).get(0).serverId);

		// removed from "我的收藏", the detail shows it as not collected again
		CenterActivity.launch(a, true, CenterActivity.TITLE_COLLECTION, CenterActivity.FRAGMENT_NUM_COLLECTION);
		final CenterActivity center = Robolectric.buildActivity(CenterActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		final ListView collected = (ListView) center.findViewById(R.id.collection_listview);
		Screens.waitFor(() -> StartAppTest.listed(collected).size() == 1);
		View row = collected.getAdapter().getView(collected.getHeaderViewsCount(), null, collected);
		// update_dismiss_btn on the row removes the entry from the database at once, checked with
		// no wait; a detail opened afterwards shows collection_01 again.
		row.findViewById(R.id.update_dismiss_btn).performClick();
		assertTrue(db.getCollectionAppInfos(user.userid).isEmpty());
		assertEquals(R.drawable.collection_01, imageRes((ImageView) open(app).findViewById(R.id.detail_collection_btn)));
	}

	// ---------------------------------------------------------------- 6. share

	@Test
	public void shareHandsTheServersShareTextAndLinkToShareSdk() throws Exception {
		JsonObject d = detailOf(COMMENTED);
		DetailActivity a = open(listed(COMMENTED));
		a.findViewById(R.id.detailfragment_share).performClick();
		// The share is read back through OnekeyShare.getLastShared() and compared with the detail
		// record: share text, apk link as the title URL and thumb as the image.
		OnekeyShare shared = OnekeyShare.getLastShared();
		assertNotNull(shared);
		assertEquals("分享", shared.getTitle());
		assertEquals(d.get("share").getAsString(), shared.getText());
		assertEquals(d.get("apk").getAsString(), shared.getTitleUrl());
		assertEquals(d.get("thumb").getAsString(), shared.getImageUrl());
		// Sharing also starts an activity; only the fact that one was started is checked, not
		// which one.
		assertNotNull(shadowOf(a).getNextStartedActivity());
	}
}
