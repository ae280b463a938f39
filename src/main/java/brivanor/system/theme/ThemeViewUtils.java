/*
 * Loads a theme's preview from the theme server into an ImageView. Both public methods go through
 * load, which downloads and decodes the image on a background thread and hands the bitmap back to
 * the main thread. A failed download or an undecodable image leaves the view unchanged.
 */
package brivanor.system.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import brivanor.system.wallpaper.thread.ThreadUtils;

/**
 * Shows a theme's preview image, fetched from the theme server off the main thread.
 */
public class ThemeViewUtils {

    public static void setRemoteImageView(ImageView imageView, ThemeObject theme, Context context) {
        load(imageView, theme, false);
    }

    /** The preview image blurred, as a backdrop. */
    public static void setBackgroundBlur(ThemeObject theme, Context context, ImageView imageView) {
        load(imageView, theme, true);
    }

    private static void load(final ImageView imageView, final ThemeObject theme, final boolean blur) {
        // The network read has to stay off the main thread, because Android refuses network access
        // there.
        ThreadUtils.run(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                // preview is a path that ThemeManager.getServerUrl turns into a full address;
                // try-with-resources closes the stream on success and on failure.
                try (InputStream in = new URL(ThemeManager.getServerUrl(theme.preview)).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    return;
                }
                // decodeStream gives null when the bytes are not an image.
                if (bitmap == null) {
                    return;
                }
                // The shrunk image keeps its aspect ratio at a width of 8: a 400x600 preview
                // becomes 8x12, and a very wide one still gets a height of at least 1.
                if (blur) {
                    // Shrunk to a few pixels, the image is smoothed back up to the view's size.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 8, Math.max(1, 8 * bitmap.getHeight() / bitmap.getWidth()), true);
                }
                // The inner class needs a final reference, and bitmap may have been reassigned
                // above.
                final Bitmap shown = bitmap;
                // Views may only be touched on the main thread, so the result is posted there.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(shown);
                    }
                });
            }
        });
    }
}
