/*
 * Background thread that fetches a skin archive over HTTP and saves it as skin.zip in the root of
 * external storage. It then asks the SkinFactory singleton to start unzipping. The copy runs
 * through 8 KB buffered streams. Any IOException is printed and the unzip step is skipped.
 */
package com.miritia.market.skin;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadSkinThreadService extends Thread {
	Context context = null;
	private BufferedInputStream in;
	private BufferedOutputStream out;

	public DownloadSkinThreadService(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		String sdCardPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator;
		String urlDownload = "https://www.download.example/shouji/skin.zip";
		URL url;
		try {
			url = new URL(urlDownload);
			URLConnection con = url.openConnection();
			// Asks the server for the body without content coding, so the bytes saved are the
			// archive itself.
			con.setRequestProperty("Accept-Encoding", "identity");
			con.setDoInput(true);
			InputStream is = con.getInputStream();
			FileOutputStream os = new FileOutputStream(sdCardPath + "skin.zip");
			int size = 8192;
			byte[] buf = new byte[size];
			int len = -1;
			in = new BufferedInputStream(is, size);
			out = new BufferedOutputStream(os, size);

			// read returns -1 at end of stream, and each pass writes exactly len bytes, so a short
			// final read of 3000 of 8192 bytes adds no padding.
			while ((len = in.read(buf, 0, size)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
			// Reached only after the whole copy and flush, so this thread starts unzipping only
			// once the file is fully written.
			SkinFactory.getInstance(context).unZipSkinRes();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		super.run();
	}

}
