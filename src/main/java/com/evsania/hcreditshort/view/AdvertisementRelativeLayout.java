/*
 * Shows the top home-page adverts, read from AdvertRecord rows with appplace 2, in a single
 * ImageView and cycles through them on the view's own message queue when there are several. reload
 * fills the list and shows the first image. resume starts the cycle and release stops it, so
 * owners pair these calls with page visibility. Each run advances the shared index and reposts
 * itself, and a click acts on whichever advert that index points at.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.dao.AdvertRecord;
import com.evsania.hcreditshort.platform.net.http.image.ImageLoader;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.NavigationUtils;

import java.util.List;

/**
 * 首页顶部广告(appplace 2),多张时轮播;没有广告时隐藏
 */
public class AdvertisementRelativeLayout extends RelativeLayout implements Runnable, View.OnClickListener {

    private static final long INTERVAL = 4000L;

    private ImageView imageView;
    private List<AdvertRecord> adverts;
    /**
     * Position of the advert currently on screen; run and onClick both read it, and reload resets
     * it to 0.
     */
    private int index;

    public AdvertisementRelativeLayout(Context context) {
        this(context, null);
    }

    public AdvertisementRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setOnClickListener(this);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * 重新读取广告并从第一张开始显示
     */
    public void reload() {
        adverts = AdvertRecord.find(AdvertRecord.class, "appplace = ?", "2");
        index = 0;
        setVisibility(adverts.isEmpty() ? GONE : VISIBLE);
        if (!adverts.isEmpty()) {
            ImageLoader.getInstance().display(getContext(), adverts.get(0).adverturl, imageView);
        }
    }

    /**
     * 页面可见时开始轮播
     */
    public void resume() {
        // The first resume loads the adverts itself, so reload need not be called beforehand.
        if (adverts == null) {
            reload();
        }
        // Clearing any pending post first keeps repeated resume calls from running two cycles at
        // once, which would halve the interval.
        removeCallbacks(this);
        if (adverts.size() > 1) {
            postDelayed(this, INTERVAL);
        }
    }

    public void release() {
        removeCallbacks(this);
    }

    @Override
    public void run() {
        // Wraps to the start: with 3 adverts, index 2 becomes (2 + 1) % 3 = 0.
        index = (index + 1) % adverts.size();
        ImageLoader.getInstance().display(getContext(), adverts.get(index).adverturl, imageView);
        postDelayed(this, INTERVAL);
    }

    /**
     * openmode 1 在应用内网页打开,3 交给浏览器
     */
    @Override
    public void onClick(View v) {
        if (adverts == null || adverts.isEmpty()) {
            return;
        }
        AdvertRecord advert = adverts.get(index);
        if (StringUtils.isEmpty(advert.opencontent)) {
            return;
        }
        if (advert.openmode == 1) {
            Bundle bundle = new Bundle();
            bundle.putString("url", advert.opencontent);
            NavigationUtils.startActivity(getContext(), WebActivity.class, bundle, false);
        } else if (advert.openmode == 3) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(advert.opencontent));
            // The view's context need not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }
}
