/*
 * Reads and writes string settings in the default shared preferences of the App instance. Every
 * call fetches that preferences object again, so App.getInstance() must already be set when any
 * method runs.
 */
package app.config.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralmetix.App;

/**
 * String values kept in the app's default SharedPreferences.
 */
public class PrefsStore {

    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static String getString(String key) {
        // A missing key reads as the empty string rather than null.
        return getString(key, "");
    }

    public static void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getString right after already sees the new value.
        preferences().edit().putString(key, value).apply();
    }
}
