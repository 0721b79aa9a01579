/*
 * Keeps an app client's local SQLite data: user accounts, download records, favorites, navigation
 * apps, pending update entries, per-user collections and comments. Each database method holds the
 * static lock key while it runs, or calls other methods that hold it. Each one opens the database
 * through mDbOpenHelper, runs its statements and shuts cursor and database in close, so no
 * connection is held between calls. The helpers getAppInfoByCursor, getUserBaseInfo and
 * getNavAppInfo turn the current cursor row into model objects for the read methods. Exceptions
 * are caught inside each method, so a failure shows up as null, an empty or partial list, or a
 * write that did not happen. Some methods also show toasts or send a refresh broadcast after
 * writing.
 */
package com.miritia.market.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;

import com.miritia.market.behindservice.PackageBroadcastReceiver;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.CommentInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.UserBaseInfo;

import java.util.ArrayList;

public class DbFun {
	/**
	 * Lazily created shared instance; it keeps the Context passed on the first call, and contexts
	 * passed to later instance calls are ignored.
	 */
	static DbFun mDbFun;

	/**
	 * Returns the shared instance, creating it on first use. The constructor is public too, so
	 * separate instances can exist; they still serialize on the static key lock.
	 */
	public static DbFun instance(Context context) {
		if (mDbFun == null)
			mDbFun = new DbFun(context);
		return mDbFun;
	}

	/**
	 * Used for the toasts, the refresh broadcast in removeDownload and the icon lookup in
	 * getNavAppInfos.
	 */
	Context mContext;
	DBOpenHelper mDbOpenHelper;

	/**
	 * Only builds the helper; no database is opened until a method calls getReadableDatabase or
	 * getWritableDatabase.
	 */
	public DbFun(Context context) {
		mContext = context;
		mDbOpenHelper = new DBOpenHelper(context);
	}

	/**
	 * Static lock held by every database method of every DbFun instance. Java monitors are
	 * reentrant, so methods such as addAppDownloadDataAutoCheckExist can call other locked methods
	 * while already holding it. It also keeps one method's close of the helper's database from
	 * running while another method here is mid-query.
	 */
	static Object key = new Object();

