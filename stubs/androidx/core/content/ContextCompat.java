// Stands in for androidx ContextCompat: hands each call straight on to the Context.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class ContextCompat {

    public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    /**
     * The flags are passed on from API 33, where registerReceiver takes them.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, flags);
        }
        // Below API 33 the flags are dropped; androidx instead guards not-exported receivers there
        // with an app-only permission.
        return context.registerReceiver(receiver, filter);
    }
}
