/*
 * Sets up process-wide state when the application starts. Multidex is installed before anything
 * else on devices below Lollipop. Then the instance is published as a static singleton, and the
 * ActiveAndroid database, the Flurry agent with logging on, and the networking module are
 * initialized. The static fields hold shared state that other screens read.
 */
package com.ralmetix;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDex;

import app.config.RemoteConfigManager;
import modules.vpn.util.ConnectionState;

import com.activeandroid.ActiveAndroid;
import com.flurry.android.FlurryAgent;

import modules.networking.Networking;

public class App extends Application {

    public static App instance;
    public static ConnectionState connectionState = ConnectionState.NOT_CONNECTED;
    /**
     * LoaderActivity reads its download URLs from this, so it must be set before that screen is
     * created.
     */
    public static RemoteConfigManager.ConfigData config;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Legacy multidex setup for API levels below 21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            MultiDex.install(this);
        }
    }

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        ActiveAndroid.initialize(this);

        FlurryAgent.Builder configBuilder = new FlurryAgent.Builder();
        configBuilder.withLogEnabled(true);
        configBuilder.build(this, "YOUR_API_KEY");

        Networking.initialize(this);
    }
}
