// Stands in for FirebaseRemoteConfig. There is no config server here: a fetch always succeeds with
// nothing new and only stamps the fetch time. As the real SDK does, the defaults, the active values
// and the fetch time are kept on disk (SharedPreferences), so a later start reads them back without
// setting defaults again.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.ralmetix.App;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    private static final String DEFAULT_PREFIX = "default.";
    private static final String ACTIVE_PREFIX = "active.";
    private static final String FETCH_TIME = "fetch_time";

    private static FirebaseRemoteConfig instance;

    private final App app;
    private final SharedPreferences prefs;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(App app) {
        this.app = app;
        this.prefs = app.getSharedPreferences("firebase_remote_config", Context.MODE_PRIVATE);
    }

    /**
     * Bound to the current App: a new App (as each Robolectric test makes) gets a new instance that
     * reads that App's preferences.
     */
    public static FirebaseRemoteConfig getInstance() {
        if (instance == null || instance.app != App.getInstance()) {
            instance = new FirebaseRemoteConfig(App.getInstance());
        }
        return instance;
    }

    /**
     * Only stored and handed back by getInfo; nothing here reads the developer-mode flag, which in
     * Firebase lifts fetch throttling.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public Info getInfo() {
        return new Info(settings, prefs.getLong(FETCH_TIME, 0));
    }

    /**
     * Replaces the stored defaults with the key/value pairs of each entry in the XML resource.
     */
    public void setDefaults(int resourceId) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(DEFAULT_PREFIX)) {
                editor.remove(key);
            }
        }

        XmlResourceParser parser = app.getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null && value != null) {
                        editor.putString(DEFAULT_PREFIX + key, value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Could not read the defaults", e);
        } finally {
            parser.close();
        }
        editor.apply();
    }

    /**
     * The active value if there is one, else the default, else an empty string.
     */
    public String getString(String key) {
        return prefs.getString(ACTIVE_PREFIX + key, prefs.getString(DEFAULT_PREFIX + key, ""));
    }

    /**
     * 0 when the key has no value.
     */
    public long getLong(String key) {
        String value = getString(key);
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    /**
     * Nothing is fetched, whatever the cache age: the task succeeds and the fetch time is stamped.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        prefs.edit().putLong(FETCH_TIME, System.currentTimeMillis()).apply();
        return new Task<>(true, null);
    }

    /**
     * A fetch here never brings values, so there is nothing to activate and the active values stay
     * as stored.
     */
    public boolean activateFetched() {
        return false;
    }

    /**
     * The settings in use and the time of the last fetch (0 before any).
     */
    public static class Info {
        /**
         * Firebase's info also gives the last fetch status; this one has none.
         */
        private final FirebaseRemoteConfigSettings configSettings;
        private final long fetchTimeMillis;

        Info(FirebaseRemoteConfigSettings configSettings, long fetchTimeMillis) {
            this.configSettings = configSettings;
            this.fetchTimeMillis = fetchTimeMillis;
        }

        public FirebaseRemoteConfigSettings getConfigSettings() {
            return configSettings;
        }

        public long getFetchTimeMillis() {
            return fetchTimeMillis;
        }
    }
}
