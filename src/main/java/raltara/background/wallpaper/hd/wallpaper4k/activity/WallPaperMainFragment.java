/*
 * Fills the two hooks of ThemeListFragment: the themes to list come from
 * ThemeManager.getWallpapers, and the class opened for a theme's preview is
 * WallpaperDownloadPreviewActivity.
 */
package raltara.background.wallpaper.hd.wallpaper4k.activity;

import java.util.List;

import brivanor.system.theme.ThemeListFragment;
import brivanor.system.theme.ThemeManager;
import brivanor.system.theme.ThemeObject;
import brivanor.system.theme.WallpaperDownloadPreviewActivity;

/**
 * The main screen's wallpaper tab: the catalogue's wallpaper themes; a tap opens the theme's
 * download preview.
 */
public class WallPaperMainFragment extends ThemeListFragment {

    @Override
    protected List<ThemeObject> getThemes() {
        return ThemeManager.getWallpapers();
    }

    @Override
    protected Class<?> getPreviewClass() {
        return WallpaperDownloadPreviewActivity.class;
    }
}
