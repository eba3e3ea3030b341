/*
 * Adds one hook, initContent, called at the very end of onCreate, after the base has run
 * initServices and initListeners.
 */
package com.evsania.hcreditshort.activity;

import android.os.Bundle;

/**
 * Base for activities that host fragments. initContent runs after the services are set up.
 */
public class BasicFragmentActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent();
    }

    protected void initContent() {
    }
}
