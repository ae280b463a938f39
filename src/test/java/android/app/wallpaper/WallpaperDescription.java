package android.app.wallpaper;

/** Test only: Robolectric 4.18's wallpaper shadow names this Android 16 class, absent from SDK 35. */
public class WallpaperDescription {
}
