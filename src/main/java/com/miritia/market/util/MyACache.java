/*
 * Each instance owns one directory and is shared through a static map keyed by that directory's
 * absolute path, so every get for the same path returns the same object and its synchronized
 * blocks serialize that directory's reads and writes. Each typed put turns its value into bytes
 * and passes them to write, which prefixes an expiry time. Each typed get goes through read, which
 * checks and strips that prefix. A key becomes a file name through its MD5 hex, so any string can
 * serve as a key.
 */
package com.miritia.market.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A small file cache of key/value pairs under the app's cache directory: strings, JSON, serializable
 * objects and bitmaps, each optionally expiring after a number of seconds. get(context) is the
 * default store; get(context, name) opens a separate store of that name. An expired entry is deleted
 * when read and reads as null.
 */
public class MyACache {
	/**
	 * Seconds, the unit of every saveTime argument; TIME_DAY is 86400.
	 */
	public static final int TIME_HOUR = 60 * 60;
	public static final int TIME_DAY = TIME_HOUR * 24;

	private static final String DEFAULT_NAME = "ACache";
	/**
	 * Guarded by locking on the map itself, so concurrent get calls for one directory never create
	 * two instances; entries are never removed.
	 */
	private static final HashMap<String, MyACache> mInstanceMap = new HashMap<String, MyACache>();

	private final File mCacheDir;

	public static MyACache get(Context context) {
		return get(context, DEFAULT_NAME);
	}

	public static MyACache get(Context context, String cacheName) {
		// Only the application context's cache directory is used, and the context itself is not
		// kept.
		File dir = new File(context.getApplicationContext().getCacheDir(), cacheName);
		return get(dir);
	}

	public static MyACache get(File cacheDir) {
		synchronized (mInstanceMap) {
			String path = cacheDir.getAbsolutePath();
			MyACache cache = mInstanceMap.get(path);
			if (cache == null) {
				cache = new MyACache(cacheDir);
				mInstanceMap.put(path, cache);
			}
			return cache;
		}
	}

	private MyACache(File cacheDir) {
		mCacheDir = cacheDir;
		if (!mCacheDir.exists()) {
			// write recreates the directory too, in case it is deleted after construction.
			mCacheDir.mkdirs();
		}
	}

	// ------------------------------------------------------------------ strings

	public void put(String key, String value) {
		put(key, value, -1);
	}

	/** saveTime in seconds; -1 (or less than 1) keeps the value until it is removed. */
	public void put(String key, String value, int saveTime) {
		if (value == null) {
			remove(key);
			return;
		}
		try {
			// A failed write is only printed, so the caller gets no signal.
			write(key, value.getBytes("UTF-8"), saveTime);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getAsString(String key) {
		byte[] data = read(key);
		if (data == null)
			return null;
		try {
			return new String(data, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ JSON

	public void put(String key, JSONObject value) {
		put(key, value, -1);
	}

	public void put(String key, JSONObject value, int saveTime) {
		// Stored as its text, so getAsString on the same key returns the JSON source.
		put(key, value == null ? null : value.toString(), saveTime);
	}

	public JSONObject getAsJSONObject(String key) {
		String json = getAsString(key);
		if (json == null)
			return null;
		try {
			// Stored text that is not a JSON object, such as an array or a plain string, yields
			// null rather than an exception.
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}

	public void put(String key, JSONArray value) {
		put(key, value, -1);
	}

	public void put(String key, JSONArray value, int saveTime) {
		put(key, value == null ? null : value.toString(), saveTime);
	}

	public JSONArray getAsJSONArray(String key) {
		String json = getAsString(key);
		if (json == null)
			return null;
		try {
			return new JSONArray(json);
		} catch (JSONException e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ objects

	public void put(String key, Serializable value) {
		put(key, value, -1);
	}

	public void put(String key, Serializable value, int saveTime) {
		if (value == null) {
			remove(key);
			return;
		}
		ObjectOutputStream oos = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(value);
			oos.flush();
			write(key, baos.toByteArray(), saveTime);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(oos);
		}
	}

	public Object getAsObject(String key) {
		byte[] data = read(key);
		if (data == null)
			return null;
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new ByteArrayInputStream(data));
			// Any failure, including a class that no longer deserializes, returns null and leaves
			// the file in place.
			return ois.readObject();
		} catch (Exception e) {
			return null;
		} finally {
			closeQuietly(ois);
		}
	}

	// ------------------------------------------------------------------ bitmaps

	public void put(String key, Bitmap value) {
		put(key, value, -1);
	}

	public void put(String key, Bitmap value, int saveTime) {
		if (value == null) {
			remove(key);
			return;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality value.
		value.compress(Bitmap.CompressFormat.PNG, 100, baos);
		try {
			write(key, baos.toByteArray(), saveTime);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Bitmap getAsBitmap(String key) {
		byte[] data = read(key);
		if (data == null || data.length == 0)
			return null;
		// decodeByteArray returns null for bytes it cannot decode.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	// ------------------------------------------------------------------ housekeeping

	public boolean remove(String key) {
		synchronized (this) {
			File file = fileOf(key);
			// False when there was no file or the delete failed.
			return file.exists() && file.delete();
		}
	}

	public void clear() {
		synchronized (this) {
			File[] files = mCacheDir.listFiles();
			if (files != null) {
				for (File f : files) {
					// Also removes leftover .tmp files.
					f.delete();
				}
			}
		}
	}

	/** Entries are stored as: expiry time in ms (long, 0 = never) followed by the value bytes. */
	private void write(String key, byte[] data, int saveTime) throws IOException {
		// The 1000L keeps the product in long, so a large saveTime cannot overflow int; e.g.
		// saveTime 60 at a current time of 1,000,000 ms gives an expiry of 1,060,000.
		long expiry = saveTime > 0 ? System.currentTimeMillis() + saveTime * 1000L : 0L;
		synchronized (this) {
			if (!mCacheDir.exists()) {
				mCacheDir.mkdirs();
			}
			File file = fileOf(key);
			// The value is written under a temporary name and then renamed, so a half-written file
			// is never read under the real name.
			File tmp = new File(mCacheDir, file.getName() + ".tmp");
			DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
			try {
				out.writeLong(expiry);
				out.write(data);
			} finally {
				out.close();
			}
			if (file.exists()) {
				// File.renameTo does not reliably replace an existing file, so the old entry is
				// deleted first.
				file.delete();
			}
			if (!tmp.renameTo(file)) {
				tmp.delete();
				// The old entry is already deleted here, so a failed rename leaves the key with no
				// value.
				throw new IOException("cannot write " + file);
			}
		}
	}

	private byte[] read(String key) {
		synchronized (this) {
			File file = fileOf(key);
			// Fewer than 8 bytes cannot even hold the expiry long.
			if (!file.exists() || file.length() < 8)
				return null;
			DataInputStream in = null;
			boolean expired = false;
			try {
				in = new DataInputStream(new FileInputStream(file));
				long expiry = in.readLong();
				// 0 means the entry never expires.
				if (expiry != 0 && System.currentTimeMillis() > expiry) {
					expired = true;
					return null;
				}
				// Everything after the 8-byte expiry header is the value.
				byte[] data = new byte[(int) (file.length() - 8)];
				in.readFully(data);
				return data;
			} catch (IOException e) {
				return null;
			} finally {
				closeQuietly(in);
				// Deleted only in finally, after the stream is closed.
				if (expired) {
					file.delete();
				}
			}
		}
	}

	private File fileOf(String key) {
		// String.valueOf maps a null key to "null", so both share one file.
		return new File(mCacheDir, Md5Factory.encryption(String.valueOf(key)));
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
