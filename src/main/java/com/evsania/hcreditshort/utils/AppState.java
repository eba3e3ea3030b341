/*
 * Plain static fields shared by screens and services within one process, with no locking. A new
 * process starts them again at null or false, so nothing held here outlives the process.
 */
package com.evsania.hcreditshort.utils;

import com.evsania.hcreditshort.model.FaceResult;
import com.evsania.hcreditshort.model.HomeStatusInfo;
import com.evsania.hcreditshort.model.NotifyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 进程内共享的页面状态
 */
public final class AppState {

    public static HomeStatusInfo homeStatus;
    public static HomeStatusInfo pendingHomeStatus;
    /**
     * Set by PushReceiveService when a push arrives while no screen is open, so that MainActivity
     * can act on it later.
     */
    public static NotifyInfo pendingNotify;

    public static boolean showAdOnHomeTab;
    public static boolean pendingOperationsAd;
    public static boolean operationsAdShown;
    public static boolean forceDialogShowing;
    public static boolean selectLimitTabOnResume;
    public static boolean jumpToHomeTab;
    public static boolean jumpToOpenBoxTab;
    public static boolean jumpToLimitTab;
    public static boolean loginDone;
    public static boolean resubmit;
    public static boolean reapplyMode;
    public static boolean skipBank;
    public static boolean bankInfoChanged;
    public static boolean cameraDialogShown;
    public static boolean frontCaptured;
    public static boolean backCaptured;
    public static boolean permissionTipShown;
    public static boolean isReady;
    public static boolean isSubmitted;
    public static boolean withdrawFailShown;

    public static ArrayList<Integer> archiveStatusList;
    public static String bankNumber;
    public static String pendingToken;
    public static FaceResult faceResult;
    public static List<Object> pendingItems;
    public static UploadState uploadState;

    /**
     * Held in uploadState, which stays null until some code assigns an instance to it.
     */
    public static class UploadState {
        public boolean isRunning;
        public String pendingPath;
    }
}
