/*
 * Base for the service and screen tests. Before each test it clears the static user and starts a
 * fresh LenderServer on a free port. It points the app's URLs and stored settings at that server
 * and registers a main-looper Handler on the EventBus, which gathers copies of every posted
 * message in replies. Tests start a request, then await its message code, which idles the main
 * looper until the reply arrives; helpers such as registerUser, applyForCredit, grantedUser and
 * borrow chain these calls into whole user journeys. After each test it waits for ApiClient's pool
 * to drain before stopping the server, then clears the statics the Robolectric sandbox would carry
 * into the next test.
 */
package com.evsania.hcreditshort.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.MainActivity;
import com.evsania.hcreditshort.api.bank.data.BankInfoResult;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.api.request.address.SaveAddressRequest;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.business.address.AddressSubmitService;
import com.evsania.hcreditshort.business.archive.ArchiveModel;
import com.evsania.hcreditshort.business.bank.BankApi;
import com.evsania.hcreditshort.business.card.CardSubmitter;
import com.evsania.hcreditshort.business.contact.ContactService;
import com.evsania.hcreditshort.business.loan.RepayService;
import com.evsania.hcreditshort.business.media.SubmitManager;
import com.evsania.hcreditshort.business.upload.DataUploader;
import com.evsania.hcreditshort.dao.GpsStatusRecord;
import com.evsania.hcreditshort.helper.ClientInfoBuilder;
import com.evsania.hcreditshort.model.CardInfo;
import com.evsania.hcreditshort.model.HomeStatusInfo;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.manager.EventBus;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.utils.ParseUtils;

import com.evsania.hcreditshort.platform.base.config.SharedPrefs;

import com.evsania.hcreditshort.platform.net.http.ApiClient;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.NavigationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ThreadPoolExecutor;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.LenderServer;

