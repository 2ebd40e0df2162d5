// Stands in for the third-party analytics agent: nothing is sent, events are written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "AnalyticsAgent";

    /**
     * Logs one event.
     */
    public static void logEvent(String event) {
        // Logged even when the builder turned logging off.
        Log.i(TAG, event);
    }

    /**
     * Logs one event with its parameters.
     */
    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }

    /**
     * Agent builder: withLogEnabled sets whether the agent logs, build starts it.
     */
    public static class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        /**
         * The key is ignored and no session starts.
         */
        public void build(Context context, String apiKey) {
            Log.i(TAG, "Agent started, logging " + (logEnabled ? "on" : "off"));
        }
    }
}
