/*
 * Checks the rows of the more-info page, hosted by the moreInfo helper. Feedback from a logged-in
 * user is sent to the server and closes its screen. A logged-out user is sent to register. Empty
 * feedback is refused on the screen without reaching the server. The remaining rows each start a
 * page.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.MoreInfoFragment;
import com.evsania.hcreditshort.business.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MoreInfoTest extends ServerTestBase {

    /** No first-commit screen opens the more-info page, so the test hosts it in a fragment host. */
    private MessageActivity moreInfo() {
        // The host is a type-1 MessageActivity. commitNow swaps in MoreInfoFragment synchronously,
        // so its rows can be found as soon as this returns.
        MessageActivity host = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("FRAGMNET_TYPE", 1)).setup().get();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container, new MoreInfoFragment()).commitNow();
        return host;
    }

    @Test
    public void feedbackTypedOnItsScreenReachesTheServer() throws Exception {
        registerUser("13800000021", "secret1");
        // With a user registered, the feedback row opens VerifyActivity, which shows the feedback
        // title.
        moreInfo().findViewById(R.id.item_feed_bank).performClick();
        VerifyActivity feedback = nextActivity(VerifyActivity.class);
        assertTrue(shown(feedback).contains(feedback.getString(R.string.lay_feedback)));
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("还款提醒能否提前一天");
        feedback.findViewById(R.id.feedback_submit).performClick();
        // The screen finishes only after a successful send. The server's first feedback entry must
        // be the exact text, and a sent toast follows.
        waitFor(feedback::isFinishing);
        assertEquals("还款提醒能否提前一天", server.feedback().get(0));
        assertEquals(feedback.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFeedbackIsRefusedAndLoggedOutUsersRegisterFirst() throws Exception {
        // No user has been registered yet, so the row starts RegisterActivity with an origin of 4
        // instead of the feedback screen.
        moreInfo().findViewById(R.id.item_feed_bank).performClick();
        Intent register = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals(4, register.getIntExtra("from", 0));

        registerUser("13800000022", "secret1");
        // After registering, the feedback screen is built directly with type 19. Submitting it
        // empty shows the empty toast, keeps the screen open and sends nothing.
        VerifyActivity feedback = Robolectric.buildActivity(VerifyActivity.class,
                new Intent(app, VerifyActivity.class).putExtra("FRAGMNET_TYPE", 19)).setup().get();
        feedback.findViewById(R.id.feedback_submit).performClick();
        assertEquals(feedback.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        assertTrue(server.feedback().isEmpty());
    }

    @Test
    public void pagesOpenFromTheirRows() {
        // No login is needed here. Each click queues one started activity, which the next
        // getNextStartedActivity call takes.
        MessageActivity more = moreInfo();
        more.findViewById(R.id.item_statement).performClick();
        Intent statement = shadowOf(more).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), statement.getComponent().getClassName());
        more.findViewById(R.id.item_about_sina_if).performClick();
        // The about page's URL carries a version query.
        assertTrue(shadowOf(more).getNextStartedActivity().getStringExtra("url").contains("?version=V"));
        more.findViewById(R.id.item_follow_on_wechat).performClick();
        assertEquals(WebActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        more.findViewById(R.id.item_go_praise).performClick();
        // The rating row opens a market details link for the app.
        assertTrue(shadowOf(more).getNextStartedActivity().getData().toString().startsWith("market://details?id="));
    }
}
