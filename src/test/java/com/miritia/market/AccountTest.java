/*
 * Drives the app's real activities under Robolectric through account flows, and checks each result
 * against what the server at market.example answers to the same requests. The static helpers post
 * form requests straight to that server (azUser, userinfo, points), click a view and build the
 * activity it started (open), read and fill text fields, and wait for asynchronous work or toasts
 * through Screens.waitFor. Most tests build a fresh MainActivity and log in through the side menu.
 * They then compare the screen, the application's login state and the local account database with
 * the server's own answer. reset runs before each test, so one test's login or registration does
 * not carry into the next.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miritia.market.activity.CenterActivity;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.activity.LoginActivity;
import com.miritia.market.activity.MainActivity;
import com.miritia.market.activity.PointActivity;
import com.miritia.market.activity.RegistActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.db.DbFun;
import com.miritia.market.fragment.SearchFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Account and points, as a user does it from the main screen's side menu and the manage tab, against
 * the stand-in server: login and logout, register, find password, profile, favourites, sign-in and new-user coins,
 * points and their exchange.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

	@Before
	public void reset() {
		// statics of the app that outlive a test: today's sign-in flag and the last registered account
		SearchFragment.setIsSing(true);
		LoginActivity.regis_account = "";
		LoginActivity.regis_psw = "";
		// Done before each test, ahead of any activity being built in it.
		MyApplication.initImageLoader(RuntimeEnvironment.getApplication());
	}

	/** The stand-in's answer to an account request (form fields in pairs), read as the app's host would. */
	static JsonObject azUser(String... form) throws Exception {
		// Fields come in name/value pairs, and a trailing name without a value is ignored. For
		// example, ("act","login","username","demo") becomes act=login&username=demo; values are
		// URL-encoded as UTF-8, names are not.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		// Setting doOutput and then writing the body makes HttpURLConnection send a POST.
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.market.example/api.php?op=az_user").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		// The answer must be a JSON object; anything else makes getAsJsonObject throw and the test
		// fail.
		return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
	}

	/** The user as the stand-in has it now. */
	static JsonObject userinfo(String user, String password) throws Exception {
		// Sends a fresh login request each time, so the values are the server's current ones, not
		// the app's cached copy.
		return azUser("act", "login", "username", user, "password", password).getAsJsonObject("userinfo");
	}

	static int points(String user, String password) throws Exception {
		return userinfo(user, password).get("point").getAsInt();
	}

	static MainActivity main() throws Exception {
		// setup drives the activity through create, start and resume, like a normal launch.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.waitFor(() -> true);
		return main;
	}

	/** Clicks a view and starts the activity it launched. */
	static <T extends Activity> T open(Activity from, int id, Class<T> type) {
		// The next activity must have been started by this click and must be of the expected
		// class. It is built from the launching intent, so extras such as a prefilled account
		// reach it.
		from.findViewById(id).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Searching from the decor view finds ids anywhere in the window, including content views set
	 * by the activity.
	 */
	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static void type(View v, int id, String s) {
		((EditText) v.findViewById(id)).setText(s);
	}

	static void type(Activity a, int id, String s) {
		type(a.getWindow().getDecorView(), id, s);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until the latest toast starts with the text. */
	static void waitToast(String start) throws Exception {
		// toast() is null until a toast has been shown, so it is checked before startsWith.
		Screens.waitFor(() -> toast() != null && toast().startsWith(start));
	}

	/** Logs in through the side menu's login button. */
	static void login(MainActivity main, String user, String password) throws Exception {
		LoginActivity login = open(main, R.id.center_login_btn, LoginActivity.class);
		type(login, R.id.login_account_edit, user);
		type(login, R.id.login_psw_edit, password);
		login.findViewById(R.id.login_logining_tv).performClick();
		// The login screen finishing is the sign of a successful login, as the first test shows by
		// staying open after a refused one.
		Screens.waitFor(login::isFinishing);
		Screens.waitFor(() -> true);
	}

	/** The manage tab (tab 5), opened and left again so that its screen exists. */
	static View manageTab(MainActivity main) throws Exception {
		// Index 4 is the fifth tab. The returned view is kept after switching back to tab 0, and
		// tests read it later to check that it updates while not shown.
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		tabs.setCurrentTab(4);
		Screens.waitFor(() -> true);
		View manage = tabs.getCurrentView();
		tabs.setCurrentTab(0);
		return manage;
	}

	@Test
	public void loginShowsTheUserInSideMenuAndManageTabAndLogoutClearsIt() throws Exception {
		MainActivity main = main();
		View manage = manageTab(main);
		LoginActivity login = open(main, R.id.center_login_btn, LoginActivity.class);
		// Clicking with both fields empty must give the incomplete-form toast.
		login.findViewById(R.id.login_logining_tv).performClick();
		assertEquals("请完善登录信息", toast());

		type(login, R.id.login_account_edit, "demo");
		type(login, R.id.login_psw_edit, "wrong1");
		// The expected refusal is asked of the server with the same wrong password, so the test
		// follows whatever text the server sends in its mesage field.
		String refused = azUser("act", "login", "username", "demo", "password", "wrong1").get("mesage").getAsString();
		login.findViewById(R.id.login_logining_tv).performClick();
		waitToast(refused);
		// A refused login keeps the screen open.
		assertFalse(login.isFinishing());

		type(login, R.id.login_psw_edit, "demo123");
		login.findViewById(R.id.login_logining_tv).performClick();
		Screens.waitFor(login::isFinishing);
		assertEquals("恭喜登录成功!", toast());
		// The expected nickname and points are read from the server after the login has succeeded.
		JsonObject demo = userinfo("demo", "demo123");
		String nickname = demo.get("nickname").getAsString();
		assertTrue(MyApplication.getInstance().isIsloginOK());
		assertEquals("demo", DbFun.instance(main).findLoinAccount().account);
		// The nickname reaches the side menu asynchronously, so the test waits for it rather than
		// asserting at once.
		Screens.waitFor(() -> nickname.equals(text(main, R.id.center_username)));
		assertEquals(demo.get("point").getAsString(), text(main, R.id.center_point_tv));
		// The manage tab, built before the login, must show the user as well.
		assertEquals(nickname, text(manage, R.id.manage_username));
		assertEquals("签到", text(manage, R.id.manage_login));
		assertEquals("退出", text(manage, R.id.manage_regist));

		// Logging out must clear the application's flag and the stored account, and show the login
		// button again.
		main.findViewById(R.id.center_unregist_btn).performClick();
		Screens.waitFor(() -> "未登录".equals(text(main, R.id.center_username)));
		assertFalse(MyApplication.getInstance().isIsloginOK());
		assertNull(DbFun.instance(main).findLoinAccount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.center_login_btn).getVisibility());
		assertEquals("登陆", text(manage, R.id.manage_login));
	}

	@Test
	public void registerLogsTheNewUserInAndOffersTheLoginScreen() throws Exception {
		MainActivity main = main();
		RegistActivity regist = open(main, R.id.center_regist_btn, RegistActivity.class);
		type(regist, R.id.regis_account_edit, "demo");
		type(regist, R.id.regis_name_edit, "新人");
		type(regist, R.id.regis_psw_edit, "secret1");
		type(regist, R.id.regis_email_edit, "newbie@market.example");
		regist.findViewById(R.id.regis_regisbtn).performClick();
		// The same register request sent directly gets the server's refusal text for the taken
		// account "demo".
		String taken = azUser("act", "register", "username", "demo", "password", "secret1").get("mesage").getAsString();
		waitToast(taken);
		assertFalse(regist.isFinishing());

		// Only the account changes; the name, password and email typed for the first attempt stay.
		type(regist, R.id.regis_account_edit, "newbie");
		regist.findViewById(R.id.regis_regisbtn).performClick();
		Screens.waitFor(regist::isFinishing);
		assertEquals("用户注册成功！", toast());
		// the sign-on links of the answer log the new user in
		Screens.waitFor(() -> "新人".equals(text(main, R.id.center_username)));
		assertEquals("newbie", MyApplication.getInstance().getUserInfo().account);
		assertEquals("newbie", DbFun.instance(main).findLoinAccount().account);

		// After registering, the screen starts the login screen with the new account filled in.
		// The test expects login to succeed without typing, so the password must come from the
		// registration too.
		Intent next = shadowOf(regist).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals("newbie", text(login, R.id.login_account_edit));
		login.findViewById(R.id.login_logining_tv).performClick();
		Screens.waitFor(login::isFinishing);
		assertEquals("恭喜登录成功!", toast());
	}

	@Test
	public void findPasswordSendsTheMailForARegisteredAddressOnly() throws Exception {
		LoginActivity login = open(main(), R.id.center_login_btn, LoginActivity.class);
		CenterActivity center = open(login, R.id.login_lossps, CenterActivity.class);
		type(center, R.id.findpsw_email_edit, "nobody@market.example");
		// The verification field is filled with the code the screen itself displays.
		type(center, R.id.findpsw_verfi_edit, text(center, R.id.findpsw_verfi_textv));
		center.findViewById(R.id.findpsw_dobtn).performClick();
		// An unknown address gets the server's message, and the screen stays open.
		waitToast(azUser("act", "forget_password", "email", "nobody@market.example").get("mesage").getAsString());
		assertFalse(center.isFinishing());

		// The verification code typed before is still in its field.
		type(center, R.id.findpsw_email_edit, "demo@market.example");
		center.findViewById(R.id.findpsw_dobtn).performClick();
		Screens.waitFor(center::isFinishing);
		assertEquals(azUser("act", "forget_password", "email", "demo@market.example").get("mesage").getAsString(), toast());
	}

	@Test
	public void profileChangesAreSeenAfterLoggingInAgain() throws Exception {
		MainActivity main = main();
		login(main, "demo", "demo123");
		CenterActivity center = open(main, R.id.center_accountmanage_tv, CenterActivity.class);
		assertEquals("男", text(center, R.id.accmana_sex)); // the stand-in's sex "1"
		center.findViewById(R.id.accmana_nickname).performClick();
		// The test keeps using this content view for the later edits, so each edit must appear in
		// the same popup window.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		type(popup, R.id.modif_content, "新昵称");
		popup.findViewById(R.id.modif_do_btn).performClick();
		Screens.waitFor(() -> "新昵称".equals(text(center, R.id.accmana_nickname)));
		assertEquals("信息修改成功！", toast());

		center.findViewById(R.id.accmana_signature).performClick();
		type(popup, R.id.modif_content, "只玩单机");
		popup.findViewById(R.id.modif_do_btn).performClick();
		Screens.waitFor(() -> "只玩单机".equals(text(center, R.id.accmana_signature)));

		center.findViewById(R.id.accmana_sex).performClick();
		popup.findViewById(R.id.modif_sex_female).performClick();
		popup.findViewById(R.id.modif_do_btn).performClick();
		Screens.waitFor(() -> "女".equals(text(center, R.id.accmana_sex)));

		// The password change is proven below: the user logs out and logs in with the new
		// password.
		center.findViewById(R.id.accmana_psw).performClick();
		type(popup, R.id.modif_orpsw_edit, "demo123");
		type(popup, R.id.modif_newpsw1_edit, "newpass1");
		type(popup, R.id.modif_newpsw2_edit, "newpass1");
		popup.findViewById(R.id.modif_do_btn).performClick();
		waitToast("密码修改成功");

		main.findViewById(R.id.center_unregist_btn).performClick();
		login(main, "demo", "newpass1");
		// The nickname, signature and sex come back from the server on the new login, not from the
		// earlier screen.
		Screens.waitFor(() -> "新昵称".equals(text(main, R.id.center_username)));
		CenterActivity again = open(main, R.id.center_accountmanage_tv, CenterActivity.class);
		assertEquals("只玩单机", text(again, R.id.accmana_signature));
		assertEquals("女", text(again, R.id.accmana_sex));
		Screens.show(again, "account-1-profile");
	}

	@Test
	public void avatarFromTheAlbumIsUploadedStoredAndShown() throws Exception {
		MainActivity main = main();
		login(main, "demo", "demo123");
		CenterActivity center = open(main, R.id.center_accountmanage_tv, CenterActivity.class);
		center.findViewById(R.id.accmana_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.nifty_button2).performClick(); // 相册
		Intent pick = shadowOf(center).getNextStartedActivityForResult().intent;
		// The album answers with a content URI, after which the screen must ask for a crop.
		shadowOf(center).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(center).getNextStartedActivityForResult().intent;
		Bitmap red = Bitmap.createBitmap(148, 148, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// The crop returns a 148x148 all-red bitmap in the data extra.
		shadowOf(center).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", red));
		// the upload goes to an https:// address
		Screens.waitFor(() -> !userinfo("demo", "demo123").get("ucuserid").getAsString().isEmpty());
		// The server gives the address of the uploaded picture in the ucuserid field of the user
		// info.
		String url = userinfo("demo", "demo123").get("ucuserid").getAsString();
		Screens.waitFor(() -> url.equals(MyApplication.getInstance().getUserInfo().userPicUrl));
		// The bytes written to this file on external storage must equal the bytes the server
		// serves at that address.
		File sent = new File(Environment.getExternalStorageDirectory(), "xunruitemp/temp.jpg");
		try (InputStream stored = new URL(url).openStream()) {
			assertTrue(Arrays.equals(Files.readAllBytes(sent.toPath()), stored.readAllBytes()));
		}
		Bitmap shown = ((BitmapDrawable) ((ImageView) center.findViewById(R.id.accmana_photo)).getDrawable()).getBitmap();
		// The pixel at (70, 70), near the centre, must still be clearly red after encoding: red
		// above 200, green below 60.
		assertTrue(Color.red(shown.getPixel(70, 70)) > 200 && Color.green(shown.getPixel(70, 70)) < 60);
	}

	@Test
	public void cameraPhotoIsCroppedFromWhereTheCameraSavedIt() throws Exception {
		// External storage must read as mounted for the camera option to give an output URI.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = main();
		login(main, "demo", "demo123");
		CenterActivity center = open(main, R.id.center_accountmanage_tv, CenterActivity.class);
		center.findViewById(R.id.accmana_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.nifty_button1).performClick(); // 相机
		Intent capture = shadowOf(center).getNextStartedActivityForResult().intent;
		// The camera gets an output URI and answers with no data, so the crop must read the photo
		// from that same URI.
		Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(photo);
		shadowOf(center).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(photo, shadowOf(center).getNextStartedActivityForResult().intent.getData());
	}

	@Test
	public void favouritesAreKeptAndOneCanBeRemoved() throws Exception {
		MainActivity main = main();
		login(main, "demo", "demo123");
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		// The home tab is the current tab after login; the test waits until its list shows
		// entries.
		ListView home = (ListView) tabs.getCurrentView().findViewById(R.id.hot_list);
		Screens.waitFor(() -> !StartAppTest.listed(home).isEmpty());
		String title = StartAppTest.listed(home).get(0);
		// The list adapter counts header views, so the first data row is at position
		// getHeaderViewsCount().
		int row = home.getHeaderViewsCount();
		home.getAdapter().getView(row, null, home).findViewById(R.id.item_button).performClick();
		// The detail screen is started through the application, so the started intent is read from
		// the application's shadow.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, next).setup().get();
		// The favourite button exists only once the detail screen has loaded.
		Screens.waitFor(() -> detail.findViewById(R.id.detail_collection_btn) != null);
		detail.findViewById(R.id.detail_collection_btn).performClick();
		assertEquals("收藏成功", toast());

		CenterActivity center = open(main, R.id.center_mycollection_tv, CenterActivity.class);
		ListView list = (ListView) center.findViewById(R.id.collection_listview);
		// The favourites must hold exactly this one title.
		assertEquals(Arrays.asList(title), StartAppTest.listed(list));
		Screens.show(center, "account-2-favourites");
		int first = list.getHeaderViewsCount();
		// Removing the only favourite must show the empty-list view at once.
		list.getAdapter().getView(first, null, list).findViewById(R.id.update_dismiss_btn).performClick();
		assertEquals(View.VISIBLE, center.findViewById(R.id.collection_nodata).getVisibility());

		// A newly opened favourites screen must also be empty, so the removal reached storage
		// beyond the closed screen.
		CenterActivity again = open(main, R.id.center_mycollection_tv, CenterActivity.class);
		assertEquals(View.VISIBLE, again.findViewById(R.id.collection_nodata).getVisibility());
	}

	@Test
	public void signInFromTheManageTabShowsInTheSideMenuAndOnlyOnceADay() throws Exception {
		MainActivity main = main();
		login(main, "demo", "demo123");
		int before = points("demo", "demo123");
		View manage = manageTab(main);
		manage.findViewById(R.id.manage_login).performClick();
		waitToast("恭喜签到成功");
		int after = points("demo", "demo123");
		// The sign-in must raise the server's balance, and the app's cached balance must equal the
		// new server value.
		assertTrue(after > before);
		assertEquals(String.valueOf(after), MyApplication.getInstance().getUserInfo().point);
		assertEquals("今日已签到", text(main, R.id.center_sign_tv));

		// Clearing toasts keeps waitToast from matching the earlier success toast.
		ShadowToast.reset();
		main.findViewById(R.id.center_sign_tv).performClick();
		waitToast("亲，您今天已经签到过了");
		// The refused second sign-in must not change the balance.
		assertEquals(after, points("demo", "demo123"));
	}

	/** The side menu hands its sign-in on to a manage tab opened before it, whose second sign-in is refused. */
	@Test
	public void signInFromTheSideMenuIsRefusedOnTheManageTabTheSameDay() throws Exception {
		MainActivity main = main();
		login(main, "demo", "demo123");
		// The manage tab is created before the side-menu sign-in, so it must learn of it while not
		// shown.
		View manage = manageTab(main);
		main.findViewById(R.id.center_sign_tv).performClick();
		waitToast("恭喜签到成功");
		int after = points("demo", "demo123");
		assertEquals(String.valueOf(after), text(main, R.id.center_point_tv));
		assertEquals("今日已签到", text(main, R.id.center_sign_tv));

		ShadowToast.reset();
		manage.findViewById(R.id.manage_login).performClick();
		waitToast("亲，您今天已经签到过了");
		Screens.waitFor(() -> true);
		assertEquals(after, points("demo", "demo123"));
	}

	@Test
	public void newUserCoinsAreGivenOnce() throws Exception {
		MainActivity main = main();
		login(main, "demo", "demo123");
		// The new-user offer appears after login, asynchronously.
		View offer = main.findViewById(R.id.newuser_point_layout);
		Screens.waitFor(() -> offer.getVisibility() == View.VISIBLE);
		int before = points("demo", "demo123");
		main.findViewById(R.id.newuser_point).performClick();
		Screens.waitFor(() -> offer.getVisibility() == View.GONE);
		int after = points("demo", "demo123");
		// The toast names the amount actually added; for example, a balance going from 100 to 150
		// must show 50.
		assertEquals("成功领取金币" + (after - before) + "个!", toast());
		assertEquals(String.valueOf(after), text(main, R.id.center_point_tv));

		// A second main screen, built later, must show the new balance and must not offer the
		// coins again.
		MainActivity later = main();
		Screens.waitFor(() -> String.valueOf(after).equals(text(later, R.id.center_point_tv)));
		// The short pause gives the offer time to reappear before its visibility is checked.
		Thread.sleep(300);
		Screens.waitFor(() -> true);
		assertEquals(View.GONE, later.findViewById(R.id.newuser_point_layout).getVisibility());
	}

	/** A balance the login left empty counts as none: sign-in and new-user coins are added to 0. */
	@Test
	public void coinsAreAddedToAnEmptyBalance() throws Exception {
		MainActivity main = main();
		login(main, "demo", "demo123");
		View offer = main.findViewById(R.id.newuser_point_layout);
		Screens.waitFor(() -> offer.getVisibility() == View.VISIBLE);
		int before = points("demo", "demo123");
		// With the cached balance emptied, the side menu shows only the coins just added. For
		// example, with 100 before and 110 after signing in it shows 10.
		MyApplication.getInstance().getUserInfo().point = "";
		main.findViewById(R.id.center_sign_tv).performClick();
		waitToast("恭喜签到成功");
		int signed = points("demo", "demo123");
		assertEquals(String.valueOf(signed - before), text(main, R.id.center_point_tv));

		// Emptied again, so the shown value is only the new-user award, counted from the balance
		// after signing in.
		MyApplication.getInstance().getUserInfo().point = "";
		main.findViewById(R.id.newuser_point).performClick();
		Screens.waitFor(() -> offer.getVisibility() == View.GONE);
		assertEquals(String.valueOf(points("demo", "demo123") - signed), text(main, R.id.center_point_tv));
	}

	@Test
	public void pointsExchangeAndRules() throws Exception {
		MainActivity main = main();
		login(main, "demo", "demo123");
		CenterActivity mine = open(main, R.id.center_gold_tv, CenterActivity.class);
		int before = points("demo", "demo123");
		assertEquals(String.valueOf(before), text(mine, R.id.mypoint_userpoint));
		// The demo account's UID shows as 1, the same uid the giftlist request below uses.
		assertEquals("1", text(mine, R.id.mypoint_userUID));

		PointActivity exchange = open(mine, R.id.exchange_btn, PointActivity.class);
		ListView prizes = (ListView) exchange.findViewById(R.id.exchange_special_listview);
		Screens.waitFor(() -> prizes.getCount() > 0);
		JsonArray offered = azUser("act", "qqcoinchange").getAsJsonArray("data");
		assertEquals(offered.size(), prizes.getCount());
		// The test takes the last prize row and the entry at the same index in the server's data
		// array, so the rows must follow the server's order.
		int cheapest = prizes.getCount() - 1;
		JsonObject prize = offered.get(cheapest).getAsJsonObject();
		View row = prizes.getAdapter().getView(cheapest, null, prizes);
		assertEquals(prize.get("title").getAsString(), text(row, R.id.title));
		row.findViewById(R.id.exchange_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog(); // the screen's one dialog, asking, then telling
		View form = dialog.getWindow().getDecorView();
		type(form, R.id.exchangedialog_qq_edit, "12345");
		type(form, R.id.exchangedialog_email_edit, "demo@market.example");
		type(form, R.id.exchangedialog_phone_edit, "13800000001");
		// The first button confirms the form and sends the exchange with the three typed values.
		form.findViewById(R.id.nifty_button1).performClick();
		ListView records = (ListView) exchange.findViewById(R.id.exchange_record_listview);
		Screens.waitFor(() -> records.getCount() > 0);
		assertEquals(prize.get("title").getAsString(), text(records.getAdapter().getView(0, null, records), R.id.title));
		// The balance must drop by exactly the prize's coinnum.
		assertEquals(before - prize.get("coinnum").getAsInt(), points("demo", "demo123"));
		// The giftlist request needs the uid and a secretkey derived by GiftPacksTest.secret from
		// the logged-in user. Its first entry must be the request just made, with the typed QQ
		// number, email and phone.
		JsonObject sent = azUser("act", "giftlist", "uid", "1", "secretkey", GiftPacksTest.secret(MyApplication.getInstance().getUserInfo()))
				.getAsJsonArray("data").get(0).getAsJsonObject();
		assertEquals(Arrays.asList("12345", "demo@market.example", "13800000001"),
				Arrays.asList(sent.get("qq").getAsString(), sent.get("email").getAsString(), sent.get("mobile").getAsString()));
		assertTrue(dialog.isShowing());
		// The same dialog stays open, now with a title telling that the request was submitted.
		assertTrue(text(form, R.id.nifty_title).startsWith("您的兑换请求已提交审核"));
		Screens.show(exchange, "account-3-exchange");

		PointActivity rules = open(mine, R.id.rule_btn, PointActivity.class);
		// The rules screen shows the point_exchange string resource as its text.
		assertEquals(rules.getString(R.string.point_exchange), text(rules, R.id.pointrule_earn_text));
		Screens.show(rules, "account-4-rules");
	}

	@Test
	public void exchangeWithTooFewPointsOffersToEarnThem() throws Exception {
		MainActivity main = main();
		login(main, "poor", "poor123");
		CenterActivity mine = open(main, R.id.center_gold_tv, CenterActivity.class);
		PointActivity exchange = open(mine, R.id.exchange_btn, PointActivity.class);
		ListView prizes = (ListView) exchange.findViewById(R.id.exchange_special_listview);
		Screens.waitFor(() -> prizes.getCount() > 0);
		int before = points("poor", "poor123");
		prizes.getAdapter().getView(0, null, prizes).findViewById(R.id.exchange_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View form = dialog.getWindow().getDecorView();
		// Confirming with empty fields gives a toast and sends nothing.
		form.findViewById(R.id.nifty_button1).performClick();
		assertEquals("请正确填写以上信息", toast());
		type(form, R.id.exchangedialog_qq_edit, "12345");
		type(form, R.id.exchangedialog_email_edit, "poor@market.example");
		type(form, R.id.exchangedialog_phone_edit, "13800000002");
		form.findViewById(R.id.nifty_button1).performClick();
		// With too few coins the same dialog changes its title and stays shown, and the balance is
		// unchanged.
		Screens.waitFor(() -> "金币不足".equals(text(form, R.id.nifty_title)) && dialog.isShowing());
		assertEquals(before, points("poor", "poor123"));
		// Confirming the changed dialog starts another PointActivity, where the user can earn
		// coins.
		form.findViewById(R.id.nifty_button1).performClick();
		Intent earn = shadowOf(exchange).getNextStartedActivity();
		assertEquals(PointActivity.class.getName(), earn.getComponent().getClassName());
	}
}
