/*
 * Hosts one BasicFragment chosen by the "FRAGMNET_TYPE" extra (7 when absent), puts it into
 * R.id.container on create and hands the back key to it.
 */
package com.evsania.hcreditshort.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.BasicFragment;
import com.evsania.hcreditshort.utils.ActivityNavigator;

/**
 * 订单的Activity
 */
public class OrderActivity extends BasicFragmentActivity {
    private int fragmentType;
    private BasicFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        fragmentType = getIntent().getIntExtra("FRAGMNET_TYPE", 7);
        // Kept in a field so onBackPressed can forward to the same instance.
        fragment = (BasicFragment) ActivityNavigator.createFragment(fragmentType);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

    /**
     * Back goes entirely to the fragment, and super is not called, so the activity closes only if
     * the fragment closes it.
     */
    @Override
    public void onBackPressed() {
        fragment.onBackPressed();
    }
}
