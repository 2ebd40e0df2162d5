/*
 * Checks two things, reading results from the captured log. The app's start leaves a running
 * instance, an empty server store and a created database. Connection analytics hold back an event
 * while the country code is null and log failures with the looked-up code once it arrives.
 */
package com.ralmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.serverselect.ServerSelector;
import app.telemetry.ConnectionAnalytics;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start and its analytics.
 */
public class AppTest extends AppTestCase {

    @Test
    public void startSetsUpTheAgentAndTheDatabase() {
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance());
        assertTrue(logged("Agent started"));
        assertEquals(0, ServerSelector.getInstance().getServerCount());
        assertTrue(App.getInstance().getDatabasePath("app.db").exists());
    }

    @Test
    public void connectionEventsWaitForTheLookedUpCountry() throws Exception {
        // fetchIpInfo below gets its KR from this file at the backend's /json path.
        serve("json", "{\"city\":\"Seoul\",\"country\":\"Korea\",\"countryCode\":\"KR\",\"regionName\":\"Seoul\",\"lat\":37.5,\"lon\":127.0}");
        ConnectionAnalytics analytics = ConnectionAnalytics.getInstance();
        // Clearing the code first means the success event below has no country, and the test
        // expects it not to be logged.
        ConnectionAnalytics.setCountryCode(null);
        analytics.logConnectionSuccess();
        assertFalse(logged("app_connection_status"));

        ConnectionAnalytics.fetchIpInfo();
        // The lookup completes asynchronously, so the looper is run until the code is set.
        runUntil(() -> "KR".equals(ConnectionAnalytics.countryCode));
        analytics.logConnectionFailure("timeout", 7);
        assertTrue(logged("app_connection_status Bundle[{KR=fail}]"));
        // The failure appears twice in the log: as an event keyed by country, and as a line of the
        // form country:count -> reason.
        assertTrue(logged("KR:7 -> timeout"));
    }
}
