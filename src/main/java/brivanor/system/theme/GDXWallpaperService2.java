package brivanor.system.theme;

/**
 * A second entry of the same live wallpaper, so a new theme can be picked while the first runs.
 */
public class GDXWallpaperService2 extends GDXWallpaperService {
}
