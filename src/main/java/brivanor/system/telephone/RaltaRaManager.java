/*
 * Reacts to call-state changes from TelephonyManager and drives a blinking torch through the event
 * bus. onCallState shows or hides CallerScreenHelper and posts FlashStartEvent or FlashStopEvent.
 * The same object receives those events in its main-thread handlers and runs a blink loop that
 * reschedules itself every 300 ms. The constructor registers both the phone listener and the bus
 * subscription, so nothing happens until getInstance has been called once.
 */
package brivanor.system.telephone;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import brivanor.system.wallpaper.ApplicationLike;
import brivanor.system.wallpaper.event.FlashStartEvent;
import brivanor.system.wallpaper.event.FlashStopEvent;
import brivanor.system.wallpaper.prefs.Preferences;
import brivanor.system.wallpaper.thread.ThreadUtils;
import brivanor.system.wallpaper.util.SystemUtils;
import de.greenrobot.event.EventBus;

/**
 * Follows the phone's calls: a ringing call shows the caller screen, when it is on, and blinks
 * the torch, when the flash is on and the camera may be used; the call answered or ended takes
 * both away. The torch blinks between FlashStartEvent and FlashStopEvent.
 */
public class RaltaRaManager {
    /**
     * How long the torch stays in each state, so one on-off cycle lasts 600 ms.
     */
    private static final long BLINK_MILLIS = 300;
    private static RaltaRaManager instance;

    private final Context context;
    private boolean blinking;
    private boolean torchOn;
    /** Counts the blink loops begun; a scheduled blink of an earlier loop ends there. */
    private int blinkLoop;

    public static synchronized RaltaRaManager getInstance() {
        if (instance == null) {
            // Built with the application context, so the singleton never holds an activity.
            instance = new RaltaRaManager(ApplicationLike.getInstance());
        }
        return instance;
    }

    private RaltaRaManager(Context context) {
        this.context = context;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Registered once for the life of the singleton; the listener is never removed.
        telephony.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                onCallState(state, phoneNumber);
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
        // Needed so the onEventMainThread handlers below receive the flash events.
        EventBus.getDefault().register(this);
    }

    private void onCallState(int state, String phoneNumber) {
        // Any state other than ringing removes the overlay and stops the torch.
        if (state != TelephonyManager.CALL_STATE_RINGING) {
            CallerScreenHelper.getInstance().hide();
            EventBus.getDefault().post(new FlashStopEvent());
        } else if (Preferences.getBoolean("caller_screen_enabled", false)) {
            CallerScreenHelper.getInstance().show(phoneNumber);
            if (Preferences.getBoolean("call_flash_enabled", false) && SystemUtils.checkPermissionCamera(context, 0)) {
                EventBus.getDefault().post(new FlashStartEvent());
            }
        }
    }

    public void onEventMainThread(FlashStartEvent event) {
        // A second start while blinking is ignored, so only one loop runs. A fresh start after a
        // stop bumps blinkLoop, so a task left from the old loop sees a stale number and quits.
        // Example: start (loop 1), stop, start (loop 2); the pending loop-1 task returns at once.
        if (!blinking) {
            blinking = true;
            blink(++blinkLoop);
        }
    }

    public void onEventMainThread(FlashStopEvent event) {
        // Clears the flag first so the next scheduled blink exits, then forces the torch off
        // whatever phase it was in.
        blinking = false;
        setTorch(false);
    }

    private void blink(final int loop) {
        if (!blinking || loop != blinkLoop) {
            return;
        }
        // Toggles from the last state that actually took effect.
        setTorch(!torchOn);
        ThreadUtils.scheduleTaskOnUiThread(BLINK_MILLIS, new Runnable() {
            @Override
            public void run() {
                blink(loop);
            }
        });
    }

    private void setTorch(boolean on) {
        // Below Android 6 (M) nothing is switched, and torchOn stays false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The torch can be switched on its own from Android 6.
            return;
        }
        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = cameras.getCameraIdList();
            // Always uses the first camera id; with no cameras nothing changes.
            if (ids.length > 0) {
                cameras.setTorchMode(ids[0], on);
                // Recorded only after the call succeeds, so a failure keeps the old value for the
                // next toggle.
                torchOn = on;
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
