// Stands in for the OpenVPN library's profile starter. Instead of a VPN tunnel it opens a
// plain TCP connection to the profile's host and port on a background thread and reports
// CONNECTING, CONNECTED, unreachable or EXITING the way the tunnel's states would be reported.
package tunnel.openvpn.client.core;

import android.content.Context;

import com.ralmetix.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import tunnel.openvpn.client.VpnProfile;

public class ProfileApplier {

    /** The running tunnel; null when stopped. Guarded by ProfileApplier.class. */
    private static Tunnel current;

    /** Replaces any running tunnel with one for this profile and reports CONNECTING. */
    public static void install(VpnProfile profile, Context context) {
        Tunnel tunnel = new Tunnel(profile);
        synchronized (ProfileApplier.class) {
            stop();
            current = tunnel;
            Messaging.updateState("CONNECTING", "", R.string.state_connecting,
                    Messaging.VpnLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        }
        tunnel.start();
    }

    /** Closes the running tunnel, if any, without reporting; it reports nothing afterwards. */
    public static synchronized void stop() {
        if (current != null) {
            current.close();
            current = null;
        }
    }

    static synchronized boolean isRunning() {
        return current != null;
    }

    /** Reports a state only while the tunnel is still the current one. */
    private static synchronized void report(Tunnel tunnel, String state, int resId,
                                            Messaging.VpnLevel level) {
        if (current == tunnel) {
            Messaging.updateState(state, "", resId, level);
        }
    }

    private static class Tunnel extends Thread {
        private final VpnProfile profile;
        private final Socket socket = new Socket();

        Tunnel(VpnProfile profile) {
            this.profile = profile;
        }

        /**
         * A failed connect leaves the tunnel running (OpenVPN keeps retrying) until stopped.
         * Once connected it holds the socket open until the peer closes it.
         */
        @Override
        public void run() {
            try {
                socket.connect(new InetSocketAddress(profile.serverHost, profile.serverPort));
            } catch (IOException e) {
                report(this, "RECONNECTING", R.string.state_unreachable,
                        Messaging.VpnLevel.LEVEL_NOTCONNECTED);
                return;
            }
            report(this, "CONNECTED", R.string.state_connected, Messaging.VpnLevel.LEVEL_CONNECTED);
            try {
                InputStream in = socket.getInputStream();
                while (in.read() != -1) {
                    // Data from the peer is ignored.
                }
            } catch (IOException e) {
                // Closed by stop, or reset by the peer.
            }
            close();
            report(this, "EXITING", R.string.state_exiting, Messaging.VpnLevel.LEVEL_NOTCONNECTED);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // Nothing more to do.
            }
        }
    }
}
