/*
 * Pages through a fixed array of image resources, inflating one page per entry, and keeps a
 * DotGroup in step with the pager. The page-change listener is added in the constructor to the
 * pager passed in, not to whichever pager this adapter is later set on. Pages are created and
 * removed on demand by the pager through instantiateItem and destroyItem.
 */
package com.evsania.hcreditshort.activity.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.view.DotGroup;

/**
 * 引导页: 每页一张图, 翻页时移动圆点
 */
public class GuideAdapter extends PagerAdapter {

    private final Context context;
    private final int[] imageRes;

    public GuideAdapter(Context context, ViewPager pager, final DotGroup dotGroup, int[] imageRes) {
        this.context = context;
        this.imageRes = imageRes;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The selected page index goes to the dots unchanged, so dot i matches
                // imageRes[i].
                dotGroup.setCurrentDot(position);
            }
        });
    }

    @Override
    public int getCount() {
        return imageRes.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough here.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.item_guide, container, false);
        ((ImageView) page.findViewById(R.id.item_guide_image)).setImageResource(imageRes[position]);
        // The adapter must add the page to the container itself, and destroyItem later removes
        // that same view object.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
