/*
 * Collects static helpers used across screens: the status-bar layout, random rates, which screen
 * to open, service and install checks, the camera permission, the caller screen's sound and flash
 * buttons, tolerant media-player calls and notification access. Most of them reach the app through
 * ApplicationLike.getInstance, so the application must already exist. The sound and flash settings
 * live in Preferences under call_sound_enabled and call_flash_enabled; they are read here and
 * flipped by SoundClickListener and FlashClickListener.
 */
package brivanor.system.wallpaper.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import java.util.Random;

import brivanor.system.telephone.CallerScreenMainActivity;
import brivanor.system.wallpaper.ApplicationLike;
import brivanor.system.wallpaper.R;
import brivanor.system.wallpaper.activity.ResultActivity;
import brivanor.system.wallpaper.prefs.Preferences;
import raltara.background.wallpaper.hd.wallpaper4k.activity.ThemeMainActivity;

/**
 * Helpers shared by the screens: the status bar, random rates and the like.
 */
public class SystemUtils {
    /**
     * A single shared generator, so rates drawn in quick succession do not each start from a fresh
     * seed.
     */
    private static final Random RANDOM = new Random();

    /**
     * Lets the screen draw under a see-through status bar and sizes the screen's placeholder view
     * to the bar's height, so the content starts below it.
     */
    public static void setStatusBar(Window window, View statusBar) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (statusBar != null) {
            Resources res = window.getContext().getResources();
            // getIdentifier returns 0 when the platform has no such dimen, and the placeholder
            // then gets a height of 0.
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            // The view must already have layout params, as an inflated view does; the new height
            // takes effect at the next layout.
            statusBar.getLayoutParams().height = id > 0 ? res.getDimensionPixelSize(id) : 0;
        }
    }

    /**
     * As setStatusBar, with dark icons for a light screen.
     */
    public static void setStatusBarDark(Window window, View statusBar) {
        setStatusBar(window, statusBar);
        // setSystemUiVisibility replaces the decor view's earlier flags with this one; the
        // light-bar flag takes effect from Android 6.0 (API 23).
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * True in percent cases out of 100: 0 never, 100 always.
     */
    public static boolean isRandomHit(int percent) {
        // nextInt(100) gives 0 to 99, so a percent of 30 hits on 0 to 29, which is 30 values out
        // of 100. A negative percent never hits, and one above 100 always hits.
        return RANDOM.nextInt(100) < percent;
    }

    /**
     * The screen opened by a key: RST the result screen, CALSCRN the caller-screen settings, MAIN
     * (and any other key) the main screen.
     */
    public static Class<?> getActivityClazz(String key) {
        if ("RST".equals(key)) {
            return ResultActivity.class;
        }
        if ("CALSCRN".equals(key)) {
            return CallerScreenMainActivity.class;
        }
        // Unknown keys and a null key also fall through to the main screen, because each equals is
        // called on the constant.
        return ThemeMainActivity.class;
    }

    /**
     * Opens the main screen (key MAIN) from a screen that is closing, unless it is open already.
     */
    public static void backToMainAtivity(Activity activity) {
        // sAlive is a static flag kept by ThemeMainActivity. Starting from an activity context
        // needs no new-task flag.
        if (!ThemeMainActivity.sAlive) {
            activity.startActivity(new Intent(activity, getActivityClazz("MAIN")));
        }
    }

    /** Whether a service of this class is running. */
    public static boolean isServiceExisted(String className) {
        ActivityManager manager = (ActivityManager) ApplicationLike.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry. The name must be fully qualified, as
        // Class.getName gives it.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /** A new user: the app was installed less than a day ago. */
    public static boolean isNewUser() {
        Context context = ApplicationLike.getInstance();
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // 24 * 60 * 60 * 1000L is 86,400,000 ms, and the L keeps the product a long. An
            // install 23 hours ago gives true, one 25 hours ago gives false.
            return System.currentTimeMillis() - installed < 24 * 60 * 60 * 1000L;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found, the user is treated as not new.
            return false;
        }
    }

    /**
     * Whether the camera (for the torch) may be used; when it may not and a request code is
     * given, the activity asks for it.
     */
    public static boolean checkPermissionCamera(Context context, int requestCode) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // A requestCode of 0 only checks the permission. The answer to a request arrives later in
        // the activity's onRequestPermissionsResult, so false is returned in the meantime.
        if (requestCode != 0 && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, requestCode);
        }
        return false;
    }

    /** The sound button shows "call_sound_enabled" (on by default). */
    public static void initSoundIv(Context context, ImageView soundIv) {
        soundIv.setImageResource(Preferences.getBoolean("call_sound_enabled", true) ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
    }

    /** The flash button shows "call_flash_enabled" (off by default). */
    public static void initFlashIv(Context context, ImageView flashIv) {
        flashIv.setImageResource(Preferences.getBoolean("call_flash_enabled", false) ? R.drawable.ic_flash_on : R.drawable.ic_flash_off);
    }

    /** Sound and flash buttons for a preview playing in the player, which follows the sound setting. */
    public static void soundAndFlashListener(Activity activity, MediaPlayer player, ImageView soundIv, ImageView flashIv) {
        if (!Preferences.getBoolean("call_sound_enabled", true)) {
            // If sound is off, the player is muted at once; otherwise its volume is left as it is.
            player.setVolume(0, 0);
        }
        // A volume of 1f means a later unmute restores full volume, not the player's earlier
        // level.
        soundIv.setOnClickListener(new SoundClickListener(activity, player, 1f, soundIv));
        flashIv.setOnClickListener(new FlashClickListener(activity, flashIv));
    }

    /** Stops the player if it plays; a player in a wrong state is left as it is. */
    public static void safeStopMediaPlayer(MediaPlayer player) {
        try {
            // isPlaying can itself throw on a released player, which is why it sits inside the
            // try.
            if (player != null && player.isPlaying()) {
                player.stop();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void safeStopMediaPlayer(VideoView videoView) {
        // A null view is ignored.
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    public static void safeStartMediaPlayer(MediaPlayer player) {
        try {
            // The player must not be null. Calling start on a player that is not prepared throws
            // IllegalStateException, which is logged and ignored.
            player.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /** Whether this app holds notification access, which the notification cleaner needs. */
    public static boolean isNotificationEnabled() {
        Context context = ApplicationLike.getInstance();
        // The set holds the packages that have an enabled notification listener.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }
}
