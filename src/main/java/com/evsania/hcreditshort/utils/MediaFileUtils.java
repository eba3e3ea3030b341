/*
 * Names a new JPEG path from the current time down to the millisecond, preferring the DCIM
 * directory and falling back to the cache directory.
 */
package com.evsania.hcreditshort.utils;

import com.evsania.hcreditshort.net.AppConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaFileUtils {

    /**
     * 在相册目录(不可用时用缓存目录)下新建一个 jpg 文件,失败返回 null
     */
    public static File createImageFile() {
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        for (String dir : new String[]{AppConstants.StoragePaths.dcimDir, AppConstants.StoragePaths.cacheDir}) {
            File folder = new File(dir);
            // Only the folder is created, not the file, so the caller writes it. The method
            // returns null only when neither folder exists and neither can be made.
            if (folder.isDirectory() || folder.mkdirs()) {
                return new File(folder, name);
            }
        }
        return null;
    }
}
