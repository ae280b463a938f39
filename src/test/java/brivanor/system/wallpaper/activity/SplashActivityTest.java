/*
 * Checks where SplashActivity goes next. The bar runs while ad sources are asked, then the splash
 * shows the one-time permission screen, moves to ThemeMainActivity, or picks a screen keyed by
 * s_type. Frames are paused so the bar and its timers advance only with run, and next reads which
 * activity the splash started. permission_shown and last_time_show_splash decide whether the
 * permission screen and the ads are skipped, a start with no active network goes straight on, and
 * a home-key broadcast leaves early.
 */
package brivanor.system.wallpaper.activity;

import static brivanor.system.MainLooper.run;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import brivanor.system.telephone.CallerScreenMainActivity;
import brivanor.system.wallpaper.R;
import brivanor.system.wallpaper.prefs.Preferences;
import raltara.background.wallpaper.hd.wallpaper4k.activity.ThemeMainActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static SplashActivity open(Intent intent) {
        // The splash's bar moves only as the clock does.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /**
     * Returns null when nothing was started, so assertNull shows the splash is still waiting.
     */
    private static String next(SplashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theFirstStartAsksTheAdsThenShowsThePermissionScreenOnceAndGoesOnToTheMainScreen() {
        SplashActivity splash = open(new Intent());
        // Back is ignored while the splash runs.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        run(1000);
        List<String> asked = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdNetwork")) {
            asked.add(item.msg.split(" ")[1]);
        }
        // One second on, four sources have been asked in this order, the bar is full, and the
        // permission screen is shown instead of the next screen.
        assertEquals(Arrays.asList("facebook", "admob", "dap", "mopub"), asked);
        assertEquals(100, ((ProgressBar) splash.findViewById(R.id.pb_download)).getProgress());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layout_permission).getVisibility());
        assertNull(next(splash));

        splash.findViewById(R.id.permission_cta).performClick();
        // The button asks for these four permissions in this order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS), Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions));
        // Clears earlier starts so next sees only the start caused by the permission answer.
        shadowOf(splash).clearNextStartedActivities();
        // Even an answer with empty arrays under request code 3461 moves on to the main screen.
        splash.onRequestPermissionsResult(3461, new String[0], new int[0]);
        assertEquals(ThemeMainActivity.class.getName(), next(splash));

        // On a second start the permission screen counts as already shown, so the splash goes
        // straight on.
        splash = open(new Intent());
        run(1000);
        assertEquals(View.GONE, splash.findViewById(R.id.layout_permission).getVisibility());
        assertEquals(ThemeMainActivity.class.getName(), next(splash));
    }

    @Test
    public void closedBeforeTheBarEndsItStaysOnThePermissionScreen() {
        SplashActivity splash = open(new Intent());
        splash.findViewById(R.id.iv_ad_close).performClick();
        // Closing before the bar ends keeps the permission screen up, and nothing is started even
        // 9000 ms later.
        run(9000);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layout_permission).getVisibility());
        assertNull(next(splash));
    }

    @Test
    public void offlineOrWithinTheAdIntervalItGoesOnAtOnceToTheScreenOfItsKey() {
        Preferences.setBoolean("permission_shown", true);
        // With the last splash 29 minutes ago and permission_shown set, the splash asks no ads and
        // follows CALSCRN to CallerScreenMainActivity, passing theme_id along.
        Preferences.setLong("last_time_show_splash", System.currentTimeMillis() - 29 * 60000L);
        Intent keyed = new Intent().putExtra("s_type", "CALSCRN").putExtra("theme_id", "wave");
        SplashActivity splash = open(keyed);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CallerScreenMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("wave", next.getStringExtra("theme_id"));
        assertTrue(ShadowLog.getLogsForTag("AdNetwork").isEmpty());

        Preferences.setLong("last_time_show_splash", 0);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With the time reset but no active network, an unknown s_type still leads to
        // ThemeMainActivity, and still no ads are asked.
        assertEquals(ThemeMainActivity.class.getName(), next(open(new Intent().putExtra("s_type", "OTHER"))));
        assertTrue(ShadowLog.getLogsForTag("AdNetwork").isEmpty());
    }

    @Test
    public void theHomeKeyLeavesASecondLaterWithoutThePermissionScreen() throws Exception {
        SplashActivity splash = open(new Intent());
        // The homekey reason on ACTION_CLOSE_SYSTEM_DIALOGS is what makes the splash leave early.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        run(16);
        // The event reaches the splash on the bus's own thread: the clock waits for it.
        for (int i = 0; i < 500 && SplashActivity.isAlive; i++) {
            Thread.sleep(10);
        }
        // One more second of clock brings the start of ThemeMainActivity.
        run(1000);
        assertEquals(View.GONE, splash.findViewById(R.id.layout_permission).getVisibility());
        assertEquals(ThemeMainActivity.class.getName(), next(splash));
        // Leaving by the home key never marks the permission screen as shown.
        assertFalse(Preferences.getBoolean("permission_shown", false));
    }
}
