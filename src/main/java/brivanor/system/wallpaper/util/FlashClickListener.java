/*
 * Flips the stored torch setting on each tap and posts FlashStopEvent or FlashStartEvent on the
 * default EventBus. It then redraws the icon from the stored value.
 */
package brivanor.system.wallpaper.util;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import brivanor.system.wallpaper.event.FlashStartEvent;
import brivanor.system.wallpaper.event.FlashStopEvent;
import brivanor.system.wallpaper.prefs.Preferences;
import de.greenrobot.event.EventBus;

/**
 * The caller screen's flash button: turns "call_flash_enabled" over, asks for the camera when the
 * torch needs it, starts or stops the torch and shows the new state.
 */
public class FlashClickListener implements View.OnClickListener {
    /** The request that asks for the camera. */
    public static final int CAMERA_REQUEST = 1674;

    private final Activity activity;
    private final ImageView icon;

    public FlashClickListener(Activity activity, ImageView icon) {
        this.activity = activity;
        this.icon = icon;
    }

    @Override
    public void onClick(View v) {
        // Off by default, so the first tap turns it on.
        boolean enabled = !Preferences.getBoolean("call_flash_enabled", false);
        Preferences.setBoolean("call_flash_enabled", enabled);
        if (!enabled) {
            EventBus.getDefault().post(new FlashStopEvent());
        } else if (SystemUtils.checkPermissionCamera(activity, CAMERA_REQUEST)) {
            EventBus.getDefault().post(new FlashStartEvent());
        }
        // Runs after the write above, so the icon shows the new value.
        SystemUtils.initFlashIv(activity, icon);
    }
}
