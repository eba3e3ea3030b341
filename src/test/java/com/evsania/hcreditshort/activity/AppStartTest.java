/*
 * Drives app start-up in Robolectric through five cases: a first start via InitActivity and the
 * guide, a later start with the countdown skip, a refused permission, the main tabs while logged
 * out, and back-to-exit. Server access and helpers such as nextActivity, waitFor and shown come
 * from ServerTestBase.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.tab.HomeFragment;
import com.evsania.hcreditshort.activity.fragment.tab.LimitFragment;
import com.evsania.hcreditshort.activity.fragment.tab.MeFragment;
import com.evsania.hcreditshort.activity.fragment.tab.OpenBoxFragment;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.dao.CashPurposeRecord;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.utils.AreaBankLookup;
import com.evsania.hcreditshort.view.ConfirmDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AppStartTest extends ServerTestBase {

    /**
     * The two permissions InitActivity asks for; granting both lets start-up continue without a
     * prompt.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    @Test
    public void firstStartLoadsInitDataAndOpensGuideThenMain() {
        shadowOf((Application) app).grantPermissions(PERMISSIONS);
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        // With KEY_SHOW_GUIDER unset, the first start goes to the guide and finishes InitActivity.
        GuideActivity guide = nextActivity(GuideActivity.class);
        assertTrue(init.isFinishing());
        // These lookups show that the init data was stored during start-up: area codes, bank codes
        // and cash purposes.
        assertEquals("天河区", AreaBankLookup.getAreaName("440106"));
        assertEquals("ICBC", AreaBankLookup.getBankCode("工商银行"));
        assertTrue(CashPurposeRecord.count(CashPurposeRecord.class) > 0);

        guide.findViewById(R.id.guide_skip).performClick();
        nextActivity(MainActivity.class);
        // Skipping the guide records it as seen, which sends later starts straight to the main
        // screen.
        assertTrue(SharedPrefs.getBoolean("KEY_SHOW_GUIDER"));
    }

    @Test
    public void laterStartCountsDownToMainAndSkipOpensItAtOnce() {
        // The guide counts as already seen, so start-up goes to MainActivity.
        SharedPrefs.put("KEY_SHOW_GUIDER", true);
        shadowOf((Application) app).grantPermissions(PERMISSIONS);
        Robolectric.buildActivity(InitActivity.class).setup();
        nextActivity(MainActivity.class);

        InitActivity again = Robolectric.buildActivity(InitActivity.class).setup().get();
        // The skip circle cuts the countdown short, and idling the looper lets the resulting
        // activity start happen.
        again.findViewById(R.id.skip_round_bar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionIsExplainedAndTheAppStartsOnceGiven() {
        ActivityController<InitActivity> controller = Robolectric.buildActivity(InitActivity.class).setup();
        InitActivity init = controller.get();
        // No permissions were granted, so InitActivity asks for them with request code 33333; the
        // test then answers with both denied.
        assertEquals(33333, shadowOf(init).getLastRequestedPermission().requestCode);
        init.onRequestPermissionsResult(33333, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog must explain why storage access is needed, and its right button must open
        // this app's settings page.
        assertTrue(shown(dialog.getWindow().getDecorView()).contains(init.getString(R.string.permission_storage_dialog)));
        dialog.findViewById(R.id.view_confirm_right).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf((Application) app).getNextStartedActivity().getAction());

        shadowOf((Application) app).grantPermissions(PERMISSIONS);
        // Pausing and resuming, as when the user returns from settings, makes InitActivity check
        // again, close the dialog and go on to the guide.
        controller.pause().resume();
        assertFalse(dialog.isShowing());
        nextActivity(GuideActivity.class);
    }

    @Test
    public void mainScreenShowsEachTabAndTheLoggedOutHomeCard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab fragment may not be in place at once, so each switch is awaited rather than
        // checked right away.
        waitFor(() -> home(main) != null);
        assertTrue(home(main) instanceof HomeFragment);
        assertTrue(shown(main).contains(main.getString(R.string.home_title_new)));

        main.findViewById(R.id.rl_open_box).performClick();
        waitFor(() -> home(main) instanceof OpenBoxFragment);
        main.findViewById(R.id.rl_limit).performClick();
        waitFor(() -> home(main) instanceof LimitFragment);
        main.findViewById(R.id.rl_my).performClick();
        waitFor(() -> home(main) instanceof MeFragment);
        main.findViewById(R.id.rl_home).performClick();
        waitFor(() -> home(main) instanceof HomeFragment);
        // While logged out, the borrow button on the home card leads to registration.
        main.findViewById(R.id.tv_go_borrow).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first back press leaves the activity running, and the second, sent right after,
        // finishes it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    private static Fragment home(MainActivity main) {
        // The fragment currently in frame_home, or null before one is added.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_home);
    }
}
