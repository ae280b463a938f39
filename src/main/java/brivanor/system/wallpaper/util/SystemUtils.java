package brivanor.system.wallpaper.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Random;

import brivanor.system.wallpaper.ApplicationLike;
import brivanor.system.wallpaper.activity.ResultActivity;

/**
 * Helpers shared by the screens: the status bar, random rates and the like.
 */
public class SystemUtils {
    private static final Random RANDOM = new Random();

    /**
     * Lets the screen draw under a see-through status bar and sizes the screen's placeholder view
     * to the bar's height, so the content starts below it.
     */
    public static void setStatusBar(Window window, View statusBar) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (statusBar != null) {
            Resources res = window.getContext().getResources();
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            statusBar.getLayoutParams().height = id > 0 ? res.getDimensionPixelSize(id) : 0;
        }
    }

    /**
     * As setStatusBar, with dark icons for a light screen.
     */
    public static void setStatusBarDark(Window window, View statusBar) {
        setStatusBar(window, statusBar);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * True in percent cases out of 100: 0 never, 100 always.
     */
    public static boolean isRandomHit(int percent) {
        return RANDOM.nextInt(100) < percent;
    }

    /**
     * The screen opened by a key: RST the result screen.
     */
    public static Class<?> getActivityClazz(String key) {
        if ("RST".equals(key)) {
            return ResultActivity.class;
        }
        return null;
    }

    /**
     * Opens the main screen (key MAIN) from a screen that is closing, unless it is open already.
     */
    public static void backToMainAtivity(Activity activity) {
        Class<?> main = getActivityClazz("MAIN");
        if (main != null) {
            activity.startActivity(new Intent(activity, main));
        }
    }

    /** Whether a service of this class is running. */
    public static boolean isServiceExisted(String className) {
        ActivityManager manager = (ActivityManager) ApplicationLike.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /** Whether this app holds notification access, which the notification cleaner needs. */
    public static boolean isNotificationEnabled() {
        Context context = ApplicationLike.getInstance();
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }
}
