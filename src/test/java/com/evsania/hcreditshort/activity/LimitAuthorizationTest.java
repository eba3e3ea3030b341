/*
 * Tests the limit tab: starting the application, opening the authorizations, and continuing at the
 * first unfinished step. The tab is hosted alone in a bare FragmentActivity and given whatever
 * home status the test chooses. Started activities are read back from the host's shadow, and where
 * needed the flow is driven on and its result delivered to the host. Authorization status is
 * checked by awaiting the answer to the auth status request and reading its second data item.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.tab.LimitFragmentTemp;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.business.archive.ArchiveModel;
import com.evsania.hcreditshort.business.card.CardSubmitter;
import com.evsania.hcreditshort.model.CardInfo;
import com.evsania.hcreditshort.model.HomeStatusInfo;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LimitAuthorizationTest extends ServerTestBase {

    /** The limit tab (in a host of its own), given the home status the main screen hands it. */
    private FragmentActivity limitTab(HomeStatusInfo status) {
        // openMain runs first. The tab is then attached to a separate bare host instead of the
        // main screen's own tabs.
        openMain();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LimitFragmentTemp limit = new LimitFragmentTemp();
        limit.setHomeStatus(status);
        // commitNow attaches the fragment synchronously, so its views exist before the wait for
        // the not-open button text.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, limit).commitNow();
        waitFor(() -> shown(host).contains(host.getString(R.string.enhance_not_open_btn)));
        return host;
    }

    @Test
    public void operatorAuthorizationFromTheLimitTab() throws Exception {
        registerUser("13700000001", "secret1");
        FragmentActivity host = limitTab(null);
        // The second data item carries the operator authorization, and it starts at 0 for a new
        // user.
        assertEquals(0, ((DynaCommonResult) await(1610612743)).data.getItems("data").get(1).getInt("authstatus"));

        host.findViewById(R.id.item_operator).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(25, started.getIntExtra("FRAGMNET_TYPE", 0));
        SecurityActivity security = Robolectric.buildActivity(SecurityActivity.class, started).setup().get();
        assertTrue(shown(security).contains("13700000001"));
        // A two-digit password is refused on the screen with a toast, with no request sent. 123456
        // then goes through and finishes the screen with RESULT_OK.
        type(security.findViewById(R.id.et_operator_password), "12");
        security.findViewById(R.id.btn_operator_submit).performClick();
        assertEquals(security.getString(R.string.operator_auth_password_error), ShadowToast.getTextOfLatestToast());
        type(security.findViewById(R.id.et_operator_password), "123456");
        security.findViewById(R.id.btn_operator_submit).performClick();
        waitFor(security::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(security).getResultCode());

        // Delivering the operator screen's result back to the host makes the tab show the tip
        // dialog about the authorization.
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, shadowOf(security).getResultIntent());
        assertTrue(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(host.getString(R.string.limit_au_tip)));
        // The status is requested again after submission. The second item's authstatus then reads
        // 1.
        ServiceManager.getService(ArchiveModel.class).requestAuthStatus();
        assertEquals(1, ((DynaCommonResult) await(1610612743)).data.getItems("data").get(1).getInt("authstatus"));
    }

    @Test
    public void limitTabStartsTheApplicationAndOpensTheAuthorizations() throws Exception {
        registerUser("13700000002", "secret1");
        FragmentActivity host = limitTab(null);

        host.findViewById(R.id.tv_not_login_or_not_open).performClick();
        Intent apply = shadowOf(host).getNextStartedActivity();
        // With no home status, the apply button starts the identity step, type 12, from source 1.
        assertEquals(12, apply.getIntExtra("FRAGMNET_TYPE", 0));
        assertEquals(1, apply.getIntExtra("from", 0));
        host.findViewById(R.id.item_credit_card).performClick();
        assertEquals(11, shadowOf(host).getNextStartedActivity().getIntExtra("FRAGMNET_TYPE", 0));
        host.findViewById(R.id.item_credit_sesame).performClick();
        // The sesame item has no URL to open, so it only shows the URL-missing tip.
        assertEquals(host.getString(R.string.zmxx_url_null_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void limitTabContinuesAtTheFirstUnfinishedStep() throws Exception {
        registerUser("13700000003", "secret1");
        // Submitting the ID card marks the identity step done on the server before the tab is
        // given the resulting home status.
        ServiceManager.getService(CardSubmitter.class).submit(new CardInfo("张三", "110105199003071212", uploadFile("f.jpg", 1), uploadFile("b.jpg", 2), 1), uploadFile("face.jpg", 3));
        assertEquals(200, ((DynaCommonResult) await(805306369)).retcode);
        FragmentActivity host = limitTab(homeStatus());
        host.findViewById(R.id.tv_not_login_or_not_open).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(9, next.getIntExtra("FRAGMNET_TYPE", 0));
        // The forwarded status list has 2 in its first entry and zeros after it, and the button
        // opens type 9 instead of the identity step.
        assertEquals(Arrays.asList(2, 0, 0, 0, 0), next.getIntegerArrayListExtra("statusList"));
    }
}
