package com.evsania.hcreditshort.platform.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Bitmap helpers.
 */
public class ImageUtil {

    /** Null when the file is missing or cannot be decoded. */
    public static Bitmap decodeFile(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}
