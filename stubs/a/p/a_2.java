// Stands in for the legacy multidex installer: this host loads every class from one class path, so
// there is nothing to install.
package a.p;

import android.content.Context;

public class a_2 {

    public static void k(Context context) {
    }
}
