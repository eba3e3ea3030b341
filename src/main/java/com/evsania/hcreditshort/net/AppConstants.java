/*
 * Holds app-wide mutable static flags and counters, plus fixed external-storage paths under one
 * root folder.
 */
package com.evsania.hcreditshort.net;

import android.os.Environment;

/**
 * NOTE：项目常量
 */
public final class AppConstants {

    public static long sessionTime = 0L;

    public static int retryCount = 0;
    /**
     * 登录状态标志
     */
    public static boolean loggedIn = false;

    /**
     * 本地存储路径常量
     */
    public interface StoragePaths {
        /**
         * Interface fields are implicitly static and final, so these paths are computed once, when
         * StoragePaths is first used, from the storage directories the device reports at that
         * moment.
         */
        String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AcmeApp";
        String logFile = rootDir + "/log/AcmeApp.log";
        String tempDir = rootDir + "/temp/";
        String cacheDir = rootDir + "/cache/";
        String imageCacheDir = rootDir + "/cache/image/";
        String videoDir = cacheDir + "/video";
        String idCardDir = imageCacheDir + "/idcard/";
        String livingDir = imageCacheDir + "/living/";
        String downloadDir = rootDir + "/download/";
        String upgradeDir = rootDir + "/upgrade/";
        String dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    }
}
