/*
 * Two ways for tests to move Robolectric's main looper: by a fixed stretch of simulated time, or
 * until a condition holds. The second also sleeps in real time so work on other threads can post
 * back.
 */
package brivanor.system;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Moves the app's main thread along, as a device's would. */
public class MainLooper {

    /** Moves the clock in frame-sized steps, so animations and timers run as on a device. */
    public static void run(long millis) {
        // Steps of 16 ms, rounded up. run(1000) idles 63 frames, 1008 ms in all; run(16) idles one
        // frame; run(0) idles none.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Lets background work (downloads, image loads) finish and reach the main thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 10 ms real sleep plus a 10 ms idle, about five seconds. The
        // sleep lets background threads progress before their posts are run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The condition is checked once more, so success on the final round still passes.
        if (!done.getAsBoolean()) {
            throw new AssertionError("not done in 5 s");
        }
    }
}
