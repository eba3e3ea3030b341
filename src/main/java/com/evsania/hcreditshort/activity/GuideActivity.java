/*
 * Shows a one-page introduction pager with a dot indicator and goes to MainActivity when the skip
 * control is tapped. Leaving stores KEY_SHOW_GUIDER as true. InitActivity reads this flag to send
 * later launches straight to the main screen.
 */
package com.evsania.hcreditshort.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.adapter.GuideAdapter;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.DotGroup;

public class GuideActivity extends BasicActivity implements View.OnClickListener {

    private DotGroup dotGroup;
    private ViewPager viewPager;
    private GuideAdapter adapter;

    private void initViews() {
        // Any failure while building the pager is printed and swallowed, so the screen stays open,
        // perhaps without a working pager, instead of crashing.
        try {
            dotGroup = (DotGroup) findViewById(R.id.guide_dot_group);
            findViewById(R.id.guide_skip).setOnClickListener(this);
            dotGroup.setTag("guide");
            viewPager = (ViewPager) findViewById(R.id.guide_view_pager);
            // There is one guide image, so the dot group is given a count of one with the first
            // dot selected.
            int[] guideIDs = new int[1];
            guideIDs[0] = R.mipmap.guide;
            dotGroup.setDotCount(guideIDs.length);
            dotGroup.setCurrentDot(0);
            adapter = new GuideAdapter(GuideActivity.this, viewPager, dotGroup, guideIDs);
            viewPager.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void goToMain() {
        // The flag is written before MainActivity starts. finish removes this screen so Back does
        // not return to the guide.
        SharedPrefs.put("KEY_SHOW_GUIDER", true);
        startActivity(new Intent(GuideActivity.this, MainActivity.class));
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.guide_skip) {
            StatisticsUtils.addRecord("E00035",null);
            goToMain();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.trackEvent("P00002");
        setContentView(R.layout.activity_guide);
        initViews();
    }

}
