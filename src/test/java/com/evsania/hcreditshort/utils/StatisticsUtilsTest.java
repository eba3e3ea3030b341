/*
 * Checks that StatisticsUtils stores each event as a StatisticsRecord, calls its static listener
 * once twenty or more are stored, and hands out and clears a batch of twenty. The listener only
 * counts calls in reached, and it is cleared after each test because it is static.
 */
package com.evsania.hcreditshort.utils;

import static org.junit.Assert.assertEquals;

import com.evsania.hcreditshort.dao.StatisticsRecord;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticsUtilsTest {

    private int reached;

    @Before
    public void setUp() {
        StatisticsUtils.listener = () -> reached++;
    }

    @After
    public void tearDown() {
        StatisticsUtils.listener = null;
    }

    @Test
    public void eventsAreStoredAndHandedOnInBatchesOfTwenty() throws Exception {
        for (int i = 1; i <= 19; i++) {
            // Even-numbered events pass a null result, which is read back later as an empty
            // string.
            StatisticsUtils.addRecord("event" + i, i % 2 == 0 ? null : "ok");
        }
        assertEquals(0, reached);
        StatisticsUtils.addRecord("event20", "ok");
        assertEquals(1, reached);
        // The listener fires at 21 as well as at 20, so it is called once the stored count has
        // reached twenty, not only on exact multiples of twenty.
        StatisticsUtils.addRecord("event21", "ok");
        assertEquals(2, reached);

        JSONArray batch = StatisticsUtils.getRecentRecords();
        assertEquals(20, batch.length());
        assertEquals("", batch.getJSONObject(1).getString("result"));
        // clearRecords removes only the twenty handed out by getRecentRecords, leaving event21 as
        // the first entry of the next batch.
        StatisticsUtils.clearRecords();
        assertEquals(1, StatisticsRecord.count(StatisticsRecord.class));
        assertEquals("event21", StatisticsUtils.getRecentRecords().getJSONObject(0).getString("eventid"));
    }
}
