/*
 * Hosts a single fragment chosen by the "FRAGMNET_TYPE" extra (2 when absent). The fragment is
 * built by ActivityNavigator and put into R.id.container on create, and the content and message
 * hooks do nothing.
 */
package com.evsania.hcreditshort.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.utils.ActivityNavigator;

/**
 * 消息类型的activity
 */
public class MessageActivity extends BasicFragmentActivity {
    private int fragmentType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        fragmentType = getIntent().getIntExtra("FRAGMNET_TYPE", 2);

        Fragment fragment = ActivityNavigator.createFragment(fragmentType);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace rather than add, so the container holds only this fragment.
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

    @Override
    protected void initContent() {
    }

    @Override
    protected void handleMessage(Message msg) {
    }
}
