/*
 * Starts the app once in Robolectric with the server from ServerTestBase and prints what each
 * screen shows. It walks from init to the guide to the main screen, as a first launch does, and
 * asserts nothing.
 */
package com.evsania.hcreditshort;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.evsania.hcreditshort.activity.GuideActivity;
import com.evsania.hcreditshort.activity.InitActivity;
import com.evsania.hcreditshort.activity.MainActivity;
import com.evsania.hcreditshort.business.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README): runs the app in its host, Robolectric, against the stand-in server,
 * as a phone starts it from the launcher, and prints what each screen shows. Not a test.
 */
public class StartApp extends ServerTestBase {

    @Test
    public void start() {
        System.out.println("stand-in server: " + server.baseUrl());
        // Both permissions are granted up front, so InitActivity goes on instead of asking for
        // them.
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        System.out.println("InitActivity: " + shown(init));
        GuideActivity guide = nextActivity(GuideActivity.class);
        System.out.println("GuideActivity: " + shown(guide));
        // On a first start, skipping the guide is what opens the main screen.
        guide.findViewById(R.id.guide_skip).performClick();
        MainActivity main = nextActivity(MainActivity.class);
        // The main screen's text may not be in place at once, so this waits until shown returns
        // non-empty text before printing.
        waitFor(() -> shown(main).length() > 0);
        System.out.println("MainActivity: " + shown(main));
    }
}
