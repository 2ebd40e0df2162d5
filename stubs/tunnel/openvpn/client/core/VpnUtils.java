// Stands in for the OpenVPN library's profile store and stop helper. Profiles are kept as
// "host port" text in SharedPreferences; stopping closes the stand-in tunnel's socket.
package tunnel.openvpn.client.core;

import android.content.Context;

import com.ralmetix.R;

import tunnel.openvpn.client.VpnProfile;

public class VpnUtils {

    public static ProfileStore getStore(Context context) {
        return new ProfileStore(context);
    }

    /** Closes the tunnel and reports NOPROCESS. */
    public static void stopVpn(Context context) {
        ProfileApplier.stop();
        Messaging.updateState("NOPROCESS", "", R.string.state_noprocess,
                Messaging.VpnLevel.LEVEL_NOTCONNECTED);
    }

    public static class ProfileStore {
        private final Context context;

        ProfileStore(Context context) {
            this.context = context;
        }

        /** Keeps the profile's host and port under its name in the "vpn_profiles" preferences. */
        public void save(VpnProfile profile) {
            context.getSharedPreferences("vpn_profiles", Context.MODE_PRIVATE).edit()
                    .putString(profile.name, profile.serverHost + " " + profile.serverPort)
                    .apply();
        }
    }
}
