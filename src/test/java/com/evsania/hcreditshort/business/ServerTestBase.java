package com.evsania.hcreditshort.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.manager.EventBus;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.utils.ParseUtils;

import com.evsania.hcreditshort.platform.base.config.SharedPrefs;

import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.NavigationUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubserver.LenderServer;

/**
 * Starts the stand-in lender server on a free loopback port, points the app at it and collects what
 * the services post on the EventBus.
 */
@RunWith(RobolectricTestRunner.class)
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
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new process: no user in memory from an earlier test
        Field user = UserContext.class.getDeclaredField("currentUser");
        user.setAccessible(true);
        user.set(null, null);
        UserContext.token = null;
        server = new LenderServer(0);
        server.setReviewDelayMillis(0);
        server.logRequests = false;
        server.start();
        ApiUrls.getInstance().setUserCenterUrl(server.baseUrl() + "/usercenter");
        ApiUrls.getInstance().setBaseUrl(server.baseUrl() + "/api");
        ApiUrls.getInstance().setFileUrl(server.baseUrl() + "/file");
        // The settings InitActivity reads at every start
        SharedPrefs.put("api_usercenter_url", server.baseUrl() + "/usercenter");
        SharedPrefs.put("api_api_url", server.baseUrl() + "/api");
        SharedPrefs.put("api_file_url", server.baseUrl() + "/file");
        EventBus.getInstance().register(handler);
        account = ServiceManager.getService(AccountService.class);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        UserContext.logout();
        // Static state outlives the test in Robolectric's sandbox: forget this test's screens.
        forget(EventBus.getInstance(), "handlers");
        forget(null, NavigationUtils.class.getDeclaredField("activityStack"));
        for (Field field : AppState.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
    }

    private static void forget(Object owner, Object field) throws Exception {
        Field list = field instanceof Field ? (Field) field : owner.getClass().getDeclaredField((String) field);
        list.setAccessible(true);
        ((List<?>) list.get(owner)).clear();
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

    /** Idles the main looper, letting replies arrive, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Waits for the next activity the app starts (the system's permission prompts aside), creates it
     * as the system would and returns it.
     */
    protected <T extends Activity> T nextActivity(Class<T> expected) {
        ShadowApplication shadow = shadowOf((Application) app);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null && started[0].getComponent() != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** The texts a person sees on the screen, for the start command and the tests. */
    protected static String shown(Activity activity) {
        return shown(activity.getWindow().getDecorView());
    }

    protected static String shown(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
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

    /** As nextActivity, but hands back the controller, for screens the test pauses and resumes. */
    protected <T extends Activity> org.robolectric.android.controller.ActivityController<T> nextController(Class<T> expected) {
        ShadowApplication shadow = shadowOf((Application) app);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null && started[0].getComponent() != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup();
    }

    /** The task's top screen as ActivityManager.getRunningTasks reports it (MainActivity.isAppOnTop reads it). */
    protected void onTop(Class<? extends Activity> screen) {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName(app, screen);
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(task));
    }

    /**
     * The main screen after a login: it is told to reload the home status as the register and login
     * screens tell it, and stores it (the limit tab and the steps read it).
     */
    protected com.evsania.hcreditshort.activity.MainActivity openMain() {
        org.robolectric.android.controller.ActivityController<com.evsania.hcreditshort.activity.MainActivity> controller =
                Robolectric.buildActivity(com.evsania.hcreditshort.activity.MainActivity.class).create();
        com.evsania.hcreditshort.activity.MainActivity main = controller.get();
        // The system's task list: the main screen on top (getRunningTasks is empty in Robolectric)
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = main.getComponentName();
        shadowOf((android.app.ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(task));
        controller.start().postCreate(null).resume().visible();
        SharedPrefs.put("home_status", 0);
        app.sendBroadcast(new Intent("com.evsania.hcreditshort.HOME_UPDATE_STATUS").putExtra("home_type", 9));
        waitFor(() -> SharedPrefs.getInt("home_status") != 0);
        return main;
    }

    /** The first start as a person makes it (permissions given): init loads the area, bank and purpose tables. */
    protected void loadInitData() {
        shadowOf((Application) app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(com.evsania.hcreditshort.activity.InitActivity.class).setup();
        nextActivity(com.evsania.hcreditshort.activity.GuideActivity.class);
    }

    /** An application step (ArchivesActivity type) opened as the limit tab opens it: from 1 with the five states. */
    protected com.evsania.hcreditshort.activity.ArchivesActivity openStep(int type, Integer... states) {
        Intent intent = new Intent(app, com.evsania.hcreditshort.activity.ArchivesActivity.class).putExtra("FRAGMNET_TYPE", type).putExtra("from", 1)
                .putIntegerArrayListExtra("statusList", new ArrayList<>(java.util.Arrays.asList(states)));
        return Robolectric.buildActivity(com.evsania.hcreditshort.activity.ArchivesActivity.class, intent).setup().get();
    }

    /** Types into a field as a person does: tap into it, type, then leave it. */
    protected static void type(android.widget.EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    /** The home status as the server computes it now (what the main screen asks for). */
    protected com.evsania.hcreditshort.model.HomeStatusInfo homeStatusNow() {
        ServiceManager.getService(com.evsania.hcreditshort.business.archive.ArchiveModel.class).requestHomeStatus(1);
        return (com.evsania.hcreditshort.model.HomeStatusInfo) await(1610612739);
    }

    /** Uploads a small file of the given upload type (1 front, 2 back, 3 face, 4 video) and returns its id. */
    protected String uploadFile(String name, int type) throws Exception {
        java.io.File file = new java.io.File(app.getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), name.getBytes());
        account.uploadFiles(java.util.Collections.singletonList(file), 0, type);
        return ((com.evsania.hcreditshort.platform.net.base.ResultItem) ((DynaCommonResult) await(0x10000050 + type)).data.get("data")).getString("id");
    }

    /** Types into the EditText with this id, as a person would after tapping it. */
    protected static void type(View root, int id, String text) {
        android.widget.EditText field = root.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    /** Taps the view with this id and lets the main looper run. */
    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the last toast shown, or null. */
    protected static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Waits until a toast with this text shows. */
    protected void waitForToast(String text) {
        try {
            waitFor(() -> text.equals(toast()));
        } catch (AssertionError e) {
            assertEquals(text, toast());
        }
    }

    /** The task list names MainActivity on top, as a device's would (Robolectric lists no task). */
    protected void mainOnTop() {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName(app, "com.evsania.hcreditshort.activity.MainActivity");
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
    }

    /** Starts MainActivity for the logged-in user, lets its home status arrive, then opens the me tab. */
    protected com.evsania.hcreditshort.activity.MainActivity openMeTab() {
        mainOnTop();
        com.evsania.hcreditshort.activity.MainActivity main =
                Robolectric.buildActivity(com.evsania.hcreditshort.activity.MainActivity.class).setup().get();
        await(1610612739);
        main.findViewById(com.evsania.hcreditshort.R.id.rl_my).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(com.evsania.hcreditshort.R.id.frame_home)
                instanceof com.evsania.hcreditshort.activity.fragment.tab.MeFragment);
        return main;
    }

    /** Stops the SMS countdowns an earlier test left running, as a new process would have none. */
    protected static void freshCountdowns() throws Exception {
        Field endTimes = com.evsania.hcreditshort.utils.CountDownManager.class.getDeclaredField("endTimes");
        endTimes.setAccessible(true);
        Field timers = com.evsania.hcreditshort.utils.CountDownManager.class.getDeclaredField("timers");
        timers.setAccessible(true);
        java.util.Set<String> keys = new java.util.HashSet<>(((java.util.Map<String, ?>) endTimes.get(null)).keySet());
        keys.addAll(((java.util.Map<String, ?>) timers.get(null)).keySet());
        for (String key : keys) {
            com.evsania.hcreditshort.utils.CountDownManager.clear(key);
        }
    }
}
