// Stands in for the legacy multidex installer: this host loads every class from one class path, so
// there is nothing to install.
package androidx.multidex;

import android.content.Context;

public class MultiDex {

    public static void install(Context context) {
    }
}
