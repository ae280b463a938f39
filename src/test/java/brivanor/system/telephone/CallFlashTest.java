/*
 * Robolectric tests of the caller-screen feature. setUp serves themes from a local HTTP server and
 * points ThemeManager at it. It registers the four built-in videos with the shadow media player
 * and records every player created, newest last. The tests cover the preview screen's
 * download-then-play path, image themes on a ringing call, and the permission, dialer and overlay
 * sequence, which both the preview and the main screen's switch must complete once. They also
 * cover tile, sound and flash settings and the torch blinking during a call. Simulated time is
 * moved only by run and await.
 */
package brivanor.system.telephone;

import static brivanor.system.MainLooper.await;
import static brivanor.system.MainLooper.run;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import brivanor.system.event.DownloadProgressEvent;
import brivanor.system.theme.ThemeManager;
import brivanor.system.wallpaper.activity.PermissionIntroActivity;
import brivanor.system.wallpaper.activity.ResultActivity;
import brivanor.system.wallpaper.event.FlashStartEvent;
import brivanor.system.wallpaper.event.FlashStopEvent;
import brivanor.system.wallpaper.prefs.Preferences;
import de.greenrobot.event.EventBus;
import flash.caller.app.R;
import themeserver.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class CallFlashTest {
    /**
     * The four runtime permissions in the order the flow asks for them. Tests that grant CAMERA
     * beforehand expect only the last three.
     */
    private static final String[] FLOW = {Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener, so assertPlaying's "last" is the most recently created
     * player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * A new server for each test, stopped in tearDown.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        // The real port is read back from the server to build the base URL below.
        server = ThemeServer.start(0, new File("stubs/themeserver/files"));
        // ThemeManager takes its server base URL from this preference, which sends downloads to
        // the local server.
        Preferences.setString(ThemeManager.SERVER_KEY, "http://localhost:" + server.getAddress().getPort() + "/");
        // The device's media stack: each built-in video plays for a second.
        for (int raw : new int[]{R.raw.chipset, R.raw.rotate, R.raw.shining, R.raw.deeplove}) {
            // MediaInfo takes a duration of 1000 ms and a preparation delay of 0, so prepare
            // completes at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, video(raw)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Every MediaPlayer the app creates is recorded here.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once.
        server.stop(0);
    }

    private Uri video(int raw) {
        // A raw resource's URI by numeric id. The same form is used to register media and to check
        // a player's source.
        return Uri.parse("android.resource://" + app.getPackageName() + "/" + raw);
    }

    private void assertPlaying(int raw) {
        // One frame, so a pending start reaches the player before its state is read.
        run(16);
        // If no player was ever created, index -1 throws.
        ShadowMediaPlayer last = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, last.getState());
        assertEquals(DataSource.toDataSource(app, video(raw)), last.getDataSource());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** How many screens like the given one the activity opened since the last look. */
    private static int opened(Activity activity, Intent like) {
        int count = 0;
        // Draining the queue means the next call counts only screens opened after this one.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // filterEquals compares action, data, type, component and categories but not extras,
            // so the result screen matches whatever extras it carries.
            count += like.filterEquals(next) ? 1 : 0;
        }
        return count;
    }

    private CallerPreviewActivity preview(String themeId) {
        // setup runs the whole create-to-resume sequence with the theme chosen by the theme_id
        // extra.
        return Robolectric.buildActivity(CallerPreviewActivity.class, new Intent(app, CallerPreviewActivity.class).putExtra("theme_id", themeId)).setup().get();
    }

    @Test
    public void thePreviewShowsTheSnapshotThenDownloadsAndPlaysTheVideo() throws Exception {
        // Registers the file the wave download will produce, so playing it succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(theme("wave").getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        CallerPreviewActivity activity = preview("wave");
        ImageView blur = activity.findViewById(R.id.blurImage);
        ImageView snapshot = activity.findViewById(R.id.snapshot);
        // Images load off the main thread; await polls for up to five seconds.
        await(() -> blur.getDrawable() != null && snapshot.getDrawable() != null);
        assertEquals(View.VISIBLE, snapshot.getVisibility());
        assertEquals("Download for free", text(activity, R.id.tv_download));

        activity.findViewById(R.id.layout_download).performClick();
        // Progress is posted directly, so the percent label can be checked while the download is
        // still running: 40 shows as "40%".
        EventBus.getDefault().post(new DownloadProgressEvent("wave", 40));
        assertEquals("40%", text(activity, R.id.tv_percent));
        // Back during the download must not close the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The label change marks the download as finished; the video then replaces the snapshot.
        await(() -> "Set as caller screen".equals(text(activity, R.id.tv_download)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_view0).getVisibility());
        assertEquals(View.GONE, snapshot.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_container0).getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        // After the download, back does close the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private File theme(String id) {
        // The file path ThemeManager uses for this theme's media, whether or not it exists yet.
        return ThemeManager.getThemeVideo(ThemeManager.getThemeObject(id), app);
    }

    @Test
    public void aDownloadedImageThemeKeepsItsSnapshotAndShowsOnACall() throws Exception {
        // The PNG is placed at the theme's media path before the screen opens, so sunset is
        // already downloaded.
        File sunset = theme("sunset");
        sunset.getParentFile().mkdirs();
        Files.copy(new File("stubs/themeserver/files/call/sunset.png").toPath(), sunset.toPath());
        CallerPreviewActivity activity = preview("sunset");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.snapshot).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_view0).getVisibility());

        // These three preferences select the sunset theme for incoming calls.
        Preferences.setBoolean("caller_screen_enabled", true);
        Preferences.setString("selected_flash", "online");
        Preferences.setString("call_theme_id", "sunset");
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing state with a number starts the caller screen.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        run(16);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The caller screen is the window view added most recently.
        View screen = windows.getViews().get(windows.getViews().size() - 1);
        ImageView image = screen.findViewById(R.id.caller_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        // Going idle removes that window.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertFalse(windows.getViews().contains(screen));
    }

    @Test
    public void setCallFlashAsksWhatIsMissingThenTheDialerThenTheOverlay() throws Exception {
        File wave = theme("wave");
        wave.getParentFile().mkdirs();
        wave.createNewFile();
        // With CAMERA already granted, the request must contain FLOW items 1 to 3: READ_CONTACTS,
        // CALL_PHONE and READ_PHONE_STATE.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CallerPreviewActivity activity = preview("wave");
        ShadowActivity screen = shadowOf(activity);
        activity.findViewById(R.id.layout_download).performClick();
        assertEquals(Arrays.asList(FLOW).subList(1, 4), Arrays.asList(screen.getLastRequestedPermission().requestedPermissions));
        // Discards whatever was started along with the permission request, so the next read sees
        // the dialer.
        screen.getNextStartedActivity();

        // A result with empty arrays is enough to move on to the dialer request.
        activity.onRequestPermissionsResult(777, new String[0], new int[0]);
        Intent dialer = screen.getNextStartedActivity();
        assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, dialer.getAction());
        // Overlays are denied before the dialer result, so the flow must ask for them next.
        ShadowSettings.setCanDrawOverlays(false);
        screen.receiveResult(dialer, Activity.RESULT_OK, null);
        Intent overlay = screen.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // 500 ms after the overlay settings open, PermissionIntroActivity is expected on top.
        run(500);
        assertEquals(PermissionIntroActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        // While overlays stay denied, another second brings no new screen.
        run(1000);
        assertNull(screen.getNextStartedActivity());
        ShadowSettings.setCanDrawOverlays(true);
        // Within 500 ms of overlays being allowed, the result screen opens with RESULT_PARAM 102
        // and FROM 1, and the three caller preferences are set.
        run(500);
        Intent result = screen.getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(102, result.getIntExtra("RESULT_PARAM", 0));
        assertEquals(1, result.getIntExtra("FROM", -1));
        assertTrue(Preferences.getBoolean("caller_screen_enabled", false));
        assertEquals("online", Preferences.getString("selected_flash", ""));
        assertEquals("wave", Preferences.getString("call_theme_id", ""));
        // The later result from the settings screen must not open a second result screen.
        screen.receiveResult(overlay, Activity.RESULT_OK, null);
        assertNull(screen.getNextStartedActivity());

        // Granted, and back before the next check: one result screen.
        activity = preview("wave");
        // The permission is switched between the two results, so both paths could open a result
        // screen; opened must count exactly one.
        ShadowSettings.setCanDrawOverlays(false);
        activity.onActivityResult(2313, Activity.RESULT_OK, null);
        ShadowSettings.setCanDrawOverlays(true);
        activity.onActivityResult(999, Activity.RESULT_OK, null);
        run(1000);
        assertEquals(1, opened(activity, result));
    }

    @Test
    public void aRewardAdThatFailsGivesTheDownloadButtonBack() {
        // With these two preferences set, the download layout must be visible again 50 ms after
        // setup.
        Preferences.setBoolean("facebook_receiver", true);
        Preferences.setLong("dl_ict_rt", 100);
        View download = preview("wave").findViewById(R.id.layout_download);
        run(50);
        assertEquals(View.VISIBLE, download.getVisibility());
    }

    @Test
    public void theSettingsPlayTheStoredTileAndSwitchTilesSoundAndFlash() {
        // A fresh activity plays tile 4's video, and tile 4 carries the expected background colour
        // in ARGB.
        CallerScreenMainActivity activity = Robolectric.buildActivity(CallerScreenMainActivity.class).setup().get();
        assertPlaying(R.raw.deeplove);
        assertEquals(0xFF2B2B2B, ((ColorDrawable) activity.findViewById(R.id.layout_call_theme_4).getBackground()).getColor());

        // Choosing tile 2 plays its video, hides its red dot and shows tile 1's.
        activity.findViewById(R.id.layout_call_theme_2).performClick();
        assertPlaying(R.raw.rotate);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_bottom_redot_2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bottom_redot_1).getVisibility());

        // The sound default is on, so one tap turns it off and shows the off icon.
        activity.findViewById(R.id.sound_iv).performClick();
        assertFalse(Preferences.getBoolean("call_sound_enabled", true));
        assertEquals(brivanor.system.wallpaper.R.drawable.ic_sound_off, shadowOf(((ImageView) activity.findViewById(R.id.sound_iv)).getDrawable()).getCreatedFromResId());
        // The flash default is off, so one tap turns it on and shows the on icon.
        activity.findViewById(R.id.flash_iv).performClick();
        assertTrue(Preferences.getBoolean("call_flash_enabled", false));
        assertEquals(brivanor.system.wallpaper.R.drawable.ic_flash_on, shadowOf(((ImageView) activity.findViewById(R.id.flash_iv)).getDrawable()).getCreatedFromResId());

        View more = activity.findViewById(R.id.layout_call_theme_more);
        // A down/up touch pair is sent instead of performClick, so the press goes through touch
        // handling.
        more.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        more.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        run(16);
        ListView themes = activity.findViewById(R.id.list_themes);
        assertTrue(themes.isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_title).getVisibility());
        // List item 1 opens the preview for the wave theme.
        shadowOf(themes).performItemClick(1);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallerPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("wave", preview.getStringExtra("theme_id"));
    }

    @Test
    public void theSwitchEnablesTheTileThroughTheSameStepsAndTurnsItOffAgain() {
        // Everything is granted beforehand, so the switch must skip the permission request and go
        // straight to the dialer.
        shadowOf(app).grantPermissions(FLOW);
        ShadowSettings.setCanDrawOverlays(true);
        CallerScreenMainActivity activity = Robolectric.buildActivity(CallerScreenMainActivity.class).setup().get();
        activity.findViewById(R.id.layout_call_theme_3).performClick();
        ImageView switchView = activity.findViewById(R.id.iv_switch);
        switchView.performClick();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Intent dialer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, dialer.getAction());
        shadowOf(activity).receiveResult(dialer, Activity.RESULT_OK, null);
        Intent result = shadowOf(activity).getNextStartedActivity();
        // FROM is 0 here and 1 from the preview, and tile 3 stores "shining" as the selected
        // flash.
        assertEquals(0, result.getIntExtra("FROM", -1));
        assertEquals("shining", Preferences.getString("selected_flash", ""));
        assertTrue(Preferences.getBoolean("caller_screen_enabled", false));

        // A second tap turns the screen off, shows the off icon and opens nothing.
        switchView.performClick();
        assertFalse(Preferences.getBoolean("caller_screen_enabled", true));
        assertEquals(R.drawable.ic_switch_off, shadowOf(switchView.getDrawable()).getCreatedFromResId());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Back from the overlay settings: the polling ends.
        ShadowSettings.setCanDrawOverlays(false);
        // Turns the switch on again with overlays denied; the two results follow, with the
        // permission granted after them.
        switchView.performClick();
        activity.onActivityResult(2313, Activity.RESULT_OK, null);
        activity.onActivityResult(999, Activity.RESULT_CANCELED, null);
        ShadowSettings.setCanDrawOverlays(true);
        run(1000);
        assertEquals(1, opened(activity, result));
    }

    @Test
    public void aRingingCallShowsTheChosenThemeAndBlinksTheTorchUntilItEnds() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Without caller_screen_enabled, a ringing call adds no window.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        run(16);
        assertTrue(windows.getViews().isEmpty());

        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" is added for the torch, and CAMERA is granted, so the flash can run.
        shadowOf(cameras).addCamera("0", org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Preferences.setBoolean("caller_screen_enabled", true);
        Preferences.setBoolean("call_flash_enabled", true);
        Preferences.setString("selected_flash", "iphone");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        run(16);
        View screen = windows.getViews().get(0);
        assertEquals("5551234", ((TextView) screen.findViewById(R.id.tv_caller_number)).getText().toString());
        ShadowVideoView video = shadowOf((android.widget.VideoView) screen.findViewById(R.id.caller_video));
        assertEquals(video(R.raw.rotate).toString(), video.getVideoURIString());
        List<Boolean> torch = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            if (i == 3) {
                // The flash is turned off and on again within one blink: one loop goes on.
                run(100);
                // Samples are taken at 0, 300 and 600 ms, then at 1000 ms after the extra 100 ms,
                // then at 1300 and 1600 ms. A doubled loop would break the expected pattern.
                EventBus.getDefault().post(new FlashStopEvent());
                EventBus.getDefault().post(new FlashStartEvent());
            }
            torch.add(shadowOf(cameras).getTorchMode("0"));
            run(300);
        }
        assertEquals(List.of(true, false, true, true, false, true), torch);

        // Going off-hook removes the caller window within a frame.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        run(16);
        assertTrue(windows.getViews().isEmpty());
        // 600 ms later the torch is off, so the blinking has stopped.
        run(600);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }
}
