/*
 * Rotates the wallpaper through the downloaded image themes with a one-shot alarm that re-arms
 * itself. change decodes the next theme's file, hands it to WallpaperManager, remembers its id
 * under LAST_KEY and sets an RTC alarm 30 minutes ahead. onReceive repeats this while ENABLED_KEY
 * is true, and stop cancels the pending alarm. set and cancel both use the PendingIntent that
 * alarm() builds, which is how stop finds it.
 */
package brivanor.system.theme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import brivanor.system.wallpaper.prefs.Preferences;

/**
 * Auto change's timer, which runs while the app is closed too: while auto change is on, each
 * alarm sets the wallpaper to the next downloaded image theme and arms the next alarm.
 */
public class AutoChangeReceiver extends BroadcastReceiver {
    static final String ENABLED_KEY = "auto_change_enabled";
    private static final String LAST_KEY = "auto_change_theme";
    private static final long INTERVAL = AlarmManager.INTERVAL_HALF_HOUR;

    @Override
    public void onReceive(Context context, Intent intent) {
        // An alarm that fires after the switch was turned off does nothing and arms no new one,
        // which ends the chain.
        if (Preferences.getBoolean(ENABLED_KEY, false)) {
            change(context);
        }
    }

    /** Sets the next theme now and arms the alarm for the one after. */
    static void change(Context context) {
        ThemeObject theme = nextTheme(context);
        if (theme != null) {
            try {
                WallpaperManager.getInstance(context).setBitmap(BitmapFactory.decodeFile(ThemeManager.getThemeFile(theme, context).getPath()));
                // Saved only after setBitmap succeeds, so a failed attempt retries the same theme
                // next time.
                Preferences.setString(LAST_KEY, theme.id);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Armed even when no theme was found or setting it failed, so the chain keeps running
        // while the setting is on; an RTC alarm does not wake the device and waits until it is
        // awake.
        alarms(context).set(AlarmManager.RTC, System.currentTimeMillis() + INTERVAL, alarm(context));
    }

    static void stop(Context context) {
        alarms(context).cancel(alarm(context));
    }

    /** The downloaded image theme after the one set last, in catalogue order, round again at the end. */
    static ThemeObject nextTheme(Context context) {
        // Keeps catalogue order and only image themes whose file exists.
        List<ThemeObject> downloaded = new ArrayList<>();
        for (ThemeObject theme : ThemeManager.getWallpapers()) {
            if (theme.isImage() && ThemeManager.isThemeDownload(theme, context)) {
                downloaded.add(theme);
            }
        }
        if (downloaded.isEmpty()) {
            return null;
        }
        // Example: downloaded ids [a, b, c] with last "c" give a, since (2+1)%3 = 0, and last "b"
        // gives c. A last id that is no longer in the list, or none stored, falls back to the
        // first theme.
        String last = Preferences.getString(LAST_KEY, "");
        for (int i = 0; i < downloaded.size(); i++) {
            if (downloaded.get(i).id.equals(last)) {
                return downloaded.get((i + 1) % downloaded.size());
            }
        }
        return downloaded.get(0);
    }

    private static AlarmManager alarms(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent alarm(Context context) {
        // Request code 0 and an explicit intent to this receiver; equal intents give a matching
        // PendingIntent, which is how cancel finds the one that was set.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AutoChangeReceiver.class), 0);
    }
}
