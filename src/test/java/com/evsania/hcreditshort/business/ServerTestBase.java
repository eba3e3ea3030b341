package com.evsania.hcreditshort.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.business.account.AccountServiceImpl;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.manager.BaseApplication;
import com.evsania.hcreditshort.platform.base.manager.EventBus;
import com.evsania.hcreditshort.utils.ParseUtils;
import com.orm.SugarContext;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.LenderServer;

/**
 * Starts the stand-in lender server on a free loopback port, points the app at it and collects what
 * the services post on the EventBus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public abstract class ServerTestBase {

    protected Context app;
    protected LenderServer server;
    protected AccountService account;
    private final List<Message> replies = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    };

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        SugarContext.init(app);
        UserContext.init(app);
        server = new LenderServer(0);
        server.setReviewDelayMillis(0);
        server.logRequests = false;
        server.start();
        ApiUrls.getInstance().setUserCenterUrl(server.baseUrl() + "/usercenter");
        ApiUrls.getInstance().setBaseUrl(server.baseUrl() + "/api");
        ApiUrls.getInstance().setFileUrl(server.baseUrl() + "/file");
        EventBus.getInstance().register(handler);
        account = new AccountServiceImpl(app);
    }

    @After
    public void stopServer() {
        EventBus.getInstance().unregister(handler);
        server.stop();
        UserContext.logout();
    }

    /** Idles the main looper until a message with this code arrives and returns its obj. */
    protected Object await(int what) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message message : replies) {
                if (message.what == what) {
                    replies.remove(message);
                    return message.obj;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        List<Integer> got = new ArrayList<>();
        for (Message message : replies) {
            got.add(message.what);
        }
        fail("no reply " + what + ", got " + got);
        return null;
    }

    protected int retcode(int what) {
        return ((DynaCommonResult) await(what)).retcode;
    }

    /** Register as RegisterActivity does: image code, SMS code, then register; the reply logs the user in. */
    protected void registerUser(String mobile, String password) throws Exception {
        account.checkMobile(mobile, 1);
        assertEquals(200, retcode(268435480));
        InputStream image = new URL(server.baseUrl() + "/usercenter/sys/getImagecode?username=" + mobile).openStream();
        image.close();
        account.verifyImageCode(mobile, server.lastImageCode(mobile));
        assertEquals(200, retcode(536870937));
        account.sendSmsCode(mobile, 1);
        assertEquals(200, retcode(268435562));
        account.register(mobile, password, server.lastSmsCode(mobile, 1), "device");
        DynaCommonResult result = (DynaCommonResult) await(536870921);
        assertEquals(200, result.retcode);
        ParseUtils.parseUserInfo(result);
    }
}
