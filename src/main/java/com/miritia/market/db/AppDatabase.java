package com.miritia.market.db;

import android.content.Context;

import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.CommentInfo;

import java.util.ArrayList;

/**
 * DbFun under the names the newer screens use (same database, same tables). The upgrade table
 * keeps each app's list in the app's type column: "original" for an upgrade on offer, "Ignore"
 * for one the user ignored.
 */
public class AppDatabase {

	private final Context context;

	private AppDatabase(Context context) {
		this.context = context.getApplicationContext();
	}

	public static AppDatabase getInstance(Context context) {
		return new AppDatabase(context);
	}

	private DbFun db() {
		return DbFun.instance(context);
	}

	/** The download table (every recorded download, any state). */
	public ArrayList<AppInfo> getAllApps() {
		return db().getAllAppInfos();
	}

	public ArrayList<AppInfo> getDownloadList() {
		return db().getAllAppInfos();
	}

	public ArrayList<AppInfo> getAppInfos() {
		return db().getAllAppInfos();
	}

	/** The apps of the upgrade table with the given type ("original", "Ignore"). */
	public ArrayList<AppInfo> getAppsByType(String type) {
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		for (AppInfo info : db().getUpdataAppInfos()) {
			if (type.equals(info.typeString)) {
				list.add(info);
			}
		}
		return list;
	}

	public ArrayList<AppInfo> getAppList(String type) {
		return getAppsByType(type);
	}

	/** Takes an app out of the upgrade table. */
	public void removeApp(AppInfo info) {
		db().deleteUpdataAppinfo(info);
	}

	/** The comments written on this device for a comment thread. */
	public ArrayList<CommentInfo> getComments(String commentId) {
		return db().getcomment(commentId);
	}
}
