package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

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

public class HomeStatesTest extends ServerTestBase {

    @Test
    public void auditWaitsItsCountdownThenShowsTheGrantedLine() throws Exception {
        server.setReviewDelayMillis(60000);
        applyForCredit("13700000031");
        MainActivity main = openHome(ComputerAuditFragment.class);
        server.advanceClock(61000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> homeCard(main) instanceof DrawingsFragment);
        assertTrue(shown(main).contains("5,000.00"));
    }

    @Test
    public void refusedApplicationShowsTheDiversionPageOrWithoutOneTheErrorView() throws Exception {
        applyForCredit("13700000032", "110105201203071217");   // a minor
        WebView page = openHome(UnapprovedFragment.class).findViewById(R.id.web_view);
        assertEquals(5, homeStatus().status);
        assertEquals(server.baseUrl() + "/page/diversion_url?token=" + UserContext.token, shadowOf(page).getLastLoadedUrl());
        server.diversion = false;
        MainActivity again = openHome(UnapprovedFragment.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.load_error_view).getVisibility());
    }

    @Test
    public void unreachableServerShowsTheErrorCardAndReloadReturnsHome() throws Exception {
        grantedUser("13700000033");
        ApiUrls.getInstance().setBaseUrl("http://127.0.0.1:9/api");
        MainActivity main = openHome(ErrorFragment.class);
        ApiUrls.getInstance().setBaseUrl(server.baseUrl() + "/api");
        main.findViewById(R.id.click_to_reload).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        MainActivity again = nextActivity(MainActivity.class);
        waitFor(() -> homeCard(again) instanceof DrawingsFragment);
    }

    @Test
    public void reviewPastTheQuickAuditShowsTheTimeoutCardAndItsProgress() throws Exception {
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
