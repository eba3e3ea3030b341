/*
 * Writes one Bitmap to a fixed target file as JPEG on the AsyncTask background thread, then passes
 * the file's absolute path to the listener on the main thread. doInBackground returns the path on
 * success and null on any failure. onPostExecute treats that null as the only signal to stay
 * silent, so a skipped or failed save gives no callback.
 */
package com.evsania.hcreditshort.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.evsania.hcreditshort.platform.util.ListUtils;
import com.evsania.hcreditshort.platform.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 后台把图片写成 JPEG 文件, 成功后回调文件路径
 */
public class BitmapSaveTask extends AsyncTask<Bitmap, Void, String> {

    private final File target;
    private final OnSavedListener listener;

    public BitmapSaveTask(Context context, File target, OnSavedListener listener) {
        this.target = target;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Bitmap... bitmaps) {
        // Only the first bitmap passed to execute is written; an empty call or a null first bitmap
        // returns null before any file is touched.
        if (bitmaps.length == 0 || bitmaps[0] == null) {
            return null;
        }
        File dir = target.getParentFile();
        // Missing parent folders are created first, because FileOutputStream cannot open a file in
        // a directory that does not exist.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
            // Quality is 90 on the 0 to 100 JPEG scale.
            bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return target.getAbsolutePath();
        } catch (IOException e) {
            Logger.error("BitmapSaveTask", "save failed: " + e.getMessage());
            return null;
        } finally {
            // Runs on both the success path and the IOException path.
            ListUtils.closeQuietly(out);
        }
    }

    @Override
    protected void onPostExecute(String path) {
        // The listener is told only of a written file.
        if (path != null && listener != null) {
            listener.onSaved(path);
        }
    }

    public interface OnSavedListener {
        void onSaved(String path);
    }
}
