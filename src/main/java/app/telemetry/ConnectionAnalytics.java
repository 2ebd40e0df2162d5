/*
 * Sends connection outcomes to Firebase Analytics and Flurry, tagged with a country code from an
 * IP lookup. Creating the eager static instance starts fetchIpInfo. Its response goes through
 * ServerSelector.createServerFromJson, and the resulting countryShort becomes the shared static
 * countryCode. Until that code is set, logConnectionStatus and logConnectionFailure return without
 * sending anything, while logCustomEvent does not depend on it.
 */
package app.telemetry;

import android.os.Bundle;
import android.text.TextUtils;

import app.data.ServerRecord;
import app.serverselect.ServerSelector;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralmetix.App;
import com.ralmetix.R;

import java.util.Map;

import modules.networking.Networking;
import modules.networking.error.NetworkError;
import modules.networking.listener.JsonResponseListener;
import modules.networking.request.NetworkRequest;
import modules.networking.request.Priority;

import org.json.JSONObject;

public class ConnectionAnalytics{


    /**
     * Built when the class loads, so the IP lookup starts then; a new instance would start another
     * lookup.
     */
    public static final ConnectionAnalytics instance = new ConnectionAnalytics();
    public static final String TAG = ConnectionAnalytics.class.getSimpleName();

    /**
     * Shared by all instances and written from the lookup callback; setCountryCode also lets
     * callers set it directly.
     */
    public static String countryCode = null;

    public ConnectionAnalytics() {
        fetchIpInfo();
    }

    public static String setCountryCode(String countryCode) {
        ConnectionAnalytics.countryCode = countryCode;
        return ConnectionAnalytics.countryCode;
    }

    public static void fetchIpInfo() {


        NetworkRequest.GetRequestBuilder requestBuilder = Networking.get(App.getInstance().getString(R.string.url_check_ip));
        requestBuilder.setTag("checkIpInfo");
        requestBuilder.setPriority(Priority.MEDIUM);

        requestBuilder.build().getAsJSONObject(new JsonResponseListener() {
            @Override
            public void onError(NetworkError error) {
                // on failure the country code simply stays unset
            }

            @Override
            public void onResponse(JSONObject response) {
                ServerRecord serverFromJson = ServerSelector.getInstance().createServerFromJson(response);
                String country_short = serverFromJson.getCountryShort();
                setCountryCode(country_short);
            }

        });

    }

    public static ConnectionAnalytics getInstance() {
        return instance;
    }

    /**
     * An unset countryCode makes the text begin with null.
     */
    public final String formatFailure(String failureDesc, int socketExceptionCode) {
        //e.g. USA:1 -> Connection failed to 'socket exception'
        return countryCode + ":" + socketExceptionCode + " -> " + failureDesc;
    }

    public final void logConnectionStatus(boolean isFailure) {
        try {
            // Returning here also skips the FlurryAgent call after the try block, so that call runs
            // only once a country code is known.
            if (TextUtils.isEmpty(countryCode)) {
                return;
            }

            Bundle bundle = new Bundle();
            // The country code is the bundle key and the outcome its value, e.g. key US with value
            // fail.
            bundle.putString(countryCode, isFailure ? "fail" : "success");


            // An exception here is printed, and the Flurry call after the block still runs.
            FirebaseAnalytics.getInstance(App.getInstance()).logEvent("app_connection_status", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FlurryAgent.logEvent(isFailure ? "connection_failed" : "connection_success");
    }

    public void logConnectionFailure(String failureDesc, int socketExceptionCode) {

        try {
            if (TextUtils.isEmpty(countryCode)) {
                return;
            }

            // Also sends the fail status, so one failure gives two Firebase events and two Flurry
            // events.
            logConnectionStatus(true);

            Bundle bundle = new Bundle();
            bundle.putString(countryCode, formatFailure(failureDesc, socketExceptionCode));

            FirebaseAnalytics.getInstance(App.getInstance()).logEvent("app_connection_failure", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The Flurry event name is the formatted failure text itself.
        FlurryAgent.logEvent(formatFailure(failureDesc, socketExceptionCode));
    }

    public void logConnectionSuccess() {
        logConnectionStatus(false);
    }

    public void logCustomEvent(String event, Map<String, String> map) {
        // Maps with 10 or more entries are dropped without logging.
        if (map.size() < 10){
            FlurryAgent.logEvent(event, map);
        }

    }
}
