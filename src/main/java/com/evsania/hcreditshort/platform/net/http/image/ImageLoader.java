package com.evsania.hcreditshort.platform.net.http.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.evsania.hcreditshort.platform.util.ListUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews: the placeholder is shown first, the image is fetched or decoded
 * in the background and set on the main thread, and the error image is shown on failure.
 * Network images are kept in a small memory cache.
 */
public class ImageLoader {

    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_SIZE = 1280;

    private static ImageLoader instance;

    private final LruCache<String, Bitmap> cache;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The last source asked for each view (main thread only), so a late result for an older
    // request does not overwrite a newer one.
    private final Map<ImageView, String> targets = new WeakHashMap<ImageView, String>();

    private ImageLoader() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void display(Context context, String url, ImageView imageView) {
        loadNetImage(context, url, imageView, 0, 0);
    }

    public void loadNetImage(Context context, String url, ImageView imageView, int placeholderRes, int errorRes) {
        request(url, false, imageView, placeholderRes, errorRes);
    }

    public void loadLocalImage(Context context, String path, ImageView imageView, int placeholderRes, int errorRes) {
        request(path, true, imageView, placeholderRes, errorRes);
    }

    private void request(final String source, final boolean local, final ImageView imageView,
                         int placeholderRes, final int errorRes) {
        if (imageView == null) {
            return;
        }
        if (source == null || source.length() == 0) {
            targets.remove(imageView);
            setResource(imageView, errorRes != 0 ? errorRes : placeholderRes);
            return;
        }
        Bitmap cached = local ? null : cache.get(source);
        if (cached != null) {
            targets.remove(imageView);
            imageView.setImageBitmap(cached);
            return;
        }
        setResource(imageView, placeholderRes);
        targets.put(imageView, source);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = local ? decodeFile(source) : fetch(source);
                if (bitmap != null && !local) {
                    cache.put(source, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!source.equals(targets.get(imageView))) {
                            return;
                        }
                        targets.remove(imageView);
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        } else {
                            setResource(imageView, errorRes);
                        }
                    }
                });
            }
        });
    }

    private static void setResource(ImageView imageView, int res) {
        if (res != 0) {
            imageView.setImageResource(res);
        }
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            byte[] data = out.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = sampleSize(options);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            return null;
        } finally {
            ListUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Bitmap decodeFile(String path) {
        if (!new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    // Halves the size until the longer side fits MAX_SIZE, so camera photos do not exhaust memory.
    private static int sampleSize(BitmapFactory.Options options) {
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIZE) {
            sample *= 2;
        }
        return sample;
    }
}
