/*
 * Runs tasks either on a shared pool of background threads or on the main thread through its
 * looper, optionally after a delay.
 */
package brivanor.system.wallpaper.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the UI thread, now or later.
 */
public class ThreadUtils {
    /**
     * A cached pool creates threads as needed and reuses idle ones, so background tasks do not
     * wait behind each other.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    /** Runs the task off the UI thread. */
    public static void run(Runnable task) {
        BACKGROUND.execute(task);
    }

    public static void runOnUiThread(Runnable task) {
        scheduleTaskOnUiThread(0, task);
    }
    public static void scheduleTaskOnUiThread(long delayMillis, Runnable task) {
        // Even with no delay the task is posted, so it runs after the current main-thread work
        // rather than inline.
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }

    /** As scheduleTaskOnUiThread: the task touches views. */
    public static void schedule(long delayMillis, Runnable task) {
        scheduleTaskOnUiThread(delayMillis, task);
    }
}
