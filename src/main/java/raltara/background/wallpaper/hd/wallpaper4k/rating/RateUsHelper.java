package raltara.background.wallpaper.hd.wallpaper4k.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import brivanor.system.wallpaper.prefs.Preferences;
import raltara.background.wallpaper4k.colorphone.callerscreen.R;

/**
 * Asks the user to rate the app; rating opens the app's store page and is not asked again.
 */
public class RateUsHelper {

    public static void rateUs(final Activity activity) {
        // The negative button has a null listener, so "later" only dismisses the dialog and stores
        // nothing.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.rate_us)
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored before the store is opened, so it stays set even if
                        // starting the store activity fails.
                        Preferences.setBoolean("rate_us_done", true);
                        // A market: URI needs an app that handles it. If none is installed,
                        // startActivity throws ActivityNotFoundException.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();
    }
}
