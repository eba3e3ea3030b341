/*
 * Robolectric tests for the background work that app screens start: the device-info and location
 * upload from the main screen, and the event log that the common service sends in batches.
 * runStartedServices drains the queue of services that the shadow application recorded. It runs
 * DeviceService's intent handler in the test thread and only records the others. Each test sets
 * permissions and preferences first, then starts a screen, drains its services, and waits on the
 * test server from ServerTestBase for the uploaded data.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.dao.StatisticsRecord;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.service.CommonService;
import com.evsania.hcreditshort.service.DeviceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BackgroundWorkTest extends ServerTestBase {

    /** Runs the services the app has started so far, as the system would; returns their classes. */
    private List<String> runStartedServices() {
        // Class names come back in start order, so a test can count or search them.
        List<String> names = new ArrayList<>();
        // Each getNextStartedService call removes one intent from the shadow's queue, and the loop
        // stops at null. A later call therefore sees only services started after this drain.
        for (Intent service; (service = shadowOf((Application) app).getNextStartedService()) != null; ) {
            names.add(service.getComponent().getClassName());
            if (service.getComponent().getClassName().equals(DeviceService.class.getName())) {
                // Only DeviceService is actually run here; any other service is just named in the
                // returned list.
                Robolectric.buildIntentService(DeviceService.class, service).create().handleIntent();
            }
        }
        return names;
    }

    @Test
    public void mainScreenSendsTheDeviceInfoAndTheLocation() throws Exception {
        registerUser("13800000051", "secret1");
        // Permission, an enabled GPS provider and a last known fix are all set before the main
        // screen starts, so its location read finds this fix; the latitude 23.13 is what the
        // server record is checked for.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(23.13);
        here.setLongitude(113.26);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        onTop(MainActivity.class);

        Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up the main screen must start exactly two services.
        assertEquals(2, runStartedServices().size());
        // Index 1 is the server's stored location and index 0 its device info. The wait ends only
        // when a location exists and the device info is something other than the empty JSON "{}".
        waitFor(() -> server.deviceAndLocation("13800000051")[1] != null && !"{}".equals(server.deviceAndLocation("13800000051")[0]));
        assertTrue(server.deviceAndLocation("13800000051")[1].contains("23.13"));
    }

    @Test
    public void startRunsTheCommonServiceAndTheEventLogReachesTheServerOnceInBatches() throws Exception {
        SharedPrefs.put("KEY_SHOW_GUIDER", true);
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(InitActivity.class).setup();
        await(268435473);   // the init reply, before the start-up countdown is let run
        assertTrue(runStartedServices().contains(CommonService.class.getName()));
        MainActivity main = nextActivity(MainActivity.class);

        // Each of the 20 rounds taps the me tab and then the home tab, so 20 rows of each of the
        // two event ids are expected.
        for (int i = 0; i < 20; i++) {
            main.findViewById(R.id.rl_my).performClick();
            main.findViewById(R.id.rl_home).performClick();
        }
        // The wait needs only 20 events on the server, so some rows may still be held on the phone
        // when it ends.
        waitFor(() -> server.statisticsEvents().size() >= 20);
        requestsDone();
        // Each tap's row reached the server once, and the phone kept only the rows not sent.
        List<String> rows = new ArrayList<>(server.statisticsEvents());
        // Server rows and locally stored rows are merged. A row both sent and kept, or lost from
        // both, moves the count away from 20.
        for (StatisticsRecord row : StatisticsRecord.listAll(StatisticsRecord.class)) {
            rows.add(row.eventid);
        }
        assertEquals(20, Collections.frequency(rows, "E00125"));
        assertEquals(20, Collections.frequency(rows, "E00122"));
    }
}
