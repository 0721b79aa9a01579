package com.miritia.market;

import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.miritia.market.db.DbFun;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchPkgTest {
	@Test
	public void t() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		DownloadManageTest.install(app, "org.x.y", "1", 1);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.x.y")));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("SCRATCH " + MyApplicationTest.packages(DbFun.instance(app).getNavAppInfos()));
		System.out.println("SCRATCH receivers " + shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.x.y"))));
	}
}
