/*
 * Shared base for the app's screens. It holds process-wide tunnel state in static fields and
 * offers helpers for parameterless analytics events, the screen size in pixels and picking a
 * fallback server through ServerSelector.
 */
package modules.vpn.ui;

import android.app.Activity;

import app.data.ServerRecord;
import app.serverselect.ServerSelector;
import app.telemetry.ConnectionAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends Activity {

    /**
     * The server of the running tunnel; static, so it outlives a re-created activity.
     */
    public static ServerRecord connectedServer;

    /**
     * Display names by short country code, shown instead of a server's long country name.
     */
    public static final Map<String, String> countryNames = new HashMap<>();

    /**
     * Both hooks return true in this class; subclasses may override them.
     */
    public boolean isVpnSupported() {
        return true;
    }

    public boolean isMenuEnabled() {
        return true;
    }

    /**
     * Records a UI event, with no parameters.
     */
    public static void logEvent(String name) {
        ConnectionAnalytics.getInstance().logCustomEvent(name, new HashMap<String, String>());
    }

    public int getScreenWidth() {
        // Values come from the current display metrics, so they follow the resources' current
        // configuration, including orientation.
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The best usable server of any country, or null.
     */
    public ServerRecord pickDefaultServer() {
        // Passing null instead of a country asks the selector for its overall best server.
        return ServerSelector.getInstance().selectBestServer(null);
    }
}
