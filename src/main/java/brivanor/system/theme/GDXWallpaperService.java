/*
 * Supplies engines that paint one still image of a downloaded theme onto the wallpaper surface.
 * Each engine redraws when it becomes visible or when its surface changes. draw takes the theme id
 * from "tmp_theme_id" for the picker's preview engine, else from "real_gdx_theme", and loadImage
 * turns that id into a bitmap. A missing, undownloaded or undecodable theme leaves a black screen.
 */
package brivanor.system.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import brivanor.system.wallpaper.prefs.Preferences;

/**
 * The live wallpaper of a downloaded theme: "tmp_theme_id" while the picker previews it, else
 * "real_gdx_theme". Stand-in engine: the libGDX renderer that animates gdx themes is not rebuilt
 * here; this engine draws the theme's image (a gdx theme's first image) to cover the screen.
 */
public class GDXWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new ThemeEngine();
    }

    class ThemeEngine extends Engine {

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                draw(getSurfaceHolder());
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            draw(holder);
        }

        /**
         * Reads the setting and decodes the file on every draw, so a changed theme id is picked up
         * at the next redraw.
         */
        private void draw(SurfaceHolder holder) {
            Bitmap bitmap = loadImage(GDXWallpaperService.this,
                    Preferences.getString(isPreview() ? "tmp_theme_id" : "real_gdx_theme", ""));
            Canvas canvas = holder.lockCanvas();
            // lockCanvas returns null when the surface is not ready; the frame is then skipped.
            if (canvas == null) {
                return;
            }
            canvas.drawColor(Color.BLACK);
            if (bitmap != null) {
                // Scaled to cover the screen, keeping its shape, and centred.
                float scale = Math.max((float) canvas.getWidth() / bitmap.getWidth(), (float) canvas.getHeight() / bitmap.getHeight());
                int width = Math.round(bitmap.getWidth() * scale);
                int height = Math.round(bitmap.getHeight() * scale);
                int left = (canvas.getWidth() - width) / 2;
                int top = (canvas.getHeight() - height) / 2;
                canvas.drawBitmap(bitmap, null, new Rect(left, top, left + width, top + height), null);
            }
            // Posted after every successful lock, even when only the black fill was drawn.
            holder.unlockCanvasAndPost(canvas);
        }
    }

    private static Bitmap loadImage(Context context, String themeId) {
        ThemeObject theme = ThemeManager.getThemeObject(themeId);
        if (theme == null || !ThemeManager.isThemeDownload(theme, context)) {
            return null;
        }
        File file = ThemeManager.getThemeFile(theme, context);
        // Type 3 is read as a zip of images; every other type is decoded directly as one image
        // file.
        if (theme.type != 3) {
            return BitmapFactory.decodeFile(file.getPath());
        }
        try (ZipFile zip = new ZipFile(file)) {
            // Entries are tried in zip order and the first that decodes to a bitmap wins; entries
            // BitmapFactory cannot decode give null and are skipped.
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                Bitmap bitmap = BitmapFactory.decodeStream(zip.getInputStream(entries.nextElement()));
                if (bitmap != null) {
                    return bitmap;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
