/*
 * Drives AccountService and MessageService against the local lender server that ServerTestBase
 * starts, one account flow per test. Each test calls a service method, which answers
 * asynchronously on the EventBus, then awaits the reply under its message code and checks the
 * server's retcode or the data it carries. Most tests first register a fresh mobile number through
 * registerUser, which sets the session token and current user. Each test uses its own number.
 */
package com.evsania.hcreditshort.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.api.system.data.UserMsgResult;
import com.evsania.hcreditshort.business.message.MessageService;
import com.evsania.hcreditshort.dao.BankRecord;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.utils.ParseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;

public class AccountServiceTest extends ServerTestBase {

    @Test
    public void initLoadsTheServersListsAndAddresses() {
        // Points the API base at a loopback address other than the stub server's. The last
        // assertion only passes if the init reply itself replaces the base URL with the server's.
        ApiUrls.getInstance().setBaseUrl("http://127.0.0.1:9/api");
        account.requestInitData(null, null, null, null, null);
        // The init reply is posted under this code. The bank table it fills is then read back from
        // the local database.
        assertEquals(200, retcode(268435473));
        assertTrue(BankRecord.count(BankRecord.class) > 0);
        assertEquals(server.baseUrl() + "/api/credit/queryMainStatus", ApiUrls.getInstance().getMainStatusUrl());
    }

    @Test
    public void registrationChecksImageCodeSmsCodeAndFreeMobile() throws Exception {
        account.verifyImageCode("13700000001", "zzzz");
        assertEquals(1000009, retcode(536870937));
        account.sendSmsCode("13700000001", 1);
        assertEquals(200, retcode(268435562));
        // Picks whichever of "000000" and "111111" differs from the code actually sent, so
        // registration is tried with a wrong SMS code. For example, if the server sent 000000,
        // then 111111 is used, and the reply must not be 200.
        account.register("13700000001", "secret1", "000000".equals(server.lastSmsCode("13700000001", 1)) ? "111111" : "000000", "d");
        assertTrue(retcode(536870921) != 200);

        registerUser("13700000002", "secret1");
        assertTrue(UserContext.isLoggedIn());
        assertNotNull(UserContext.token);
        account.checkMobile("13700000002", 1);
        // Once the number is registered, checking it as free again yields 1100002 instead of 200.
        assertEquals(1100002, retcode(268435480));
    }

    @Test
    public void loginByPasswordAndByCode() throws Exception {
        registerUser("13700000003", "secret1");
        // Logged out so that the password logins below start without a session.
        UserContext.logout();
        account.login("13700000003", "wrong1", 1, "d");
        // Both login replies come under the same code. await removes each message it returns, so
        // the second await gets the newer reply.
        DynaCommonResult wrong = (DynaCommonResult) await(536870913);
        assertEquals(1100003, wrong.retcode);
        assertTrue(wrong.msg.length() > 0);

        account.login("13700000003", "secret1", 1, "d");
        DynaCommonResult ok = (DynaCommonResult) await(536870913);
        assertEquals(200, ok.retcode);
        // parseUserInfo stores the user from the reply, which is what makes getCurrentUser return
        // this mobile.
        ParseUtils.parseUserInfo(ok);
        assertEquals("13700000003", UserContext.getCurrentUser().getMobile());

        account.sendSmsCode("13700000003", 2);
        // SMS codes of type 2 and up are answered under a different message code than
        // registration's type 1.
        assertEquals(200, retcode(268435462));
        account.login("13700000003", server.lastSmsCode("13700000003", 2), 2, "d");
        assertEquals(200, retcode(536870913));
    }

    @Test
    public void expiredSmsCodeIsRefused() throws Exception {
        registerUser("13700000004", "secret1");
        account.sendSmsCode("13700000004", 2);
        assertEquals(200, retcode(268435462));
        // The server's clock moves on six minutes (6 × 60 × 1000 = 360000 ms) before the code is
        // used, and the server then refuses it with 1100004.
        server.advanceClock(6 * 60 * 1000);
        account.login("13700000004", server.lastSmsCode("13700000004", 2), 2, "d");
        assertEquals(1100004, retcode(536870913));
    }

