/*
 * Single-method callback type. onRetry takes no arguments and returns nothing, so an implementer
 * keeps any state it needs itself.
 */
package com.evsania.hcreditshort.helper;

/**
 * 权限说明弹框的"重试"回调
 */
public interface PermissionCallback {

    void onRetry();
}
