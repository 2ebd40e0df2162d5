// Stands in for the styled toast library: a plain Toast, with no icon.
package feedback.toast.styled;

import android.content.Context;
import android.widget.Toast;

public class StyledToast {

    public static Toast makeText(Context context, CharSequence text, int duration, boolean withIcon) {
        return Toast.makeText(context, text, duration);
    }
}
