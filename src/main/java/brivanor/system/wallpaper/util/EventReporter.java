/*
 * Writes each event at info level as its key and value separated by a space.
 */
package brivanor.system.wallpaper.util;

import android.util.Log;

/**
 * Stand-in for the analytics service: there is none here, so each event is logged (tag
 * EventReporter).
 */
public class EventReporter {

    public static void sendParamEvent(String key, String value) {
        Log.i("EventReporter", key + " " + value);
    }
}
