package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.home.DrawingsFragment;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.business.loan.RepayService;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.utils.UrlFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WebPagesTest extends ServerTestBase {

    private String page(String key) {
        // Pages are addressed by key under /page/ on the test server, and expected URLs are built
        // the same way.
        return server.baseUrl() + "/page/" + key;
    }

    private WebActivity web(String url) {
        return Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class).putExtra("url", url).putExtra("title", "页")).setup().get();
    }

    /** What the page sends: the bridge sees it as a navigation to an hsinaif:// address. */
    private static void send(Activity page, String command) {
        WebView view = page.findViewById(R.id.web_view);
        // Going through shouldOverrideUrlLoading is the path the bridge sees when a page
        // navigates, so no page script is needed.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, command);
    }

    private Intent started() {
        Intent[] next = new Intent[1];
        // Started intents that have no component are taken from the queue and skipped.
        waitFor(() -> (next[0] = shadowOf((Application) app).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    @Test
    public void pageLoadsWithTheTokenAndItsCommandsOpenScreensAndPages() throws Exception {
        registerUser("13800000041", "secret1");
        WebActivity web = web(UrlFormatter.format(page("myincome_url")));
        // UrlFormatter adds ?token= with UserContext.token to this query-free URL, and the WebView
        // loads the result.
        assertEquals(page("myincome_url") + "?token=" + UserContext.token, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

        // The target URL is encoded so its own slashes and colon stay inside one parameter. The
        // screen opened with open_inner=true carries it in its url extra.
        send(web, "hsinaif://openWin?url=" + Uri.encode(page("income_list_url")) + "&open_inner=true&title=收益");
        assertEquals(page("income_list_url"), started().getStringExtra("url"));
        send(web, "hsinaif://toFeedback");
        Intent feedback = started();
        assertEquals(VerifyActivity.class.getName(), feedback.getComponent().getClassName());
        // toFeedback opens VerifyActivity with type 19, and login opens the register screen.
        assertEquals(19, feedback.getIntExtra("FRAGMNET_TYPE", 0));
        send(web, "hsinaif://login");
        assertEquals(RegisterActivity.class.getName(), started().getComponent().getClassName());
        send(web, "hsinaif://setTitle?title=我的收益");
        assertTrue(shown(web).contains("我的收益"));

        // share opens a dialog whose send button starts a chooser. The wrapped intent's text is
        // the message, a space, then the URL.
        send(web, "hsinaif://share?title=邀请&message=一起来借款&url=" + Uri.encode(page("show_user_invite_url")));
        ShadowDialog.getLatestDialog().findViewById(R.id.view_share_send).performClick();
        Intent chooser = shadowOf((Application) app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("一起来借款 " + page("show_user_invite_url"), share.getStringExtra(Intent.EXTRA_TEXT));

        send(web, "hsinaif://closeItem");
        assertTrue(web.isFinishing());
    }

    @Test
    public void versionCommandSaysUpToDateOrThatTheServerFailed() {
        WebActivity web = web(page("abouturl"));
        send(web, "hsinaif://checkVersion");
        // With the server stopped, the same command toasts the general server error.
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
        send(web, "hsinaif://checkVersion");
        waitFor(() -> web.getString(R.string.base_server_error_tip).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void followWechatCopiesTheAccountAndOpensWeChat() {
        // A launcher activity for the package is registered so the follow command has an app to
        // open after copying demoaccount to the clipboard.
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wechat, launcher);
        WebActivity web = web(page("faq_follow_weixin_url"));
        send(web, "hsinaif://followWechat");
        assertEquals("demoaccount", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("com.tencent.mm", started().getComponent().getPackageName());
    }

    @Test
    public void fullScreenPageOpensForItsResultAndClosesBack() {
        WebActivity web = web(page("get_money_url"));
        send(web, "hsinaif://openFullWin?url=" + Uri.encode(page("creditline_up_url")));
        Intent full = started();
        // openFullWin starts the full-screen activity for a result with request code 9923. That
        // activity is then built from the same intent, and closeBackItem finishes it with
        // RESULT_OK and exit set to true.
        assertEquals(9923, shadowOf(web).getNextStartedActivityForResult().requestCode);
        FullScreenTransWebView screen = Robolectric.buildActivity(FullScreenTransWebView.class, full).setup().get();
        assertEquals(page("creditline_up_url"), shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());
        send(screen, "hsinaif://closeBackItem");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("exit", false));
    }

    @Test
    public void openBoxAndLimitTabsLoadTheirPagesAndRetryAfterAnError() {
        // The tab URLs come from preferences, so they are stored before the main screen is built.
        SharedPrefs.put("get_money_url", page("get_money_url"));
        SharedPrefs.put("creditline_up_url", page("creditline_up_url"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_open_box).performClick();
        waitFor(() -> main.findViewById(R.id.web_view) != null);
        WebView view = main.findViewById(R.id.web_view);
        assertEquals(page("get_money_url"), shadowOf(view).getLastLoadedUrl());

        // An error reported to the tab's client for its page shows the error view.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "offline", page("get_money_url"));
        View error = main.findViewById(R.id.load_error_view);
        assertEquals(View.VISIBLE, error.getVisibility());
        view.loadUrl("about:blank"); // marks the load so far
        error.findViewById(R.id.click_to_reload).performClick();
        // The reload shows as the last loaded URL returning from about:blank to the tab's page.
        waitFor(() -> page("get_money_url").equals(shadowOf(view).getLastLoadedUrl()));

        main.findViewById(R.id.rl_limit).performClick();
        // The limit tab has its own WebView, so the wait is for a view other than the open-box
        // one.
        waitFor(() -> main.findViewById(R.id.web_view) != view && main.findViewById(R.id.web_view) != null);
        assertEquals(page("creditline_up_url"), shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void limitTabPageCarriesTheCreditLineLeftAfterADrawing() throws Exception {
        String bankId = grantedUser("13800000049").withDrawal.bankid;
        SharedPrefs.put("creditline_up_url", page("creditline_up_url"));
        MainActivity main = openHome(DrawingsFragment.class);
        main.findViewById(R.id.rl_limit).performClick();
        waitFor(() -> main.findViewById(R.id.web_view) != null);
        WebView view = main.findViewById(R.id.web_view);
        // The granted user starts with a 5000.0 line, and after drawing 3000 the limit page
        // reloads with 2000.0, the line left.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(page("creditline_up_url") + "?creditline=5000.0"));

        // The drawing needs an SMS code of type 9 sent first. That code is read back from the
        // server and passed with the bank id from the grant.
        account.sendSmsCode("13800000049", 9);
        assertEquals(200, retcode(268435462));
        ServiceManager.getService(RepayService.class).applyDrawings(3000, "123456", "01", server.lastSmsCode("13800000049", 9), "3", "", bankId);
        assertEquals(200, retcode(1048577));
        homeStatus();   // the main screen takes it too and shows its home tab
        main.findViewById(R.id.rl_limit).performClick();
        waitFor(() -> shadowOf(view).getLastLoadedUrl().startsWith(page("creditline_up_url") + "?creditline=2000.0"));
    }

    @Test
    public void linkToAnAppThatIsNotInstalledLeavesThePageOpen() {
        WebActivity web = web(page("abouturl"));
        // checkActivities makes starting an activity with no match throw, as when an app is
        // missing, and the page is expected to stay open afterwards.
        shadowOf((Application) app).checkActivities(true);
        send(web, "weixin://dl/chat");
        assertFalse(web.isFinishing());
    }
}
