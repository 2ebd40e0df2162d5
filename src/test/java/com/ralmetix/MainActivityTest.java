/*
 * Drives MainActivity through Robolectric against the local backend and local TCP peers, checking
 * button and text views, toasts, dialogs and App.connectionState. Servers go straight into the
 * selector with a chosen port: a listening port lets a connection come up, and a closed one makes
 * it fail. Tests advance the paused main looper by hand. Because startMain sets the retry time to
 * one second, moving looper time by one second fires the retry after a failed server.
 */
package com.ralmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.config.prefs.PrefsStore;
import app.data.ServerRecord;
import app.serverselect.ServerSelector;
import com.ralmetix.activity.LoaderActivity;
import com.ralmetix.activity.MainActivity;
import de.blinkt.openvpn.core.OpenVPNService;
import modules.vpn.util.ConnectionState;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The main screen as a user drives it: start, connect, disconnect, country pick, retries and
 * tunnel states.
 */
public class MainActivityTest extends AppTestCase {

    final ServerSelector selector = ServerSelector.getInstance();
    /**
     * Kept so a test can drive lifecycle steps of the last started screen.
     */
    ActivityController<MainActivity> controller;

    /**
     * Starts the main screen as the phone does, with the tunnel service bound, and sets the retry
     * time to one second.
     */
    public MainActivity startMain() {
        App app = App.getInstance();
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        // The binder is registered before the activity is built, so the screen's bind during
        // creation reaches this service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(null));
        // setup() runs the lifecycle through resume, and idle then runs what the screen posted to
        // the looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The retry time changes only on the config object already in memory, not on the stored
        // JSON.
        if (App.config != null) {
            App.config.setRetryTimeSec(1);
        }
        return controller.get();
    }

    public static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    public static void click(MainActivity main) {
        // performClick runs the listener at once, and idle then runs anything it posted.
        main.findViewById(R.id.btnConnection).performClick();
        idle();
    }

    /**
     * The user allows the VPN in the system's consent dialog, which then asks no more.
     */
    public static void allowVpn(MainActivity main) {
        ShadowActivity.IntentForResult request;
        // Skips other activity-for-result requests, such as the loader's, until the VPN consent
        // request turns up.
        do {
            request = shadowOf(main).getNextStartedActivityForResult();
        } while (request.requestCode != MainActivity.REQUEST_VPN);
        // With a null prepare result, later VpnService.prepare calls return null, which means
        // consent is already given, so no further consent screen is started.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(request.intent, MainActivity.RESULT_OK, null);
        idle();
    }

    public static void runUntilConnected(MainActivity main) {
        // Requires both the shared state and the button label, so the screen has also redrawn.
        runUntil(() -> App.connectionState == ConnectionState.CONNECTED
                && text(main, R.id.btnConnection).equals("Disconnect"));
    }

    /**
     * Connects, as a user clicks, to the one server, in Japan, whose peer listens.
     */
    public MainActivity connectedToJapan() throws Exception {
        addServer("127.0.0.11", "Japan", "20000000", listeningPort());
        MainActivity main = startMain();
        click(main);
        allowVpn(main);
        runUntilConnected(main);
        return main;
    }

    public void addServer(String ip, String country, String speed, int port) {
        // Every server gets code JP, sessions 10 and ping 20, and only the country name, speed and
        // port vary. Speed alone therefore sets the quality: 20000000 grades 3 and 2000000 grades
        // 2.
        selector.parseAndSaveServer(serverLine(ip, country, "JP", speed, "10", "20", port), 0);
    }

