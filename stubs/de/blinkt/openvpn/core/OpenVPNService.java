// Stands in for the OpenVPN library's VPN service. It only gives bound clients the tunnel's
// management, whose stopVPN stops the stand-in tunnel run by ProfileApplier.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import tunnel.openvpn.client.core.ProfileApplier;

/**
 * Extends Service, not VpnService as the library's service does.
 */
public class OpenVPNService extends Service {

    /** The tunnel's management interface. */
    public interface Management {
        /** Stops the tunnel. */
        void stopVPN(boolean replaceConnection);
    }

    private final IBinder binder = new LocalBinder();
    /**
     * replaceConnection is ignored.
     */
    private final Management management = replaceConnection -> ProfileApplier.stop();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public Management getManagement() {
        return management;
    }

    /** Binder returned to bound clients; getService gives the service. */
    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }
}
