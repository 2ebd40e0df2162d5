/*
 * Loads app settings from Firebase Remote Config and keeps a JSON copy in PrefsStore under
 * "REMOTE_CONFIG_INFO". init stores the context and calls loadRemoteConfig. That method takes the
 * cached JSON when it parses, and otherwise reads live or default values through readRemoteConfig,
 * putting the result in config and App.config. When the last fetch is at least an hour old, it
 * starts an asynchronous fetch whose callback activates the values, rereads them, saves the JSON
 * and tells the listener. Exceptions are printed and not passed on.
 */
package app.config;

import android.content.Context;
import android.text.TextUtils;

import app.config.prefs.PrefsStore;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.ralmetix.App;
import com.ralmetix.R;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class RemoteConfigManager {

    public interface ConfigListener
    {
        /**
         * The shown code calls this only after a successful fetch whose values were read and
         * saved, and always with true.
         */
        void onConfigUpdated(boolean success);
    }

    public Context context;
    public FirebaseRemoteConfig remoteConfig;
    /**
     * Null until loadRemoteConfig fills it from prefs or from readRemoteConfig, which replaces it
     * with a new object on each call.
     */
    public ConfigData config = null;
    public ConfigListener listener;

    /**
     * The SerializedName keys match the Remote Config keys that readRemoteConfig reads, so the
     * saved JSON and the live values share one layout.
     */
    public class ConfigData implements Serializable
    {
        @SerializedName(value = "and_version")
        public String androidVersion = "";

        @SerializedName(value = "and_critical_version")
        public long androidCriticalVersion = 0;

        @SerializedName(value = "test_file_url")
        public String testFileUrl = "";

        @SerializedName(value = "test_health_url")
        public String testHealthUrl = "";

        @SerializedName(value = "test_ts_url")
        public String testTsUrl = "";

        @SerializedName(value = "retry_time_sec")
        public long retryTimeSec = 30;

        public long getAndroidCriticalVersion() {
            return androidCriticalVersion;
        }

        public String getTestFileUrl() {
            return testFileUrl;
        }

        public String getTestHealthUrl() {
            return testHealthUrl;
        }

        public long getRetryTimeSec() {
            return retryTimeSec;
        }

        public String getTestTsUrl() {
            return testTsUrl;
        }

        public String getAndroidVersion() {
            return androidVersion;
        }

        public void setAndroidCriticalVersion(long androidCriticalVersion) {
            this.androidCriticalVersion = androidCriticalVersion;
        }

        public void setTestFileUrl(String testFileUrl) {
            this.testFileUrl = testFileUrl;
        }

        public void setTestHealthUrl(String testHealthUrl) {
            this.testHealthUrl = testHealthUrl;
        }

        public void setRetryTimeSec(long retryTimeSec) {
            this.retryTimeSec = retryTimeSec;
        }

        public void setTestTsUrl(String testTsUrl) {
            this.testTsUrl = testTsUrl;
        }

        public void setAndroidVersion(String androidVersion) {
            this.androidVersion = androidVersion;
        }
    }


    public void init(Context context)
    {
        this.context = context;
        loadRemoteConfig();
    }

    public final void loadRemoteConfig() {
        try {
            // If no FirebaseApp is set up for the context, remoteConfig keeps its old value (null
            // on the first call) and the method returns with config untouched.
            if (!FirebaseApp.getApps(context).isEmpty()) {
                this.remoteConfig = FirebaseRemoteConfig.getInstance();
            }

            if (this.remoteConfig == null) {
                return;
            }

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();

            this.remoteConfig.setConfigSettings(configSettings);

            // Developer mode is switched off just above, so the check below leaves this at 21600.
            long cacheExpiration = 3600 * 6; // 6 hours in seconds.
            // If developer mode is enabled reduce cacheExpiration to 0 so that each fetch goes to the
            // server.
            if (this.remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                cacheExpiration = 0;
            }

            // read config from shared preferences
            try {
                // The empty default means nothing is cached; bad JSON is caught below and leaves
                // config as it was.
                String strJson = PrefsStore.getString("REMOTE_CONFIG_INFO", "");
                if (!TextUtils.isEmpty(strJson)) {
                    this.config = (new Gson()).fromJson(strJson, ConfigData.class);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            // Defaults are registered on every start, so a key that a fetched config lacks reads
            // as its default.
            this.remoteConfig.setDefaults(R.xml.remote_config_defaults);

            // read default config from xml if nothing could be read from shared preferences
            if (this.config == null) {
                // readRemoteConfig returns activated values where they exist, or the defaults where
                // they do not.
                this.config = this.readRemoteConfig();
            } else {
                // The cached copy wins over live values at startup; App.config is set here because
                // readRemoteConfig, which sets it on the other branch, is not called.
                App.config = this.config;
            }

            // skip fetching if the last fetch was less than 1 hour ago
            long updateDiffInMinutes = TimeUnit.MINUTES.convert(
                    System.currentTimeMillis() - remoteConfig.getInfo().getFetchTimeMillis(),
                    TimeUnit.MILLISECONDS);
            // Minutes are truncated, so a fetch 59.9 minutes ago gives 59 and returns here, while
            // 60 or more goes on to fetch.
            if (updateDiffInMinutes < 60) {
                return;
            }

            // get and activate new config
            this.remoteConfig
                    .fetch(cacheExpiration)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                // Activation makes the fetched values the ones the getters in
                                // readRemoteConfig return; reading first would give the earlier
                                // values.
                                RemoteConfigManager.this.remoteConfig.activateFetched();
                                // This also replaces config and App.config, so the running app
                                // sees the new values at once.
                                RemoteConfigManager.ConfigData updatedConfig = RemoteConfigManager.this.readRemoteConfig();

                                if (updatedConfig != null) {
                                    // The next start reads this JSON at the prefs step above
                                    // instead of the defaults.
                                    PrefsStore.putString("REMOTE_CONFIG_INFO", (new Gson()).toJson(updatedConfig));

                                    if (RemoteConfigManager.this.listener != null) {
                                        RemoteConfigManager.this.listener.onConfigUpdated(true);
                                    }
                                }
                            }
                        }
                    });

        } catch (Exception e) {
            // Any failure, including one from Firebase setup, is only printed, so callers of init
            // never see it.
            e.printStackTrace();
        }

    }

    /**
     * Builds a new ConfigData from the six keys, publishes it to config and App.config, and
     * returns it; on any exception it returns null, which the fetch callback treats as nothing to
     * save.
     */
    public final ConfigData readRemoteConfig() {
        try
        {
            this.config = new ConfigData();

            this.config.setAndroidVersion(this.remoteConfig.getString("and_version"));
            this.config.setAndroidCriticalVersion(this.remoteConfig.getLong("and_critical_version"));

            this.config.setTestTsUrl(this.remoteConfig.getString("test_ts_url"));
            this.config.setTestHealthUrl(this.remoteConfig.getString("test_health_url"));
            this.config.setTestFileUrl(this.remoteConfig.getString("test_file_url"));
            this.config.setRetryTimeSec(this.remoteConfig.getLong("retry_time_sec"));

            App.config = this.config;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return this.config;
    }

}
