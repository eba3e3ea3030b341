/*
 * Checks that UserContext keeps a logged-in user across a simulated process restart, and that
 * logout clears the login and per-user state. restartProcess wipes the in-memory user, token and
 * expiry and then calls UserContext.init, so anything present afterwards must have come from
 * storage. Each test saves a user, sets per-user values in SharedPrefs, AppState and
 * ErrorInfoManager, and logs out. It then checks those values and restarts once more, to show the
 * logout was persisted as well.
 */
package com.evsania.hcreditshort.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evsania.hcreditshort.helper.ErrorInfoManager;
import com.evsania.hcreditshort.model.ErrorInfo;
import com.evsania.hcreditshort.model.UserInfo;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.utils.AppState;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserContextTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        restartProcess();
    }

    /** What a new process sees: nothing in memory, only the saved file. */
    private void restartProcess() throws Exception {
        // currentUser is reset through reflection, while token and tokenExpire are assigned
        // directly. All three must be cleared before init, or a user seen after the restart could
        // have come from memory rather than from the saved data.
        Field field = UserContext.class.getDeclaredField("currentUser");
        field.setAccessible(true);
        field.set(null, null);
        UserContext.token = null;
        UserContext.tokenExpire = 0;
        UserContext.init(app);
    }

    private static UserInfo user(String mobile) {
        return new UserInfo.UserInfoBuilder().accountId("10001").mobile(mobile).token("tok-1")
                .tokenExpire(1234L).cashPassFlag(1).headImgThumbnailUrl("http://host/file/7").build();
    }

    @Test
    public void savedUserIsRestoredAfterRestartAndClearedByLogout() throws Exception {
        UserContext.saveUser(user("13800000001"));
        assertEquals("tok-1", UserContext.token);
        assertEquals(1, SharedPrefs.getInt("cashpass_flag"));
        assertEquals("http://host/file/7", SharedPrefs.getString("user_icon_url"));

        restartProcess();
        assertTrue(UserContext.isLoggedIn());
        assertEquals("13800000001", UserContext.getCurrentUser().getMobile());
        assertEquals("tok-1", UserContext.token);
        assertEquals(1234L, UserContext.tokenExpire);

        // These values are set just before logout so the checks after it show what logout resets:
        // home_status goes back to 1, id_card_finish to false and the upload state to null, and
        // the error info under key 2 is removed.
        SharedPrefs.put("home_status", 6);
        SharedPrefs.put("id_card_finish", true);
        AppState.uploadState = new AppState.UploadState();
        AppState.uploadState.isRunning = true;
        ErrorInfoManager.getInstance().put(2, new ErrorInfo());
        UserContext.logout();

        assertFalse(UserContext.isLoggedIn());
        assertNull(UserContext.token);
        // The last mobile number stays in login_mobile after logout, unlike the user and the
        // token.
        assertEquals("13800000001", SharedPrefs.getString("login_mobile"));
        assertEquals(1, SharedPrefs.getInt("home_status"));
        assertFalse(SharedPrefs.getBoolean("id_card_finish"));
        assertNull(AppState.uploadState);
        assertNull(ErrorInfoManager.getInstance().getErrorInfo(2));
        restartProcess();
        assertFalse(UserContext.isLoggedIn());
    }

    @Test
    public void logoutOfUserWithoutMobileClearsTheUserToo() throws Exception {
        // An empty mobile must not stop logout from clearing the user, the token and home_status,
        // even after a restart.
        UserContext.saveUser(user(""));
        SharedPrefs.put("home_status", 6);
        UserContext.logout();

        assertFalse(UserContext.isLoggedIn());
        assertNull(UserContext.token);
        assertEquals(1, SharedPrefs.getInt("home_status"));
        restartProcess();
        assertFalse(UserContext.isLoggedIn());
    }
}
