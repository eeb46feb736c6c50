package com.xq.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Image helpers for the plugin: download, scale and save.
 */
public class Util {

    private static final String TAG = "=======Util======";

    /**
     * Downloads and decodes the image at url; size > 0 scales it so its longer side is at most size.
     */
    public static Bitmap getBitmap(Context context, String url, int size) {
        try (InputStream in = new URL(url).openStream()) {
            Bitmap bmp = BitmapFactory.decodeStream(in);
            return size > 0 ? scaleBitmap(bmp, size) : bmp;
        } catch (IOException e) {
            Log.e(TAG, url, e);
            return null;
        }
    }

    /**
     * A copy of bmp whose longer side is at most max pixels, shape kept.
     */
    public static Bitmap scaleBitmap(Bitmap bmp, int max) {
        float scale = Math.min(1f, (float) max / Math.max(bmp.getWidth(), bmp.getHeight()));
        return Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
    }

    /**
     * Downloads url into the external cache folder, once per url, so that other apps can read it.
     */
    public static File downloadAndCacheFile(Context context, String url) {
        File file = new File(context.getExternalCacheDir(), Integer.toHexString(url.hashCode()));
        if (!file.exists()) {
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                Log.e(TAG, url, e);
                file.delete();
                return null;
            }
        }
        return file;
    }

    /**
     * Saves bmp as name.jpg in the shared pictures folder and has the media scanner add it.
     */
    public static void saveBmp2Gallery(Context context, Bitmap bmp, String name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, file.toString(), e);
            return;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
