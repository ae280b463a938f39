package brivanor.system.wallpaper.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the UI thread, now or later.
 */
public class ThreadUtils {
    public static void scheduleTaskOnUiThread(long delayMillis, Runnable task) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
