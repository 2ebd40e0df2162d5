// Stands in for the OpenVPN library's status reporting. It keeps only the last state and
// sends it as the de.blinkt.openvpn.VPN_STATUS broadcast to this app, on the main thread.
package tunnel.openvpn.client.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ralmetix.App;
import com.ralmetix.R;

public class Messaging {

    public enum VpnLevel {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NOTCONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    private static volatile int lastResId = R.string.state_noprocess;

    /** Records the state and broadcasts "status" (the level's name) and "detailstatus". */
    public static void updateState(String state, String logMessage, int resId, VpnLevel level) {
        lastResId = resId;
        final Context context = App.getInstance();
        final Intent intent = new Intent("de.blinkt.openvpn.VPN_STATUS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", level.name());
        intent.putExtra("detailstatus", state);
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(intent));
    }

    /** True from ProfileApplier.install until the tunnel is stopped. */
    public static boolean isRunning() {
        return ProfileApplier.isRunning();
    }

    /** The text of the last reported state. */
    public static String getStatusMessage(Context context) {
        return context.getString(lastResId);
    }

    public static void showToast(int resId) {
        Toast.makeText(App.getInstance(), resId, Toast.LENGTH_SHORT).show();
    }
}