    @Test
    public void userInfoAndPasswordsStandOnTheServer() throws Exception {
        registerUser("13700000005", "secret1");
        account.requestUserInfo();
        ResultItem user = (ResultItem) ((DynaCommonResult) await(536870939)).data.get("data");
        assertEquals("13700000005", user.getString("mobile"));

        account.sendSmsCode("13700000005", 4);
        assertEquals(200, retcode(268435462));
        // A type 4 code serves the reset while logged in. After the logout below, a type 3 code
        // serves recovery.
        account.resetPassword("13700000005", "secret2", server.lastSmsCode("13700000005", 4), "");
        assertEquals(200, retcode(536870915));

        UserContext.logout();
        account.sendSmsCode("13700000005", 3);
        assertEquals(200, retcode(268435462));
        account.recoverPassword("13700000005", "secret3", server.lastSmsCode("13700000005", 3), 0, "");
        assertEquals(200, retcode(536870917));
        account.login("13700000005", "secret2", 1, "d");
        // The password set by the reset no longer works after recovery. It is refused with the
        // same code as a wrong password.
        assertEquals(1100003, retcode(536870913));
        account.login("13700000005", "secret3", 1, "d");
        assertEquals(200, retcode(536870913));
    }

    @Test
    public void uploadReportsProgressAndTheStoredFile() throws Exception {
        registerUser("13700000006", "secret1");
        File photo = new File(app.getCacheDir(), "head.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // 20000 zero bytes, so the progress report's total size can be checked against the exact
        // file length.
        out.write(new byte[20000]);
        out.close();
        account.uploadFiles(Collections.singletonList(photo), 1, 4);
        // The progress message is awaited before the final one. await leaves other messages in the
        // list, so the upload result is not lost if it arrived first.
        DynaCommonResult progress = (DynaCommonResult) await(268435466);
        assertEquals(20000, progress.progress.totalSize);
        ResultItem file = (ResultItem) ((DynaCommonResult) await(268435464)).data.get("data");
        account.updateHeadImage(file.getString("id"));
        assertEquals(200, retcode(536870923));
        account.requestUserInfo();
        ResultItem user = (ResultItem) ((DynaCommonResult) await(536870939)).data.get("data");
        // The new head image shows up in the profile as the stored file's URL.
        assertEquals(file.getString("url"), user.getString("headimgthumbnailurl"));
    }

    @Test
    public void messagesArePagedFromTheServer() throws Exception {
        registerUser("13700000007", "secret1");
        ServiceManager.getService(MessageService.class).loadMessages("", 0, 15);
        UserMsgResult messages = (UserMsgResult) await(-1879048189);
        assertEquals(200, messages.retcode);
        // Page 0 of size 15 holds one message for the fresh user, and page 1 holds none.
        assertEquals(1, messages.msgList.size());
        ServiceManager.getService(MessageService.class).loadMessages("", 1, 15);
        assertEquals(0, ((UserMsgResult) await(-1879048189)).msgList.size());
    }

    @Test
    public void errorPathsPostTheirCodes() throws Exception {
        account.requestUserInfo();
        // Without a token the request is answered under this code. Only its arrival is checked.
        await(268435459);

        // The server does not know this made-up token. The reply comes under 1000006, and its
        // retcode is also 1000006.
        UserContext.token = "0123456789abcdef0123456789abcdef";
        account.requestUserInfo();
        assertEquals(1000006, ((DynaCommonResult) await(1000006)).retcode);
        // Cleared so that the logins below are sent without the bad token.
        UserContext.token = null;

        server.stop();
        account.login("13700000008", "secret1", 1, "d");
        // With the server stopped, the login fails on the network and posts this code instead of
        // the login reply.
        await(536870914);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, the login posts 1000007.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        account.login("13700000008", "secret1", 1, "d");
        await(1000007);
    }
}
