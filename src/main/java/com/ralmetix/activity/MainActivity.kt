/*
 * Drives the main VPN screen: a connect button, a country picker, the connection state display and
 * two kinds of ads. A tap on the button, or the closing of an interstitial, goes through
 * toggleConnection, which either stops the tunnel or decodes the chosen server's Base64 config
 * into a VpnProfile, asks for VPN permission and installs the profile when onActivityResult sees
 * REQUEST_VPN. Status broadcasts then pass through handleStatusBroadcast, which sets
 * App.connectionState and the UI from the reported VpnLevel. Each connect attempt also starts a
 * ConnectionTimeoutTask and posts a delayed retry on handler that picks another server if the
 * state is still not CONNECTED. onStart binds OpenVPNService and onStop unbinds it, while the
 * receivers registered in onCreate are unregistered in onDestroy; selectedServer, connectedServer
 * and App.connectionState are the state all these paths read and write.
 */
package com.ralmetix.activity

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.VpnService
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import modules.networking.Networking
import modules.networking.error.NetworkError
import modules.networking.listener.JsonResponseListener
import modules.networking.request.Priority
import app.map.MapItem
import app.config.RemoteConfigManager
import app.config.ViewIds
import app.data.ServerRecord
import app.serverselect.ServerSelector
import app.ads.InterstitialAdManager
import app.telemetry.ConnectionAnalytics
import modules.vpn.ui.BaseActivity
import modules.vpn.util.ConnectionState
import modules.vpn.util.NetworkUtils
import modules.vpn.util.Stopwatch
import modules.vpn.util.UpdateChecker
import modules.vpn.util.VersionComparator

import concurrency.extensions.tasks.runInBackground
import concurrency.extensions.tasks.runOnUi

import feedback.toast.styled.StyledToast

import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.ldoublem.ringPregressLibrary.RingProgress
import com.ralmetix.App
import com.ralmetix.R

import tunnel.openvpn.client.VpnProfile
import tunnel.openvpn.client.core.ConfigParser
import tunnel.openvpn.client.core.Messaging
import tunnel.openvpn.client.core.ProfileApplier
import tunnel.openvpn.client.core.VpnUtils