	/**
	 * Returns the first userbaseInfo row whose user_status is 0, mapped by getUserBaseInfo, or
	 * null when none exists or the query fails. No order is given, so with several such rows
	 * SQLite decides which comes first.
	 */
	public UserBaseInfo findLoinAccount() {
		synchronized (key) {
			Cursor cursor = null;
			SQLiteDatabase db = null;
			UserBaseInfo baseInfo = null;
			try {
				db = mDbOpenHelper.getReadableDatabase();
				cursor = db.query("userbaseInfo", null, "user_status=0", null, null, null,
						null);
				if ((cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToFirst();
					baseInfo = getUserBaseInfo(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(cursor, db);
			}
			return baseInfo;
		}

	}

	/**
	 * Looks up a user by account name passed as a bound argument; returns the mapped row, or null
	 * if absent or on error.
	 */
	public UserBaseInfo isExistUserAccount(String accountstring) {
		synchronized (key) {
			Cursor cursor = null;
			SQLiteDatabase db = null;
			UserBaseInfo baseInfo = null;
			try {
				db = mDbOpenHelper.getReadableDatabase();
				cursor = db.query("userbaseInfo", null, "user_account=?",
						new String[] { accountstring }, null, null, null);
				if ((cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToFirst();
					int columnIndexOrThrow = cursor.getColumnIndexOrThrow("user_account");
					String USER_ACCOUNT = cursor.getString(columnIndexOrThrow);
					// The row is accepted only when its stored account equals the requested string
					// exactly, so a null stored account never produces a result.
					if (accountstring.equals(USER_ACCOUNT)) {
						baseInfo = getUserBaseInfo(cursor);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(cursor, db);
			}
			return baseInfo;
		}
	}

	/**
	 * Returns every stored account name in ascending user_account order; the list is empty when
	 * the table is empty or the query fails.
	 */
	public ArrayList<String> getAllUserAccount() {
		synchronized (key) {
			ArrayList<String> arrayList = new ArrayList<String>();
			Cursor cursor = null;
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getReadableDatabase();
				cursor = db.query("userbaseInfo", null, null, null, null, null,
						"user_account");
				if ((cursor != null) && (cursor.getCount() > 0)) {
					// A fresh cursor sits before the first row, so moveToNext lands on it and no
					// row is skipped.
					while (cursor.moveToNext()) {
						int columnIndexOrThrow = cursor.getColumnIndexOrThrow("user_account");
						String USER_ACCOUNT = cursor.getString(columnIndexOrThrow);
						arrayList.add(USER_ACCOUNT);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(cursor, db);
			}
			return arrayList;
		}
	}

	/**
	 * 更新用户信息
	 * 
	 * @param baseInfo
	 */
	public void upDataUserbaseinfo(UserBaseInfo baseInfo) {
		// Overwrites all user columns of the row whose user_account equals baseInfo.account. When
		// no row matches, nothing is inserted; addUserInfoIntoDB does inserts.
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("user_id", baseInfo.userid);
				values.put("user_account", baseInfo.account);
				values.put("user_name", baseInfo.userName);
				values.put("user_password", baseInfo.password);
				values.put("user_status", baseInfo.status);
				values.put("user_lastlogindate", baseInfo.lastlogindate);
				values.put("user_isautologin", baseInfo.isAutoLogin);
				values.put("user_photourl", baseInfo.userPicUrl);
				values.put("user_email", baseInfo.email);
				values.put("user_point", baseInfo.point);
				values.put("user_mobile", baseInfo.mobile);
				values.put("user_signature", baseInfo.signature);
				values.put("user_sex", baseInfo.sex);
				values.put("user_encrypt", baseInfo.encrypt);
				// String.valueOf turns a null account into the text "null", so a null account only
				// matches a row stored with that text.
				db.update("userbaseInfo", values, "user_account=?",
						new String[] { String.valueOf(baseInfo.account) });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(null, db);
			}
		}
	}

	/**
	 * Inserts a new user row with the same column set as upDataUserbaseinfo; no check for an
	 * existing account is made here.
	 */
	public void addUserInfoIntoDB(UserBaseInfo baseInfo) {
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("user_id", baseInfo.userid);
				values.put("user_account", baseInfo.account);
				values.put("user_name", baseInfo.userName);
				values.put("user_password", baseInfo.password);
				values.put("user_status", baseInfo.status);
				values.put("user_lastlogindate", baseInfo.lastlogindate);
				values.put("user_isautologin", baseInfo.isAutoLogin);
				values.put("user_photourl", baseInfo.userPicUrl);
				values.put("user_email", baseInfo.email);
				values.put("user_point", baseInfo.point);
				values.put("user_mobile", baseInfo.mobile);
				values.put("user_signature", baseInfo.signature);
				values.put("user_sex", baseInfo.sex);
				values.put("user_encrypt", baseInfo.encrypt);
				// SQLiteDatabase.insert returns -1 instead of throwing when the row is rejected,
				// and that result is ignored here.
				db.insert("userbaseInfo", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(null, db);
			}
		}
	}

	/**
	 * Returns the downloadtable row with the same serverid as info, or null for a null info, no
	 * match or an error. addAppDownloadDataAutoCheckExist uses it to choose between update and
	 * insert.
	 */
	public AppInfo isExistAppInfo(AppInfo info) {
		synchronized (key) {
			AppInfo resultContentInfo = null;
			if (info != null) {
				Cursor cursor = null;
				SQLiteDatabase db = null;
				try {
					db = mDbOpenHelper.getReadableDatabase();
					// The serverid is written into the SQL text as a quoted literal; for example
					// serverId 57 gives serverid='57'.
					cursor = db.query("downloadtable", null,
							"serverid='" + info.serverId + "'", null, null,
							null, null);

					if (null != cursor && cursor.getCount() > 0) {
						cursor.moveToFirst();
						resultContentInfo = getAppInfoByCursor(cursor);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					close(cursor, db);
				}
			}
			return resultContentInfo;
		}
	}

	/**
	 * Finds the nav_app row whose pkg equals info.packageString, or null; a null package is bound
	 * as the text "null".
	 */
	public NavAppInfo isExistNavlAppInfo(NavAppInfo info) {
		synchronized (key) {
			NavAppInfo resultContentInfo = null;
			if (info != null) {
				Cursor cursor = null;
				SQLiteDatabase db = null;
				try {
					db = mDbOpenHelper.getReadableDatabase();
					cursor = db.query("nav_app", null, "pkg=?",
							new String[] { String.valueOf(info.packageString) }, null, null, null);

					if ((cursor != null) && (cursor.getCount() > 0)) {
						cursor.moveToFirst();
						resultContentInfo = getNavAppInfo(cursor);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					close(cursor, db);
				}
			}
			return resultContentInfo;
		}
	}

	/**
	 * Same lookup as isExistAppInfo but in the fav table; addFavoriteAppInfoAutoChecked uses it to
	 * decide between insert and update.
	 */
	public AppInfo isExistFavAppInfo(AppInfo info) {
		synchronized (key) {
			AppInfo resultContentInfo = null;
			if (info != null) {
				Cursor cursor = null;
				SQLiteDatabase db = null;
				try {
					db = mDbOpenHelper.getReadableDatabase();
					cursor = db.query("fav", null,
							"serverid='" + info.serverId + "'", null, null,
							null, null);
					if ((cursor != null) && (cursor.getCount() > 0)) {
						cursor.moveToFirst();
						resultContentInfo = getAppInfoByCursor(cursor);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					close(cursor, db);
				}
			}
			return resultContentInfo;
		}
	}

	/**
	 * Maps the cursor's current row to a UserBaseInfo, so the cursor must already be on a row.
	 * getColumnIndexOrThrow throws IllegalArgumentException for a missing column; the calling
	 * methods catch it, and their result becomes null.
	 */
	private UserBaseInfo getUserBaseInfo(Cursor cursor) {
		UserBaseInfo baseInfo = new UserBaseInfo();
		baseInfo.account = cursor.getString(cursor.getColumnIndexOrThrow("user_account"));
		baseInfo.password = cursor.getString(cursor.getColumnIndexOrThrow("user_password"));
		baseInfo.userName = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
		baseInfo.userPicUrl = cursor.getString(cursor.getColumnIndexOrThrow("user_photourl"));
		baseInfo.isAutoLogin = cursor.getString(cursor
				.getColumnIndexOrThrow("user_isautologin"));
		baseInfo.lastlogindate = cursor.getString(cursor
				.getColumnIndexOrThrow("user_lastlogindate"));
		baseInfo.status = cursor.getString(cursor.getColumnIndexOrThrow("user_status"));

		baseInfo.email = cursor.getString(cursor.getColumnIndexOrThrow("user_email"));
		baseInfo.point = cursor.getString(cursor.getColumnIndexOrThrow("user_point"));
		baseInfo.mobile = cursor.getString(cursor.getColumnIndexOrThrow("user_mobile"));
		baseInfo.sex = cursor.getString(cursor.getColumnIndexOrThrow("user_sex"));
		baseInfo.signature = cursor.getString(cursor
				.getColumnIndexOrThrow("user_signature"));
		baseInfo.userid = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
		baseInfo.encrypt = cursor.getString(cursor
				.getColumnIndexOrThrow("user_encrypt"));
		return baseInfo;
	}

	/**
	 * Maps only the stored columns of a nav_app row; iconDrawable is left unset here and filled in
	 * by getNavAppInfos.
	 */
	private NavAppInfo getNavAppInfo(Cursor cursor) {
		NavAppInfo navAppInfo = new NavAppInfo();
		navAppInfo.packageString = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
		navAppInfo.titleString = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		navAppInfo.versionString = cursor.getString(cursor
				.getColumnIndexOrThrow("version"));
		navAppInfo.versionCode = cursor.getInt(cursor
				.getColumnIndexOrThrow("versioncode"));
		return navAppInfo;
	}

	/**
	 * Maps a row from downloadtable, fav or updata_app into an AppInfo. Every listed column must
	 * exist in the table being read, or getColumnIndexOrThrow throws and the caller's read ends in
	 * its catch block.
	 */
	private AppInfo getAppInfoByCursor(Cursor cursor) {
		AppInfo info = new AppInfo();
		info.apkurlString = cursor.getString(cursor.getColumnIndexOrThrow("apkurl"));
		info.nRate = cursor.getFloat(cursor.getColumnIndexOrThrow("rate"));
		info.packageString = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
		info.serverId = cursor.getLong(cursor.getColumnIndexOrThrow("serverid"));
		info.thumbUrlString = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
		info.titleString = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		info.nDownloadStatus = cursor.getInt(cursor
				.getColumnIndexOrThrow("downloadstatus"));
		info.loadedSize = cursor.getLong(cursor.getColumnIndexOrThrow("loadsize"));
		info.size = cursor.getLong(cursor.getColumnIndexOrThrow("totalsize"));
		info.sizeString = cursor.getString(cursor.getColumnIndexOrThrow("size"));
		// Any nonzero favorite value reads back as true; 1 gives true and 0 gives false.
		info.bFavorite = (cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) != 0);
		info.versionString = (cursor.getString(cursor.getColumnIndexOrThrow("version")));
		info.hotCount = (cursor.getInt(cursor.getColumnIndexOrThrow("hot")));
		info.typeString = (cursor.getString(cursor.getColumnIndexOrThrow("stype")));
		info.typeId = (cursor.getInt(cursor.getColumnIndexOrThrow("stypeid")));
		// appsource is read into key and appadid into adid, matching the columns
		// addAppDownloadData writes.
		info.key = (cursor.getInt(cursor.getColumnIndexOrThrow("appsource")));
		info.adid = (cursor.getInt(cursor.getColumnIndexOrThrow("appadid")));
		return info;
	}

	/**
	 * Upsert keyed by serverId: an existing downloadtable row is updated, otherwise a full row is
	 * inserted. Both steps run under one hold of key, so no other locked method can insert the
	 * same serverid between the check and the write.
	 */
	public void addAppDownloadDataAutoCheckExist(AppInfo info) {
		synchronized (key) {
			AppInfo tempInfo = isExistAppInfo(info);
			if (tempInfo != null) {
				// keep the stored favorite flag
				info.bFavorite = tempInfo.bFavorite;
				// updateDownloadData does not write the favorite column, so the copied flag only
				// brings the caller's info in line with the stored row.
				updateDownloadData(info);
			} else {
				// New rows go through addAppDownloadData, which leaves out pkg; in downloadtable,
				// only updateDownloadData writes that column.
				addAppDownloadData(info);
			}
		}
	}

	/**
	 * Appends a nav_app row without checking for an existing pkg; isExistNavlAppInfo is the
	 * separate check.
	 */
	public void addNavAppData(NavAppInfo info) {
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("pkg", info.packageString);
				values.put("title", info.titleString);
				values.put("version", info.versionString);
				values.put("versioncode", info.versionCode);
				db.insert("nav_app", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(null, db);
			}
		}
	}

	/**
	 * Appends an updata_app row with the download-style columns plus pkg and appadid; appsource is
	 * not among them, and no duplicate check is made.
	 */
	public void addUpdataAppData(AppInfo info) {
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("serverid", info.serverId);
				values.put("apkurl", info.apkurlString);
				values.put("rate", info.nRate);
				values.put("thumb", info.thumbUrlString);
				values.put("title", info.titleString);
				values.put("downloadstatus", info.nDownloadStatus);
				values.put("favorite", info.bFavorite);
				values.put("loadsize", info.loadedSize);
				values.put("totalsize", info.size);
				values.put("size", info.sizeString);
				values.put("version", info.versionString);
				values.put("hot", info.hotCount);
				values.put("stype", info.typeString);
				values.put("stypeid", info.typeId);
				values.put("pkg", info.packageString);
				values.put("appadid", info.adid);
				db.insert("updata_app", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(null, db);
			}
		}
	}

	/**
	 * Returns all updata_app rows as AppInfo objects with no ORDER BY, or an empty list on no rows
	 * or error.
	 */
	public ArrayList<AppInfo> getUpdataAppInfos() {
		synchronized (key) {
			SQLiteDatabase db = null;
			ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
			Cursor cursor = null;
			try {
				db = mDbOpenHelper.getReadableDatabase();
				cursor = db.query("updata_app", null, null, null, null, null, null);
				if ((cursor != null) && (cursor.getCount() != 0)) {
					while (cursor.moveToNext()) {
						AppInfo info = getAppInfoByCursor(cursor);
						arrayList.add(info);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(cursor, db);
			}
			return arrayList;
		}
	}

	/**
	 * Inserts a full downloadtable row. It can be called directly or through
	 * addAppDownloadDataAutoCheckExist, which avoids a second row for the same serverid.
	 */
	public void addAppDownloadData(AppInfo info) {
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("serverid", info.serverId);
				values.put("apkurl", info.apkurlString);
				values.put("rate", info.nRate);
				values.put("thumb", info.thumbUrlString);
				values.put("title", info.titleString);
				values.put("downloadstatus", info.nDownloadStatus);
				values.put("favorite", info.bFavorite);
				values.put("loadsize", info.loadedSize);
				values.put("totalsize", info.size);
				values.put("size", info.sizeString);
				values.put("version", info.versionString);
				values.put("hot", info.hotCount);
				values.put("stype", info.typeString);
				values.put("stypeid", info.typeId);
				values.put("appsource", info.key);
				values.put("appadid", info.adid);
				db.insert("downloadtable", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(null, db);
			}
		}
	}

	/**
	 * Inserts a fav row with the basic display columns and the favorite flag; Android binds the
	 * Boolean as 1 or 0.
	 */
	public void addFavAppDownloadData(AppInfo info) {
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("serverid", info.serverId);
				values.put("apkurl", info.apkurlString);
				values.put("rate", info.nRate);
				values.put("thumb", info.thumbUrlString);
				values.put("title", info.titleString);
				values.put("downloadstatus", info.nDownloadStatus);
				values.put("favorite", info.bFavorite);
				db.insert("fav", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(null, db);
			}
		}
	}

	/**
	 * Returns all nav_app rows, each with its icon copied from
	 * PackageBroadcastReceiver.getNavAppData for the stored package. If that lookup returns null,
	 * the NullPointerException is caught and only the rows gathered before it are returned.
	 */
	public ArrayList<NavAppInfo> getNavAppInfos() {
		synchronized (key) {
			SQLiteDatabase db = null;
			ArrayList<NavAppInfo> arrayList = new ArrayList<NavAppInfo>();
			Cursor cursor = null;
			try {
				db = mDbOpenHelper.getReadableDatabase();
				cursor = db.query("nav_app", null, null, null, null, null, null);
				if ((cursor != null) && (cursor.getCount() != 0)) {
					while (cursor.moveToNext()) {
						NavAppInfo info = getNavAppInfo(cursor);
						NavAppInfo tmpAppInfo = PackageBroadcastReceiver.getNavAppData(
								mContext, info.packageString);
						info.iconDrawable = tmpAppInfo.iconDrawable;
						arrayList.add(info);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(cursor, db);
			}
			return arrayList;
		}
	}

	/**
	 * Returns fav rows with favorite='1', newest id first.
	 */
	public ArrayList<AppInfo> getFavoriteAppInfos() {
		synchronized (key) {
			SQLiteDatabase db = null;
			ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
			Cursor cursor = null;
			try {
				db = mDbOpenHelper.getReadableDatabase();
				cursor = db.query("fav", null, "favorite='1'", null, null, null, "id desc");
				if ((cursor != null) && (cursor.getCount() != 0)) {
					while (cursor.moveToNext()) {
						AppInfo info = getAppInfoByCursor(cursor);
						arrayList.add(info);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(cursor, db);
			}
			return arrayList;
		}
	}

	/**
	 * Marks info as a favorite: inserts a fav row when its serverId is new, otherwise sets the
	 * stored row's flag back to true. A null info returns at once without a toast.
	 */
	public void addFavoriteAppInfoAutoChecked(AppInfo info) {
		synchronized (key) {
			if (info == null)
				return;
			AppInfo dbAppInfo = isExistFavAppInfo(info);
			if (dbAppInfo == null) {
				info.bFavorite = true;
				addFavAppDownloadData(info);
			} else {
				// just update it
				dbAppInfo.bFavorite = true;
				// updateFavoriteData writes only the favorite column, matched by the stored row's
				// serverId.
				updateFavoriteData(dbAppInfo);
			}
		}
		// The toast is shown outside the lock and after the write, even when the write failed
		// inside a caught exception. Toast needs a thread with a Looper, so this method must be
		// called from one, such as the main thread.
		Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Deletes the fav row for info.serverId; deleteFavAppinfo also shows the toast.
	 */
	public void removeFavorite(AppInfo info) {
		synchronized (key) {
			deleteFavAppinfo(info);
		}
	}

	/**
	 * Writes only the favorite column of the fav row with the same serverId; no row is created
	 * when none matches.
	 */
	public void updateFavoriteData(AppInfo info) {
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("favorite", info.bFavorite);
				db.update("fav", values, "serverid=?",
						new String[] { String.valueOf(info.serverId) });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(null, db);
			}
		}
	}

	/**
	 * Updates the progress-related columns of the downloadtable row with info.serverId; title,
	 * thumb, rate, favorite and the other display columns keep their stored values.
	 */
	public void updateDownloadData(AppInfo info) {
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("apkurl", info.apkurlString);
				values.put("downloadstatus", info.nDownloadStatus);
				values.put("loadsize", info.loadedSize);
				values.put("totalsize", info.size);
				values.put("version", info.versionString);
				values.put("appsource", info.key);
				// pkg is written only when non-empty, so an update without a package name keeps
				// any value already stored.
				if (!TextUtils.isEmpty(info.packageString))
					values.put("pkg", info.packageString);
				db.update("downloadtable", values, "serverid=?",
						new String[] { String.valueOf(info.serverId) });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(null, db);
			}
		}
	}

	/**
	 * Moves every downloadtable row with status 100, 98 or 99 to 103. For example, a row at 99
	 * becomes 103, while rows at 101 or 0 are untouched.
	 */
	public void updateStatusToPause() {
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("downloadstatus", 103);
				db.update("downloadtable", values,
						"downloadstatus='100' or downloadstatus='98' or downloadstatus='99'",
						null);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(null, db);
			}
		}
	}

	/**
	 * Reads all download rows in descending status order and groups them with
	 * createSectionArrayList; that order puts 100 rows before 99 and 98 within the first group.
	 */
	public ArrayList<AppInfo> getAppInfosSection() {
		synchronized (key) {
			SQLiteDatabase db = null;
			ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
			Cursor cursor = null;
			try {
				db = mDbOpenHelper.getReadableDatabase();
				cursor = db.query("downloadtable", null, null, null, null, null,
						"downloadstatus desc");
				if ((cursor != null) && (cursor.getCount() != 0)) {
					while (cursor.moveToNext()) {
						AppInfo info = getAppInfoByCursor(cursor);
						arrayList.add(info);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(cursor, db);
			}
			return createSectionArrayList(arrayList);
		}
	}

	/**
	 * Returns every download row without sections, in ascending downloadstatus order.
	 */
	public ArrayList<AppInfo> getAllAppInfos() {
		synchronized (key) {
			SQLiteDatabase db = null;
			ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
			Cursor cursor = null;
			try {
				db = mDbOpenHelper.getReadableDatabase();
				cursor = db.query("downloadtable", null, null, null, null, null,
						"downloadstatus");
				if ((cursor != null) && (cursor.getCount() != 0)) {
					while (cursor.moveToNext()) {
						AppInfo info = getAppInfoByCursor(cursor);
						arrayList.add(info);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(cursor, db);
			}
			return arrayList;
		}
	}

	/**
	 * Returns rows with status 100, 98 or 0 in ascending status order; unlike the grouping in
	 * createSectionArrayList, this set includes 0 and leaves out 99.
	 */
	public ArrayList<AppInfo> getDownloadingWithOutFailAppInfos() {
		synchronized (key) {
			SQLiteDatabase db = null;
			ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
			Cursor cursor = null;
			try {
				db = mDbOpenHelper.getReadableDatabase();
				cursor = db.query(
						"downloadtable",
						null,
						"downloadstatus='100' or downloadstatus='98' or downloadstatus='0'",
						null, null, null, "downloadstatus");
				if ((cursor != null) && (cursor.getCount() != 0)) {
					while (cursor.moveToNext()) {
						AppInfo info = getAppInfoByCursor(cursor);
						arrayList.add(info);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(cursor, db);
			}
			return arrayList;
		}
	}

	/**
	 * Splits the list into two groups and returns the 100/98/99 group before the 101 group. Each
	 * group is led by a header AppInfo with isSection true and desc holding its item count. Any
	 * other status, such as 0 or 103, is dropped. For example, statuses [101, 100, 101, 99, 103]
	 * give [header desc "2", 100, 99, header desc "2", 101, 101]. A null list yields an empty
	 * list, and items keep their input order within a group.
	 */
	public ArrayList<AppInfo> createSectionArrayList(ArrayList<AppInfo> arrayList) {
		ArrayList<AppInfo> resultAppInfos = new ArrayList<AppInfo>();
		if (arrayList != null) {
			int count = arrayList.size();
			ArrayList<AppInfo> downloadingAppInfos = new ArrayList<AppInfo>();
			ArrayList<AppInfo> downloadedAppInfos = new ArrayList<AppInfo>();
			// each group starts with a section header entry whose desc holds the item count
			for (int i = 0; i < count; i++) {
				AppInfo info = arrayList.get(i);
				if (info.nDownloadStatus == 101) {
					// The header is added only while the group is still empty, so each group gets
					// exactly one header, at index 0.
					if (downloadedAppInfos.size() == 0) {
						AppInfo tempAppInfo = new AppInfo();
						tempAppInfo.isSection = true;
						tempAppInfo.titleString = "已下载";
						downloadedAppInfos.add(00, tempAppInfo);
					}
					downloadedAppInfos.add(info);
				} else if (info.nDownloadStatus == 100 || info.nDownloadStatus == 98
						|| info.nDownloadStatus == 99) {
					if (downloadingAppInfos.size() == 0) {
						AppInfo tempAppInfo = new AppInfo();
						tempAppInfo.isSection = true;
						tempAppInfo.titleString = "下载中";
						downloadingAppInfos.add(00, tempAppInfo);
					}
					downloadingAppInfos.add(info);
				}
			}
			// The header itself sits at index 0, so the count is size minus one; three entries
			// give desc "2".
			if (downloadingAppInfos.size() > 0) {
				downloadingAppInfos.get(0).desc = "" + (downloadingAppInfos.size() - 1);
			}
			if (downloadedAppInfos.size() > 0) {
				downloadedAppInfos.get(0).desc = "" + (downloadedAppInfos.size() - 1);
			}
			resultAppInfos.addAll(downloadingAppInfos);
			resultAppInfos.addAll(downloadedAppInfos);
			return resultAppInfos;
		}
		return resultAppInfos;
	}

	/**
	 * 删除具体appinfo
	 * 
	 * @param info
	 */
	public void removeDownload(AppInfo info) {
		// Deletes the download row, then sends DownloadService's refresh broadcast with false,
		// still under the lock. The broadcast goes out even if the delete failed, because
		// deleteAppinfo discards errors.
		synchronized (key) {
			deleteAppinfo(info);
			DownloadService.sendRefreshBroadCast(mContext, info, false);
		}
	}

	/**
	 * Deletes the downloadtable row with info.serverId; any exception is discarded without being
	 * printed.
	 */
	public void deleteAppinfo(AppInfo info) {
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				db.delete("downloadtable", "serverid=?",
						new String[] { String.valueOf(info.serverId) });
			} catch (Exception e) {
			} finally {
				close(null, db);
			}
		}
	}

	/**
	 * Same as deleteAppinfo, but for the updata_app table.
	 */
	public void deleteUpdataAppinfo(AppInfo info) {
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				db.delete("updata_app", "serverid=?",
						new String[] { String.valueOf(info.serverId) });
			} catch (Exception e) {
			} finally {
				close(null, db);
			}
		}
	}

	/**
	 * Clears nav_app using the condition pkg!=''; rows whose pkg is NULL don't satisfy that
	 * comparison in SQL and are kept.
	 */
	public void deleteAllNavAppinfo() {
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				db.delete("nav_app", "pkg!=''", null);
			} catch (Exception e) {
			} finally {
				close(null, db);
			}
		}
	}

	/**
	 * Clears updata_app using the condition serverid!=''; rows with a NULL serverid are kept.
	 */
	public void deleteAllUpdataAppinfo() {
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				db.delete("updata_app", "serverid!=''", null);
			} catch (Exception e) {
			} finally {
				close(null, db);
			}
		}
	}

	/**
	 * Deletes the nav_app rows for one package; a null package is bound as the text "null".
	 */
	public void deleteNavAppinfo(String packageString) {
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				db.delete("nav_app", "pkg=?", new String[] { String.valueOf(packageString) });
			} catch (Exception e) {
			} finally {
				close(null, db);
			}
		}
	}

	/**
	 * Deletes the fav row for info.serverId, then always shows the toast, whether or not the
	 * delete succeeded.
	 */
	public void deleteFavAppinfo(AppInfo info) {
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				db.delete("fav", "serverid=?",
						new String[] { String.valueOf(info.serverId) });
			} catch (Exception e) {
			} finally {
				close(null, db);
			}
			Toast.makeText(mContext, "取消成功", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Inserts a collection row that ties info to userid through collectionid. No duplicate check
	 * is made here; isExistCollectAppInfo is the separate lookup.
	 */
	public void collectAppDownloadData(AppInfo info, int userid) {
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("serverid", info.serverId);
				values.put("collectionid", userid);
				values.put("version", info.versionString);
				values.put("size", info.sizeString);
				values.put("thumb", info.thumbUrlString);
				values.put("title", info.titleString);
				values.put("pkg", info.packageString);
				// info.desc goes to the Description column and info.description to desc.
				// getCollectionAppInfos reads them back the same crossed way, so each field
				// returns to itself.
				values.put("Description", info.desc);
				values.put("stype", info.typeString);
				values.put("hot", info.hotCount);
				values.put("apkurl", info.apkurlString);
				values.put("rate", info.nRate);
				values.put("appsource", info.key);
				values.put("desc", info.description);
				db.insert("collection", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(null, db);
			}
		}
	}

	/**
	 * Returns every collection row of userid as AppInfo objects, reading back the columns
	 * collectAppDownloadData wrote.
	 */
	public ArrayList<AppInfo> getCollectionAppInfos(int userid) {
		synchronized (key) {
			SQLiteDatabase db = null;
			ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
			Cursor cursor = null;
			try {
				db = mDbOpenHelper.getReadableDatabase();
				// The int id is quoted into the SQL text; for example, userid 42 gives
				// collectionid='42'.
				cursor = db.query("collection", null, "collectionid=" + "'" + userid + "'",
						null, null, null, null);
				if ((cursor != null) && (cursor.getCount() != 0)) {
					while (cursor.moveToNext()) {
						AppInfo resultContentInfo = new AppInfo();
						resultContentInfo.packageString = cursor.getString(cursor
								.getColumnIndexOrThrow("pkg"));
						resultContentInfo.serverId = cursor.getLong(cursor
								.getColumnIndexOrThrow("serverid"));
						resultContentInfo.thumbUrlString = cursor.getString(cursor
								.getColumnIndexOrThrow("thumb"));
						resultContentInfo.titleString = cursor.getString(cursor
								.getColumnIndexOrThrow("title"));
						resultContentInfo.sizeString = cursor.getString(cursor
								.getColumnIndexOrThrow("size"));
						resultContentInfo.versionString = cursor.getString(cursor
								.getColumnIndexOrThrow("version"));
						resultContentInfo.hotCount = cursor.getInt(cursor
								.getColumnIndexOrThrow("hot"));
						resultContentInfo.typeString = cursor.getString(cursor
								.getColumnIndexOrThrow("stype"));
						resultContentInfo.desc = cursor.getString(cursor
								.getColumnIndexOrThrow("Description"));
						resultContentInfo.apkurlString = cursor.getString(cursor
								.getColumnIndexOrThrow("apkurl"));
						resultContentInfo.nRate = cursor.getFloat(cursor
								.getColumnIndexOrThrow("rate"));
						resultContentInfo.key = cursor.getInt(cursor
								.getColumnIndexOrThrow("appsource"));
						resultContentInfo.description = cursor.getString(cursor
								.getColumnIndexOrThrow("desc"));
						arrayList.add(resultContentInfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(cursor, db);
			}
			return arrayList;
		}
	}

	/**
	 * 根据当前用户信息删除收藏app
	 * 
	 * @param info
	 * @param userid
	 */
	public void deleteCollectAppinfo(AppInfo info, int userid) {
		// Deletes userid's collection row for info.serverId and always shows the toast afterwards.
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				// For userid 42 and serverId 7 the clause is collectionid='42'and serverid='7'.
				// SQLite ends the literal at the closing quote, so "and" still parses as a
				// keyword.
				db.delete("collection", "collectionid=" + "'" + userid + "'" + "and serverid="
						+ "'" + info.serverId + "'", null);
			} catch (Exception e) {
			} finally {
				close(null, db);
			}
			Toast.makeText(mContext, "已取消收藏", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 根据当前用户信息检查收藏
	 * 
	 * @param info
	 * @param userid
	 * @return the collected app, or null if none
	 */
	public AppInfo isExistCollectAppInfo(AppInfo info, int userid) {
		// Returns the collection row for userid and info.serverId, or null when info is null,
		// nothing matches or the query fails.
		synchronized (key) {
			AppInfo resultContentInfo = null;
			if (info != null) {
				Cursor cursor = null;
				SQLiteDatabase db = null;
				try {
					db = mDbOpenHelper.getReadableDatabase();
					cursor = db.query("collection", null, "collectionid=" + "'" + userid
							+ "'" + " and serverid='" + info.serverId + "'", null, null,
							null, null);
					if ((cursor != null) && (cursor.getCount() > 0)) {
						cursor.moveToFirst();
						resultContentInfo = new AppInfo();
						resultContentInfo.packageString = cursor.getString(cursor
								.getColumnIndexOrThrow("pkg"));
						resultContentInfo.serverId = cursor.getLong(cursor
								.getColumnIndexOrThrow("serverid"));
						resultContentInfo.thumbUrlString = cursor.getString(cursor
								.getColumnIndexOrThrow("thumb"));
						resultContentInfo.titleString = cursor.getString(cursor
								.getColumnIndexOrThrow("title"));
						resultContentInfo.sizeString = cursor.getString(cursor
								.getColumnIndexOrThrow("size"));
						resultContentInfo.versionString = cursor.getString(cursor
								.getColumnIndexOrThrow("version"));
						resultContentInfo.hotCount = cursor.getInt(cursor
								.getColumnIndexOrThrow("hot"));
						resultContentInfo.typeString = cursor.getString(cursor
								.getColumnIndexOrThrow("stype"));
						// This lookup leaves out Description, apkurl, rate and appsource, so those
						// fields of the result keep AppInfo's defaults.
						resultContentInfo.description = cursor.getString(cursor
								.getColumnIndexOrThrow("desc"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					close(cursor, db);
				}
			}
			return resultContentInfo;
		}
	}

	/**
	 * Appends one comment row under commentid; nothing checks for duplicates.
	 */
	public void addcomment(String commentid, String name, String time, String msg) {
		synchronized (key) {
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("commentid", commentid);
				values.put("name", name);
				values.put("time", time);
				values.put("msg", msg);
				db.insert("comment", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(null, db);
			}
		}
	}

	/**
	 * Returns all comments stored under commentid, or an empty list when there are none or the
	 * query fails.
	 */
	public ArrayList<CommentInfo> getcomment(String commentid) {
		synchronized (key) {
			ArrayList<CommentInfo> arrayList = new ArrayList<CommentInfo>();
			Cursor cursor = null;
			SQLiteDatabase db = null;
			try {
				db = mDbOpenHelper.getReadableDatabase();
				cursor = db.query("comment", null, "commentid=?",
						new String[] { commentid }, null, null, null);
				if ((cursor != null) && (cursor.getCount() > 0)) {
					while (cursor.moveToNext()) {
						CommentInfo info = new CommentInfo();
						info.id = cursor.getString(cursor
								.getColumnIndexOrThrow("commentid"));
						info.content = (cursor.getString(cursor.getColumnIndexOrThrow("msg")));
						info.username = (cursor.getString(cursor
								.getColumnIndexOrThrow("name")));
						info.creat_at = cursor.getString(cursor.getColumnIndexOrThrow("time"));
						// support and adminreply are not stored in the comment table, so every
						// returned comment gets these fixed values.
						info.support = "0";
						info.adminreply = "";
						arrayList.add(info);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(cursor, db);
			}
			return arrayList;
		}
	}

	/**
	 * Closes the cursor before the database and skips any null argument. This lets write methods
	 * pass null for the cursor, and lets a method whose open failed pass a null db.
	 */
	private void close(Cursor cursor, SQLiteDatabase db) {
		if (cursor != null)
			cursor.close();
		if (db != null)
			db.close();
	}
}
