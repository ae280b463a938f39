/*
 * Fetches strings and colours through the application instance, so callers need no Context of
 * their own.
 */
package brivanor.system.wallpaper.util;

import android.support.v4.content.ContextCompat;

import brivanor.system.wallpaper.ApplicationLike;

public class ResourceUtils {

    public static String getString(int resId) {
        return ApplicationLike.getInstance().getString(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(ApplicationLike.getInstance(), resId);
    }
}
