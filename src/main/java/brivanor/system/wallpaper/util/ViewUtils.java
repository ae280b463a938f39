/*
 * Sets a given view's visibility: one helper shows it, the other hides it as GONE, so the view
 * also gives up its layout space.
 */
package brivanor.system.wallpaper.util;

import android.view.View;

public class ViewUtils {

    public static void setViewVisible(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void setViewGone(View view) {
        view.setVisibility(View.GONE);
    }
}
