/*
 * Feeds pushes to PushReceiveService and checks how MainActivity acts on them. push runs the
 * service synchronously on an intent that carries a JSON payload or a client id. When a main
 * screen is running, the service starts MainActivity with a NotifyInfo, and delivering that intent
 * to the running controller carries out the action. With no screen open, a notification is posted,
 * and its saved content intent starts MainActivity to do the same. nextStarted is how each test
 * picks up the started activity.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evsania.hcreditshort.activity.fragment.home.RepaymentFragment;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.model.NotifyInfo;
import com.evsania.hcreditshort.service.getui.PushReceiveService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

public class PushTest extends ServerTestBase {

    /**
     * A String value is put as a string extra; anything else is cast to byte[], so any other type
     * throws ClassCastException. The IntentService is created and its intent handled on the
     * calling thread.
     */
    private void push(String extra, Object value) {
        Intent intent = new Intent(app, PushReceiveService.class);
        if (value instanceof String) {
            intent.putExtra(extra, (String) value);
        } else {
            intent.putExtra(extra, (byte[]) value);
        }
        Robolectric.buildIntentService(PushReceiveService.class, intent).create().handleIntent();
    }

    /**
     * Registers, then builds MainActivity and waits until frame_home holds a fragment, so later
     * intents reach a ready screen.
     */
    private ActivityController<MainActivity> loggedInMain(String mobile) throws Exception {
        registerUser(mobile, "secret1");
        onTop(MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentById(com.evsania.hcreditshort.R.id.frame_home) != null);
        return main;
    }

    @Test
    public void pushedPageOpensOnceFromTheMainScreen() throws Exception {
        ActivityController<MainActivity> main = loggedInMain("13800000011");
        String page = server.baseUrl() + "/page/helpcenterurl";
        push("payload", ("{\"status\":\"PUSH_MASS\",\"desc\":\"活动\",\"url\":\"" + page + "\",\"jumpInner\":\"1\"}").getBytes(StandardCharsets.UTF_8));

        // The service starts MainActivity carrying the PUSH_MASS notice. After idling, every
        // further start must have no component, which shows the notice was handled only once.
        Intent reopen = nextStarted();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals("PUSH_MASS", ((NotifyInfo) reopen.getSerializableExtra("notifyInfo")).status);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Intent more; (more = shadowOf((Application) app).getNextStartedActivity()) != null; ) {
            assertNull("the notice is handled once", more.getComponent());
        }

        // Only delivering the intent to the running MainActivity opens the pushed URL in
        // WebActivity.
        main.newIntent(reopen);
        Intent web = nextStarted();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getStringExtra("url"));
    }

    @Test
    public void clientIdIsSentToTheServer() throws Exception {
        loggedInMain("13800000012");
        push("clientid", "cid-0012");
        // The client id is sent to the server for this mobile; this polls until the server has it.
        waitFor(() -> "cid-0012".equals(server.pushClientId("13800000012")));
    }

    @Test
    public void statusesActOnTheMainScreen() throws Exception {
        ActivityController<MainActivity> main = loggedInMain("13800000013");
        push("payload", "{\"status\":\"MAINTAIN\",\"desc\":\"系统维护中\"}".getBytes(StandardCharsets.UTF_8));
        // MAINTAIN shows a dialog with the pushed description. OFFLINEALL then opens login and
        // clears the logged-in state.
        main.newIntent(nextStarted());
        assertEquals(true, shown(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("系统维护中"));

        push("payload", "{\"status\":\"OFFLINEALL\"}".getBytes(StandardCharsets.UTF_8));
        main.newIntent(nextStarted());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(false, com.evsania.hcreditshort.net.UserContext.isLoggedIn());
    }

    @Test
    public void pushWithNoScreenOpenIsNotifiedAndItsTapActsOnIt() throws Exception {
        // borrow leaves no MainActivity running, so the cash push becomes a notification, and its
        // saved intent opens main on the repayment card for 1,060.00.
        borrow("13800000014");
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("payload", "{\"status\":\"CASHSUCCESS\",\"desc\":\"放款成功\"}".getBytes(StandardCharsets.UTF_8));
        Notification cash = shadowOf(notices).getAllNotifications().get(0);
        assertEquals("放款成功", shadowOf(cash).getContentText().toString());
        onTop(MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(cash.contentIntent).getSavedIntent()).setup();
        waitFor(() -> homeCard(main.get()) instanceof RepaymentFragment && shown(main.get()).contains("1,060.00"));
        // main is destroyed and the notifications cleared, so the next push is again handled as a
        // notification and get(0) is the new one.
        main.pause().stop().destroy();
        notices.cancelAll();

        String page = server.baseUrl() + "/page/helpcenterurl";
        push("payload", ("{\"status\":\"PUSH_MASS\",\"desc\":\"活动\",\"url\":\"" + page + "\",\"jumpInner\":\"1\"}").getBytes(StandardCharsets.UTF_8));
        Notification mass = shadowOf(notices).getAllNotifications().get(0);
        Robolectric.buildActivity(MainActivity.class, shadowOf(mass.contentIntent).getSavedIntent()).setup();
        Intent web = nextStarted();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getStringExtra("url"));
    }

    /**
     * Each poll takes the next started activity, so starts without a component are dropped until
     * one with a component arrives. The one-slot array carries that intent out of the lambda.
     */
    private Intent nextStarted() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf((Application) app).getNextStartedActivity()) != null && started[0].getComponent() != null);
        return started[0];
    }
}
