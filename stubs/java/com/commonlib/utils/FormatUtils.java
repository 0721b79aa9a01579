// Stand-in for com.commonlib's FormatUtils, written from this project's callers: the texts the
// lists show for install counts, sizes and speeds, and the sizes of the device's storage
// (StatFs of the data partition and of the external storage when it is mounted).
package com.commonlib.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.commonlib.bean.StorageInfo;

import java.io.File;
import java.util.Locale;

public class FormatUtils {

	private FormatUtils() {
	}

	/** 9999 -> "9999", 12345 -> "1.2万", 123456789 -> "1.2亿". */
	public static String formatCount(int count) {
		if (count < 10000) {
			return String.valueOf(count);
		}
		if (count < 100000000) {
			return trim(count / 10000.0) + "万";
		}
		return trim(count / 100000000.0) + "亿";
	}

	/** Bytes as B, KB, MB or GB with at most one decimal: 0 -> "0B", 1536 -> "1.5KB". */
	public static String formatSize(long bytes) {
		if (bytes < 1024) {
			return Math.max(bytes, 0) + "B";
		}
		double value = bytes / 1024.0;
		String[] units = {"KB", "MB", "GB", "TB"};
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return trim(value) + units[unit];
	}

	/** Bytes per second, in the units of formatSize (the callers add "/S"). */
	public static String formatSpeed(long bytesPerSecond) {
		return formatSize(bytesPerSecond);
	}

	/** A file's or app's size, in the units of formatSize. */
	public static String formatFileSize(long bytes) {
		return formatSize(bytes);
	}

	public static StorageInfo getInternalStorageInfo() {
		return measure(Environment.getDataDirectory());
	}

	public static StorageInfo getExternalStorageInfo(Context context) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return new StorageInfo(0, 0);
		}
		File dir = Environment.getExternalStorageDirectory();
		if (dir == null || !dir.exists()) {
			dir = context.getExternalFilesDir(null);
		}
		return dir == null ? new StorageInfo(0, 0) : measure(dir);
	}

	private static StorageInfo measure(File dir) {
		try {
			StatFs fs = new StatFs(dir.getPath());
			return new StorageInfo(fs.getTotalBytes(), fs.getAvailableBytes());
		} catch (IllegalArgumentException e) {
			return new StorageInfo(dir.getTotalSpace(), dir.getUsableSpace());
		}
	}

	private static String trim(double value) {
		String s = String.format(Locale.US, "%.1f", value);
		return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
	}
}
