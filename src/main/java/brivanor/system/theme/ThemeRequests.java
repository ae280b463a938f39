/*
 * Holds request codes that the theme screens pass to startActivityForResult and match in their
 * results.
 */
package brivanor.system.theme;

public class ThemeRequests {
    /** The live-wallpaper picker opened for a wallpaper service of the app. */
    public static final int LIVE_WALLPAPER_REQUEST = 4102;
}
