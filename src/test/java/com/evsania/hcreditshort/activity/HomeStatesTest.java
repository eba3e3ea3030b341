/*
 * Walks the home screen through the card each application state produces: the computer audit
 * countdown, refusal with or without a diversion page, an unreachable server, and a review slower
 * than the quick audit. Server delays and the server clock decide which state the home status
 * reports. openHome waits for the expected card class. The looper is idled to let screen-side
 * timers run, so server time and UI time are moved separately.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.home.ComputerAuditFragment;
import com.evsania.hcreditshort.activity.fragment.home.DrawingsFragment;
import com.evsania.hcreditshort.activity.fragment.home.ErrorFragment;
import com.evsania.hcreditshort.activity.fragment.home.QuestionTimeoutFragment;
import com.evsania.hcreditshort.activity.fragment.home.UnapprovedFragment;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.net.UserContext;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeStatesTest extends ServerTestBase {

    @Test
    public void auditWaitsItsCountdownThenShowsTheGrantedLine() throws Exception {
        // The review takes 60 seconds on the server clock. The home shows the audit card until the
        // clock passes that point.
        server.setReviewDelayMillis(60000);
        applyForCredit("13700000031");
        // A main screen closed during the audit ends its countdown with it
        onTop(MainActivity.class);
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        // The closed screen must be showing the audit card, so its countdown is running before it
        // is torn down.
        waitFor(() -> homeCard(closed.get()) instanceof ComputerAuditFragment);
        closed.get().finish();
        closed.pause().stop().destroy();
        MainActivity main = openHome(ComputerAuditFragment.class);
        // Moves the server clock 61 seconds, past the 60-second review, and idles the UI 31
        // seconds so the remaining screen's countdown fires and reloads the home status.
        server.advanceClock(61000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> homeCard(main) instanceof DrawingsFragment);
        assertTrue(shown(main).contains("5,000.00"));
        // Exactly one broadcast carries home_type 8, so the destroyed screen's countdown did not
        // fire one of its own.
        assertEquals(1, shadowOf((Application) app).getBroadcastIntents().stream().filter(i -> i.getIntExtra("home_type", 0) == 8).count());
    }

    @Test
    public void refusedApplicationShowsTheDiversionPageOrWithoutOneTheErrorView() throws Exception {
        applyForCredit("13700000032", "110105201203071217");   // a minor
        WebView page = openHome(UnapprovedFragment.class).findViewById(R.id.web_view);
        assertEquals(5, homeStatus().status);
        // The diversion page is loaded from the server with the user's token appended as a query
        // parameter.
        assertEquals(server.baseUrl() + "/page/diversion_url?token=" + UserContext.token, shadowOf(page).getLastLoadedUrl());
        // With the diversion switched off on the server, the same refused state shows the load
        // error view instead of a page.
        server.diversion = false;
        MainActivity again = openHome(UnapprovedFragment.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.load_error_view).getVisibility());
    }

    @Test
    public void unreachableServerShowsTheErrorCardAndReloadReturnsHome() throws Exception {
        grantedUser("13700000033");
        // Points the API at an address the test treats as unreachable, so the home status request
        // fails and the error card is shown.
        ApiUrls.getInstance().setBaseUrl("http://127.0.0.1:9/api");
        MainActivity main = openHome(ErrorFragment.class);
        View card = homeCard(main).getView();
        card.findViewById(R.id.click_to_reload).performClick();   // still unreachable: the spinner stops again
        // The reload spinner's animation is cleared when the retry fails, and the title returns to
        // the server error tip.
        waitFor(() -> ((ImageView) card.findViewById(R.id.load_iv)).getAnimation() == null);
        assertEquals(main.getString(R.string.base_server_error_tip), ((TextView) card.findViewById(R.id.title)).getText().toString());
        ApiUrls.getInstance().setBaseUrl(server.baseUrl() + "/api");
        main.findViewById(R.id.click_to_reload).performClick();
        // With the real base URL restored, reload starts a new MainActivity after a short delay.
        // Idling 1.5 seconds lets that start happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        MainActivity again = nextActivity(MainActivity.class);
        waitFor(() -> homeCard(again) instanceof DrawingsFragment);
    }

    @Test
    public void reviewPastTheQuickAuditShowsTheTimeoutCardAndItsProgress() throws Exception {
        // Review takes two hours. Moving the server clock 31 minutes goes past the quick audit
        // without finishing, which yields status 4 and the timeout card.
        server.setReviewDelayMillis(2 * 3600 * 1000L);
        applyForCredit("13700000034");
        server.advanceClock(31 * 60 * 1000L);
        MainActivity main = openHome(QuestionTimeoutFragment.class);
        assertEquals(4, homeStatus().status);
        main.findViewById(R.id.tv_view_progress).performClick();
        VerifyActivity progress = nextActivity(VerifyActivity.class);
        waitFor(() -> shown(progress).contains("[审核中 未完成]"));
        assertTrue(shown(progress).contains(progress.getString(R.string.progress_borrow_detail_title)));
    }
}
