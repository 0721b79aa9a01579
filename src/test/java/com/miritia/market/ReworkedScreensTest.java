package com.miritia.market;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.miritia.market.activity.AccelerationActivity;
import com.miritia.market.activity.CleanupActivity;
import com.miritia.market.activity.EvaluatingActivity;
import com.miritia.market.activity.FindPasswordActivity;
import com.miritia.market.activity.GuessLikeActivity;
import com.miritia.market.activity.IgnoreUpgradeActivity;
import com.miritia.market.activity.MovingActivity;
import com.miritia.market.activity.RegistPhoneActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.fragment.DownloadFragment;
import com.miritia.market.fragment.UpgradeSecondFragment;
import com.miritia.market.fragment.ranking.Rankinghomefragment;
import com.miritia.market.model.member.AppInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class ReworkedScreensTest {

	@BeforeClass
	public static void server() {
		MarketServer.start();
	}

	@Before
	public void host() {
		MarketServer.reset();
		MyApplication.initImageLoader(RuntimeEnvironment.getApplication());
	}

	static FragmentActivity host(Fragment f) {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		return a;
	}

	@Test
	public void smoke() throws Exception {
		Class<?>[] all = { CleanupActivity.class, AccelerationActivity.class, MovingActivity.class,
				RegistPhoneActivity.class, FindPasswordActivity.class, GuessLikeActivity.class,
				IgnoreUpgradeActivity.class };
		for (Class<?> c : all) {
			System.out.println("== start " + c.getSimpleName());
			@SuppressWarnings("unchecked")
			Class<? extends android.app.Activity> ac = (Class<? extends android.app.Activity>) c;
			assertNotNull(Robolectric.buildActivity(ac).setup().get());
		}
		AppInfo info = new AppInfo();
		info.serverId = 1003;
		info.titleString = "疾风赛车";
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EvaluatingActivity.class);
		i.putExtra(EvaluatingActivity.EXTRA_INFO, info);
		System.out.println("== start Evaluating");
		Robolectric.buildActivity(EvaluatingActivity.class, i).setup().get();
		System.out.println("== DownloadFragment");
		host(DownloadFragment.newInstance("", false, true));
		System.out.println("== UpgradeSecondFragment");
		host(UpgradeSecondFragment.newInstance("", false, false));
		System.out.println("== Ranking");
		host(new Rankinghomefragment());
		Screens.waitFor(() -> true);
	}
}
