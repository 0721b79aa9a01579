/*
 * Runs apk downloads as a started Android service and offers static helpers that other code calls
 * to queue, pause, cancel and install them. Callers go through sendDownloadCommond, which checks
 * the network and the stored record, then starts the service with an ACTION_DOWNLOAD intent;
 * onStartCommand hands it to download, which either installs an apk file already on disk or runs a
 * FileDownloadThread on a fixed pool. The static mHashMap, keyed by apk url, is shared by the
 * static helpers and the service instance; it is created in onCreate, so until the service first
 * starts it is null and the helpers treat every url as idle. Download threads remove their url
 * through a callback, and the service stops itself once the map is empty. Notifications and
 * package-scoped broadcasts report status to the rest of the app.
 */
package com.miritia.market.ctrl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.miritia.market.activity.MainActivity;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.member.AppInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {
	public static final String ACTION_DOWNLOAD_FAILED = "ACTION_DOWNLOAD_FAILED";
	public static String ACTION_DOWNLOAD = "YOUBA_ACTION_DOWNLOAD";
	public static String ACTION_INSTALL = "YOUBA_ACTION_INSTALL";
	public static String ACTION_RETRYDOWNLOAD = "ACTION_RETRYDOWNLOAD";
	public static String EXTRA_DATA = "EXTRA_DATA";
	public static String EXTRA_ISMANUALCLICK = "EXTRA_ISMANUALCLICK";
	public static String EXTRA_PATH = "EXTRA_PATH";
	/**
	 * Built once when the class loads, from the external storage root plus the xunrui folder and a
	 * trailing separator.
	 */
	public static final String FINAL_APKPATH = Environment
			.getExternalStorageDirectory() + File.separator + "xunrui"
			+ File.separator;
	/**
	 * Maps each apk url to its running download thread; a url's presence is what isDownloading,
	 * sendDownloadCommond and downFailedData read as in progress. Stays null until onCreate runs.
	 */
	public static HashMap<String, FileDownloadThread> mHashMap;

	/**
	 * Starts the service for one app unless a download of it is already under way. The database
	 * record supplies the stored status and favourite flag; with no record the status stays -1 and
	 * the favourite false.
	 */
	public static void sendDownloadCommond(final Context context,
			AppInfo appInfo, boolean isManualClick) {
		String szLocalIPaddr = UrlGet.getLocalIpAddress();
		// An empty local address is read as no network; the toast is shown only for a manual
		// click, so calls with isManualClick false give no feedback.
		if (TextUtils.isEmpty(szLocalIPaddr)) {
			if (isManualClick == true) {
				Toast.makeText(context, "无网络链接", 0).show();
			}
		} else {
			AppInfo existAppInfo = DbFun.instance(context).isExistAppInfo(
					appInfo);
			int nDownloadStatus = -1;
			if (existAppInfo != null) {
				nDownloadStatus = existAppInfo.nDownloadStatus;
			}
			boolean bFavorite = false;
			if (existAppInfo != null) {
				bFavorite = existAppInfo.bFavorite;
			}
			boolean isLoading = false;

			if (mHashMap != null) {
				isLoading = mHashMap.containsKey(appInfo.apkurlString);
			}

			// Skip if this url is already being handled with status 101 or 100
			if (nDownloadStatus == 101) {
				if (isLoading == true) {
					return;
				}
			}
			// For example, stored status 100 with the url in the map returns here, while status
			// 100 with the url absent falls through and the download is requested again.
			if (nDownloadStatus == 100) {
				if (isLoading == true) {
					return;
				}
			}
			// Copies the stored favourite flag onto the caller's object so the record written
			// later by download keeps it.
			appInfo.bFavorite = bFavorite;
			Intent intent = buildDownloadIntent(context, appInfo,
					isManualClick);
			context.startService(intent);
		}

	}

	/**
	 * appInfo travels as an intent extra, and onStartCommand reads it back with
	 * getParcelableExtra.
	 */
	public static Intent buildDownloadIntent(Context context, AppInfo appInfo,
			boolean isManualClick) {
		Intent intent = new Intent();
		intent.setClass(context, DownloadService.class);
		intent.setAction(ACTION_DOWNLOAD);
		intent.putExtra(EXTRA_DATA, appInfo);
		intent.putExtra(EXTRA_ISMANUALCLICK, isManualClick);
		return intent;
	}

	/**
	 * The path is checked for emptiness and against the install preference only when
	 * onStartCommand handles the intent.
	 */
	public static void sendInstallCommond(Context context, String path) {
		Intent intent = new Intent();
		intent.setClass(context, DownloadService.class);
		intent.setAction(ACTION_INSTALL);
		intent.putExtra(EXTRA_PATH, path);
		context.startService(intent);
	}

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * False while the map is null, that is before the service's onCreate has run.
	 */
	public static boolean isDownloading(String szapkurl) {
		if (mHashMap == null)
			return false;
		return mHashMap.containsKey(szapkurl);
	}

	/**
	 * Stops the thread and drops the url from the map even when no thread was registered for it;
	 * pauseDownload differs only in calling pauseDownload on the thread.
	 */
	public static void cancelDownload(String szapkurl) {
		if (mHashMap != null) {
			FileDownloadThread downloadThread = mHashMap.get(szapkurl);
			if (downloadThread != null) {
				downloadThread.stopDownload();
			}
			mHashMap.remove(szapkurl);
		}
	}

	public static void pauseDownload(String szapkurl) {
		if (mHashMap != null) {
			FileDownloadThread downloadThread = mHashMap.get(szapkurl);
			if (downloadThread != null) {
				downloadThread.pauseDownload();
			}
			// Removing the url lets a later sendDownloadCommond request the download again.
			mHashMap.remove(szapkurl);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Replaces any map left from an earlier instance, so urls from a destroyed service no
		// longer count as in progress.
		mHashMap = new HashMap<String, FileDownloadThread>();
	}

	/**
	 * Re-requests every app stored in the database. With the map present, urls already in it are
	 * skipped; with the map null, each record is first stored with status 99 and then sent, and
	 * since sendDownloadCommond then sees no map it does not skip them.
	 */
	public static void downFailedData(Context context, boolean bIsManualDown) {
		final ArrayList<AppInfo> apptopAppInfoVec = DbFun.instance(context)
				.getAllAppInfos();
		for (int i = 0; i < apptopAppInfoVec.size(); i++) {
			if (mHashMap != null) {
				if (!mHashMap.containsKey(apptopAppInfoVec.get(i).apkurlString)) {
					sendDownloadCommond(context, apptopAppInfoVec.get(i),
							bIsManualDown);
				}
			} else {
				AppInfo appInfo = apptopAppInfoVec.get(i);
				appInfo.nDownloadStatus = 99;
				DbFun.instance(context).updateDownloadData(appInfo);
				sendDownloadCommond(context, apptopAppInfoVec.get(i),
						bIsManualDown);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is what the system delivers when it restarts a START_STICKY service after
		// its process was killed; stored statuses are then reset through updateStatusToPause.
		if (intent == null) {
			DbFun.instance(getApplicationContext()).updateStatusToPause();
			return START_STICKY;
		}
		String szAction = intent.getAction();
		if (ACTION_DOWNLOAD.equals(szAction)) {
			AppInfo appInfo = intent.getParcelableExtra(EXTRA_DATA);
			// Defaults to true, so an intent without the extra is handled as a manual click.
			boolean isManualClick = intent.getBooleanExtra(
					EXTRA_ISMANUALCLICK, true);
			download(appInfo, isManualClick);
		} else if (ACTION_INSTALL.equals(szAction)) {
			String szPath = intent.getStringExtra(EXTRA_PATH);
			// Installs only for a non-empty path and when the SHARE_INSTALL_AFTER_DOWNLOAD
			// preference, defaulting to true, is set.
			if (!TextUtils.isEmpty(szPath)
					&& UrlGet
							.getShareBoolean(getApplicationContext(),
									"SHARE_INSTALL_AFTER_DOWNLOAD", true) == true) {
				installDownload(getApplicationContext(), szPath);
			}
			// With no download registered the service stops after handling the install.
			if (mHashMap.size() == 0) {
				stopSelf();
			}
		} else if (ACTION_RETRYDOWNLOAD.equals(szAction)) {
			downFailedData(getApplicationContext(), false);
			Log.e(ACTION_RETRYDOWNLOAD,ACTION_RETRYDOWNLOAD);
		}

		// Intents with any other action, such as the notification's action no, fall through and
		// only return START_STICKY.
		return START_STICKY;
	}

	/**
	 * Tries the package installer activity by explicit class first and, if starting it throws, a
	 * generic ACTION_VIEW intent for the apk MIME type; a second failure is only printed.
	 * FLAG_ACTIVITY_NEW_TASK is required because the context may be a service or application
	 * context rather than an activity.
	 */
	public static void installDownload(Context context, String szPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(new File(szPath));
		intent.setDataAndType(uri,
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String packnameString = "com.android.packageinstaller";
		String appInstallerStr = "com.android.packageinstaller.PackageInstallerActivity";
		Intent installIntent = new Intent();
		installIntent.setClassName(packnameString, appInstallerStr);
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setDataAndType(uri,
				"application/vnd.android.package-archive");
		try {
			context.startActivity(installIntent);
		} catch (Exception e) {
			try {
				context.startActivity(intent);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Runs cmd in a su shell by writing it and an exit line to the shell's stdin, then waits for
	 * the process. Returns the shell's exit value, or -1 if starting, writing or waiting throws;
	 * the stream is closed in every case.
	 */
	public static int execRootCmdSilent(String cmd) {  
	      int result = -1;  
	      DataOutputStream dos = null;  

	      try {  
	             Process p = Runtime.getRuntime().exec("su");  
	             dos = new DataOutputStream(p.getOutputStream());  
	            dos.writeBytes(cmd + "\n");  
	             dos.flush();  
	             dos.writeBytes("exit\n");  
	             dos.flush();  
	             p.waitFor();
	             result = p.exitValue();
	        } catch (Exception e) {  
	              e.printStackTrace();  
	       } finally {  
	             try {  
	                    if (dos != null) {  
	                          dos.close();  
	                   }  
	             } catch (IOException e) {
	                   e.printStackTrace();  
	            }  
	        }  
	       return result;  
	}   
	/**
	 * Created lazily by download and shut down and cleared in onDestroy, so a restarted service
	 * builds a fresh pool.
	 */
	ExecutorService mDownloadThreadService;

	int mTmp;

	/**
	 * Runs only on the service instance, so mHashMap has already been created by onCreate. A url
	 * already in the map only triggers the count broadcast.
	 */
	private void download(AppInfo appInfo, boolean isManualClick) {
		if (mDownloadThreadService == null) {
			// At most 15 downloads run at once; further threads wait in the pool's queue.
			mDownloadThreadService = Executors.newFixedThreadPool(15);
		}

		final Context context = getApplicationContext();
		FileDownloadThread downloadThread = null;
		if (!mHashMap.containsKey(appInfo.apkurlString)) {
			// Without mounted external storage it returns before any record or broadcast is
			// written.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Toast.makeText(getApplicationContext(), "请插入可用SD卡!",
						Toast.LENGTH_SHORT).show();
				return;
			}
			String szDownloadPrePath = FileDownloadThread
					.getDownloadedApkPrePath(appInfo);
			String szapkPath = szDownloadPrePath + ".apk";
			File apkFile = new File(szapkPath);
			// mkdir creates only the last directory level, and its result is ignored.
			apkFile.getParentFile().mkdir();
			// An apk already on disk is not fetched again: the install command is sent and the
			// record stored with status 101.
			if (apkFile.exists() == true) {
				sendInstallCommond(getApplicationContext(), szapkPath);
				appInfo.nDownloadStatus = 101;
				DbFun.instance(context).addAppDownloadDataAutoCheckExist(appInfo);
				sendRefreshBroadCast(context,appInfo,false);
			} else {
				// Status 98 is stored and broadcast before the thread is queued, so listeners see
				// the record before any progress.
				appInfo.nDownloadStatus = 98;
				DbFun.instance(context).addAppDownloadDataAutoCheckExist(appInfo);
				sendRefreshBroadCast(context,appInfo,false);
				downloadThread = new FileDownloadThread(context, appInfo);
				downloadThread.setDownloadThreadInterface(new FileDownloadThread.FileDownloadThreadInterface() {
					@Override
					public void removeUrl(String url) {
						if(mHashMap != null){
							mHashMap.remove(url);
							// Stop the service once no download is left
							if (mHashMap.size() == 0) {
								DownloadService.this.stopSelf();
							}
						}
						
					}
				});
				// The url is registered before execute, so a second request arriving while the
				// thread is still queued is already seen as in progress.
				mHashMap.put(appInfo.apkurlString, downloadThread);
				mDownloadThreadService.execute(downloadThread);
			}
		}
		// Sent on every path except the missing-storage return, including when the url was already
		// downloading.
		sendDownloadnumRefreshBroadCast(getApplicationContext());
	}

	/**
	 * The notification id is serverId cast to int, so only its low 32 bits count;
	 * showDownloadMessageNotification and cancelNotification use the same id and so replace or
	 * remove this one.
	 */
	public static void showProgressNotification(Context context,
			AppInfo existAppInfo, long when) {
		int hashcode = (int) existAppInfo.serverId;
		// 1、创建一个NotificationManager的引用
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setAction(ACTION_DOWNLOAD_FAILED);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		// Multiplying by 100L keeps the product in long before dividing; for example 30 loaded of
		// 120 gives 3000 / 120 = 25 percent.
		int progress = (int) (existAppInfo.loadedSize * 100L / existAppInfo.size);
		// 3、设置要在Notification中显示的信息
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setContentIntent(contentIntent)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								android.R.drawable.stat_sys_download))
				.setTicker(existAppInfo.titleString + "正在下载中").setWhen(when)
				.setAutoCancel(true).setContentTitle(existAppInfo.titleString)
				.setContentText("下载进度。。。" + progress + "%");
		// 4、构建一个Notification对象
		Notification notification = builder.build();
		// 5、通过NotificationManager来显示Notification
		nm.notify(hashcode, notification);

	}

	public static void cancelNotification(Context context,
			AppInfo existAppInfo) {
		int hashcode = (int) existAppInfo.serverId;
		// 1、创建一个NotificationManager的引用
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(hashcode);

	}

	/**
	 * Chooses text and tap action by stored status: 99 opens MainActivity with
	 * ACTION_DOWNLOAD_FAILED, 98 targets this service with action no, and 101 sends ACTION_INSTALL
	 * with the apk path. Any other status returns without posting.
	 */
	public static void showDownloadMessageNotification(Context context,
			AppInfo existAppInfo, String szApkPath) {
		String ticker = "";
		String Text = "";
		int hashcode = (int) existAppInfo.serverId;
		// 1、创建一个NotificationManager的引用
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = null;
		if (existAppInfo.nDownloadStatus == 99) {
			ticker = existAppInfo.titleString
					+ "等待WiFi连接";
			Text = "下载失败";
			notificationIntent.setClass(context, MainActivity.class);
			notificationIntent.setAction(ACTION_DOWNLOAD_FAILED);
			contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (existAppInfo.nDownloadStatus == 98) {
			ticker = existAppInfo.titleString
					+ "准备下载";
			Text = "准备下载";
			notificationIntent.setAction("no");
			notificationIntent.setClass(context, DownloadService.class);
			contentIntent = PendingIntent.getService(context, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (existAppInfo.nDownloadStatus == 101) {
			ticker = existAppInfo.titleString
					+ "下载完成";
			Text = "点击安装";
			notificationIntent.setAction(ACTION_INSTALL);
			notificationIntent.putExtra(EXTRA_PATH, szApkPath);

			notificationIntent.setClass(context, DownloadService.class);
			// Using the notification id as request code gives each app its own PendingIntent, so
			// FLAG_UPDATE_CURRENT does not overwrite another app's EXTRA_PATH.
			contentIntent = PendingIntent.getService(context, hashcode,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setContentIntent(contentIntent)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								android.R.drawable.stat_sys_download))
				.setTicker(ticker).setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(existAppInfo.titleString).setContentText(Text);
		// 4、构建一个Notification对象
		Notification notification = builder.build();
		// 5、通过NotificationManager来显示Notification
		nm.notify(hashcode, notification);

	}

	/**
	 * Posts under downloadNum instead of serverId, so it does not replace the per-app
	 * notification; the install path is built the same way download builds it.
	 */
	public static void showCompleteNotification(Context context,
			AppInfo existAppInfo, int downloadNum) {

		// 1、创建一个NotificationManager的引用
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent();
		notificationIntent.setClass(context, DownloadService.class);
		notificationIntent.setAction(ACTION_INSTALL);
		notificationIntent.putExtra(EXTRA_PATH,
				FileDownloadThread.getDownloadedApkPrePath(existAppInfo) + ".apk");
		PendingIntent contentIntent = PendingIntent.getService(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 3、设置要在Notification中显示的信息
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setContentIntent(contentIntent)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								android.R.drawable.stat_sys_download))
				.setTicker(existAppInfo.titleString + "下载完成")
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(existAppInfo.titleString)
				.setContentText("下载完成，点击安装");
		// 4、构建一个Notification对象
		Notification notification = builder.build();
		// 5、通过NotificationManager来显示Notification
		nm.notify(downloadNum, notification);
	}

	@Override
	public void onDestroy() {
		// shutdown lets already submitted threads run but accepts no new ones; mHashMap is left as
		// is and replaced in the next onCreate.
		if (mDownloadThreadService != null) {
			mDownloadThreadService.shutdown();
			mDownloadThreadService = null;
		}
		super.onDestroy();
	}

	/**
	 * setPackage limits delivery to receivers in this app. Sends the url, bytes loaded and total
	 * size along with the whole AppInfo.
	 */
	public static void sendProgressBroadCast(Context context,
			AppInfo existAppInfo) {
		Intent intent = new Intent("ACTION_PROGRESS");
		intent.putExtra("EXTRA_DOWN_APPINFO", existAppInfo);
		intent.putExtra("EXTRA_DOWN_URL", existAppInfo.apkurlString);
		intent.putExtra("EXTRA_DOWN_LOAD", existAppInfo.loadedSize);
		intent.putExtra("EXTRA_DOWN_TOTAL", existAppInfo.size);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * Carries the current status, the url and the caller's deletion flag besides the AppInfo;
	 * download always passes false.
	 */
	public static void sendRefreshBroadCast(Context context, AppInfo appInfo,
			boolean bIsDeletedAppInfo) {
		Intent intent = new Intent("ACTION_REFRESH");
		intent.putExtra("EXTRA_DOWN_APPINFO", appInfo);
		intent.putExtra("EXTRA_DOWN_STATUS", appInfo.nDownloadStatus);
		intent.putExtra("EXTRA_DOWN_URL", appInfo.apkurlString);
		intent.putExtra("EXTRA_DOWN_ISDELETE", bIsDeletedAppInfo);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * Carries only the action, delivered within this app's package.
	 */
	public static void sendDownloadnumRefreshBroadCast(Context context) {
		Intent intent = new Intent("ACTION_DOWNLOAD_NUMBER");
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	// ------------------------------------------------------------------ the newer screens' names

	/** Starts (or resumes) the download of appInfo. */
	public static void startDownload(Context context, AppInfo appInfo, boolean isManualClick) {
		sendDownloadCommond(context, appInfo, isManualClick);
	}

	/** Starts (or resumes) the download of appInfo the user asked for. */
	public static void startDownload(Context context, AppInfo appInfo) {
		sendDownloadCommond(context, appInfo, true);
	}

	/** Pauses the download of that apk url; it can be resumed from the bytes written. */
	public static void stopDownload(String szapkurl) {
		pauseDownload(szapkurl);
	}

	/** Stops the download of that apk url for good. */
	public static void removeDownload(String szapkurl) {
		cancelDownload(szapkurl);
	}

	/** Installs the downloaded apk of appInfo. */
	public static void installApk(Context context, AppInfo appInfo) {
		// Uses the same prefix-plus-.apk path that download checks for an existing file.
		installDownload(context, FileDownloadThread.getDownloadedApkPrePath(appInfo) + ".apk");
	}
}
