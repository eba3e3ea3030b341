package com.evsania.hcreditshort.utils;

import com.evsania.hcreditshort.net.UserContext;

/**
 * 给 H5 地址带上登录 token
 */
public class UrlFormatter {

    public static String format(String url) {
        if (url == null) {
            return "";
        }
        if (!UserContext.isLoggedIn() || UserContext.token == null) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "token=" + UserContext.token;
    }
}