/**
 * Starts the stand-in lender server on a free loopback port, points the app at it and collects what
 * the services post on the EventBus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    /**
     * The Robolectric application, taken fresh in startServer.
     */
    protected Context app;
    /**
     * A new instance for each test, started in startServer and stopped in stopServer.
     */
    protected LenderServer server;
    protected AccountService account;
    /**
     * Every message posted on the EventBus since startServer that await has not yet taken, oldest
     * first.
     */
    private final List<Message> replies = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copied with Message.obtain because the looper recycles the message once
            // handleMessage returns, which would clear its what and obj.
            replies.add(Message.obtain(msg));
        }
    };

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Bugly's crash handler ends the process; a background write the app left running when the
        // previous test ended (ParseUtils saves the card on its own thread) must not end the test JVM.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        // A new process: no user in memory from an earlier test
        Field user = UserContext.class.getDeclaredField("currentUser");
        user.setAccessible(true);
        user.set(null, null);
        UserContext.token = null;
        // Port 0 lets the server take a free port, and baseUrl then reports the one it took.
        server = new LenderServer(0);
        // No review or settle wait by default, so applications and repayments take effect at once.
        // A test can set a delay before applying.
        server.setReviewDelayMillis(0);
        server.setSettleDelayMillis(0);
        server.logRequests = false;
        server.start();
        // All three bases point at this server's one port and differ only in path.
        ApiUrls.getInstance().setUserCenterUrl(server.baseUrl() + "/usercenter");
        ApiUrls.getInstance().setBaseUrl(server.baseUrl() + "/api");
        ApiUrls.getInstance().setFileUrl(server.baseUrl() + "/file");
        // The settings InitActivity reads at every start
        SharedPrefs.put("api_usercenter_url", server.baseUrl() + "/usercenter");
        SharedPrefs.put("api_api_url", server.baseUrl() + "/api");
        SharedPrefs.put("api_file_url", server.baseUrl() + "/file");
        // Registered before any request is sent, so that no reply is posted while nothing listens.
        EventBus.getInstance().register(handler);
        account = ServiceManager.getService(AccountService.class);
    }

    @After
    public void stopServer() throws Exception {
        // Let the requests still under way finish while this test's database and server live.
        requestsDone();
        server.stop();
        UserContext.logout();
        freshCountdowns();
        // Static state outlives the test in Robolectric's sandbox: forget this test's screens.
        forget(EventBus.getInstance(), "handlers");
        // NavigationUtils keeps activityStack in a static field, so the owner passed is null.
        forget(null, NavigationUtils.class.getDeclaredField("activityStack"));
        // Every static of AppState goes back to a default: booleans to false, and any other field
        // to null.
        for (Field field : AppState.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
    }

    /** Waits until the app's requests under way have finished. */
    protected static void requestsDone() throws Exception {
        tasksDone(ApiClient.class, null);
    }

    /** Waits until the pool in the owner's field "executor" (static, or of this instance) has no task left. */
    protected static void tasksDone(Class<?> owner, Object instance) throws Exception {
        // The pool is read from a field named exactly "executor". instance is null when that field
        // is static.
        Field executor = owner.getDeclaredField("executor");
        executor.setAccessible(true);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) executor.get(instance);
        // Waits at most 10 s, polling every 10 ms. On timeout it returns without failing, and the
        // test goes on.
        long end = System.currentTimeMillis() + 10000;
        while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    private static void forget(Object owner, Object field) throws Exception {
        // Accepts either a Field or a field name. A name is looked up with getDeclaredField on the
        // owner's own runtime class, so the field must be declared there and the owner must not be
        // null.
        Field list = field instanceof Field ? (Field) field : owner.getClass().getDeclaredField((String) field);
        list.setAccessible(true);
        ((List<?>) list.get(owner)).clear();
    }

    /** Idles the main looper until a message with this code arrives and returns its obj. */
    protected Object await(int what) {
        // Waits 15 s in all. Each round idles the main looper so the handler can copy newly posted
        // messages into replies, then scans them oldest first.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message message : replies) {
                if (message.what == what) {
                    // Only the first match is removed, and the method returns at once, so changing
                    // the list inside the loop does no harm. Other messages stay for later awaits.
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
        // On timeout the codes still waiting are listed, for example "no reply 536870913, got
        // [268435462]", to show what came instead.
        List<Integer> got = new ArrayList<>();
        for (Message message : replies) {
            got.add(message.what);
        }
        fail("no reply " + what + ", got " + got);
        // fail throws, so this line is never reached. It is there because the method must return a
        // value.
        return null;
    }

    /** Idles the main looper, letting replies arrive, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // The condition is tested before any idling, so a condition that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // idleFor also moves the main looper's clock on by 100 ms, so delayed posts and timers
            // on the screens come due.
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
        // The array lets the lambda keep the intent it took. getNextStartedActivity consumes each
        // intent, so intents without a component, such as the system permission prompts, are
        // dropped for good.
        waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null && started[0].getComponent() != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        // setup takes the activity, built with the started intent, through create, start,
        // postCreate, resume and visible.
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
        // A hidden view and everything below it are skipped.
        if (!view.isShown()) {
            return;
        }
        // Every TextView with text counts, buttons and EditTexts included, in depth-first order.
        // For example, a title "Login" above a button "OK" gives "[Login] [OK] ".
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
        // The reply's obj must be a DynaCommonResult. A message carrying another type fails with
        // ClassCastException.
        return ((DynaCommonResult) await(what)).retcode;
    }

    /** Register as RegisterActivity does: image code, SMS code, then register; the reply logs the user in. */
    protected void registerUser(String mobile, String password) throws Exception {
        account.checkMobile(mobile, 1);
        // The number must not be registered yet, or this check fails.
        assertEquals(200, retcode(268435480));
        // The image is fetched over HTTP as the screen would fetch it. The server only holds an
        // image code for this number once it has served the picture.
        InputStream image = new URL(server.baseUrl() + "/usercenter/sys/getImagecode?username=" + mobile).openStream();
        image.close();
        // The code is read from the server, not from the image.
        account.verifyImageCode(mobile, server.lastImageCode(mobile));
        assertEquals(200, retcode(536870937));
        account.sendSmsCode(mobile, 1);
        assertEquals(200, retcode(268435562));
        account.register(mobile, password, server.lastSmsCode(mobile, 1), "device");
        DynaCommonResult result = (DynaCommonResult) await(536870921);
        assertEquals(200, result.retcode);
        // Stores the token and user from the register reply, which logs the user in.
        ParseUtils.parseUserInfo(result);
    }

    /** As nextActivity, but hands back the controller, for screens the test pauses and resumes. */
    protected <T extends Activity> org.robolectric.android.controller.ActivityController<T> nextController(Class<T> expected) {
        ShadowApplication shadow = shadowOf((Application) app);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null && started[0].getComponent() != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        // The same wait as nextActivity. The controller is returned after setup so the test can
        // drive later lifecycle steps itself.
        return Robolectric.buildActivity(expected, started[0]).setup();
    }

    /** The task's top screen as ActivityManager.getRunningTasks reports it (MainActivity.isAppOnTop reads it). */
    protected void onTop(Class<? extends Activity> screen) {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName(app, screen);
        // A single task with this screen on top replaces whatever tasks the shadow held.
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
        // Set between create and start, so MainActivity already sees itself on top while it starts
        // and resumes.
        onTop(com.evsania.hcreditshort.activity.MainActivity.class);
        controller.start().postCreate(null).resume().visible();
        // Zeroed first, so the wait below only ends once the reload that the broadcast asks for
        // has stored a new status.
        SharedPrefs.put("home_status", 0);
        app.sendBroadcast(new Intent("com.evsania.hcreditshort.HOME_UPDATE_STATUS").putExtra("home_type", 9));
        waitFor(() -> SharedPrefs.getInt("home_status") != 0);
        return main;
    }

    /** The first start as a person makes it (permissions given): init loads the area, bank and purpose tables. */
    protected void loadInitData() {
        // Granted beforehand so that InitActivity goes on without asking.
        shadowOf((Application) app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(com.evsania.hcreditshort.activity.InitActivity.class).setup();
        // Returns once InitActivity has started GuideActivity. If a different screen starts, the
        // assertion in nextActivity fails.
        nextActivity(com.evsania.hcreditshort.activity.GuideActivity.class);
    }

    /** An application step (ArchivesActivity type) opened as the limit tab opens it: from 1 with the five states. */
    protected com.evsania.hcreditshort.activity.ArchivesActivity openStep(int type, Integer... states) {
        // from is always 1 here, and the states are passed as an Integer list.
        Intent intent = new Intent(app, com.evsania.hcreditshort.activity.ArchivesActivity.class).putExtra("FRAGMNET_TYPE", type).putExtra("from", 1)
                .putIntegerArrayListExtra("statusList", new ArrayList<>(java.util.Arrays.asList(states)));
        return Robolectric.buildActivity(com.evsania.hcreditshort.activity.ArchivesActivity.class, intent).setup().get();
    }

    /** How many of the screens started since the last look are the application overview (ArchivesActivity type 14). */
    protected int overviewsStarted() {
        int overviews = 0;
        // Drains every started intent, so a second call right after returns 0. An intent without
        // the type extra counts as 0, not 14.
        for (Intent next; (next = shadowOf((Application) app).getNextStartedActivity()) != null; ) {
            overviews += next.getIntExtra("FRAGMNET_TYPE", 0) == 14 ? 1 : 0;
        }
        return overviews;
    }

    /** Uploads a small file of the given upload type (1 front, 2 back, 3 face, 4 video) and returns its id. */
    protected String uploadFile(String name, int type) throws Exception {
        java.io.File file = new java.io.File(app.getCacheDir(), name);
        // The content is the name's own bytes, for example the 9 bytes of "front.jpg", so each
        // upload is small and distinct.
        java.nio.file.Files.write(file.toPath(), name.getBytes());
        account.uploadFiles(java.util.Collections.singletonList(file), 0, type);
        // The reply code depends on the type: for type 3 it is 0x10000050 + 3 = 0x10000053. The
        // stored file's id comes from the reply's data item.
        return ((com.evsania.hcreditshort.platform.net.base.ResultItem) ((DynaCommonResult) await(0x10000050 + type)).data.get("data")).getString("id");
    }

    /** Types into the EditText with this id, as a person would after tapping it. */
    protected static void type(View root, int id, String text) {
        type(root.findViewById(id), text);
    }

    /** Taps the view with this id and lets the main looper run. */
    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idles after the click, so any work the click posted has run before the test looks.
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
            // On timeout, assertEquals fails showing the expected and the actual toast text,
            // instead of waitFor's bare message.
            assertEquals(text, toast());
        }
    }

    /** Starts MainActivity for the logged-in user, lets its home status arrive, then opens the me tab. */
    protected com.evsania.hcreditshort.activity.MainActivity openMeTab() {
        // Set before setup, so MainActivity finds itself on top from the start.
        onTop(com.evsania.hcreditshort.activity.MainActivity.class);
        com.evsania.hcreditshort.activity.MainActivity main =
                Robolectric.buildActivity(com.evsania.hcreditshort.activity.MainActivity.class).setup().get();
        // Awaiting the home status reply the screen requested when it started also removes that
        // reply from replies.
        await(1610612739);
        main.findViewById(com.evsania.hcreditshort.R.id.rl_my).performClick();
        // The tab switch may finish after the click returns, so this polls until frame_home holds
        // a MeFragment.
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
        // The keys of both static maps are copied into a new set before clearing. clear may then
        // change the maps while the loop walks the copy.
        java.util.Set<String> keys = new java.util.HashSet<>(((java.util.Map<String, ?>) endTimes.get(null)).keySet());
        keys.addAll(((java.util.Map<String, ?>) timers.get(null)).keySet());
        for (String key : keys) {
            com.evsania.hcreditshort.utils.CountDownManager.clear(key);
        }
    }

    /** The home status as the home screen asks for it. */
    protected HomeStatusInfo homeStatus() {
        // Idles first so that a home status reply already posted, for example one MainActivity
        // requested, is in replies and can be dropped below.
        shadowOf(Looper.getMainLooper()).idle();
        replies.removeIf(message -> message.what == 1610612739);   // the home screen's own, maybe older
        ServiceManager.getService(ArchiveModel.class).requestHomeStatus(1);
        return (HomeStatusInfo) await(1610612739);
    }

    /** Registers the user, then sends the five items of the application, as the archive screens send them, then submit. */
    protected void applyForCredit(String mobile) throws Exception {
        // The same ID number that grantedUser and the loan test pass when setting the cash
        // password.
        applyForCredit(mobile, "110105199003071212");
    }

    /** The same, for the holder of this ID number. */
    protected void applyForCredit(String mobile, String idNumber) throws Exception {
        registerUser(mobile, "secret1");
        ArchiveModel archive = ServiceManager.getService(ArchiveModel.class);
        // The status is 1 right after registration and 2 once the card is sent.
        assertEquals(1, homeStatus().status);

        // Java evaluates the three uploads left to right, so front, back and face are stored
        // before submit is called.
        ServiceManager.getService(CardSubmitter.class).submit(new CardInfo("张三", idNumber, uploadFile("front.jpg", 1), uploadFile("back.jpg", 2), 1), uploadFile("face.jpg", 3));
        assertEquals(200, retcode(805306369));
        assertEquals(2, homeStatus().status);

        BankApi bank = ServiceManager.getService(BankApi.class);
        bank.queryBankName("6222021234567890003", 1);
        // The bankcode the server finds for this number is sent back with the card.
        ResultItem found = (ResultItem) ((DynaCommonResult) await(805306371)).data.get("data");
        BankInfoResult card = new BankInfoResult(found.getString("bankcode"), "6222021234567890003", "440000", "440100");
        // Type 1 for this debit card, where addCreditCard uses 2.
        card.banktype = 1;
        bank.submitBankInfo(card);
        assertEquals(200, retcode(805306373));

        SaveAddressRequest address = new SaveAddressRequest("440106", "天河路1号", "440305", "科技园2号");
        address.companyName = "某公司";
        ServiceManager.getService(AddressSubmitService.class).submitAddress(address);
        assertEquals(200, retcode(1073741825));
        // Each contact is given as name&mobile.
        ServiceManager.getService(ContactService.class).submitContacts("王父&13900000001", "李友&13900000002", "赵同&13900000003");
        assertEquals(200, retcode(1342177281));
        ServiceManager.getService(SubmitManager.class).saveMedia(uploadFile("video.mp4", 4), "");
        assertEquals(200, retcode(1879048193));
        ServiceManager.getService(DataUploader.class).saveGps(23.1, 113.3, true);
        // The GPS reply's code is negative as an int. Success is also recorded locally per
        // account, as the next assertion checks.
        assertEquals(200, retcode(-2147483577));
        assertTrue(GpsStatusRecord.isUpload(UserContext.getCurrentUser().getAccountId()));

        HomeStatusInfo dataing = homeStatus();
        // The ID card, bank and contact steps must all show as finished before the expected amount
        // is saved.
        assertTrue(dataing.dataing.isIdCardFinish && dataing.dataing.isBankFinish && dataing.dataing.isContactFinish);
        // 5000 becomes the granted credit line.
        archive.saveExpectAmount(5000);
        assertEquals(200, retcode(805306375));
        archive.checkArchiveStatus();
        assertEquals(200, retcode(1610612745));
        // With the zero review delay from startServer, this submit grants the line at once.
        // LoanJourneyTest sets a delay to see the review state.
        archive.submitApply("1", null, null);
        assertEquals(200, retcode(1610612741));
    }
    /** A new user as the app meets one: init data loaded, credit line granted, cash password set. */
    protected HomeStatusInfo grantedUser(String mobile) throws Exception {
        // Unlike the other helpers, this one first loads init data with real client info. The
        // reply is awaited, but its retcode is not checked.
        account.requestInitData(null, null, null, null, new ClientInfoBuilder(app).build());
        await(268435473);
        applyForCredit(mobile);
        account.setCashPassword("123456", "", "110105199003071212");
        assertEquals(200, retcode(536870925));
        SharedPrefs.put("cashpass_flag", 1);
        return homeStatus();
    }

    /** Binds a credit card of the bank that issues this number, as AddCreditBankFragment sends it. */
    protected void addCreditCard(String number, String repayDay) {
        BankInfoResult card = new BankInfoResult();
        // Here the card number goes into bankcode, and banktype 2 marks a credit card, sent
        // together with repayday and validityday.
        card.bankcode = number;
        card.bankno = "ICBC";
        card.banktype = 2;
        card.operateType = 2;
        card.repayday = repayDay;
        card.validityday = "209912";
        ServiceManager.getService(BankApi.class).submitBankInfo(card);
        assertEquals(200, retcode(805306373));
    }

    /** The main screen of the logged-in user, once its home card is of this class. */
    protected MainActivity openHome(Class<?> card) {
        onTop(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the home card fragment is of the wanted class, since that fragment changes
        // as the home status arrives.
        waitFor(() -> card.isInstance(homeCard(main)));
        return main;
    }

    /** The view with this id in the newest popup window or dialog that shows one, once one does. */
    protected View popup(Activity activity, int id) {
        View[] found = new View[1];
        waitFor(() -> {
            List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
            // Windows are searched newest first. A match that is not shown is passed over, and the
            // search goes on to older windows.
            for (int i = windows.size() - 1; i >= 0 && found[0] == null; i--) {
                View view = windows.get(i).findViewById(id);
                found[0] = view != null && view.isShown() ? view : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Types into a field as a person does: tap into it, type, then leave it. */
    protected static void type(View field, String text) {
        // Focus goes in before the text is set and out after, so focus listeners run as they would
        // for a person. The idle lets posted work finish.
        field.requestFocus();
        ((EditText) field).setText(text);
        field.clearFocus();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A granted user who has drawn 3000 over 3 months to the debit card, as ReplaceCreditFragment sends it. */
    protected HomeStatusInfo borrow(String mobile) throws Exception {
        // The debit card's id comes from the granted status, and 123456 is the cash password
        // grantedUser set.
        String bankId = grantedUser(mobile).withDrawal.bankid;
        account.sendSmsCode(mobile, 9);
        assertEquals(200, retcode(268435462));
        ServiceManager.getService(RepayService.class).applyDrawings(3000, "123456", "01", server.lastSmsCode(mobile, 9), "3", "", bankId);
        assertEquals(200, retcode(1048577));
        return homeStatus();
    }

    protected static Fragment homeCard(MainActivity main) {
        // Null while no fragment sits in frame_home.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_home);
    }

    /** Moves the server's clock on by days; the session has lapsed by then, so the user logs in again as LoginActivity does. */
    protected void daysLater(int days) {
        // Uses long arithmetic because in int, 25 days would be 25 × 86,400,000 = 2,160,000,000
        // ms, past the int limit of 2,147,483,647.
        server.advanceClock(days * 24 * 3600 * 1000L);
        // Logs in with secret1, so this only works for users that the helpers registered.
        account.login(UserContext.getCurrentUser().getMobile(), "secret1", 1, "device");
        DynaCommonResult result = (DynaCommonResult) await(536870913);
        assertEquals(200, result.retcode);
        // The new token and user replace the lapsed ones.
        ParseUtils.parseUserInfo(result);
    }

    /** Hands the result the finished callee set back to the caller that started it for a result. */
    protected void returnResult(Activity caller, Activity callee) {
        // Passes the callee's result code and data to the caller as its onActivityResult receives
        // them, then idles so that callback runs.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets a picker popup's wheel to this index. */
    protected void pick(Activity activity, int wheel, int index) {
        ((NumberPicker) popup(activity, wheel)).setValue(index);
    }
}
