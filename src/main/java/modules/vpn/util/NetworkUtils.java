/*
 * Answers two device questions through platform services: whether an active network is connected,
 * and which version of this package is installed. The version lookup goes through the App instance
 * rather than a passed Context.
 */
package modules.vpn.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.ralmetix.App;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as unavailable. Tests set it to
        // null to reach the no-network path.
        return info != null && info.isConnected();
    }

    /**
     * The installed app's version name and version code (as text), or null when they can't be
     * read.
     */
    public static Pair<String, String> getInstalledVersionInfo() {
        try {
            App app = App.getInstance();
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            // getLongVersionCode needs API level 28 or newer. The pair holds the version name
            // first and the code as decimal text second.
            return new Pair<>(info.versionName, String.valueOf(info.getLongVersionCode()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
