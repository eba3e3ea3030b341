/*
 * Checks the welcome advert and the operations advert against the server from ServerTestBase. The
 * first test publishes an image and lets one start fetch it into SharedPrefs. It then checks that
 * the next start shows the image and opens its page. The other tests configure an operations
 * advert and count the full-screen advert screens each start of MainActivity opens.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AdvertTest extends ServerTestBase {

    @Test
    public void welcomeAdvertIsFetchedThenShownAtTheNextStartAndOpensItsPage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64x96 image; the second start checks the height of 96 to prove this exact image
        // reached the banner.
        ImageIO.write(new BufferedImage(64, 96, BufferedImage.TYPE_INT_RGB), "png", png);
        String image = server.publishFile("ad.png", "image/png", png.toByteArray());
        String page = server.baseUrl() + "/page/get_money_url";
        server.setWelcomeAdvert(image, page);
        // Marks the guide as already seen, so start-up goes to MainActivity rather than
        // GuideActivity.
        SharedPrefs.put("KEY_SHOW_GUIDER", true);
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);

        Robolectric.buildActivity(InitActivity.class).setup();
        await(268435473);   // the init reply, within the start-up countdown as on a phone
        nextActivity(MainActivity.class);
        // The advert is stored for the next start rather than shown now; this waits until its
        // image url is saved under welcome_credit_adv.
        waitFor(() -> image.equals(SharedPrefs.getString("welcome_credit_adv")));

        InitActivity again = Robolectric.buildActivity(InitActivity.class).setup().get();
        ImageView banner = again.findViewById(R.id.iv_init_ad_banner);
        assertEquals(96, ((BitmapDrawable) banner.getDrawable()).getBitmap().getHeight());
        // Clicking the banner must open WebActivity with the advert's page url.
        banner.performClick();
        Intent web = shadowOf(again).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getStringExtra("url"));
    }

    /** promptrate 1: at most `times` a day, counted over starts of the main screen. */
    @Test
    public void operationsAdvertShowsUpToItsDailyTimes() throws Exception {
        registerUser("13800000031", "secret1");
        onTop(MainActivity.class);
        server.setOperationsAdvert("ad-1", server.baseUrl() + "/page/creditline_up_url", 1, 2);
        // Two are allowed per day, so the first two starts show one each and the third shows none.
        assertEquals(1, advertsOnStart());
        assertEquals(1, advertsOnStart());
        assertEquals(0, advertsOnStart());
    }

    @Test
    public void onceOnlyAdvertShowsOnce() throws Exception {
        registerUser("13800000032", "secret1");
        onTop(MainActivity.class);
        server.setOperationsAdvert("ad-2", server.baseUrl() + "/page/creditline_up_url", 2, 0);
        // The first start shows it, and later starts never do.
        assertEquals(1, advertsOnStart());
        assertEquals(0, advertsOnStart());
    }

    /** Starts the main screen, lets its home status arrive, counts the full-screen adverts it opens, closes it. */
    private int advertsOnStart() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        await(1610612739);
        // Runs posts delayed by up to one second, so adverts opened after a delay are counted too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> urls = new ArrayList<>();
        // Drains every started activity, which leaves the queue empty for the next call, and keeps
        // only the FullScreenTransWebView starts.
        for (Intent started; (started = shadowOf((Application) app).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(FullScreenTransWebView.class.getName())) {
                urls.add(started.getStringExtra("url"));
            }
        }
        // Destroys the screen so the next call builds a fresh MainActivity, as a new start would.
        main.pause().stop().destroy();
        return urls.size();
    }
}
