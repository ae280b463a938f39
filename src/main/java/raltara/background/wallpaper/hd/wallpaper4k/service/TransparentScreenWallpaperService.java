/*
 * A live wallpaper whose engine draws the back camera's preview straight onto the wallpaper
 * surface. Becoming visible opens and starts the camera. Becoming hidden or being destroyed stops
 * and releases it. The camera field is non-null exactly while a camera is held, so repeated
 * visibility changes never open it twice.
 */
package raltara.background.wallpaper.hd.wallpaper4k.service;

import android.hardware.Camera;
import android.service.wallpaper.WallpaperService;

import java.io.IOException;

/**
 * The transparent screen: a live wallpaper showing the back camera's preview, so the home screen
 * seems to look through the phone. The camera is held only while the wallpaper is visible.
 */
public class TransparentScreenWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        // Each engine, for example a preview and the home-screen wallpaper, gets its own camera
        // field.
        return new CameraEngine();
    }

    class CameraEngine extends Engine {
        /**
         * Non-null only between a successful open and the next stopPreview.
         */
        private Camera camera;

        @Override
        public void onVisibilityChanged(boolean visible) {
            // The system may report the same visibility several times; both branches below ignore
            // repeats.
            if (visible) {
                startPreview();
            } else {
                stopPreview();
            }
        }

        @Override
        public void onDestroy() {
            // The camera is released before the engine's own teardown.
            stopPreview();
            super.onDestroy();
        }

        private void startPreview() {
            // Guards against a second open when visibility is reported true again.
            if (camera != null) {
                return;
            }
            try {
                // The back camera; its picture is turned upright for a portrait screen.
                camera = Camera.open();
                camera.setDisplayOrientation(90);
                // The preview display must be set before startPreview, or no frames reach the
                // wallpaper surface.
                camera.setPreviewDisplay(getSurfaceHolder());
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                // The camera is missing, busy or its permission was taken back: the wallpaper stays blank.
                e.printStackTrace();
                // Releases a camera that opened but failed later and resets the field, so the next
                // visible event tries again.
                stopPreview();
            }
        }

        private void stopPreview() {
            if (camera != null) {
                // The preview is stopped before release; nulling the field lets startPreview open
                // the camera again.
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }
}
