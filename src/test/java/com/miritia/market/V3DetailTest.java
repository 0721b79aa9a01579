/*
 * Exercises the app detail screen as a list row opens it, comparing what it shows with the
 * catalogue answers that StartAppTest.catalogue fetches for the same app. Each test builds its
 * expectations from the catalogue first, then opens the screen and polls with Screens.waitFor
 * until the asynchronous loads have filled the views. The download test polls through the V3Engine
 * instead, because only its waitFor hands the app's started DownloadServer intents to a running
 * service. host() prepares the application and storage before each test, and stopServices() ends
 * any download service the engine created.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.miritia.market.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritia.market.activity.AppDetailTestActivity;
import com.miritia.market.activity.FragmentContainerActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.fragment.AppDetailCommentsFragment;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.AppData.AppCommentInfo;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.manager.setting.AutoInstallConfig;
import com.miritia.market.view.button.AnimDownloadProgressButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The newest version's app detail (activity/AppDetailTestActivity) as the lists open it
 * (AppDetailTestActivity.launch with the row's AppInfo): the stand-in's detail, its download button through
 * DownloadTask and the V3 engine, its comments and all comments in fragment/AppDetailCommentsFragment
 * hosted by activity/FragmentContainerActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class V3DetailTest {

	/** The app with the most comments in data.json. */
	private static final long COMMENTED = 1001;

	private Application app;
	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own engine and
	 * at most one DownloadServer.
	 */
	private final V3Engine engine = new V3Engine();

	/**
	 * Runs before each test, so every screen built afterwards finds the image loader initialised
	 * and the storage state already set.
	 */
	@Before
	public void host() {
		app = RuntimeEnvironment.getApplication();
		MyApplication.initImageLoader(app);
		// Any code that checks Environment's storage state before touching external storage sees a
		// mounted card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServices() {
		// Destroys the DownloadServer that an engine.waitFor created, if any, so no service
		// outlives the test.
		engine.stop();
	}

	/** An app as the V3 lists hold it (the stand-in's list row). */
	private static AppInfo listed(long id) throws Exception {
		// The app must be among the first 100 rows of the type_all answer, or the loop ends
		// without a match.
		for (JsonElement e : StartAppTest.catalogue("&a=type_all&pagesize=100").getAsJsonArray("data")) {
			if (e.getAsJsonObject().get("id").getAsLong() == id) {
				// Rows.app turns the JSON row into the AppInfo that the lists hand to the detail,
				// so the screen starts from the same object a user's tap would give it.
				return Rows.app(e.getAsJsonObject());
			}
		}
		// Failing here, rather than returning null, stops the test at the lookup instead of at a
		// later NullPointerException.
		throw new AssertionError("no app " + id);
	}

	/** The detail screen as AppDetailTestActivity.launch starts it, shown once the detail arrived. */
	private ActivityController<AppDetailTestActivity> open(AppInfo info) throws Exception {
		// A plain activity plays the list screen, because launch needs a context to start the
		// detail from.
		android.app.Activity list = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		AppDetailTestActivity.launch(list, info);
		// Under Robolectric, launch only records the intent, so the test takes that intent and
		// builds the detail from it itself.
		Intent intent = shadowOf(list).getNextStartedActivity();
		// setup() takes the activity through create, start and resume, so the screen has begun its
		// requests when the wait starts.
		ActivityController<AppDetailTestActivity> screen = Robolectric.buildActivity(AppDetailTestActivity.class, intent).setup();
		final AppDetailTestActivity detail = screen.get();
		// The abstract, comment and recommend sections each become visible only when their data is
		// in, so waiting on all three means the whole detail has loaded.
		Screens.waitFor(() -> detail.findViewById(R.id.appdetail_abstract_layout).getVisibility() == View.VISIBLE
				&& detail.findViewById(R.id.appdetail_comment_layout).getVisibility() == View.VISIBLE
				&& detail.findViewById(R.id.appdetail_recommend_layout).getVisibility() == View.VISIBLE);
		// The controller is returned rather than the activity so that a caller can pause and
		// resume the screen later, as the comments test does.
		return screen;
	}

	/**
	 * Returns the titles of at most max rows, in order. With 2 rows and max 4 the result has 2
	 * titles, and with max 0 it is empty.
	 */
	private static List<String> titles(JsonArray rows, int max) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < rows.size() && i < max; i++) {
			out.add(rows.get(i).getAsJsonObject().get("title").getAsString());
		}
		return out;
	}

	/** The comments of the app on the stand-in, newest first (the first page, as the detail asks). */
	private static JsonArray comments(String commentId) throws Exception {
		// Asks for the same first page of 20 that the detail requests, so index 0 is the newest
		// comment.
		return StartAppTest.catalogue("&a=comment&commentid=" + commentId + "&page=1&pagesize=20").getAsJsonArray("data");
	}

	/** Writes a comment in the write-a-comment dialog the button opened, and submits it. */
	private static void writeComment(View button, String content, int stars) {
		// The click opens the dialog, and getLatestDialog picks the one most recently shown, so no
		// other dialog may open between the two calls.
		button.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.comments_dialog_contenteditx)).setText(content);
		((RatingBar) dialog.findViewById(R.id.comments_dialog_ratingBar)).setRating(stars);
		// The confirm button submits the text and the star rating set just before it.
		dialog.findViewById(R.id.comments_dialog_comfirbtn).performClick();
	}

	// ------------------------------------------------------------------ the detail

	@Test
	public void detailShowsTheAppItsScreenshotsDescriptionAndRecommendedApps() throws Exception {
		AppInfo info = listed(COMMENTED);
		AppDetailTestActivity detail = open(info).get();
		// The detail answer for the same id supplies every expected field below.
		JsonObject expected = StartAppTest.catalogue("&a=detail&id=" + COMMENTED);

		assertEquals(expected.get("title").getAsString(), text(detail, R.id.appdetail_title));
		assertEquals(expected.get("size").getAsString(), text(detail, R.id.appdetail_size));
		// The number of image views in the container must match the app's screenshot list, found
		// by its package name.
		final ViewGroup shots = (ViewGroup) detail.findViewById(R.id.appdetail_imgcontainer);
		// this app's own screenshots in the stand-in's data
		assertEquals(DownloadManageTest.catalogueApp(info.getPackageName()).getAsJsonArray("screenshots").size(),
				shots.getChildCount());
		// the screenshots arrive (Glide fades each in over its placeholder)
		Screens.waitFor(() -> ((android.widget.ImageView) shots.getChildAt(shots.getChildCount() - 1)).getDrawable()
				instanceof android.graphics.drawable.TransitionDrawable);
		// Html.fromHtml removes the markup, and whitespace runs are collapsed on both sides before
		// comparing. For example, "<p>a\n b</p>" and a view showing "a b" both become "a b".
		assertEquals(Html.fromHtml(expected.get("desc").getAsString()).toString().replaceAll("\\s+", " ").trim(),
				text(detail, R.id.appdetail_desccontent).replaceAll("\\s+", " ").trim());
		// the description opens and closes
		TextView expand = (TextView) detail.findViewById(R.id.appdetail_iscollapsing);
		// The toggle starts collapsed, showing 展开, and one click switches it to 收起.
		assertEquals("展开", expand.getText().toString());
		expand.performClick();
		assertEquals("收起", expand.getText().toString());

		// up to four recommended apps of the same column, never the app itself
		JsonArray guess = StartAppTest.catalogue("&a=guess&pagesize=8&catid=" + expected.get("catid").getAsInt()
				+ "&softid=" + COMMENTED).getAsJsonArray("data");
		// Each child of this container is one recommended app row, and its title view holds the
		// title.
		ViewGroup recommended = (ViewGroup) detail.findViewById(R.id.appdetail_recommendcontainer);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < recommended.getChildCount(); i++) {
			shown.add(((TextView) recommended.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		// The shown titles must equal the first four guess rows in order. If guess returns fewer
		// than four, all of them are expected.
		assertEquals(titles(guess, 4), shown);
		recommended.getChildAt(0).performClick();
		// The tap starts a detail for the recommended app, which is carried in the
		// EXTRA_KEY_APPINFO parcelable.
		AppInfo opened = shadowOf(detail).getNextStartedActivity().getParcelableExtra("EXTRA_KEY_APPINFO");
		assertEquals(titles(guess, 1).get(0), opened.getTitle());
		Screens.show(detail, "v3-detail"); // the fade-ins start when first drawn
		// Moving the main looper one second ahead lets the fades finish, so the second capture
		// shows the loaded images.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		Screens.show(detail, "v3-detail");
	}

	// ------------------------------------------------------------------ the download button

	@Test
	public void downloadButtonDownloadsThroughTheEngineShowingProgressAndPauses() throws Exception {
		// AutoInstallConfig is read through getInstance, so its settings may carry over from
		// another test, and this test sets the flag it depends on itself.
		AutoInstallConfig.getInstance().setNotifyAfterDownload(false);
		AppInfo info = listed(1002);
		AppDetailTestActivity detail = open(info).get();
		final AnimDownloadProgressButton button = (AnimDownloadProgressButton) detail.findViewById(R.id.appdetail_download_button);
		// An app with no download record shows 下载 on the button.
		assertEquals("下载", button.getCurrentText().toString());

		button.performClick();
		// Progress advances only inside engine.waitFor, which hands the started DownloadServer
		// intents to the service on each poll. The wait ends once the button shows a percentage
		// above zero.
		engine.waitFor(() -> button.getCurrentText().toString().endsWith("%") && button.getProgress() > 0);
		// The record DownloadManager keeps for this app carries the row's apk URL, so the button
		// downloaded this app's apk.
		assertEquals(info.getApkUrl(), DownloadManager.getInstance().getRecord(info).getApkUrl());
		// A second click pauses the download, and the button then offers 继续 while the record holds
		// status 3.
		button.performClick();
		engine.waitFor(() -> "继续".equals(button.getCurrentText().toString()));
		assertEquals(3, DownloadManager.getInstance().getRecord(info).getDownloadStatus());
		// The record is deleted and the wait lasts until it is gone, so the download state this
		// test created does not remain.
		DownloadManager.getInstance().deleteTask(info);
		engine.waitFor(() -> DownloadManager.getInstance().getRecord(info) == null);
	}

	// ------------------------------------------------------------------ comments

	@Test
	public void commentsAreListedAndANewCommentIsPostedAndListed() throws Exception {
		AppInfo info = listed(COMMENTED);
		ActivityController<AppDetailTestActivity> screen = open(info);
		final AppDetailTestActivity detail = screen.get();
		// The comment id comes from the detail answer, not from the row.
		String commentId = StartAppTest.catalogue("&a=detail&id=" + COMMENTED).get("commentid").getAsString();
		// A snapshot taken before any post, used later as the base count.
		JsonArray onServer = comments(commentId);
		final ListView list = (ListView) detail.findViewById(R.id.appdetail_commentlistview);
		// The detail lists 3 comments, and the link below shows the full count.
		assertEquals(3, list.getAdapter().getCount());
		// The detail's first comment must be the newest on the server.
		assertEquals(onServer.get(0).getAsJsonObject().get("content").getAsString(),
				((AppCommentInfo) list.getAdapter().getItem(0)).getContent());
		assertEquals("查看全部评论(" + onServer.size() + ")", text(detail, R.id.appdetail_allcomment));

		// a comment written on the detail: the stand-in lists it, and so does the detail
		writeComment(detail.findViewById(R.id.appdetail_docomment), "好用，四颗星", 4);
		// The wait is on the detail's own list, so it ends only when the post has gone through and
		// the detail has refreshed.
		Screens.waitFor(() -> "好用，四颗星".equals(((AppCommentInfo) list.getAdapter().getItem(0)).getContent()));
		JsonObject posted = comments(commentId).get(0).getAsJsonObject();
		assertEquals("好用，四颗星", posted.get("content").getAsString());
		// The star count comes back in the starts field, compared with no tolerance.
		assertEquals(4, posted.get("starts").getAsFloat(), 0);
		// The count on the link grows by one after the post.
		assertEquals("查看全部评论(" + (onServer.size() + 1) + ")", text(detail, R.id.appdetail_allcomment));

		// all comments: the comments screen lists them with their count, and takes a new one too
		detail.findViewById(R.id.appdetail_allcomment).performClick();
		// The all-comments link starts the container activity, and its intent is used to build
		// that activity.
		Intent all = shadowOf(detail).getNextStartedActivity();
		FragmentContainerActivity container = Robolectric.buildActivity(FragmentContainerActivity.class, all).setup().get();
		final AppDetailCommentsFragment fragment = (AppDetailCommentsFragment) container.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container);
		final ListView allList = (ListView) fragment.getView().findViewById(R.id.appdetail_comments_commentlistview);
		// The ListView adapter also counts header and footer views, so both are subtracted to
		// leave only comment rows.
		assertEquals(onServer.size() + 1, allList.getAdapter().getCount() - allList.getHeaderViewsCount() - allList.getFooterViewsCount());
		assertEquals((onServer.size() + 1) + "条评论", ((TextView) fragment.getView().findViewById(R.id.appdetail_comments_commentcount)).getText().toString());

		writeComment(fragment.getView().findViewById(R.id.appdetail_comments_docomment), "第二条评论", 5);
		// The new comment must appear at the first position after the header views.
		Screens.waitFor(() -> "第二条评论".equals(((AppCommentInfo) allList.getAdapter().getItem(allList.getHeaderViewsCount())).getContent()));
		assertEquals("第二条评论", comments(commentId).get(0).getAsJsonObject().get("content").getAsString());
		// back on the detail, the new comment is shown first
		container.finish();
		screen.pause().resume();
		assertEquals("第二条评论", ((AppCommentInfo) list.getAdapter().getItem(0)).getContent());
	}

	// ------------------------------------------------------------------ the fragment host

	@Test
	public void fragmentContainerShowsTheFragmentItsIntentNamesWithItsArguments() throws Exception {
		AppInfo info = listed(COMMENTED);
		Bundle params = new Bundle();
		// The fragment gets the app info and an empty comment list under the keys it reads.
		params.putParcelable(AppDetailCommentsFragment.EXTRA_APP_INFO_KEY, info);
		params.putParcelableArrayList(AppDetailCommentsFragment.EXTRA_COMMENT_INFOS_KEY, new ArrayList<AppCommentInfo>());
		android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		// The fragment is named by its class name, and the container creates it from that name
		// with these arguments.
		FragmentContainerActivity.start(caller, AppDetailCommentsFragment.class.getName(), params);
		Intent intent = shadowOf(caller).getNextStartedActivity();

		FragmentContainerActivity container = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
		Fragment shown = container.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(shown instanceof AppDetailCommentsFragment);
		assertNotNull(shown.getView());
		// A toolbar showing the app's title shows that the arguments reached the fragment.
		assertEquals(info.getTitle(), ((TextView) shown.getView().findViewById(R.id.toolbar_title)).getText().toString());
	}
}
