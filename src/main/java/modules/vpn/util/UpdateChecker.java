/*
 * Shows an update prompt and sends the user to this package's store listing. It tries the market
 * app link first and falls back to the store's web page when no app handles that link.
 */
package modules.vpn.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ralmetix.R;

public class UpdateChecker {

    /**
     * Update opens this app's store page. A critical update has no Later button and can't be
     * dismissed.
     */
    public static AlertDialog showUpdateDialog(final Activity activity, boolean critical) {
        // With critical set, back presses and outside taps don't close the dialog, so Update is
        // the only button left.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(critical ? R.string.update_message_critical : R.string.update_message)
                .setCancelable(!critical)
                .setPositiveButton(R.string.update_button, (dialog, which) -> openStore(activity));
        if (!critical) {
            // A null listener still dismisses the dialog when Later is pressed.
            builder.setNegativeButton(R.string.update_later, null);
        }
        // show() creates and displays the dialog, and the caller gets it back to inspect or
        // dismiss.
        return builder.show();
    }

    public static void openStore(Activity activity) {
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }
}
