/*
 * Drives the gift screens under Robolectric and checks what each one shows against answers fetched
 * directly from the same API the app calls. The helpers at the top do the plumbing. api posts form
 * fields and parses the JSON reply. login stores a user in DbFun and MyApplication the way the
 * app's own login does, so later screens act for that user. started and open take the Intent the
 * app last fired and build the activity it names. Each test waits through Screens.waitFor for the
 * asynchronous loads, then compares row texts with the server's lists. For claims it also compares
 * the points balance held on the server, in memory and in the database.
 */
package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miritia.market.activity.CenterActivity;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.activity.GiftActivity;
import com.miritia.market.activity.GiftPackageDetailActivity;
import com.miritia.market.activity.LoginActivity;
import com.miritia.market.activity.MainFragmentActivity;
import com.miritia.market.activity.SearchDetailActivity;
import com.miritia.market.activity.SpecialActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.GiftInfo;
import com.miritia.market.model.member.SpecialInfo;
import com.miritia.market.model.member.UserBaseInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Gift packs: from the gifts tab (MainFragmentActivity "123"=4) through the gift centre, search,
 * claiming, a pack's detail, my gifts and the earn-points list, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GiftPacksTest {

	/**
	 * Runs before each test because Robolectric gives every test a fresh application, so the image
	 * loader has to be set up again each time.
	 */
	@Before
	public void fresh() {
		MyApplication.initImageLoader(RuntimeEnvironment.getApplication());
	}

	// ------------------------------------------------------------------ helpers

	/** POSTs a form to the stand-in's /api.php?op=OP as the app does, and reads its JSON answer. */
	static JsonObject api(String op, String... kv) throws Exception {
		// The operation name goes in the query string; every other field travels in the POST body
		// built below.
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.gifts.example/api.php?op=" + op).openConnection();
		c.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		// Arguments are read as key/value pairs, and an unpaired trailing key is dropped by the i
		// + 1 < length test: ("act", "login", "x") gives "act=login". Only values are URL-encoded,
		// and the first pair gets no leading '&'.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		// Writing to the output stream of a connection with doOutput set sends the request as a
		// POST.
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// Reading the input stream completes the request; a reply that is not a JSON object makes
		// getAsJsonObject throw and fails the test.
		return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
	}

	/** The stand-in's answer to act=login: its userinfo. */
	static JsonObject userinfo(String name, String password) throws Exception {
		// Sends logintype 0 with an empty key and returns only the userinfo object of the reply.
		return api("az_user", "act", "login", "username", name, "password", password, "logintype", "0", "key", "")
				.getAsJsonObject("userinfo");
	}

	/** A logged-in user, kept the way LoginActivity keeps one after act=login. */
	static UserBaseInfo login(String name, String password) throws Exception {
		// The user is built from a fresh login reply, so its point field is the server's current
		// balance; it is then written to the database and the application and marked as logged in,
		// which is the state the screens read when a button is pressed.
		UserBaseInfo user = UserBaseInfo.getUserBaseInfofromJson(userinfo(name, password));
		DbFun.instance(RuntimeEnvironment.getApplication()).addUserInfoIntoDB(user);
		MyApplication.getInstance().setUserInfo(user);
		MyApplication.getInstance().setIsloginOK(true);
		return user;
	}

	/**
	 * Logs in again only to read the balance, so the value comes from the server and not from the
	 * app's cached user.
	 */
	static int serverPoints(String name, String password) throws Exception {
		return userinfo(name, password).get("point").getAsInt();
	}

	/**
	 * Concatenates account, userid and encrypt and passes the result through Md5Factory.encryption
	 * twice; the mylibao calls send this as secretkey.
	 */
	static String secret(UserBaseInfo u) {
		return com.miritia.market.util.Md5Factory.encryption(
				com.miritia.market.util.Md5Factory.encryption(u.account + u.userid + u.encrypt));
	}

	/**
	 * Collects one string field from each object in the array, in order; an element missing the
	 * key makes get return null and the call throw.
	 */
	static List<String> fieldOf(JsonArray array, String key) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < array.size(); i++) {
			out.add(array.get(i).getAsJsonObject().get(key).getAsString());
		}
		return out;
	}

	/** The text of view ID in each row the list's adapter draws. */
	static List<String> rowTexts(ListView list, int id) {
		// Each row is inflated afresh through getView with no convertView, so the list need not be
		// laid out; a missing adapter gives an empty list.
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			out.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
		}
		return out;
	}

	/**
	 * Returns a new row view from the adapter rather than the one on screen; tests click buttons
	 * on it, which reaches whatever listeners getView attached.
	 */
	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/**
	 * setup() takes the activity through create, start, resume and visible before it is returned.
	 */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The activity the app asked to start last, checked to be of TYPE. */
	static Intent started(Class<?> type) {
		// getNextStartedActivity removes the intent from Robolectric's queue, so each click can be
		// checked only once, and a second call for the same click finds nothing.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("nothing started", next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * Each call builds a new MainFragmentActivity, opened with extra "123" set to 4.
	 */
	static MainFragmentActivity giftsTab() {
		return open(MainFragmentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class).putExtra("123", 4));
	}

	/**
	 * Clicking the entry only queues an Intent; the gift centre exists once that Intent has been
	 * built into an activity.
	 */
	static GiftActivity giftCentre() throws Exception {
		giftsTab().findViewById(R.id.giftfragment_giftcenter).performClick();
		return open(GiftActivity.class, started(GiftActivity.class));
	}

	/**
	 * Looks the view up in whichever dialog was shown last and casts it to TextView, so it is used
	 * for texts and for clickable text buttons alike.
	 */
	static TextView inDialog(int id) {
		return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
	}

	// ------------------------------------------------------------------ jobs

	/** The gifts tab shows today's packs (act=todaylibao, six at most) and the specials (spllist&push=5). */
	@Test
	public void giftsTabShowsTodaysPacksAndSpecials() throws Exception {
		MainFragmentActivity main = giftsTab();
		final GridView today = (GridView) main.findViewById(R.id.todaygift_gridView);
		final ListView specials = (ListView) main.findViewById(R.id.hotspecial_listview);
		// Both lists fill asynchronously, so nothing is read until each has at least one item.
		Screens.waitFor(() -> today.getCount() > 0 && specials.getCount() > 0);

		List<String> packs = fieldOf(api("libao", "act", "todaylibao").getAsJsonArray("giftinfo"), "title");
		List<String> shownPacks = new ArrayList<String>();
		for (int i = 0; i < today.getCount(); i++) {
			shownPacks.add(((GiftInfo) today.getItemAtPosition(i)).title);
		}
		// The grid holds at most six packs: with nine from the server the first six are expected,
		// with four all four are.
		assertEquals(packs.subList(0, Math.min(6, packs.size())), shownPacks);

		((RadioButton) main.findViewById(R.id.tab_special)).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.hotspecial_layout).getVisibility());
		JsonArray expected = StartAppTest.catalogue("&a=spllist&push=5").getAsJsonArray("data");
		List<String> shownSpecials = new ArrayList<String>();
		for (int i = 0; i < specials.getCount(); i++) {
			shownSpecials.add(((SpecialInfo) specials.getItemAtPosition(i)).title);
		}
		assertEquals(fieldOf(expected, "title"), shownSpecials);
		Screens.show(main, "gifts-1-tab");

		// Clicking the first special must pass its id as SpecialActivity.EXTRA_URL.
		specials.performItemClick(specials.getChildAt(0), 0, 0);
		assertEquals(expected.get(0).getAsJsonObject().get("id").getAsString(),
				started(SpecialActivity.class).getStringExtra(SpecialActivity.EXTRA_URL));
		today.performItemClick(today.getChildAt(0), 0, 0);
		// The tapped pack is handed over as the Parcelable "giftInfo", and its id must match the
		// first grid item.
		GiftInfo pack = started(GiftPackageDetailActivity.class).getExtras().getParcelable("giftInfo");
		assertEquals(((GiftInfo) today.getItemAtPosition(0)).id, pack.id);
	}

	/** The gift centre lists the three kinds (act=libao type 5, 7, 3); its search opens the gift search. */
	@Test
	public void giftCentreListsThreeKindsAndSearches() throws Exception {
		GiftActivity centre = giftCentre();
		final ListView privilege = (ListView) centre.findViewById(R.id.privilege_listview);
		final ListView guild = (ListView) centre.findViewById(R.id.sociaty_listview);
		final ListView activity = (ListView) centre.findViewById(R.id.activitys_listview);
		// Each of the three lists loads its own request, so the test waits for all of them.
		Screens.waitFor(() -> privilege.getCount() > 0 && guild.getCount() > 0 && activity.getCount() > 0);
		// Types 5, 7 and 3 feed the privilege, guild and activity lists respectively; rows are
		// matched on the server's prename field shown in title_tv.
		assertEquals(fieldOf(api("libao", "act", "libao", "type", "5").getAsJsonArray("giftinfo"), "prename"),
				rowTexts(privilege, R.id.title_tv));
		assertEquals(fieldOf(api("libao", "act", "libao", "type", "7").getAsJsonArray("giftinfo"), "prename"),
				rowTexts(guild, R.id.title_tv));
		assertEquals(fieldOf(api("libao", "act", "libao", "type", "3").getAsJsonArray("giftinfo"), "prename"),
				rowTexts(activity, R.id.title_tv));
		centre.findViewById(R.id.btn_gift_Guild).performClick();
		assertEquals(View.VISIBLE, centre.findViewById(R.id.sociaty_linear).getVisibility());
		Screens.show(centre, "gifts-2-centre");

		((EditText) centre.findViewById(R.id.et_gift_sou)).setText("礼包");
		centre.findViewById(R.id.btn_gift_sou).performClick();
		SearchDetailActivity search = open(SearchDetailActivity.class, started(SearchDetailActivity.class));
		final ListView found = (ListView) search.findViewById(R.id.search_listview);
		Screens.waitFor(() -> found.getCount() > 0);
		assertEquals(fieldOf(api("libao", "act", "search", "q", "礼包", "pagesize", "100").getAsJsonArray("data"), "prename"),
				rowTexts(found, R.id.title_tv));
		Screens.show(search, "gifts-2-search");
	}

	/**
	 * Claiming asks a guest to log in; a logged-in user with the points gets the code and pays the price;
	 * with too few points the claim is refused with the earn-points dialog.
	 */
	@Test
	public void claimShowsCodeAndCostsPriceOrOffersEarningPoints() throws Exception {
		GiftActivity centre = giftCentre();
		final ListView privilege = (ListView) centre.findViewById(R.id.privilege_listview);
		Screens.waitFor(() -> privilege.getCount() > 0);
		// No user is logged in yet, so the claim button only raises a dialog whose confirm leads
		// to LoginActivity.
		row(privilege, 0).findViewById(R.id.btn_tv).performClick();
		inDialog(R.id.dialog_confirm).performClick();
		started(LoginActivity.class);

		// Logging in after the centre is open still works, because the login state is read when
		// the button is pressed.
		UserBaseInfo demo = login("demo", "demo123");
		int before = Integer.parseInt(demo.point);
		// Row 0 of the privilege list is taken to be the first type-5 pack, whose price the claim
		// should cost.
		JsonObject pack = api("libao", "act", "libao", "type", "5").getAsJsonArray("giftinfo").get(0).getAsJsonObject();
		int price = pack.get("price").getAsInt();

		row(privilege, 0).findViewById(R.id.btn_tv).performClick();
		inDialog(R.id.confirm_determine).performClick();
		// The claim answer arrives asynchronously; the result dialog is the one carrying
		// dialog_tv.
		Screens.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv) != null);
		// The test expects the pack just claimed to come first in the user's mylibao list.
		JsonObject mine = api("libao", "act", "mylibao", "uid", "" + demo.userid, "secretkey", secret(demo))
				.getAsJsonArray("giftinfo").get(0).getAsJsonObject();
		assertEquals(pack.get("id").getAsString(), mine.get("id").getAsString());
		assertEquals("领取成功", inDialog(R.id.dialog_title).getText().toString());
		assertEquals(mine.get("code").getAsString(), inDialog(R.id.dialog_tv).getText().toString());
		// All three copies of the balance must drop by the price: with 100 points and a price of
		// 20, the server, MyApplication and the DB row all read 80.
		assertEquals(before - price, serverPoints("demo", "demo123"));
		assertEquals(String.valueOf(before - price), MyApplication.getInstance().getUserInfo().point);
		assertEquals(String.valueOf(before - price),
				DbFun.instance(centre).isExistUserAccount("demo").point);

		// Logging in as another user replaces the current user in the database and the
		// application.
		login("poor", "poor123");
		int poorBefore = serverPoints("poor", "poor123");
		row(privilege, 0).findViewById(R.id.btn_tv).performClick();
		inDialog(R.id.confirm_determine).performClick();
		// The earlier success dialog also has a dialog_tv, so the wait checks for the failure
		// title as well.
		Screens.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv) != null
				&& "领取失败".equals(inDialog(R.id.dialog_title).getText().toString()));
		assertEquals("金币不够", inDialog(R.id.dialog_tv).getText().toString());
		// A refused claim must leave the server balance untouched.
		assertEquals(poorBefore, serverPoints("poor", "poor123"));
		// The dialog's gift_copy button leads to the earn-points page, opened as GiftActivity with
		// FRAGMENT_KEY set to FRAGMENT_NUM_MAKEPOINT.
		inDialog(R.id.gift_copy).performClick();
		assertEquals(GiftActivity.FRAGMENT_NUM_MAKEPOINT,
				started(GiftActivity.class).getIntExtra(GiftActivity.FRAGMENT_KEY, 0));
	}

	/**
	 * A pack's detail (act=libaoinfo) with its comments (pllist) and related packs (libao of its type);
	 * claiming there, a new comment (act=post) that shows when the pack is opened again, and the app's detail.
	 */
	@Test
	public void packDetailShowsPackCommentsRelatedAndTakesClaimAndComment() throws Exception {
		// Logging in first lets the claim below go straight to the confirm dialog.
		UserBaseInfo demo = login("demo", "demo123");
		GiftActivity centre = giftCentre();
		final ListView privilege = (ListView) centre.findViewById(R.id.privilege_listview);
		Screens.waitFor(() -> privilege.getCount() > 0);
		row(privilege, 0).findViewById(R.id.btn_details).performClick();
		Intent toDetail = started(GiftPackageDetailActivity.class);
		String id = ((GiftInfo) toDetail.getExtras().getParcelable("giftInfo")).id;
		// The pack's details come from libaoinfo with the id carried in the Intent, and are read
		// before claiming so total is the count before this claim.
		JsonObject pack = api("libao", "act", "libaoinfo", "id", id).getAsJsonObject("giftinfo");

		GiftPackageDetailActivity detail = open(GiftPackageDetailActivity.class, toDetail);
		final TextView name = (TextView) detail.findViewById(R.id.package_name);
		final ListView comments = (ListView) detail.findViewById(R.id.package_listView2);
		final ListView related = (ListView) detail.findViewById(R.id.Relevant_listview);
		// Name, comments and related packs each load separately; the test waits until all three
		// have arrived.
		Screens.waitFor(() -> name.getText().length() > 0 && comments.getCount() > 0 && related.getCount() > 0);
		assertEquals(pack.get("title").getAsString(), name.getText().toString());
		assertEquals("价值：" + pack.get("price").getAsString() + "金币",
				((TextView) detail.findViewById(R.id.package_price)).getText().toString());
		assertEquals(fieldOf(api("libao", "act", "pllist", "libaoid", id).getAsJsonArray("info"), "content"),
				rowTexts(comments, R.id.content));
		// The related list is expected to be the libao list of the pack's own type.
		assertEquals(fieldOf(api("libao", "act", "libao", "type", pack.get("type").getAsString())
				.getAsJsonArray("giftinfo"), "prename"), rowTexts(related, R.id.title_tv));
		Screens.show(detail, "gifts-4-detail");

		detail.findViewById(R.id.receive_tv).performClick();
		inDialog(R.id.confirm_determine).performClick();
		Screens.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv) != null);
		JsonObject mine = api("libao", "act", "mylibao", "uid", "" + demo.userid, "secretkey", secret(demo))
				.getAsJsonArray("giftinfo").get(0).getAsJsonObject();
		assertEquals(id, mine.get("id").getAsString());
		assertEquals(mine.get("code").getAsString(), inDialog(R.id.dialog_tv).getText().toString());
		// The count left drops by one after the claim: with total 50 the text reads "剩余礼包\n49".
		assertEquals("剩余礼包\n" + (pack.get("total").getAsInt() - 1),
				((TextView) detail.findViewById(R.id.package_surplus)).getText().toString());
		// The result dialog is closed before the comment dialog is opened.
		ShadowDialog.getLatestDialog().dismiss();

		((RadioButton) detail.findViewById(R.id.comment_tv_rb)).performClick();
		detail.findViewById(R.id.btn_comment).performClick();
		// The comment dialog is recognised by its subcomment_content field.
		Screens.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.subcomment_content) != null);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.subcomment_content)).setText("礼包码有效，多谢");
		inDialog(R.id.subcomment_commit).performClick();
		// The toast confirms that the post succeeded before the pack is opened again.
		Screens.waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		// A second activity built from the same Intent loads the comments afresh; it should hold
		// more rows than the first load, with the new comment on top.
		GiftPackageDetailActivity again = open(GiftPackageDetailActivity.class, toDetail);
		final ListView comments2 = (ListView) again.findViewById(R.id.package_listView2);
		Screens.waitFor(() -> comments2.getCount() > comments.getCount());
		assertEquals("礼包码有效，多谢", rowTexts(comments2, R.id.content).get(0));

		// The download button on the first detail screen opens DetailActivity with key 1 and an
		// AppInfo whose serverId is the pack's softid.
		detail.findViewById(R.id.download_tv).performClick();
		Intent app = started(DetailActivity.class);
		assertEquals(1, app.getIntExtra("key", 0));
		assertEquals(pack.get("softid").getAsLong(), ((AppInfo) app.getParcelableExtra("EXTRA_INFO")).serverId);
	}

	/** My gifts (CenterActivity key 2, act=mylibao) lists the claimed packs with code and validity. */
	@Test
	public void myGiftsListsClaimedPacksWithCodesAndValidity() throws Exception {
		UserBaseInfo tester = login("tester", "test123");
		// The hottop entry of the gifts tab opens CenterActivity on its my-gifts fragment.
		giftsTab().findViewById(R.id.giftfragment_hottop).performClick();
		Intent toMine = started(CenterActivity.class);
		assertEquals(CenterActivity.FRAGMENT_NUM_MYGIFT, toMine.getIntExtra(CenterActivity.FRAGMENT_KEY, 0));
		CenterActivity center = open(CenterActivity.class, toMine);
		final ListView mine = (ListView) center.findViewById(R.id.mygift_listview);
		Screens.waitFor(() -> mine.getCount() > 0);
		JsonArray claimed = api("libao", "act", "mylibao", "uid", "" + tester.userid, "secretkey", secret(tester))
				.getAsJsonArray("giftinfo");
		assertEquals(fieldOf(claimed, "prename"), rowTexts(mine, R.id.mygift_title));
		assertEquals(fieldOf(claimed, "code"), rowTexts(mine, R.id.mygift_code));
		// starttime and endtime are in seconds, so they are multiplied by 1000 before being
		// formatted as yyyy-MM-dd in the default time zone and joined by "至".
		java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
		JsonObject first = claimed.get(0).getAsJsonObject();
		assertEquals(day.format(new java.util.Date(first.get("starttime").getAsLong() * 1000)) + "至"
				+ day.format(new java.util.Date(first.get("endtime").getAsLong() * 1000)),
				rowTexts(mine, R.id.mygift_date).get(0));
		assertEquals("复制", rowTexts(mine, R.id.mygift_copybtn).get(0));
		Screens.show(center, "gifts-5-mine");
	}

	/** The earn-points list (act=sjpositiondata); downloading one starts it and reports it (act=downaddcoin). */
	@Test
	public void earnPointsListDownloadsAndReportsTheApp() throws Exception {
		login("demo", "demo123");
		// The balance is read before the download so the reward can be seen as a rise.
		int before = serverPoints("demo", "demo123");
		giftsTab().findViewById(R.id.giftfragment_markpointonline).performClick();
		GiftActivity earn = open(GiftActivity.class, started(GiftActivity.class));
		final ListView apps = (ListView) earn.findViewById(R.id.markpoint_listView);
		// The list must also have child views, because the click and the final check below use
		// getChildAt(0).
		Screens.waitFor(() -> apps.getCount() > 0 && apps.getChildCount() > 0);
		JsonArray offered = api("az_user", "act", "sjpositiondata").getAsJsonArray("data");
		assertEquals(fieldOf(offered, "title"), rowTexts(apps, R.id.title_tv));
		Screens.show(earn, "gifts-6-earn");

		// Earlier started services are cleared so that the next one read comes from this click.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		apps.performItemClick(apps.getChildAt(0), 0, 0);
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(download);
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		// The toast shows only after the download has been reported, so the balance checks below
		// wait on it.
		Screens.waitFor(() -> "恭喜，获得金币".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(serverPoints("demo", "demo123") > before);
		assertEquals(String.valueOf(serverPoints("demo", "demo123")), MyApplication.getInstance().getUserInfo().point);
		// The first row's point_ima is expected to be INVISIBLE after its download.
		assertEquals(View.INVISIBLE, apps.getChildAt(0).findViewById(R.id.point_ima).getVisibility());
	}

	/** A related pack claimed from a pack's detail costs that pack's price, not the price of the pack shown. */
	@Test
	public void relatedPackClaimCostsItsOwnPrice() throws Exception {
		login("demo", "demo123");
		int before = serverPoints("demo", "demo123");
		GiftActivity centre = giftCentre();
		final ListView privilege = (ListView) centre.findViewById(R.id.privilege_listview);
		Screens.waitFor(() -> privilege.getCount() > 0);
		row(privilege, 0).findViewById(R.id.btn_details).performClick();
		GiftPackageDetailActivity detail = open(GiftPackageDetailActivity.class, started(GiftPackageDetailActivity.class));
		final TextView price = (TextView) detail.findViewById(R.id.package_price);
		final ListView related = (ListView) detail.findViewById(R.id.Relevant_listview);
		Screens.waitFor(() -> price.getText().length() > 0 && related.getCount() > 0);
		JsonArray packs = api("libao", "act", "libao", "type", "5").getAsJsonArray("giftinfo");
		// The detail came from the privilege list, so the related rows are taken to follow the
		// type-5 list. The loop walks it to the first pack whose price text differs from the shown
		// one, so that paying the wrong price would show in the balance. If every pack costs the
		// same, the loop runs past the end and throws.
		int other = 0;
		while (price.getText().toString().equals("价值：" + packs.get(other).getAsJsonObject().get("price").getAsString() + "金币")) {
			other++;
		}
		// The shown pack's count is saved so it can be checked after the related claim.
		String surplus = ((TextView) detail.findViewById(R.id.package_surplus)).getText().toString();
		row(related, other).findViewById(R.id.btn_tv).performClick();
		inDialog(R.id.confirm_determine).performClick();
		Screens.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv) != null);
		// the shown pack's count of packs left is not the related pack's
		assertEquals(surplus, ((TextView) detail.findViewById(R.id.package_surplus)).getText().toString());
		// The expected cost is the related pack's own price: with 100 points and a related price
		// of 30 the balance becomes 70.
		int cost = packs.get(other).getAsJsonObject().get("price").getAsInt();
		assertEquals(before - cost, serverPoints("demo", "demo123"));
		assertEquals(String.valueOf(before - cost), MyApplication.getInstance().getUserInfo().point);
	}
}
