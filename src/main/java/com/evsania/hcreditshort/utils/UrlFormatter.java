/*
 * Appends the session token as a query parameter, and leaves the address unchanged when no one is
 * logged in or no token is held.
 */
package com.evsania.hcreditshort.utils;

import com.evsania.hcreditshort.net.UserContext;

/**
 * 给 H5 地址带上登录 token
 */
public class UrlFormatter {

    public static String format(String url) {
        // No address: nothing to add the token to, so callers see it empty
        if (url == null || url.isEmpty()) {
            return "";
        }
        if (!UserContext.isLoggedIn() || UserContext.token == null) {
            return url;
        }
        // An existing '?' means a query is already present, so the token is joined with '&'
        // instead.
        return url + (url.contains("?") ? "&" : "?") + "token=" + UserContext.token;
    }
}
