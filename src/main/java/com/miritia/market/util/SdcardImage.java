/*
 * Writes a drawable resource out as a JPEG so that it can be shared by file path. It uses a fixed
 * file name on external storage when that is mounted, or in the app's private files directory
 * otherwise.
 */
package com.miritia.market.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class SdcardImage {
    /**
     * Returns the path of a JPEG copy of resid, or null if it cannot be written.
     */
    public static String initImagePath(Context context, Resources resources,
                                       int resid) {
        try {
            String SHARE_IMAGE = "";

            // Both the mounted state and the directory's existence must hold, or the private
            // directory is used.
            if (Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState())
                    && Environment.getExternalStorageDirectory().exists()) {

                SHARE_IMAGE = Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/pictrue2.jpg";
            } else {
                SHARE_IMAGE = context.getFilesDir().getAbsolutePath()
                        + "/pictrue2.jpg";
            }

            File file = new File(SHARE_IMAGE);

            // An existing file is returned as it is, so a later call with a different resid still
            // gets the first image.
            if (!file.exists()) {
                file.createNewFile();
                Bitmap pic = BitmapFactory.decodeResource(resources, resid);
                FileOutputStream fos = new FileOutputStream(file);
                boolean ok = false;
                try {
                    // A null decode or a failed compress counts as failure.
                    ok = pic != null && pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                } finally {
                    fos.close();
                    // Deleting the partial file lets the next call try again rather than return a
                    // broken image.
                    if (!ok) {
                        file.delete();
                    }
                }
                if (!ok) {
                    return null;
                }
            }

            return SHARE_IMAGE;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
}
