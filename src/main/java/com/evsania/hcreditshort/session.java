package com.evsania.hcreditshort;

import android.content.Context;

import com.evsania.hcreditshort.business.upload.DataUploader;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.utils.StatisticsUtils;

/**
 * 应用会话: 统计记录满 20 条时上传
 */
public final class session {

    private static final session instance = new session();

    public static session getInstance() {
        return instance;
    }

    public void init(Context context) {
        StatisticsUtils.listener = new StatisticsUtils.OnLimitReachedListener() {
            @Override
            public void onLimitReached() {
                // Fetched here: the Application registers its services after calling init.
                DataUploader uploader = ServiceManager.getService(DataUploader.class);
                if (uploader != null) {
                    uploader.uploadStatistics(StatisticsUtils.getRecentRecords(), new Runnable() {
                        @Override
                        public void run() {
                            StatisticsUtils.clearRecords();
                        }
                    });
                }
            }
        };
    }
}