    @Test
    public void startShowsTheIdleScreenLoadsTheConfigAndOpensTheLoaderOnce() {
        MainActivity main = startMain();

        assertEquals("Connect", text(main, R.id.btnConnection));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mRingProgress).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.mProgressBar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layoutCountry).getVisibility());
        assertEquals("http://127.0.0.1:8080/ts", App.config.getTestTsUrl());
        assertTrue(PrefsStore.getString("REMOTE_CONFIG_INFO").contains("/list.gz"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // One bound service connection and a receiver for the VPN status action show the screen
        // hooks into the tunnel on start.
        assertEquals(1, shadowOf(App.getInstance()).getBoundServiceConnections().size());
        assertTrue(shadowOf(App.getInstance()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction("de.blinkt.openvpn.VPN_STATUS")));
        assertEquals("Failed to load native ad: 3", ShadowToast.getTextOfLatestToast());

        // The loader is requested with code 199. After answering RESULT_OK, cycling pause, stop
        // and start must not request it again.
        ShadowActivity.IntentForResult loader = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoaderActivity.class.getName(), loader.intent.getComponent().getClassName());
        assertEquals(199, loader.requestCode);
        shadowOf(main).receiveResult(loader.intent, MainActivity.RESULT_OK, null);

        controller.pause().stop().start();
        idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void aSecondStartReadsTheStoredConfig() {
        startMain();
        String stored = PrefsStore.getString("REMOTE_CONFIG_INFO");
        // Clearing App.config makes the next screen read the config from the stored preference.
        App.config = null;

        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(stored, PrefsStore.getString("REMOTE_CONFIG_INFO"));
        assertEquals("http://127.0.0.1:8080/list.gz", App.config.getTestFileUrl());
        // The value is 30, not the 1 startMain set, because setRetryTimeSec changed only the
        // in-memory object.
        assertEquals(30, App.config.getRetryTimeSec());
    }

    @Test
    public void aFetchAfterAStoredConfigKeepsTheDefaultsOfKeysItLacks() {
        // The stored config has only and_version. After the fetch, keys it lacks keep their
        // defaults, and the stored copy is replaced by the fetched one.
        PrefsStore.putString("REMOTE_CONFIG_INFO", "{\"and_version\":\"1.0\"}");
        loadConfig();

        assertEquals(30, App.config.getRetryTimeSec());
        assertTrue(PrefsStore.getString("REMOTE_CONFIG_INFO").contains("/list.gz"));
    }

    @Test
    public void aNewerVersionOffersAnUpdateAndACriticalOneStopsTheStart() {
        // A newer and_version with and_critical_version 0 gives a cancelable prompt, and the start
        // still goes on to request the loader.
        PrefsStore.putString("REMOTE_CONFIG_INFO", "{\"and_version\":\"1.0.1\",\"and_critical_version\":0}");
        MainActivity main = startMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).isCancelable());
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());

        // An and_critical_version of 2 makes the prompt non-cancelable, and no loader is
        // requested.
        PrefsStore.putString("REMOTE_CONFIG_INFO", "{\"and_version\":\"1.0\",\"and_critical_version\":2}");
        main = startMain();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void connectThenDisconnect() throws Exception {
        MainActivity main = connectedToJapan();
        assertEquals("Japan", text(main, R.id.txtCountryName));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutCountry).getVisibility());
        assertEquals("Connected", text(main, R.id.txtLogStatus));

        click(main);
        assertEquals("Connect", text(main, R.id.btnConnection));
        assertEquals(View.GONE, main.findViewById(R.id.layoutCountry).getVisibility());
        assertEquals(ConnectionState.NOT_CONNECTED, App.connectionState);
        // The prefix matches any time from 0:00:00 to 0:00:09 in h:mm:ss form.
        assertTrue(logged("Connection info {Country=Japan, Time=0:00:0"));
    }

    @Test
    public void aClickNeedsANetworkAndServers() throws Exception {
        MainActivity main = startMain();
        // No servers are stored yet, so the click starts nothing.
        click(main);
        assertEquals(ConnectionState.NOT_CONNECTED, App.connectionState);
        assertEquals("Connect", text(main, R.id.btnConnection));

        addServer("127.0.0.11", "Japan", "20000000", listeningPort());
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkUtils.isNetworkAvailable reports unavailable, and the
        // click shows a toast instead of connecting.
        shadowOf(manager).setActiveNetworkInfo(null);
        click(main);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", text(main, R.id.btnConnection));
    }

    @Test
    public void aConfigThatDoesNotParseShowsTheFailedState() {
        // The regex replaces the last field, the encoded config, with other Base64 text, so the
        // stored server's config fails to parse.
        selector.parseAndSaveServer(serverLine("127.0.0.11", "Japan", "JP", "20000000", "10", "20", 1)
                .replaceAll(",[^,]*$", ",bm90IGEgY29uZmln"), 0);
        MainActivity main = startMain();

        click(main);

        assertEquals("Connect", text(main, R.id.btnConnection));
        // The toast text is the same as for a missing network, while the red shield marks the
        // failure.
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_shield_red,
                shadowOf(main.findViewById(R.id.imgState).getBackground()).getCreatedFromResId());
    }

    @Test
    public void anUnreachableServerIsMarkedFailedAndAnotherIsTried() throws Exception {
        // Japan (speed 20000000, quality 3) points at a closed port, and Korea (speed 2000000,
        // quality 2) at a listening one.
        addServer("127.0.0.11", "Japan", "20000000", closedPort());
        addServer("127.0.0.12", "Korea", "2000000", listeningPort());
        MainActivity main = startMain();

        click(main);
        allowVpn(main);
        // Quality 0 marks the server whose connection failed.
        runUntil(() -> ServerRecord.findByIp("127.0.0.11").getQuality() == 0);
        assertEquals("Connect", text(main, R.id.btnConnection));

        // One second of looper time matches the retry time startMain set, so the next attempt runs
        // and reaches Korea.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        runUntilConnected(main);
        assertEquals("Korea", text(main, R.id.txtCountryName));
    }

    @Test
    public void aPickedCountryFallsBackToTheDefaultServerWhenItFails() throws Exception {
        addServer("127.0.0.11", "Japan", "20000000", listeningPort());
        addServer("127.0.0.21", "Korea", "20000000", closedPort());
        MainActivity main = startMain();

        // Opens the country popup, which lists one entry per country.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.actionSelectCountry));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.homeCountryList);
        assertEquals(2, list.getCount());
        // The test doesn't fix the list's order, so Korea's position is looked up.
        int korea = list.getItemAtPosition(0).equals("Korea") ? 0 : 1;
        list.performItemClick(null, korea, 0);
        allowVpn(main);
        assertFalse(popup.isShowing());

        // Korea's port is closed, so its server drops to quality 0. After the one-second retry,
        // the app falls back to Japan and says so in a toast.
        runUntil(() -> ServerRecord.findByIp("127.0.0.21").getQuality() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        runUntilConnected(main);
        assertEquals("Japan", text(main, R.id.txtCountryName));
        assertTrue(ShadowToast.showedToast("No server left in this country, connecting to the default server"));
    }

    @Test
    public void aPeerThatClosesMakesTheAppReconnect() throws Exception {
        MainActivity main = connectedToJapan();

        synchronized (peers) {
            // Closing the peer drops the tunnel's connection. The lock is held because accept
            // threads add to this list.
            peers.get(0).close();
        }
        // A second accepted socket shows the app has connected to the same listener again.
        runUntil(() -> peers.size() == 2);
        runUntilConnected(main);
        assertEquals("Japan", text(main, R.id.txtCountryName));
    }

    @Test
    public void connectedWithoutAKnownServerShowsTheLocation() throws Exception {
        serve("json", "{\"city\":\"Tokyo\",\"country\":\"Japan\",\"countryCode\":\"JP\",\"regionName\":\"Tokyo\",\"lat\":35.6,\"lon\":139.6}");
        // Marks the tunnel as up while connectedServer is null, as stopTunnel leaves it, so the
        // screen has no server to name.
        App.connectionState = ConnectionState.CONNECTED;
        MainActivity main = startMain();

        assertEquals("Disconnect", text(main, R.id.btnConnection));
        // The text comes from the /json lookup, formatted as city - country.
        runUntil(() -> text(main, R.id.txtCountryName).equals("Tokyo - Japan"));
    }

    @Test
    public void shareSendsTheShareText() {
        MainActivity main = startMain();

        main.onOptionsItemSelected(new RoboMenuItem(R.id.actionShare));

        // The share is started directly as an ACTION_SEND intent, not wrapped in a chooser.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        // The share event is logged with no parameters.
        assertTrue(logged("Share {}"));
    }
}
