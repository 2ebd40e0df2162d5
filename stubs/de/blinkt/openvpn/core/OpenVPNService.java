// Stands in for the OpenVPN library's VPN service. It only gives bound clients the tunnel's
// management, whose b(boolean) stops the stand-in tunnel run by ProfileApplier.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import tunnel.openvpn.client.core.ProfileApplier;

public class OpenVPNService extends Service {

    /** The tunnel's management interface. */
    public interface Management {
        /** Stops the tunnel. */
        void b(boolean replaceConnection);
    }

    private final IBinder binder = new d_2();
    private final Management management = replaceConnection -> ProfileApplier.stop();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public Management q() {
        return management;
    }

    /** Binder returned to bound clients; a() gives the service. */
    public class d_2 extends Binder {
        public OpenVPNService a() {
            return OpenVPNService.this;
        }
    }
}
