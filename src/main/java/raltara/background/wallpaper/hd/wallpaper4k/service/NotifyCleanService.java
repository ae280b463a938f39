/*
 * Notification listener that acts on each posted notification. It skips the notification if the
 * cleaner is switched off, if the notification cannot be cleared, or if it comes from this app.
 * Otherwise it cancels the notification, appends [app label, title] to a JSON array kept as a
 * string in Preferences, and posts a CleanedEvent. The static getCleaned and clearCleaned let the
 * UI read and reset that stored log without a bound service.
 */
package raltara.background.wallpaper.hd.wallpaper4k.service;

import android.app.Notification;
import android.content.pm.PackageManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Arrays;

import brivanor.system.wallpaper.prefs.Preferences;
import de.greenrobot.event.EventBus;

/**
 * The notification cleaner: while it is on, other apps' notifications that the user could clear
 * are removed as they come and recorded (app, title) for the cleaner's list.
 */
public class NotifyCleanService extends NotificationListenerService {
    /** The cleaner's switch, on by default. */
    public static final String ENABLED_KEY = "notify_clean_enabled";
    /**
     * Holds the log as JSON text, an array of two-element arrays. It is read and rewritten whole
     * on every change.
     */
    private static final String CLEANED_KEY = "notify_cleaned";

    /** Posted when a notification was removed and recorded. */
    public static class CleanedEvent {
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Notifications from this package are skipped, so the app's own notifications are never
        // removed.
        if (!Preferences.getBoolean(ENABLED_KEY, true) || !sbn.isClearable() || sbn.getPackageName().equals(getPackageName())) {
            return;
        }
        // Removal goes by the notification's key, which identifies it uniquely.
        cancelNotification(sbn.getKey());
        // The whole log is read, extended and written back. It grows by one entry per removed
        // notification until clearCleaned resets it.
        JSONArray cleaned = getCleaned();
        // The order [app, title] is the one NCleanFragment reads back by index. A notification
        // without a title is logged with an empty title.
        cleaned.put(new JSONArray(Arrays.asList(appName(sbn.getPackageName()),
                sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE, "").toString())));
        // The log is stored before the event is posted, so a subscriber that calls getCleaned
        // already sees the new entry.
        Preferences.setString(CLEANED_KEY, cleaned.toString());
        EventBus.getDefault().post(new CleanedEvent());
    }

    private String appName(String packageName) {
        PackageManager manager = getPackageManager();
        try {
            // Resolves the label the launcher shows for the package.
            return manager.getApplicationLabel(manager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the raw package name is logged in place of the
            // label.
            return packageName;
        }
    }

    /** The removed notifications, oldest first: each [app, title]. */
    public static JSONArray getCleaned() {
        try {
            // With nothing stored, the default "[]" gives an empty array.
            return new JSONArray(Preferences.getString(CLEANED_KEY, "[]"));
        } catch (JSONException e) {
            // Stored text that does not parse becomes an unchecked exception, so callers need no
            // catch.
            throw new IllegalStateException(e);
        }
    }

    public static void clearCleaned() {
        // No CleanedEvent is posted here; screens showing the log must refresh themselves.
        Preferences.setString(CLEANED_KEY, "[]");
    }
}
