/*
 * closeLoading just switches to the content layer through showContent; showLoading adds nothing to
 * the base behaviour.
 */
package com.evsania.hcreditshort.activity;

/**
 * The in-app web page (extras url, title, from, tag, refresh). WebUrlHandler drives its loading
 * layers through showLoading, closeLoading and showError.
 */
public class WebActivity extends ShadowStatesBarWebActivity {

    @Override
    public void showLoading() {
        super.showLoading();
    }

    public void closeLoading() {
        showContent();
    }
}
