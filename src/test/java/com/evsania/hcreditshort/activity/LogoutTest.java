/*
 * Checks the two ways to log out, from the security screen and from the Me tab, starting from a
 * registered user on the Me tab. Each path confirms the same dialog, waits until UserContext
 * reports logged out, and then checks that the home card is back to its logged-out form. The
 * security-screen path also checks that the screen finishes, that login opens with its origin, and
 * that the old token no longer works on the server.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.tab.HomeFragment;
import com.evsania.hcreditshort.activity.fragment.tab.MeFragment;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.net.UserContext;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LogoutTest extends ServerTestBase {

    /**
     * Set in setup to the MainActivity that openMeTab returns; tab() and the home-card checks read
     * from it.
     */
    private MainActivity main;

    @Before
    public void loggedInOnTheMeTab() throws Exception {
        registerUser("13200000001", "secret1");
        main = openMeTab();
    }

    private Fragment tab() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_home);
    }

    /** Confirms the logout dialog and waits out the two seconds before the user is cleared. */
    private void confirmLogout(View screen, int button) {
        click(screen, button);
        // The right button of the dialog confirms. waitFor then polls until the delayed clear has
        // run.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.view_confirm_right);
        waitFor(() -> !UserContext.isLoggedIn());
    }

    /** The home tab shows the logged-out card again: its button leads to register (this user registered outside the screens). */
    private void homeCardIsLoggedOut() {
        click(main.getWindow().getDecorView(), R.id.rl_home);
        waitFor(() -> tab() instanceof HomeFragment && tab().getView() != null);
        click(main.getWindow().getDecorView(), R.id.tv_go_borrow);
        assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutFromSafeSettingsOpensLogin() {
        click(main.getWindow().getDecorView(), R.id.me_fragment_safe);
        SecurityActivity safe = nextActivity(SecurityActivity.class);
        // The token is kept before logout so it can be sent again afterwards.
        String token = UserContext.token;
        confirmLogout(safe.getWindow().getDecorView(), R.id.tv_safe_fragment_login_out);
        LoginActivity login = nextActivity(LoginActivity.class);
        // An extra of 2 records that login was opened from the security screen; safe must also be
        // finishing.
        assertEquals(2, login.getIntent().getIntExtra("from", 0));
        assertTrue(safe.isFinishing());
        homeCardIsLoggedOut();
        // The server has dropped the session too
        UserContext.token = token;
        account.requestUserInfo();
        await(1000006);
    }

    @Test
    public void logoutFromTheMeTabShowsItLoggedOut() {
        confirmLogout(main.getWindow().getDecorView(), R.id.tv_me_activity_login_out);
        // The Me tab itself switches to its login prompt.
        assertTrue(tab().getView().findViewById(R.id.tv_me_login).isShown());
        homeCardIsLoggedOut();
    }
}
