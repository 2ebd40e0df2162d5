// Stands in for the third-party analytics agent: nothing is sent, events are written to the log.
package b.b.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class b_2 {

    private static final String TAG = "AnalyticsAgent";

    /**
     * Logs one event.
     */
    public static void g(String event) {
        Log.i(TAG, event);
    }

    /**
     * Logs one event with its parameters.
     */
    public static void h(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }

    /**
     * Agent builder: b sets whether the agent logs, a starts it.
     */
    public static class c_2 {
        private boolean logEnabled;

        public c_2 b(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public void a(Context context, String apiKey) {
            Log.i(TAG, "Agent started, logging " + (logEnabled ? "on" : "off"));
        }
    }
}
