package brivanor.system.theme;

/**
 * The preview of image and video wallpaper themes: GDXPreviewActivity's screen under its own entry.
 */
public class WallpaperPreviewActivity extends GDXPreviewActivity {
}
