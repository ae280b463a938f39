/*
 * Drives ThemeMainActivity under Robolectric. Each test builds a fresh activity with open(),
 * clicks views by id, and then reads the pager page, drawable resource ids, text colours,
 * visibility and the intents started. next() pops started intents, so tests must consume them in
 * the order they were fired. Preferences written before open() shape what the activity shows, and
 * several assertions come only after MainLooper.run.
 */
package raltara.background.wallpaper.hd.wallpaper4k.activity;

import static brivanor.system.MainLooper.run;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import brivanor.system.telephone.CallerScreenMainActivity;
import brivanor.system.theme.AutoChangeActivity;
import brivanor.system.theme.DownloadedThemeActivity;
import brivanor.system.theme.UploadMaterialActivity;
import brivanor.system.theme.WallpaperDownloadPreviewActivity;
import brivanor.system.wallpaper.prefs.Preferences;
import raltara.background.wallpaper.hd.wallpaper4k.service.NotifyCleanService;
import raltara.background.wallpaper4k.colorphone.callerscreen.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // With the choreographer paused, frame callbacks wait for the main looper's clock to
        // advance instead of running as soon as they are posted.
        ShadowChoreographer.setPaused(true);
    }

    private static ThemeMainActivity open() {
        // setup() carries the activity through create, start, resume and visible, so its views can
        // be clicked; each call gives a new instance.
        return Robolectric.buildActivity(ThemeMainActivity.class).setup().get();
    }

    private static Class<?> next(Activity activity) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns; if nothing was started, or the
        // intent has no component, this throws a NullPointerException.
        return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static int tab(ThemeMainActivity main) {
        return ((ViewPager) main.findViewById(R.id.kr)).getCurrentItem();
    }

    private static int icon(ThemeMainActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int colour(ThemeMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void theBottomMenuSelectsTheTabsAndTheWallpaperTabOpensAThemesPreview() throws Exception {
        ThemeMainActivity main = open();
        main.findViewById(R.id.kl).performClick();
        // Clicking kl is expected to put the pager on page 2 and change the icons of hr and hs and
        // the colours of sl and sn.
        assertEquals(2, tab(main));
        assertEquals(R.drawable.ke, icon(main, R.id.hr));
        assertEquals(R.drawable.kf, icon(main, R.id.hs));
        assertEquals(app.getColor(R.color.m3), colour(main, R.id.sl));
        assertEquals(app.getColor(R.color.kc), colour(main, R.id.sn));

        main.findViewById(R.id.ij).performClick();
        // The ij click starts CallerScreenMainActivity at once with first_launch true; the pager
        // reads page 1 only after the run(1000) below.
        Intent callFlash = shadowOf(main).getNextStartedActivity();
        assertEquals(CallerScreenMainActivity.class.getName(), callFlash.getComponent().getClassName());
        assertTrue(callFlash.getBooleanExtra("first_launch", false));
        run(1000);
        assertEquals(1, tab(main));
        assertEquals(R.drawable.kc, icon(main, R.id.hd));

        main.findViewById(R.id.ks).performClick();
        assertEquals(0, tab(main));
        // The fragment is found by type because getFragments returns every fragment the manager
        // holds.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof WallPaperMainFragment) {
                shadowOf((ListView) page.getView().findViewById(R.id.list_themes)).performItemClick(0);
            }
        }
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(WallpaperDownloadPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("aurora", preview.getStringExtra("theme_id"));
    }

    @Test
    public void theFirstRunPlaysTheTutorialAndLaterRunsHintAtTheCallFlashTab() throws Exception {
        ThemeMainActivity main = open();
        run(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ko).getVisibility());
        // The URI uses a literal resource id; the next line checks that this id still names
        // raw/tutorial, so a shift in generated ids fails there.
        assertEquals("android.resource://" + app.getPackageName() + "/2131558400", shadowOf((VideoView) main.findViewById(R.id.c3)).getVideoURIString());
        assertEquals("raw/tutorial", app.getResources().getResourceName(2131558400).split(":")[1]);
        main.findViewById(R.id.kv).performClick();
        assertEquals(CallerScreenMainActivity.class, next(main));
        assertEquals(View.GONE, main.findViewById(R.id.ko).getVisibility());
        main.findViewById(R.id.co).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.jq).getVisibility());

        main.findViewById(R.id.ij).performClick();
        run(1000);
        // After ij was clicked once, a fresh instance shows neither ko nor jq, so that click's
        // effect outlives the activity.
        main = open();
        run(1000);
        assertEquals(View.GONE, main.findViewById(R.id.ko).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.jq).getVisibility());
    }

    @Test
    public void backShakesAnOpenLayerAsksForARatingOnceThenReturnsToTheFirstTabThenExitsOnTheSecondPress() {
        // Both values are stored before open() so the activity starts with the tutorial marked as
        // shown and with a current theme.
        Preferences.setBoolean("tutor_shown", true);
        Preferences.setString("real_theme_id", "aurora");
        ThemeMainActivity main = open();
        main.findViewById(R.id.jo).performClick();
        // With the layer opened by jo, back is expected to animate km instead of leaving; clicking
        // km then hides j6.
        main.onBackPressed();
        assertNotNull(main.findViewById(R.id.km).getAnimation());
        main.findViewById(R.id.km).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.j6).getVisibility());

        main.onBackPressed();
        // The second back shows a rating dialog; its positive button stores rate_us_done and
        // starts the market URI.
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(16);
        assertTrue(Preferences.getBoolean("rate_us_done", false));
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());

        main.findViewById(R.id.kl).performClick();
        main.findViewById(R.id.jr).performClick();
        assertEquals(0, tab(main));
        assertNull(ShadowToast.getLatestToast());
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        main = open();
        // A CLOSE_SYSTEM_DIALOGS broadcast with reason homekey must finish the newly opened main
        // screen.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        run(16);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theOverlayMenuItemOpensItsDialog() {
        ThemeMainActivity main = open();
        main.findViewById(R.id.jl).performClick();
        OverlayDialog dialog = (OverlayDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_overlay_settings).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theSettingsTabOpensEachSettingsScreenWhichComesBackToTheMainScreen() throws Exception {
        // The controller is kept so the main activity can be destroyed later, which changes what
        // back on TransparentPhoneActivity does.
        ActivityController<ThemeMainActivity> controller = Robolectric.buildActivity(ThemeMainActivity.class).setup();
        ThemeMainActivity main = controller.get();
        main.findViewById(R.id.kl).performClick();
        run(16);
        // items and screens are parallel arrays: a click on items[i] must start screens[i], so
        // both need the same length and order.
        int[] items = {R.id.jm, R.id.ia, R.id.j0, R.id.kn, R.id.jk};
        Class<?>[] screens = {TransparentPhoneActivity.class, AutoChangeActivity.class, DownloadedThemeActivity.class,
                UploadMaterialActivity.class, NotifyCleanIntroActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            assertEquals(screens[i], next(main));
        }
        // Listing NotifyCleanService's flattened component in enabled_notification_listeners
        // counts as granted access, after which jk leads to NotifyCleanMainActivity instead of the
        // intro.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotifyCleanService.class).flattenToString());
        main.findViewById(R.id.jk).performClick();
        assertEquals(NotifyCleanMainActivity.class, next(main));

        TransparentPhoneActivity transparent = Robolectric.buildActivity(TransparentPhoneActivity.class).setup().get();
        transparent.onBackPressed();
        // While the main activity is alive, back here starts nothing; once it is destroyed, back
        // starts ThemeMainActivity.
        assertNull(shadowOf(transparent).getNextStartedActivity());
        controller.destroy();
        transparent = Robolectric.buildActivity(TransparentPhoneActivity.class).setup().get();
        transparent.onBackPressed();
        assertEquals(ThemeMainActivity.class, next(transparent));
    }
}
