/*
 * Checks AreaBankLookup against rows saved in the AreaRecord and BankRecord tables, and checks
 * CountDownManager's SMS countdown, which is driven by Robolectric's paused main looper.
 */
package com.evsania.hcreditshort.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.TextView;

import com.evsania.hcreditshort.dao.AreaRecord;
import com.evsania.hcreditshort.dao.BankRecord;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LookupAndTimerTest {

    @Test
    public void areasAndBanksAreFoundByCodeAndName() {
        AreaRecord.save(new AreaRecord("440100", "广州市", 2, 1, "440000"));
        BankRecord.save(new BankRecord("ICBC", "工商银行", 1, 1, "", "", 1));

        assertEquals("广州市", AreaBankLookup.getAreaName("440100"));
        assertEquals("440000", AreaBankLookup.getParentCode("440100"));
        assertEquals("广州市", AreaBankLookup.findArea("440100").areaname);
        assertEquals("ICBC", AreaBankLookup.getBankCode("工商银行"));
        // A miss gives an empty string from getAreaName and getBankCode but null from findArea, so
        // callers of findArea must check for null.
        assertEquals("", AreaBankLookup.getAreaName("999999"));
        assertNull(AreaBankLookup.findArea("999999"));
        assertEquals("", AreaBankLookup.getBankCode("无此银行"));
    }

    @Test
    public void smsButtonCountsDownAndComesBackAfterLeavingTheScreen() {
        TextView button = new TextView(RuntimeEnvironment.getApplication());
        CountDownManager.getTimer(button, "sms_login").start();
        // idleFor moves the main looper's clock forward, running the timer ticks that fall due
        // within that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(button.isEnabled());
        assertTrue(button.getText().toString().endsWith("秒后重试"));

        TextView again = new TextView(RuntimeEnvironment.getApplication());
        // A second view under the same key "sms_login" is handed the running countdown without
        // start() being called, so the timer follows the key rather than the view.
        CountDownManager.getTimer(again, "sms_login");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(again.isEnabled());
        // About 63 seconds have now passed in total, and the countdown is over. The new button is
        // enabled with its default text, and the stored end time for the key is back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(again.isEnabled());
        assertEquals("获取验证码", again.getText().toString());
        assertEquals(0, CountDownManager.getEndTime("sms_login"));
    }
}
