// Stands in for the support library's compat activity: a plain Activity.
package a.a.k;

import android.app.Activity;

public class c_2 extends Activity {
}
