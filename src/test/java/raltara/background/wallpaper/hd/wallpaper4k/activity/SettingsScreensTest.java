/*
 * Exercises the settings screens and the services behind them under Robolectric: the camera-backed
 * wallpaper, the notification cleaner, automatic wallpaper change, the downloaded themes list and
 * material upload. onDisk() copies theme files from the stub server's folder, so screens see
 * downloads without a network, and the upload test talks over HTTP to a local ThemeServer. Results
 * are read from what the shadows recorded: intents, permission requests, toasts, alarms, the
 * wallpaper bitmap and camera state.
 */
package raltara.background.wallpaper.hd.wallpaper4k.activity;

import static brivanor.system.MainLooper.await;
import static brivanor.system.MainLooper.run;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import brivanor.system.theme.*;
import brivanor.system.wallpaper.prefs.Preferences;
import de.greenrobot.event.EventBus;
import raltara.background.wallpaper.hd.wallpaper4k.service.*;
import raltara.background.wallpaper4k.colorphone.callerscreen.R;
import themeserver.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * Copies each theme's file, named by its url, to the path ThemeManager.getThemeFile gives.
     * Parents are made first because Files.copy does not create them, and copying the same id
     * twice in one test throws FileAlreadyExistsException.
     */
    private void onDisk(String... themeIds) throws Exception {
        for (String id : themeIds) {
            ThemeObject theme = ThemeManager.getThemeObject(id);
            File file = ThemeManager.getThemeFile(theme, app);
            file.getParentFile().mkdirs();
            Files.copy(Paths.get("stubs/themeserver/files", theme.url), file.toPath());
        }
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Pops the next started intent; a missing theme_id extra becomes the text "null", which
        // one assertion relies on.
        return next.getComponent().getClassName() + " " + next.getStringExtra("theme_id");
    }

    private int changes;

    /**
     * EventBus of this package finds subscriber methods by the name onEvent and the event type, so
     * this must stay public and keep its name; changes counts only while the test is registered.
     */
    public void onEvent(ThemeChangedEvent event) {
        changes++;
    }

    @Test
    public void transparentScreenAsksForTheCameraThenSetsIt() {
        TransparentPhoneActivity activity = open(TransparentPhoneActivity.class);
        activity.findViewById(R.id.sm).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(activity).clearNextStartedActivities();
        // -1 and 0 are PackageManager.PERMISSION_DENIED and PERMISSION_GRANTED; starts were
        // cleared first so the denial check sees only what this result started.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        assertEquals("The transparent screen needs the camera", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(app, TransparentScreenWallpaperService.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With CAMERA already granted, the click is expected to go straight to the live wallpaper
        // picker.
        activity.findViewById(R.id.sm).performClick();
        picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        // Registered only around the RESULT_OK delivery, so changes counts events from that result
        // alone.
        EventBus.getDefault().register(this);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
        EventBus.getDefault().unregister(this);
        assertEquals(1, changes);
        assertEquals(101, shadowOf(activity).getNextStartedActivity().getIntExtra("RESULT_PARAM", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theTransparentWallpaperHoldsTheCameraOnlyWhileVisible() throws Exception {
        WallpaperService.Engine engine = Robolectric.setupService(TransparentScreenWallpaperService.class).onCreateEngine();
        // The engine's private field camera is read by reflection, so renaming it breaks this
        // test.
        Field held = engine.getClass().getDeclaredField("camera");
        held.setAccessible(true);
        engine.onVisibilityChanged(true);
        Camera camera = (Camera) held.get(engine);
        assertSame(engine.getSurfaceHolder(), shadowOf(camera).getPreviewDisplay());
        assertTrue(shadowOf(camera).isPreviewing());
        engine.onVisibilityChanged(false);
        assertTrue(shadowOf(camera).isReleased());
        engine.onVisibilityChanged(true);
        // Read again because becoming visible after a release is expected to open a new Camera.
        camera = (Camera) held.get(engine);
        assertTrue(shadowOf(camera).isPreviewing());
        engine.onDestroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    /** Posts a notification to the cleaner; says whether it is still shown. */
    private static boolean kept(NotifyCleanService cleaner, String app, String title, boolean ongoing) {
        // The cleaner is handed the first active notification, which is this one only because
        // cancelAllNotifications at the end leaves the list empty for the next call.
        shadowOf(cleaner).addActiveNotification(app, 1, new Notification.Builder(cleaner, "c").setContentTitle(title).setOngoing(ongoing).build());
        cleaner.onNotificationPosted(cleaner.getActiveNotifications()[0]);
        boolean kept = cleaner.getActiveNotifications().length == 1;
        cleaner.cancelAllNotifications();
        return kept;
    }

    @Test
    public void theCleanerGetsAccessThenRemovesAndListsNotifications() {
        var intro = Robolectric.buildActivity(NotifyCleanIntroActivity.class).setup();
        intro.get().findViewById(R.id.btn_grant).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(intro.get()).getNextStartedActivity().getAction());
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotifyCleanService.class).flattenToString());
        // After access is granted, a pause and resume must send the intro to
        // NotifyCleanMainActivity, with no theme_id, and finish it.
        intro.pause().resume();
        assertEquals(NotifyCleanMainActivity.class.getName() + " null", started(intro.get()));
        assertTrue(intro.get().isFinishing());

        NotifyCleanMainActivity activity = open(NotifyCleanMainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.r4);
        assertEquals("Cleaned", tabs.getTabAt(0).getText());
        assertEquals("Settings", tabs.getTabAt(1).getText());
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
        // The label is set on the applicationInfo that installPackage left on the same
        // PackageInfo; the cleaned list must show it as the app name.
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        assertFalse(kept(Robolectric.setupService(NotifyCleanService.class), "com.chat", "Hello", false));
        ListView list = activity.findViewById(R.id.list_cleaned);
        assertEquals(Map.of("app", "Chat", "title", "Hello"), list.getItemAtPosition(0));
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals(0, list.getCount());

        ViewPager pager = activity.findViewById(R.id.t5);
        pager.setCurrentItem(1);
        activity.onBackPressed();
        // Back from page 1 returns to page 0 without finishing; only back on page 0 finishes.
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCleanerKeepsOwnAndOngoingOnesAndAllWhenOff() {
        NotifyCleanService cleaner = Robolectric.setupService(NotifyCleanService.class);
        // Notifications from this app's own package and ongoing ones stay; once switch_clean is
        // unchecked, every notification stays.
        assertTrue(kept(cleaner, app.getPackageName(), "Own", false));
        assertTrue(kept(cleaner, "com.chat", "Call", true));
        Switch on = open(NotifyCleanMainActivity.class).findViewById(R.id.switch_clean);
        assertTrue(on.isChecked());
        on.performClick();
        assertTrue(kept(cleaner, "com.chat", "Hello", false));
    }

    private String wallpaper() {
        // Takes the last path segment of the description Robolectric recorded for the system
        // wallpaper bitmap, which the assertions expect to be the image file name.
        return new File(shadowOf(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)).getDescription()).getName();
    }

    @Test
    public void autoChangeGoesRoundTheDownloadedImagesUntilOff() throws Exception {
        Switch toggle = open(AutoChangeActivity.class).findViewById(R.id.switch_auto_change);
        toggle.performClick();
        // With nothing on disk, the toggle must spring back off with a toast.
        assertFalse(toggle.isChecked());
        assertEquals("No downloaded image wallpaper to change to", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        // Of the three themes copied, only aurora and meadow appear in the rotation below, so the
        // sequence alternates between them, starting at aurora.
        onDisk("neon", "meadow", "aurora");
        toggle.performClick();
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            seen.add(wallpaper());
            // Sending the next scheduled alarm's pending intent triggers one change; the wallpaper
            // is read before each send.
            alarms.getNextScheduledAlarm().operation.send();
            run(16);
        }
        assertEquals(List.of("aurora.png", "meadow.png", "aurora.png"), seen);
        toggle.performClick();
        assertNull(alarms.peekNextScheduledAlarm());
        // With no alarm left, a broadcast sent straight to AutoChangeReceiver must still change
        // the wallpaper, from aurora to meadow.
        app.sendBroadcast(new Intent().setClassName(app, AutoChangeReceiver.class.getName()));
        run(16);
        assertEquals("meadow.png", wallpaper());
    }

    @Test
    public void downloadedThemesOpensTheirPreviews() throws Exception {
        DownloadedThemeActivity activity = open(DownloadedThemeActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_none_downloaded).getVisibility());
        onDisk("neon", "wave");
        activity = open(DownloadedThemeActivity.class);
        ListView list = activity.findViewById(R.id.list_downloaded);
        shadowOf(list).performItemClick(0);
        assertEquals(WallpaperDownloadPreviewActivity.class.getName() + " neon", started(activity));
        shadowOf(list).performItemClick(1);
        // The second downloaded theme opens CallerPreviewActivity instead of the wallpaper
        // preview; its class is named by string.
        assertEquals("brivanor.system.telephone.CallerPreviewActivity wave", started(activity));
    }

    @Test
    public void uploadSendsThePickedImageAndSaysIfItWorked() throws Exception {
        File root = Files.createTempDirectory("uploads").toFile();
        // Port 0 lets the system pick a free port, which is read back from the server address to
        // build the server key URL.
        HttpServer server = ThemeServer.start(0, root);
        Preferences.setString(ThemeManager.SERVER_KEY, "http://localhost:" + server.getAddress().getPort() + "/");
        UploadMaterialActivity activity = open(UploadMaterialActivity.class);
        activity.findViewById(R.id.btn_pick).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        Uri image = Uri.parse("content://media/images/shot.png");
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[]{1, 2}));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        await(() -> "Uploaded".equals(ShadowToast.getTextOfLatestToast()));
        // The upload lands under uploads/, named by the last segment of the picked content URI.
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File(root, "uploads/shot.png").toPath()));
        server.stop(0);
        // With the server stopped, the same upload must end in the failure toast.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        await(() -> "Upload failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
