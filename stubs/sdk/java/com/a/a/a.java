// Stand-in for a status-bar tint helper library (com.a.a.a); this is not that library's code.
package com.a.a;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Puts a coloured view behind a translucent status bar (and navigation bar) of the activity's
 * window. The views are added only when the window has the matching translucent flag.
 * a(boolean) shows the status tint, b(boolean) the navigation tint, a(int) sets their colour.
 */
public class a {

    private View statusView;
    private View navigationView;

    public a(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int flags = activity.getWindow().getAttributes().flags;
        if ((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
            statusView = addTintView(activity, decor, barHeight(activity, "status_bar_height"), Gravity.TOP);
        }
        if ((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0) {
            navigationView = addTintView(activity, decor, barHeight(activity, "navigation_bar_height"), Gravity.BOTTOM);
        }
    }

    private static int barHeight(Activity activity, String name) {
        Resources res = activity.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    private static View addTintView(Activity activity, ViewGroup decor, int height, int gravity) {
        View view = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.gravity = gravity;
        view.setLayoutParams(params);
        view.setBackgroundColor(0x99000000);
        view.setVisibility(View.GONE);
        decor.addView(view);
        return view;
    }

    public void a(boolean enabled) {
        if (statusView != null) {
            statusView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void b(boolean enabled) {
        if (navigationView != null) {
            navigationView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void a(int color) {
        if (statusView != null) {
            statusView.setBackgroundColor(color);
        }
        if (navigationView != null) {
            navigationView.setBackgroundColor(color);
        }
    }
}
