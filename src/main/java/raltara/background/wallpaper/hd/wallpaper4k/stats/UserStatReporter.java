/*
 * Sends one parameterised event through EventReporter, gated by Preferences.getOnceBoolean on a
 * fixed key. The how string becomes the event's parameter.
 */
package raltara.background.wallpaper.hd.wallpaper4k.stats;

import brivanor.system.wallpaper.prefs.Preferences;
import brivanor.system.wallpaper.util.EventReporter;

/**
 * Reports how a new user first left the app, once.
 */
public class UserStatReporter {

    public static void reportNewUserExit(String how) {
        if (Preferences.getOnceBoolean("new_user_exit_method_reported")) {
            // The how value is passed on unchanged as the event's parameter.
            EventReporter.sendParamEvent("NEW USER EXIT >>", how);
        }
    }
}
