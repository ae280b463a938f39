/*
 * Reads ad switches and numbers from Preferences, falling back to the caller's default for any key
 * never stored.
 */
package brivanor.system.wallpaper.commercial;

import brivanor.system.wallpaper.prefs.Preferences;

/**
 * Server-side switches and rates for the ads. A config download would store each value in
 * Preferences under its key; there is no config server here, so until a value is stored the
 * caller's default stands.
 */
public class AdConfig {

    public static int getServerConfig(String key, int defValue) {
        // The value is stored as a long and narrowed to an int, so values beyond the int range
        // wrap.
        return (int) Preferences.getLong(key, defValue);
    }

    public static boolean getServerConfig(String key, boolean defValue) {
        return Preferences.getBoolean(key, defValue);
    }

    /**
     * Whether the facebook source is used for the ad slot.
     */
    public static boolean getFacebookEnabled(String slot, boolean defValue) {
        // The key is the slot with a prefix, so slot banner reads facebook_banner.
        return Preferences.getBoolean("facebook_" + slot, defValue);
    }
}
