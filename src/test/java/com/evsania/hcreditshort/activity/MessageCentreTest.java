/*
 * Checks the message centre: paging, loading more, refreshing and opening a message; the unread
 * red dot on the main title; and what a failed load shows. Messages come from the test server's
 * sendMessage, plus the welcome message a new user already has. The adapter helper reads the
 * list's MessageAdapter so the tests can wait on its count, since every load is asynchronous.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.andview.refreshview.XRefreshView;
import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.adapter.MessageAdapter;
import com.evsania.hcreditshort.business.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MessageCentreTest extends ServerTestBase {

    /**
     * Casts the recycler_view adapter; every count check in this class goes through it.
     */
    private static MessageAdapter adapter(MessageActivity screen) {
        return (MessageAdapter) ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter();
    }

    @Test
    public void titleButtonListsFifteenAPageLoadsMoreRefreshesAndOpensOne() throws Exception {
        registerUser("13800000001", "secret1");
        // Sixteen sent messages plus the registration welcome make 17 in all. The first page holds
        // 15, and the newest message is among them.
        for (int i = 1; i <= 16; i++) {
            server.sendMessage("13800000001", "消息" + i, "内容" + i, server.baseUrl() + "/page/helpcenterurl");
        }
        onTop(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The title-right button is clicked only after it becomes visible.
        waitFor(() -> main.findViewById(R.id.tv_title_right).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.tv_title_right).performClick();
        MessageActivity screen = nextActivity(MessageActivity.class);
        waitFor(() -> adapter(screen).getCount() == 15);
        assertTrue(shown(screen).contains("消息16"));

        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Scrolling far past the end loads the next page, so the count reaches 17. Index 16 is the
        // welcome message, the oldest.
        list.scrollBy(0, 100000);
        waitFor(() -> adapter(screen).getCount() == 17);
        assertEquals("欢迎注册", adapter(screen).getItem(16).title);

        XRefreshView refresh = screen.findViewById(R.id.xrefreshview_msg);
        // Clicking the refresh view's first child reloads, and the list drops back to one page of
        // 15.
        refresh.getChildAt(0).performClick();
        waitFor(() -> adapter(screen).getCount() == 15);

        list.scrollToPosition(0);
        // The main looper is idled so the scrolled-to first row is laid out before it is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The first row is the newest message. Its URL opens in WebActivity.
        list.getChildAt(0).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/page/helpcenterurl", web.getStringExtra("url"));
    }

    @Test
    public void redDotClearsOnceTheMessagesAreRead() throws Exception {
        registerUser("13800000002", "secret1");
        onTop(MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View dot = main.get().findViewById(R.id.iv_msg_red_dot);
        // With only the welcome message unread, the dot shows and the list later holds exactly one
        // row.
        waitFor(() -> dot.getVisibility() == View.VISIBLE);

        main.get().findViewById(R.id.tv_title_right).performClick();
        // main is paused so that its later resume re-checks the dot.
        main.pause();
        ActivityController<MessageActivity> box = nextController(MessageActivity.class);
        waitFor(() -> adapter(box.get()).getCount() == 1);
        ((RecyclerView) box.get().findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        // After the message is opened, the box goes through pause and resume before back is
        // pressed.
        box.pause().resume();
        box.get().findViewById(R.id.header_back).performClick();
        assertTrue(box.get().isFinishing());
        main.resume();
        // The dot is hidden once main resumes after the box finishes.
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void aFailedLoadSaysSoAndTheListStaysEmpty() throws Exception {
        registerUser("13800000003", "secret1");
        // The server is stopped before the screen is built. The type-2 list then loads at once,
        // shows the network error toast and keeps its adapter empty.
        server.stop();
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("FRAGMNET_TYPE", 2)).setup().get();
        waitFor(() -> screen.getString(R.string.base_network_error).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(0, adapter(screen).getCount());
    }
}
