/*
 * Defines the SQLite schema of the app's local store and builds it the first time the database
 * file is opened. Three tables, downloadtable, updata_app and fav, take the same column list, so
 * one row layout serves all three. A version change drops every table named in TABLES and rebuilds
 * the schema, so stored rows do not survive it.
 */
package com.miritia.market.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database of DbFun: the logged-in users, the download list, the apps with an upgrade,
 * favourites, the installed (non-system) apps, per-user collections and comments written here.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "market.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which drops every table along with
	 * its rows.
	 */
	public static final int DB_VERSION = 1;

	/** Columns of an app row, shared by downloadtable, updata_app and fav (read by one cursor reader). */
	private static final String APP_COLUMNS = "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "serverid INTEGER, apkurl TEXT, rate REAL, pkg TEXT, thumb TEXT, title TEXT, "
			+ "downloadstatus INTEGER DEFAULT 0, loadsize INTEGER DEFAULT 0, totalsize INTEGER DEFAULT 0, "
			+ "size TEXT, favorite INTEGER DEFAULT 0, version TEXT, hot INTEGER DEFAULT 0, "
			+ "stype TEXT, stypeid INTEGER DEFAULT 0, appsource INTEGER DEFAULT 0, appadid INTEGER DEFAULT 0";

	/**
	 * Must name every table that onCreate makes. A table left out would survive onUpgrade with its
	 * old columns, because CREATE TABLE IF NOT EXISTS then skips it.
	 */
	private static final String[] TABLES = { "userbaseInfo", "downloadtable", "updata_app", "fav",
			"nav_app", "collection", "comment" };

	public DBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS userbaseInfo ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, user_account TEXT, "
				+ "user_name TEXT, user_password TEXT, user_status TEXT, user_lastlogindate TEXT, "
				+ "user_isautologin TEXT, user_photourl TEXT, user_email TEXT, user_point TEXT, "
				+ "user_mobile TEXT, user_signature TEXT, user_sex TEXT, user_encrypt TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS downloadtable (" + APP_COLUMNS + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS updata_app (" + APP_COLUMNS + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS fav (" + APP_COLUMNS + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS nav_app ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, pkg TEXT, title TEXT, version TEXT, "
				+ "versioncode INTEGER DEFAULT 0)");
		// The desc column is quoted because DESC is an SQL keyword; unquoted, this statement would
		// fail.
		db.execSQL("CREATE TABLE IF NOT EXISTS collection ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, serverid INTEGER, collectionid INTEGER, "
				+ "version TEXT, size TEXT, thumb TEXT, title TEXT, pkg TEXT, Description TEXT, "
				+ "stype TEXT, hot INTEGER DEFAULT 0, apkurl TEXT, rate REAL, "
				+ "appsource INTEGER DEFAULT 0, \"desc\" TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS comment ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, commentid TEXT, name TEXT, time TEXT, msg TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping comes before onCreate so the IF NOT EXISTS statements build fresh tables
		// instead of keeping the old ones.
		for (String table : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}
}
