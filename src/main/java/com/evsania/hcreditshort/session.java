/*
 * A singleton that installs a limit listener on StatisticsUtils once init runs. When the listener
 * is called, it sends exactly 20 recent records through the DataUploader and clears them on
 * success. The volatile uploading flag keeps at most one batch in flight. A failure only resets
 * the flag, so the rows stay stored for the next limit call.
 */
package com.evsania.hcreditshort;

import android.content.Context;

import com.evsania.hcreditshort.business.upload.DataUploader;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.utils.StatisticsUtils;

import org.json.JSONArray;

/**
 * 应用会话: 统计记录满 20 条时上传
 */
public final class session {

    private static final session instance = new session();
    /** One upload at a time: its success clears the first 20 rows, which are the ones it sent. */
    private volatile boolean uploading;

    public static session getInstance() {
        return instance;
    }

    public void init(Context context) {
        StatisticsUtils.listener = new StatisticsUtils.OnLimitReachedListener() {
            @Override
            public void onLimitReached() {
                // Fetched here: the Application registers its services after calling init.
                DataUploader uploader = ServiceManager.getService(DataUploader.class);
                // A call that arrives while a batch is in flight returns at once; its rows stay
                // stored and are not lost.
                if (uploader == null || uploading) {
                    return;
                }
                // The count that called this may predate a clear: send only a whole batch of 20.
                JSONArray records = StatisticsUtils.getRecentRecords();
                if (records.length() == 20) {
                    uploading = true;
                    uploader.uploadStatistics(records, new Runnable() {
                        @Override
                        public void run() {
                            StatisticsUtils.clearRecords();
                            uploading = false;
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            uploading = false;
                        }
                    });
                }
            }
        };
    }
}
