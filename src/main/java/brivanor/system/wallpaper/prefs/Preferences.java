/*
 * Wraps the application's default SharedPreferences in typed getters and setters keyed by string.
 * Every call looks the preferences up through ApplicationLike.getInstance, so it works only after
 * the application's onCreate has run. Writes use apply.
 */
package brivanor.system.wallpaper.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import brivanor.system.wallpaper.ApplicationLike;

/**
 * The app's settings and state, kept in its default SharedPreferences.
 */
public class Preferences {

    private static SharedPreferences prefs() {
        // getDefaultSharedPreferences returns the same cached object on each call, so repeated
        // lookups are cheap.
        return PreferenceManager.getDefaultSharedPreferences(ApplicationLike.getInstance());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        // apply updates memory at once and writes to disk later, so a read made right after sees
        // the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void setLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void setString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** True the first time it is asked for the key, false ever after. */
    public static boolean getOnceBoolean(String key) {
        // A missing key reads as false, so the first call returns true and stores true; every
        // later call reads true and returns false.
        boolean first = !getBoolean(key, false);
        if (first) {
            setBoolean(key, true);
        }
        return first;
    }

    /** Whether this install came through a facebook ad: the stored flag, false by default. */
    public static boolean isFacebookReceiver() {
        return getBoolean("facebook_receiver", false);
    }
}
