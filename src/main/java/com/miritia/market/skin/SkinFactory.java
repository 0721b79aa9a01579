/*
 * Singleton that manages skin resources. It resolves the skin and SD card paths, records whether
 * the marker file exists and starts the download thread. When the download thread calls back, it
 * starts the unzip thread, and getSkinThreadStatus reports only on that unzip thread.
 */
package com.miritia.market.skin;

import android.content.Context;

import com.miritia.market.util.BaseUtil;

import java.io.File;

public class SkinFactory {
	public static boolean isExists = false;
	static SkinFactory skinFactory = null;
	Context context = null;
	public final String skinBasePath;
	public final String sdCardPath;
	private boolean isalive;
	private DownloadSkinThreadService threadService;
	private UnZipThread unZipThread;

	public SkinFactory(Context context) {
		super();
		this.context = context;
		skinBasePath = BaseUtil.getAppPath(context);
		sdCardPath = BaseUtil.getSDCardPATH();
		// Checked only here, so later downloads or resetSkinRes calls do not refresh isExists.
		isExists = isExistSkinRse();
	}

	/**
	 * The context from the first call is kept, and the contexts of later calls are ignored.
	 */
	public static SkinFactory getInstance(Context context) {
		if (skinFactory == null) {
			skinFactory = new SkinFactory(context);
		}
		return skinFactory;
	}

	private boolean isExistSkinRse() {
		return new File(skinBasePath, SkinContact.ALREADY_FLAG).exists();
	}

	public boolean getSkinThreadStatus() {
		isalive = false;
		if (unZipThread != null && unZipThread.isAlive()) {
			isalive = true;
		}
		return isalive;
	}

	public void getSkinFromHttp() {
		// No download starts without a context or when BaseUtil's network check fails.
		if (context != null && BaseUtil.checkNetworkInfo(context)) {
			threadService = new DownloadSkinThreadService(context);
			threadService.start();
		}
	}

	public void resetSkinRes() {
		File file = new File(skinBasePath);
		if (file.exists()) {
			BaseUtil.DeleteFile(file);
		}
	}

	public void unZipSkinRes() {
		unZipThread = new UnZipThread(context);
		unZipThread.start();
	}
}
