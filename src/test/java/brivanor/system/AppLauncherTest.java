/*
 * Starts the app from its manifest launcher intent and follows each in-app activity it opens, up
 * to five. Each screen runs one frame after setup. follow then polls it once per simulated second:
 * it prints the visible texts whenever they change, taps the views named in taps, grants any
 * permission request, and returns the first started intent that belongs to this package. The test
 * passes only if exactly the splash and the theme main screen were visited.
 */
package brivanor.system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The app's start (README: mvn -B -ntp test -Dtest=AppLauncherTest): the manifest's launcher
 * activity under Robolectric, each screen it opens followed in turn, with what each shows printed.
 * It taps the views named by -Dtaps= when they show and grants what a screen asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAppStartsOnTheSplashAndGoesOnToTheMainScreen() throws Exception {
        // With the choreographer paused, frames fire only when MainLooper moves the clock, which
        // makes timing deterministic.
        ShadowChoreographer.setPaused(true);
        // A comma-separated list of resource entry names; with no property set, only
        // permission_cta is tapped.
        List<String> taps = Arrays.asList(System.getProperty("taps", "permission_cta").split(","));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<String> screens = new ArrayList<>();
        // The cap of five ends the walk even if screens keep opening each other.
        while (intent != null && screens.size() < 5) {
            // asSubclass throws ClassCastException if the component is not an Activity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("== " + screen.getName() + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
            screens.add(screen.getSimpleName());
            // setup drives the activity through create, start, resume and visible before it is
            // inspected.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // One 16 ms frame, so the first layout and post callbacks run.
            MainLooper.run(16);
            // A null intent, meaning nothing opened within ten seconds, ends the loop.
            intent = follow(activity, taps);
        }
        assertEquals(Arrays.asList("SplashActivity", "ThemeMainActivity"), screens);
    }

    /** Lets the screen run for up to 10 s, as its user would meet it; returns what it opens. */
    private Intent follow(Activity activity, List<String> taps) {
        // Holds the last printed text list, so only changes are printed.
        String shown = "";
        // The request already answered. Robolectric keeps returning the last request, so this
        // prevents granting it twice.
        ShadowActivity.PermissionsRequest answered = null;
        // Each pass ends with run(1000), so ten passes cover about ten seconds of simulated time.
        for (int second = 0; second < 10; second++) {
            List<String> texts = new ArrayList<>();
            visit(activity.getWindow().getDecorView(), texts, activity, taps);
            if (!texts.toString().equals(shown)) {
                shown = texts.toString();
                System.out.println("   shows " + shown);
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            // Compares by reference: a new request object means a new ask.
            if (asked != null && asked != answered) {
                answered = asked;
                System.out.println("   asks for " + Arrays.toString(asked.requestedPermissions) + ": granted");
                // Granting in the shadow application first makes later permission checks succeed.
                // The result is then delivered as the system would deliver it.
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] grants = new int[asked.requestedPermissions.length];
                Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants);
            }
            // Drains the started-intent queue. Intents for other packages, such as system
            // settings, are skipped; the first intent for this package is returned.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    return next;
                }
            }
            MainLooper.run(1000);
        }
        return null;
    }

    private static void visit(View view, List<String> texts, Activity activity, List<String> taps) {
        // A hidden or off-screen view is skipped together with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // A named view stays tappable for as long as it is shown, so it is clicked again on every
        // pass.
        if (view.getId() != View.NO_ID && taps.contains(activity.getResources().getResourceEntryName(view.getId()))) {
            System.out.println("   taps " + activity.getResources().getResourceEntryName(view.getId()));
            view.performClick();
        }
        // Depth-first walk in child order, so texts are listed top to bottom as laid out in the
        // hierarchy.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visit(((ViewGroup) view).getChildAt(i), texts, activity, taps);
            }
        }
    }
}