import de.blinkt.openvpn.core.OpenVPNService

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class MainActivity : BaseActivity() {

    /**
     * Ad unit passed to AdLoader.Builder in loadNativeAd for the native ad shown inside ad_frame.
     */
    private val adUnitId = "ca-app-pub-0000000000000000/0000000000"

    /**
     * One title per ring segment; its size sets how many MapItems showConnectingProgress and
     * resetProgress build, and showConnectingProgress gives each index from 0 to 4 its own colour.
     */
    private val progressPlaceholders: Array<String> = arrayOf("", "", "", "", "")
    /**
     * Shared by both progress methods, which clear and refill it before each setData call, so it
     * holds at most progressPlaceholders.size items.
     */
    private val progressSegments = ArrayList<MapItem>()
    /**
     * Carries the delayed retry posted by startConnection; removeCallbacksAndMessages(null) drops
     * every pending retry when the button is tapped or the state becomes connected.
     */
    private val handler = Handler()
    /**
     * Server for the next connect attempt; resetUi sets it to null, and toggleConnection, the
     * picker or the retry fill it again.
     */
    private var selectedServer: ServerRecord? = null
    /**
     * Profile parsed by loadServerConfig and installed later by onActivityResult, so it must be
     * set before the permission result arrives.
     */
    private var vpnProfile: VpnProfile? = null
    private var statusReceiver: BroadcastReceiver? = null
    /**
     * Latest timeout task; disconnectAndReset cancels it with cancel(false), which lets the sleep
     * finish but makes AsyncTask skip onPostExecute.
     */
    private var connectionTask: ConnectionTimeoutTask? = null
    /**
     * Once the first traffic broadcast arrives while the VPN runs, this stays false for the life
     * of the activity.
     */
    private var firstTrafficEvent = true
    private var trafficReceiver: BroadcastReceiver? = null
    /**
     * Set from the service's LocalBinder in serviceConnection and cleared on disconnect;
     * disconnectVpn uses it to reach the management interface.
     */
    private var vpnService: OpenVPNService? = null
    /**
     * Result of bindService in onStart; onStop unbinds only when this is true.
     */
    private var serviceBound = false
    private var interstitialAd: InterstitialAd? = null
    private var popupWindow: PopupWindow? = null
    /**
     * Time LoaderActivity last returned RESULT_OK for request 199; at zero the loader counts as
     * stale on the first onStart.
     */
    private var lastLoaderTime: Long = 0
    /**
     * Country chosen in the picker; while set, the retry in startConnection asks selectBestServer
     * for this country instead of calling pickDefaultServer.
     */
    private var selectedCountryName: String? = null
    /**
     * Set only when a native ad loads, so after a failed load onResume tries again on every
     * resume.
     */
    private var lastAdTime: Long = 0

    /**
     * This screen reports false to the BaseActivity hook.
     */
    override fun isVpnSupported(): Boolean {
        return false
    }

    /**
     * Listener for the interstitial: when the user closes the ad, a new interstitial is requested
     * and the connection toggled, so an ad shown on a tap delays the toggle until it is dismissed.
     */
    private val adListener = object : AdListener() {
        override fun onAdClosed() {
            super.onAdClosed()
            // Passing this same listener means the next interstitial also toggles the connection
            // when closed.
            interstitialAd = InterstitialAdManager.getInstance().requestInterstitial(this)
            toggleConnection()
        }

        override fun onAdFailedToLoad(i: Int) {
            super.onAdFailedToLoad(i)
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
        }

        override fun onAdOpened() {
            super.onAdOpened()
        }
    }

    /**
     * Puts the UI in the connected look: both progress views hidden, connected background,
     * Disconnect label, country shown through updateCountryDisplay and the status log cleared.
     */
    private fun showConnectedState() {
        findViewById<SpinKitView>(ViewIds.mProgressBar).visibility = View.GONE
        findViewById<RingProgress>(ViewIds.mRingProgress).visibility = View.GONE
        findViewById<FrameLayout>(ViewIds.imgState).background = ContextCompat.getDrawable(this, R.drawable.vpnstate_connected)
        findViewById<Button>(ViewIds.btnConnection).text = getString(R.string.server_btn_disconnect)
        updateCountryDisplay()
        findViewById<TextView>(ViewIds.txtLogStatus).text = ""
        findViewById<TextView>(ViewIds.txtLogStatus).visibility = View.GONE
    }

    /**
     * Brings the UI in line with App.connectionState when the screen starts: CONNECTED shows the
     * connected look and records connectedServer, CONNECTING shows progress, and any other state
     * resets only when Messaging reports no running VPN, so NOT_CONNECTED with a running VPN
     * leaves the UI untouched.
     */
    private fun checkConnectionState() {
        if (App.connectionState === ConnectionState.CONNECTED) {
            showConnectedState()
            connectedServer = selectedServer
        } else if (App.connectionState === ConnectionState.CONNECTING) {
            showConnectingState()
        } else if (!isVpnRunning) {
            disconnectAndReset()
        }
    }

    /**
     * Shows the spinner and ring through showConnectingProgress and labels the button with the
     * platform's cancel string, since a tap while connecting stops the attempt.
     */
    private fun showConnectingState() {
        showConnectingProgress()
        findViewById<Button>(ViewIds.btnConnection).text = getString(android.R.string.cancel)
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast holds only if the service returns its LocalBinder for this binding; the
            // instance is then kept for disconnectVpn.
            val binder = service as OpenVPNService.LocalBinder
            vpnService = binder.service
        }

        override fun onServiceDisconnected(className: ComponentName) {
            vpnService = null
        }
    }

    /**
     * Starts a new Stopwatch, whose elapsed time disconnectAndReset later logs, and records
     * connectedServer before the tunnel exists. VpnService.prepare returns an Intent when the user
     * must consent and null when consent was already given.
     */
    private fun startVpnPermission() {
        stopwatch = Stopwatch()
        connectedServer = selectedServer
        val intent = VpnService.prepare(this)
        if (intent != null) {
            Messaging.updateState(
                    "USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    Messaging.VpnLevel.LEVEL_WAITING_FOR_USER_INPUT)
            try {
                // The consent screen's answer comes back to onActivityResult under REQUEST_VPN.
                startActivityForResult(intent, REQUEST_VPN)
            } catch (ane: ActivityNotFoundException) {
                Messaging.showToast(R.string.no_vpn_support_image)
            }

        } else {
            // Consent was already given, so onActivityResult is called directly with RESULT_OK and
            // the same install path runs as after the consent screen.
            onActivityResult(REQUEST_VPN, RESULT_OK, null)
        }
    }

    /**
     * Stops the tunnel through VpnUtils and, when the service is bound and has a management
     * interface, through that as well; resetUi then also sets selectedServer to null.
     */
    private fun disconnectVpn() {
        VpnUtils.stopVpn(this)
        if (vpnService != null && vpnService!!.management != null) {
            vpnService!!.management.stopVPN(false)
        }
        resetUi()
    }

    /**
     * Turns a VpnLevel from a status broadcast into App.connectionState and UI: LEVEL_CONNECTED
     * and LEVEL_NOTCONNECTED have their own branches, and every other level, such as waiting for
     * user input, counts as connecting.
     */
    private fun handleVpnState(level: Messaging.VpnLevel) {
        when (level) {
            Messaging.VpnLevel.LEVEL_CONNECTED -> {
                App.connectionState = ConnectionState.CONNECTED
                connectedServer = selectedServer
                Log.i(TAG, "setShowConnected : $connectedServer")
                Log.i(TAG, "setShowConnected : $selectedServer")
                showConnectedState()
                // Dropping the pending retry here keeps the delayed check from startConnection
                // from tearing down a tunnel that is now up.
                handler.removeCallbacksAndMessages(null)
            }

            Messaging.VpnLevel.LEVEL_NOTCONNECTED -> {
                App.connectionState = ConnectionState.NOT_CONNECTED
                findViewById<Button>(ViewIds.btnConnection).text = getString(R.string.server_btn_connect)
                // Only the button and ring are reset here; the country display stays as it was.
                resetProgress()
            }
            else -> {
                findViewById<Button>(ViewIds.btnConnection).text = getString(R.string.server_btn_disconnect)
                App.connectionState = ConnectionState.CONNECTING
                showConnectingState()
            }
        }
    }

    /**
     * Returns true only for a critical upgrade, and then onStart stops early. A non-critical
     * upgrade still shows the dialog but returns false, so onStart continues. The upgrade is
     * critical when the installed version code is below androidCriticalVersion, for example
     * 41 < 42. A non-numeric version code throws in toLong().
     */
    private fun checkForUpdate(): Boolean {
        // A missing config, remote version or installed version info each end the check with no
        // dialog.
        val config = App.config ?: return false

        val remoteVersion = config.androidVersion ?: return false
        val installedVersion = NetworkUtils.getInstalledVersionInfo() ?: return false
        var isCriticalUpgrade = false
        // The pair's second value is parsed as a number and compared with androidCriticalVersion;
        // when it is null the upgrade is never critical.
        if (installedVersion.second != null && installedVersion.second!!.toLong() < config.androidCriticalVersion) {
            isCriticalUpgrade = true
        }

        // The pair's first value is compared with the remote version, and a positive result means
        // the remote one is newer.
        val result: Int = VersionComparator().compare(remoteVersion, installedVersion.first)

        // The dialog is skipped only when the upgrade is not critical and the comparator returns
        // zero or less for (remote, installed).
        if (!isCriticalUpgrade && result <= 0) {
            return false
        }
        UpdateChecker.showUpdateDialog(this, isCriticalUpgrade)
        return isCriticalUpgrade
    }

    /**
     * Opens LoaderActivity under request code 199; onActivityResult records the return time, which
     * keeps it from opening again for a minute.
     */
    private fun showLoaderIfStale() {
        if (isLoaderStale) {
            startActivityForResult(Intent(this@MainActivity, LoaderActivity::class.java), 199)
        }
    }

    /**
     * Example: a RESULT_OK at time t keeps the loader from reopening until more than 60000 ms
     * after t.
     */
    private val isLoaderStale: Boolean
        get() = System.currentTimeMillis() - lastLoaderTime > 60 * 1000


    /**
     * Asked of Messaging on every read, never cached.
     */
    private val isVpnRunning: Boolean
        get() = Messaging.isRunning()

    /**
     * Requests the first interstitial, registers the status and traffic receivers, wires the
     * button, draws a blank ring and asks Firebase for the instance id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        interstitialAd = InterstitialAdManager.getInstance().requestInterstitial(adListener)
        statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleStatusBroadcast(context, intent)
            }
        }
        // RECEIVER_NOT_EXPORTED means other apps cannot deliver this action; onDestroy unregisters
        // the receiver.
        ContextCompat.registerReceiver(this, statusReceiver, IntentFilter(VPN_STATUS_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        trafficReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleTrafficBroadcast(context, intent)
            }
        }
        ContextCompat.registerReceiver(this, trafficReceiver, IntentFilter("traffic_action"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // With no network only a toast is shown. Otherwise, and only if at least one ServerRecord
        // exists, a loaded interstitial is shown and adListener toggles when it closes, or the
        // toggle runs at once.
        findViewById<Button>(ViewIds.btnConnection).setOnClickListener {

            if (!NetworkUtils.isNetworkAvailable(this@MainActivity)) {
                Toast.makeText(baseContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Clears a retry left from an earlier attempt, so a manual toggle is not followed by
            // an automatic reconnect.
            handler.removeCallbacksAndMessages(null)

            Log.i(TAG, "Total servers : ${ServerRecord.countAll()}")
            if (ServerRecord.countAll() > 0) {
                // An ad that is not ready never holds up the user; a new request starts only when
                // none is in flight.
                if (!interstitialAd!!.isLoaded) {
                    toggleConnection()
                    if (!interstitialAd!!.isLoading)
                        interstitialAd = InterstitialAdManager.getInstance().requestInterstitial(adListener)
                } else {
                    interstitialAd!!.show()
                }
            }


        }
        resetProgress()
        // The Activity overload of addOnSuccessListener ties the listener to this activity's
        // lifecycle.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(this, TokenSuccessListener.instance)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // isMenuEnabled decides whether the inflated menu is shown.
        return isMenuEnabled()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the two registrations in onCreate, each receiver being registered once.
        unregisterReceiver(this.statusReceiver)
        unregisterReceiver(this.trafficReceiver)
    }

    /**
     * Home goes back, the country item logs an event and opens the picker, and share sends
     * share_text as a plain-text ACTION_SEND intent.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.actionSelectCountry -> {
                BaseActivity.logEvent("homeBtnChooseCountry")
                showCountryPicker()
                true
            }
            R.id.actionShare -> {
                BaseActivity.logEvent("Share")
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text))
                shareIntent.type = "text/plain"
                startActivity(shareIntent)
                true
            }
            else -> super.onOptionsItemSelected(item)

        }
    }

    /**
     * Lists one row per server from ServerSelector, so a country can appear more than once,
     * labelled with countryNames for its short code or else countryLong. A pick resets the UI,
     * takes the server at the same index, remembers its country for retries and connects.
     */
    private fun showCountryPicker() {
        // Popup size as fractions of the screen: 0.6 by 0.8 in landscape, 0.8 by 0.7 in portrait.
        val popupView = inflatePopup(R.layout.pop_up_choose_country, 0.6f, 0.8f, 0.8f, 0.7f)
        val servers = ServerSelector.getInstance().allServers
        val serverNames = ArrayList<String>()
        // Row i of the list matches servers[i], which the click handler relies on when it picks by
        // index.
        for (r in servers!!) {
            var countryName = r.countryLong
            val displayName = countryNames[r.countryShort]
            if (displayName != null) {
                countryName = displayName
            }
            serverNames.add(countryName)
        }
        val lstCountry = popupView.findViewById<ListView>(R.id.homeCountryList)
        lstCountry.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, serverNames)
        lstCountry.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
            popupWindow!!.dismiss()
            // resetUi sets selectedServer to null, so it must run before the picked server is
            // assigned.
            resetUi()
            selectedServer = servers[i]
            // A null entry falls back to pickDefaultServer and leaves selectedCountryName as it
            // was.
            if (selectedServer == null) {
                selectedServer = pickDefaultServer()
            } else {
                selectedCountryName = selectedServer!!.countryLong
            }
            startConnection()
        }

        popupWindow!!.showAtLocation(findViewById<LinearLayout>(ViewIds.homeContextRL), Gravity.CENTER, 0, 0)
    }


    /**
     * Disconnects only when Messaging reports a running VPN and the state is not NOT_CONNECTED, so
     * a tap during CONNECTING also cancels; otherwise it connects, using pickDefaultServer when no
     * server is chosen.
     */
    private fun toggleConnection() {
        if (isVpnRunning && App.connectionState != ConnectionState.NOT_CONNECTED) {
            disconnectVpn()
        } else {
            if (selectedServer == null)
                selectedServer = pickDefaultServer()
            startConnection()
        }
    }

    /**
     * Waits about the retry delay on a background thread and then, on the UI thread, marks
     * selectedServer failed by its IP if the state is still NOT_CONNECTED.
     */
    internal inner class ConnectionTimeoutTask : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg voids: Void): Void? {
            try {

                val config = App.config
                if (config != null) {
                    // Subtracting 5 ms sets this check just before the handler retry in
                    // startConnection, which changes selectedServer; for retryTimeSec 30 that is
                    // 29995 ms against 30000 ms.
                    TimeUnit.MILLISECONDS.sleep(config.retryTimeSec * 1000 - 5)
                } else {
                    // Thirty seconds less 5 ms, matching the 30-second default retry in
                    // startConnection.
                    TimeUnit.MILLISECONDS.sleep(29995)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            return null
        }

        protected override fun onPostExecute(param: Void?) {
            super.onPostExecute(param)
            // An attempt still in CONNECTING at this point is not marked, since only NOT_CONNECTED
            // counts.
            if (App.connectionState == ConnectionState.NOT_CONNECTED && selectedServer != null) {
                ServerSelector.getInstance().markServerFailedByIp(selectedServer!!.ip)
            }

        }
    }

    /**
     * Order matters: a missing network stops the VPN and returns, the remote config is set up
     * before checkForUpdate reads App.config, a critical update ends here, and only then is the
     * service bound and the UI synced.
     */
    override fun onStart() {
        super.onStart()

        if (!NetworkUtils.isNetworkAvailable(this)) {
            disconnectVpn()
            Toast.makeText(baseContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            return
        }

        RemoteConfigManager().init(this)
        if (checkForUpdate()) {
            return
        }

        val intent = Intent(baseContext, OpenVPNService::class.java)
        intent.action = "de.blinkt.openvpn.START_SERVICE"
        // BIND_AUTO_CREATE creates the service if needed; the result is kept so onStop unbinds
        // only after a successful bind.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        // Restoring selectedServer from connectedServer before checkConnectionState lets a live
        // connection show its own server.
        selectedServer = connectedServer
        checkConnectionState()

        if (NetworkUtils.isNetworkAvailable(this)) {
            showLoaderIfStale()
            if (!interstitialAd!!.isLoaded && !interstitialAd!!.isLoading)
                interstitialAd = InterstitialAdManager.getInstance().requestInterstitial(adListener)
        } else {
            Toast.makeText(baseContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * True once at least 60000 ms have passed since lastAdTime; at zero the first onResume loads
     * an ad.
     */
    private fun shouldReloadAd(): Boolean {
        val currTime = System.currentTimeMillis()
        return currTime - lastAdTime >= 1 * 1 * 60 * 1000
    }

    /**
     * Builds a PopupWindow sized as fractions of screenWidth and screenHeight for the current
     * orientation, stores it in popupWindow in place of any earlier one and returns the inflated
     * view, which the caller shows.
     */
    private fun inflatePopup(layout_id: Int, landscape_width: Float, landscape_height: Float, portrait_width: Float, portrait_height: Float): View {
        val inflater = applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(layout_id, null)

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            popupWindow = PopupWindow(
                    popupView, (screenWidth * landscape_width).toInt(),
                    (screenHeight * landscape_height).toInt())
        } else {
            popupWindow = PopupWindow(
                    popupView, (screenWidth * portrait_width).toInt(),
                    (screenHeight * portrait_height).toInt())
        }

        popupWindow!!.isOutsideTouchable = false
        popupWindow!!.isFocusable = true
        popupWindow!!.setBackgroundDrawable(BitmapDrawable())
        return popupView
    }

    override fun onResume() {
        super.onResume()
        if (shouldReloadAd()) {
            loadNativeAd()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Pairs with bindService in onStart; any exception from unbindService, such as for a service
     * that is not bound, is ignored.
     */
    override fun onStop() {
        super.onStop()
        try {
            if (serviceBound) {
                unbindService(serviceConnection)
            }
        } catch (exception: Exception) {

        }

    }

    /**
     * Decodes selectedServer.configData from Base64, parses it, names the profile after
     * countryLong and saves it to the store; an IOException or ConfigParseException returns false,
     * which startConnection reports as a network error.
     */
    private fun loadServerConfig(): Boolean {
        val vpnConfig = Base64.decode(selectedServer!!.configData, Base64.DEFAULT)
        val configParser = ConfigParser()
        val config = InputStreamReader(ByteArrayInputStream(vpnConfig))
        try {
            configParser.parse(config)
            vpnProfile = configParser.profile ?: return true
            vpnProfile!!.name = selectedServer!!.countryLong
            VpnUtils.getStore(this).save(vpnProfile)
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        } catch (e: ConfigParser.ConfigParseException) {
            e.printStackTrace()
            return false
        }

        return true
    }


    /**
     * A RESULT_OK for REQUEST_VPN installs vpnProfile and shows progress, and one for 199 records
     * the loader time; a cancelled REQUEST_VPN resets and stops, and any other result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_VPN) {
                showConnectingState()
                ProfileApplier.install(vpnProfile, baseContext)
            } else if (requestCode == 199) {
                lastLoaderTime = System.currentTimeMillis()
            }
        } else if (resultCode == RESULT_CANCELED && requestCode == REQUEST_VPN) {
            // disconnectAndReset logs and clears connectedServer before disconnectVpn stops the
            // tunnel.
            disconnectAndReset()
            disconnectVpn()
        }
    }

    /**
     * Logs the country and stopwatch time when connectedServer is set, sets NOT_CONNECTED, cancels
     * the timeout task so it will not mark the server failed, resets the UI and clears
     * connectedServer.
     */
    private fun disconnectAndReset() {
        if (connectedServer != null) {
            val dictionary = LinkedHashMap<String, String>()
            dictionary["Country"] = connectedServer!!.countryLong
            dictionary["Time"] = stopwatch!!.elapsedTime
            ConnectionAnalytics.getInstance().logCustomEvent("Connection info", dictionary)
        }
        App.connectionState = ConnectionState.NOT_CONNECTED
        if (connectionTask != null) {
            connectionTask!!.cancel(false)
        }
        resetUi()
        connectedServer = null
    }

    private fun updateCountryDisplay() {
        // With no server chosen, the IP lookup runs only when the country label is blank, so a
        // name already shown is kept.
        if (selectedServer == null) {
            val txtCountryName = findViewById<TextView>(ViewIds.txtCountryName)
            if (TextUtils.isEmpty(txtCountryName.text.trim())) {
                // Wait briefly in the background, then look up the IP info on the UI thread
                runInBackground {
                    TimeUnit.MILLISECONDS.sleep(500)
                    runOnUi {
                        checkIpInfo()
                    }
                }
            }
        } else {
            showServer(selectedServer)
        }

    }


    /**
     * Sends a GET to url_check_ip at MEDIUM priority, turns the JSON into a ServerRecord with
     * createServerFromJson and shows it; errors are only logged, and a null response shows
     * nothing.
     */
    private fun checkIpInfo() {
        val requestBuilder = Networking.get(getString(R.string.url_check_ip))
        requestBuilder.setTag("checkIpInfo")
        requestBuilder.setPriority(Priority.MEDIUM)
        requestBuilder.build().getAsJSONObject(object : JsonResponseListener {
            override fun onError(anError: NetworkError?) {
                Log.e(TAG, anError!!.message)
                anError.printStackTrace()
            }

            override fun onResponse(response: JSONObject?) {
                if (response != null) {
                    val server = ServerSelector.getInstance().createServerFromJson(response)
                    showServer(server)
                }
            }
        })
    }

    /**
     * Labels the server as city plus countryLong, else countryLong, else countryShort, else
     * unknown_state; for example city Paris and country France give "Paris - France". The flag is
     * the drawable named after the lowercased short code.
     */
    private fun showServer(server: ServerRecord?) {
        findViewById<LinearLayout>(ViewIds.layoutCountry).visibility = View.VISIBLE
        Log.i(TAG, "currentServer : $server")
        Log.i(TAG, "connectedServer : $connectedServer")

        var city = server!!.city
        var countryLong = server.countryLong
        val countryShort = server.countryShort
        if(server.speed != null) {
            Log.i(TAG, "Speed : ${server.speed!!.toDouble()}")
        }

        if (!TextUtils.isEmpty(city)) {
            findViewById<TextView>(ViewIds.txtCountryName).text = city + " - " + server.countryLong
        } else if (!TextUtils.isEmpty(countryLong)) {
            findViewById<TextView>(ViewIds.txtCountryName).text = countryLong
        } else if (!TextUtils.isEmpty(countryShort)) {
            findViewById<TextView>(ViewIds.txtCountryName).text = countryShort
        } else {
            countryLong = getString(R.string.unknown_state)
            findViewById<TextView>(ViewIds.txtCountryName).text = countryLong
        }
        var resourceName = server.countryShort.lowercase()
        // "do" is a reserved word in Java, so it cannot be a resource name, and its flag is stored
        // as "dom".
        if (resourceName == "do") {
            resourceName = "dom"
        }
        Log.i(TAG, "Image code : " + resourceName)
        findViewById<ImageView>(ViewIds.imgCountryFlag).background = null
        // getIdentifier finds the drawable by name at run time, for example "fr" for
        // R.drawable.fr, and returns 0 when none matches.
        findViewById<ImageView>(ViewIds.imgCountryFlag)
                .setImageResource(resources.getIdentifier(resourceName, "drawable", packageName))

    }

    /**
     * Shows the spinner and ring and fills the ring with five segments at index 100, where count
     * gets an opaque colour and order the same colour at alpha 100; segment 0, for example, uses
     * rgb(235, 79, 56) and argb(100, 235, 79, 56).
     */
    private fun showConnectingProgress() {
        findViewById<SpinKitView>(ViewIds.mProgressBar).visibility = View.VISIBLE
        findViewById<RingProgress>(ViewIds.mRingProgress).visibility = View.VISIBLE
        progressSegments.clear()
        for (i in progressPlaceholders.indices) {
            val item = MapItem()
            item.index = 100
            item.subtitle = ""
            item.title = progressPlaceholders[i]
            if (i == 0) {
                item.count = Color.rgb(235, 79, 56)
                item.order = Color.argb(100, 235, 79, 56)
            }
            if (i == 1) {
                item.count = Color.rgb(17, 205, 110)
                item.order = Color.argb(100, 17, 205, 110)
            }
            if (i == 2) {
                item.count = Color.rgb(234, 128, 16)
                item.order = Color.argb(100, 234, 128, 16)
            }
            if (i == 3) {
                item.count = Color.rgb(86, 171, 228)
                item.order = Color.argb(100, 86, 171, 228)
            }
            if (i == 4) {
                item.count = Color.rgb(157, 85, 184)
                item.order = Color.argb(100, 157, 85, 184)
            }
            progressSegments.add(item)
        }
        val ringProgress = findViewById<RingProgress>(ViewIds.mRingProgress)
        ringProgress.setData(progressSegments, 0)
    }

    /**
     * Same five segments as showConnectingProgress but with no colours set, with the ring shown
     * and the spinner hidden; used on create and on LEVEL_NOTCONNECTED.
     */
    private fun resetProgress() {
        findViewById<RingProgress>(ViewIds.mRingProgress).visibility = View.VISIBLE
        findViewById<SpinKitView>(ViewIds.mProgressBar).visibility = View.GONE
        progressSegments.clear()
        for (i in progressPlaceholders.indices) {
            val item = MapItem()
            item.index = 100
            item.subtitle = ""
            item.title = progressPlaceholders[i]

            progressSegments.add(item)
        }
        val ringProgress = findViewById<RingProgress>(ViewIds.mRingProgress)
        ringProgress.setData(progressSegments, 0)
    }

    /**
     * Returns the screen to idle: country hidden and cleared, log hidden, Connect label, no state
     * background, globe icon for the flag, and selectedServer null so the next connect picks
     * again.
     */
    private fun resetUi() {
        findViewById<LinearLayout>(ViewIds.layoutCountry).visibility = View.GONE
        findViewById<TextView>(ViewIds.txtCountryName).text = ""
        findViewById<TextView>(ViewIds.txtLogStatus).text = ""
        findViewById<TextView>(ViewIds.txtLogStatus).visibility = View.GONE
        findViewById<Button>(ViewIds.btnConnection).text = getString(R.string.server_btn_connect)
        findViewById<FrameLayout>(ViewIds.imgState).setBackgroundResource(0)
        // resetProgress two lines below sets the spinner to GONE again, so it ends hidden.
        findViewById<SpinKitView>(ViewIds.mProgressBar).visibility = View.VISIBLE
        selectedServer = null
        resetProgress()
        findViewById<ImageView>(ViewIds.imgCountryFlag).background = ContextCompat.getDrawable(this, R.drawable.circular_theme_background)
        findViewById<ImageView>(ViewIds.imgCountryFlag).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_language_white))
    }

    /**
     * With a usable config it starts the timeout task, labels the button Cancel, asks for
     * permission and shows the status log; otherwise it shows the red shield and a toast. Either
     * way a retry is posted.
     */
    private fun startConnection() {
        if (loadServerConfig()) {
            connectionTask = ConnectionTimeoutTask()
            connectionTask!!.execute()
            findViewById<Button>(ViewIds.btnConnection).text = getString(android.R.string.cancel)
            startVpnPermission()
            findViewById<TextView>(ViewIds.txtLogStatus).visibility = View.VISIBLE
        } else {
            findViewById<FrameLayout>(ViewIds.imgState).background = ContextCompat.getDrawable(this, R.drawable.ic_shield_red)
            findViewById<Button>(ViewIds.btnConnection).text = getString(R.string.server_btn_connect)
            Toast.makeText(baseContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }

        // For example retryTimeSec 20 gives 20000 ms, and no config gives 30000 ms.
        val retryDelaySec: Long = App.config?.retryTimeSec ?: 30
        handler.postDelayed({
            if (isFinishing) {
                return@postDelayed
            }

            // Still not connected: disconnectVpn runs resetUi, which nulls selectedServer, then a
            // new server is chosen and startConnection posts another retry, so attempts repeat
            // every delay until connected, cleared from handler, or finishing.
            if (App.connectionState != ConnectionState.CONNECTED) {
                disconnectVpn()
                if (selectedCountryName.isNullOrEmpty()) {
                    selectedServer = pickDefaultServer()
                } else {
                    // With no best server for the remembered country the default server is used
                    // and a different message is shown.
                    selectedServer = ServerSelector.getInstance().selectBestServer(selectedCountryName!!)
                    if (!isFinishing) {
                        if (selectedServer == null) {
                            selectedServer = pickDefaultServer()
                            StyledToast.makeText(this, this.getString(R.string.not_able_to_connect_country), Toast.LENGTH_LONG, true).show()
                        } else {
                            StyledToast.makeText(this, this.getString(R.string.not_able_to_connect_retrying), Toast.LENGTH_LONG, true).show()
                        }
                    }
                }
                Log.i(TAG, "current server is : ${selectedServer?.countryLong}")
                startConnection()
            }
        }, retryDelaySec * 1000)

    }

    /**
     * Handles VPN_STATUS_ACTION: while running, the status maps to state and the log text is
     * refreshed. A NOPROCESS detail resets if the VPN has stopped, and an exiting message starts a
     * new connection.
     */
    private fun handleStatusBroadcast(context: Context, intent: Intent) {
        // Get the status fields from the intent extras.

        if (isVpnRunning) {
            val status = intent.getStringExtra("status")

            // valueOf needs the extra to be exactly the name of a VpnLevel constant.
            handleVpnState(Messaging.VpnLevel.valueOf(status!!))
            val logStatus = findViewById<TextView>(ViewIds.txtLogStatus)
            logStatus.text = Messaging.getStatusMessage(applicationContext)
        }

        val detailStatus = intent.getStringExtra("detailstatus")
        if (detailStatus == "NOPROCESS") {
            try {
                // Gives the process a second before Messaging is asked again, so a brief gap does
                // not reset the UI.
                TimeUnit.SECONDS.sleep(1)
                if (!Messaging.isRunning())
                    disconnectAndReset()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        } else if (Messaging.getStatusMessage(applicationContext) == getString(R.string.state_exiting)) {
            findViewById<TextView>(ViewIds.txtLogStatus).text = getString(R.string.state_reconnecting)
            startConnection()
        }

    }

    private fun handleTrafficBroadcast(context: Context, intent: Intent) {
        if (isVpnRunning) {
            // The first broadcast while the VPN runs only clears the flag.
            if (firstTrafficEvent) {
                firstTrafficEvent = false
            } else {
                val result = resources.getString(R.string.traffic_in)
                String.format(result, intent.getStringExtra("download_session"))
                val result2 = resources.getString(R.string.traffic_out)
                String.format(result2, intent.getStringExtra("upload_session"))
            }
        }
    }

    /**
     * Loads a unified native ad with video muted; on load it inflates ad_unified, fills it and
     * replaces the contents of ad_frame. A failure shows its error code in a toast, and a success
     * stamps lastAdTime for shouldReloadAd.
     */
    private fun loadNativeAd() {
        val builder = AdLoader.Builder(this, adUnitId)
        builder.forUnifiedNativeAd { ad ->
            val adView = layoutInflater.inflate(R.layout.ad_unified, null) as UnifiedNativeAdView
            populateNativeAdView(ad, adView)
            findViewById<FrameLayout>(ViewIds.ad_frame).removeAllViews()
            findViewById<FrameLayout>(ViewIds.ad_frame).addView(adView)
        }

        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
        val adOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
        builder.withNativeAdOptions(adOptions)
        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Toast.makeText(
                    this@MainActivity,
                    "Failed to load native ad: $errorCode", Toast.LENGTH_SHORT).show()
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                lastAdTime = System.currentTimeMillis()
            }
        }).build()
        adLoader.loadAd(AdRequest.Builder().build())
    }


    /**
     * Registers each asset view with the ad view, always sets the headline and fills each optional
     * asset or hides it when null; INVISIBLE keeps the view's space, while a missing icon uses
     * GONE and gives its space up.
     */
    private fun populateNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {

        adView.mediaView = adView.findViewById<MediaView>(R.id.ad_media)

        adView.headlineView = adView.findViewById<TextView>(R.id.ad_headline)
        adView.bodyView = adView.findViewById<TextView>(R.id.ad_body)
        adView.callToActionView = adView.findViewById<Button>(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById<ImageView>(R.id.ad_app_icon)
        adView.priceView = adView.findViewById<TextView>(R.id.ad_price)
        adView.starRatingView = adView.findViewById<RatingBar>(R.id.ad_stars)
        adView.storeView = adView.findViewById<TextView>(R.id.ad_store)
        adView.advertiserView = adView.findViewById<TextView>(R.id.ad_advertiser)

        (adView.headlineView as TextView).text = nativeAd.headline

        if (nativeAd.body == null) {
            adView.bodyView.visibility = View.INVISIBLE
        } else {
            adView.bodyView.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                    nativeAd.icon!!.drawable)
            adView.iconView.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.setVisibility(View.VISIBLE);
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView.setVisibility(View.INVISIBLE);
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView.setVisibility(View.VISIBLE);
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView.setVisibility(View.INVISIBLE);
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.setVisibility(View.VISIBLE);
        }

        // Assigned after the asset views are filled, which registers the ad with this view.
        adView.nativeAd = nativeAd

        // Get the video controller for the ad.
        val vc = nativeAd.videoController

        if (vc.hasVideoContent()) {
            // Create a new VideoLifecycleCallbacks object and pass it to the VideoController. The
            // VideoController will call methods on this object when events occur in the video
            // lifecycle.
            vc.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoEnd() {
                    super.onVideoEnd()
                }
            })
        }
    }

    internal class TokenSuccessListener<TResult> : OnSuccessListener<InstanceIdResult> {
        override fun onSuccess(instanceIdResult: InstanceIdResult) {
            val newToken = instanceIdResult.token
        }

        companion object {
            /**
             * One shared instance is handed to every addOnSuccessListener call in onCreate.
             */
            val instance: OnSuccessListener<InstanceIdResult> = TokenSuccessListener<InstanceIdResult>()
        }
    }

    /**
     * REQUEST_VPN ties the permission request to onActivityResult, and stopwatch lives here so it
     * outlasts any one activity instance between startVpnPermission and disconnectAndReset.
     */
    companion object {
        val TAG = MainActivity::class.java.canonicalName
        val VPN_STATUS_ACTION: String = "de.blinkt.openvpn.VPN_STATUS"
        const val REQUEST_VPN = 70
        var stopwatch: Stopwatch? = null
    }
}
