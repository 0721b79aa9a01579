package com.miritia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miritia.market.activity.MainActivity;
import com.miritia.market.activity.WelcomeActivity;
import com.miritia.market.model.member.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start path, as the README's start command runs it: the launcher (welcome screen with the stand-in's
 * picture), then after its delay the main screen with its five tabs and the home list. Each screen is
 * written to target/screens/ with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	/** What the stand-in answers a request of the catalogue, read here the way the app's host would. */
	static JsonObject catalogue(String query) throws Exception {
		URL url = new URL("http://www.market.example/shouji/index.php?m=catlist&c=index" + query);
		return JsonParser.parseReader(new InputStreamReader(url.openStream(), "UTF-8")).getAsJsonObject();
	}

	/** The titles of the apps a list holds. */
	static List<String> listed(ListView list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof AppInfo) {
				titles.add(((AppInfo) adapter.getItem(i)).titleString);
			}
		}
		return titles;
	}

	@Test
	public void launcherShowsWelcomePictureThenMainScreenWithHomeList() throws Exception {
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		final ImageView picture = (ImageView) welcome.findViewById(R.id.welcome_img);
		Screens.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Screens.show(welcome, "1-welcome");

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		assertEquals(5, tabs.getTabWidget().getTabCount());
		final ListView home = (ListView) tabs.getCurrentView().findViewById(R.id.hot_list);
		JsonArray firstPage = catalogue("&a=init&page=1").getAsJsonArray("data");
		final List<String> expected = new ArrayList<String>();
		for (int i = 0; i < firstPage.size(); i++) {
			expected.add(firstPage.get(i).getAsJsonObject().get("title").getAsString());
		}
		Screens.waitFor(() -> !listed(home).isEmpty());
		assertEquals(expected, listed(home));
		List<String> shown = Screens.show(main, "2-main");
		assertTrue(shown.containsAll(java.util.Arrays.asList("主页", "游戏", "软件", "活动", "管理")));
	}
}
