/*
 * Covers the low-battery pop-up. A battery-low broadcast must start BatterySaveActivity in a new
 * task; its dots cycle until the text becomes a minutes-extended message, and a tap on either of
 * two views closes it. open sends the broadcast, checks the intent it caused and builds the
 * activity from that same intent, so each test reaches the screen the way the app does. The ad
 * test reads the AdNetwork log to see which sources were asked, and in what order, for a given
 * bat93131 value and facebook_ASAV switch.
 */
package brivanor.system.wallpaper.activity;

import static brivanor.system.MainLooper.run;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import brivanor.system.wallpaper.R;
import brivanor.system.wallpaper.prefs.Preferences;

@RunWith(RobolectricTestRunner.class)
public class BatterySaveActivityTest {

    @Before
    public void pauseFrames() {
        // The pop-up's animations repeat without end: frames run only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * The start comes from the application rather than an activity, which Android allows only with
     * FLAG_ACTIVITY_NEW_TASK; that flag is checked.
     */
    private static BatterySaveActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        run(16);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BatterySaveActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return Robolectric.buildActivity(BatterySaveActivity.class, started).setup().get();
    }

    @Test
    public void lowBatteryOpensThePopUpWhoseDotsGiveWayToTheRemainingTime() {
        long before = System.currentTimeMillis();
        BatterySaveActivity activity = open();
        // The opening time is stored under fawetrx04946, so it cannot be earlier than the time
        // taken before open.
        assertTrue(Preferences.getLong("fawetrx04946", 0) >= before);
        TextView text = activity.findViewById(R.id.tv_save_electricity);
        TextView dots = activity.findViewById(R.id.tv_save_electricity_omit);
        assertEquals("Saving battery", text.getText().toString());
        List<String> seen = new ArrayList<>();
        // Sampled every 500 ms, the dots go one, two, three, then back to one.
        for (int i = 0; i < 4; i++) {
            seen.add(dots.getText().toString());
            run(500);
        }
        assertEquals(List.of(".", "..", "...", "."), seen);
        // The four samples used 2000 ms, so this brings the total to 7500 ms after opening. By
        // then the dots and line are gone and the minutes text has replaced them.
        run(6000 - 2000 + 1500);
        assertEquals(View.GONE, dots.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_save_line).getVisibility());
        Matcher m = Pattern.compile("Battery time extended by (\\d+) minutes").matcher(text.getText());
        assertTrue(text.getText().toString(), m.matches());
        int minutes = Integer.parseInt(m.group(1));
        // The minute count must fall between 20 and 59 inclusive.
        assertTrue(minutes >= 20 && minutes <= 59);
    }

    @Test
    public void aTapOnTheBackgroundOrOnTheCloseViewClosesIt() {
        for (int id : new int[]{R.id.layoutsc, R.id.dzview}) {
            BatterySaveActivity activity = open();
            activity.findViewById(id).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * Takes the second space-separated word of each AdNetwork message as the platform. A message
     * without a space would throw ArrayIndexOutOfBoundsException.
     */
    private static List<String> adRequests() {
        List<String> platforms = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdNetwork")) {
            platforms.add(item.msg.split(" ")[1]);
        }
        return platforms;
    }

    @Test
    public void theAdSourcesAreAskedInOrderOnlyWhenTheRateHitsAndNoneFills() {
        // With bat93131 at 100 the sources are asked, and with 0 none are.
        Preferences.setLong("bat93131", 100);
        BatterySaveActivity activity = open();
        run(100);
        assertEquals(List.of("admob", "dap", "mopub"), adRequests());
        // No source fills, so the layout_save panel stays at translation 0.
        assertEquals(0f, activity.findViewById(R.id.layout_save).getTranslationY(), 0f);

        ShadowLog.clear();
        // Turning the switch on adds facebook as the second source.
        Preferences.setBoolean("facebook_ASAV", true);
        open();
        run(100);
        assertEquals(List.of("admob", "facebook", "dap", "mopub"), adRequests());

        ShadowLog.clear();
        Preferences.setLong("bat93131", 0);
        open();
        run(100);
        assertEquals(List.of(), adRequests());
    }
}
