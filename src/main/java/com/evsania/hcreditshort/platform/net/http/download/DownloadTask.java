package com.evsania.hcreditshort.platform.net.http.download;

import android.os.Handler;
import android.os.Looper;

import com.evsania.hcreditshort.platform.net.base.ProtocolType.ResponseEvent;
import com.evsania.hcreditshort.platform.net.base.ResponseInfo;
import com.evsania.hcreditshort.platform.net.base.ResponseListener;
import com.evsania.hcreditshort.platform.util.ListUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to a file on a background thread. The listener gets START, PROGRESS as the
 * bytes arrive, then SUCCESS or ERROR, on the main thread.
 */
public class DownloadTask {

    private static final int TIMEOUT_MS = 15000;

    private final String url;
    private final String filePath;
    private final ResponseListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DownloadTask(String url, String filePath, ResponseListener listener) {
        this.url = url;
        this.filePath = filePath;
        this.listener = listener;
    }

    public void start() {
        final ResponseInfo info = new ResponseInfo();
        info.url = url;
        info.filePath = filePath;
        notifyListener(ResponseEvent.START, info);
        new Thread(new Runnable() {
            @Override
            public void run() {
                notifyListener(download(info) ? ResponseEvent.SUCCESS : ResponseEvent.ERROR, info);
            }
        }).start();
    }

    private boolean download(ResponseInfo info) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            info.httpCode = connection.getResponseCode();
            if (info.httpCode != HttpURLConnection.HTTP_OK) {
                return false;
            }
            File file = new File(filePath);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            info.totalSize = connection.getContentLengthLong();
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                info.completeSize += count;
                notifyListener(ResponseEvent.PROGRESS, info);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            ListUtils.closeQuietly(in);
            ListUtils.closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void notifyListener(final ResponseEvent event, final ResponseInfo info) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(event, info);
            }
        });
    }
}
