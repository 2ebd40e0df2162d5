/*
 * Plays the app's launch flow in Robolectric and prints the final main-screen texts and stored
 * server count. The tunnel service's binder is registered before the launcher activity is built,
 * so the screen's bind reaches it. Each activity the main screen starts for a result is built,
 * given up to about 60 seconds of looper time to finish, and its result is passed back to main.
 */
package com.ralmetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.serverselect.ServerSelector;
import de.blinkt.openvpn.core.OpenVPNService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part, as a phone plays it: starts the app's launcher activity from the manifest,
 * with the tunnel service bound, starts each activity the app asks for and hands its result back,
 * then prints what the main screen shows. Not part of the test run: see the README's start
 * command (the backend stand-in must be serving on 127.0.0.1:8080).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        App app = App.getInstance();
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        // Registers this instance's binder for the OpenVPNService component, so a bindService for
        // it connects here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = start(launch);

        ShadowActivity.IntentForResult request;
        // Only activities started for a result by main are served. The loop ends when main has no
        // request left, including requests that a delivered result led it to make.
        while ((request = shadowOf(main).getNextStartedActivityForResult()) != null) {
            Activity started = start(request.intent);
            // Runs up to 600 rounds. Each moves looper time 100 ms and sleeps 20 ms for background
            // threads, which is about 60 seconds of looper time and at least 12 seconds of real
            // time.
            for (int i = 0; i < 600 && !started.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            // The result is handed back even if the activity never finished. Its code is then
            // whatever the activity last set, or RESULT_CANCELED if it set nothing.
            shadowOf(main).receiveResult(request.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Button: " + text(main, R.id.btnConnection));
        System.out.println("Country: " + text(main, R.id.txtCountryName));
        System.out.println("Status: " + text(main, R.id.txtLogStatus));
        System.out.println("Servers stored: " + ServerSelector.getInstance().getServerCount());
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component. Its class name is loaded and cast as an
        // Activity subclass.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create and resume, and makes the activity visible, so
        // its views exist for text().
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static String text(Activity activity, int id) {
        // Works for any view that is a TextView, Buttons included.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
