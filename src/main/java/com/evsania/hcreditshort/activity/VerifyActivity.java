/*
 * Hosts a single fragment, built by ActivityNavigator.createFragment from the "FRAGMNET_TYPE"
 * extra (9 when absent), in R.id.container and forwards activity results to it. Back presses and
 * permission results get the default activity handling.
 */
package com.evsania.hcreditshort.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.utils.ActivityNavigator;

public class VerifyActivity extends BasicFragmentActivity
{
    Fragment fragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Assumes onCreate has set fragment; results are passed on after the activity's own
        // handling.
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify);

        fragment = ActivityNavigator.createFragment(getIntent().getIntExtra("FRAGMNET_TYPE",9));

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }
}
