/*
 * Drives the theme screens under Robolectric against a local HTTP theme server. Each test opens an
 * activity with a theme id, taps its views, and checks the intents it starts, the text it shows
 * and the preferences it writes. setUp serves a file tree, stores its URL under the ThemeManager
 * server key and registers the bridge service so bind calls reach it. tearDown stops whatever
 * server is current, so a test that changes the served tree must stop the old server before
 * serving again. Download results are read back through ThemeManager state and
 * DownloadProgressEvent posts on the EventBus, and the live wallpaper engine is drawn to see which
 * theme the picker flow stored.
 */
package brivanor.system.theme;

import static brivanor.system.MainLooper.await;
import static brivanor.system.MainLooper.run;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import brivanor.system.event.DownloadProgressEvent;
import brivanor.system.wallpaper.activity.ResultActivity;
import brivanor.system.wallpaper.prefs.Preferences;
import de.greenrobot.event.EventBus;
import themeserver.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class WallpaperThemesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by serve and stopped by tearDown, so only the most recent server is stopped at the end.
     */
    private HttpServer server;

    private void serve(File root) throws Exception {
        server = ThemeServer.start(0, root);
        Preferences.setString(ThemeManager.SERVER_KEY, "http://localhost:" + server.getAddress().getPort() + "/");
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts with this shared tree served. A test that needs other files stops this
        // server and calls serve with its own root.
        serve(new File("stubs/themeserver/files"));
        // The system binds the app's bridge service for it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ThemeBridgeService.class),
                Robolectric.setupService(ThemeBridgeService.class).onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Runs the screen through create, start and resume. The theme id goes in the theme_id extra,
     * the same key the tests read back from started intents.
     */
    private <T extends Activity> T open(Class<T> screen, String themeId) {
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("theme_id", themeId)).setup().get();
    }

    /**
     * Starts a download of the theme's type, url and id with a listener that ignores both
     * outcomes. Callers check the result right after this returns (progress events,
     * isThemeDownload), so these tests rely on the download having finished by then.
     */
    private void download(String themeId) {
        ThemeObject theme = ThemeManager.getThemeObject(themeId);
        new ThemeDownloader(app).bind(new ThemeDownloader.DownloadListener() {
            public void onDownload(File file) { }
            public void onDownloadFailed() { }
        }).execute(theme.type, theme.url, theme.id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Works only for an ImageView holding a BitmapDrawable. Another drawable type throws
     * ClassCastException, and no drawable at all throws NullPointerException.
     */
    private static int bitmapWidth(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void theDownloadPreviewShowsTheThemeAndLeadsToItsPreview() throws Exception {
        WallpaperDownloadPreviewActivity activity = open(WallpaperDownloadPreviewActivity.class, "aurora");
        ImageView snapshot = activity.findViewById(R.id.image_wallpaper_snapshot);
        ImageView blur = activity.findViewById(R.id.background_blur_image);
        // Both images are filled in later than setup, so the widths are measured only once each
        // view has a drawable.
        await(() -> snapshot.getDrawable() != null && blur.getDrawable() != null);
        // The snapshot bitmap is 64 pixels wide, while the blurred background is only 8.
        assertEquals(64, bitmapWidth(snapshot));
        assertEquals(8, bitmapWidth(blur));
        // A theme not yet downloaded offers a download that leads to WallpaperPreviewActivity with
        // the same theme_id.
        assertEquals("Download for free", text(activity, R.id.btn_download));
        activity.findViewById(R.id.btn_download).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperPreviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("aurora", next.getStringExtra("theme_id"));
        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());

        // After neon is downloaded, the same button reads Preview and opens GDXPreviewActivity
        // instead.
        download("neon");
        activity = open(WallpaperDownloadPreviewActivity.class, "neon");
        assertEquals("Preview", text(activity, R.id.btn_download));
        activity.findViewById(R.id.btn_download).performClick();
        assertEquals(GDXPreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.layout_return).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePreviewShowsTheClockAndDownloadsTheThemeUntilItCanBeSet() throws Exception {
        GDXPreviewActivity activity = open(GDXPreviewActivity.class, "neon");
        Date now = new Date(System.currentTimeMillis());
        // The clock fields use the default locale, so the expected strings are built with the same
        // patterns and the same moment.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now), text(activity, R.id.tv_time));
        assertEquals(new SimpleDateFormat("MMMM d", Locale.getDefault()).format(now), text(activity, R.id.tv_date));
        assertEquals(new SimpleDateFormat("EEEE", Locale.getDefault()).format(now), text(activity, R.id.tv_week));
        assertEquals("Download for free", text(activity, R.id.tv_download));

        // The tap hides the download label and shows the progress bar in its place.
        activity.findViewById(R.id.layout_download).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_download).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_progress).getVisibility());
        // Back is refused while the download runs, for 7 s after the tap.
        EventBus.getDefault().post(new DownloadProgressEvent("neon", 40));
        assertEquals("40%", text(activity, R.id.tv_percent));
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.layout_progress)).getProgress());
        activity.onBackPressed();
        assertEquals("Downloading, please wait", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // This sleep passes the window in real time, not on the looper clock. After it, the same
        // back press finishes the screen.
        Thread.sleep(7000);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A fresh screen for the same theme waits until ThemeManager counts neon as downloaded.
        // Its label then reads Set as wallpaper.
        GDXPreviewActivity reopened = open(GDXPreviewActivity.class, "neon");
        await(() -> ThemeManager.isThemeDownload(ThemeManager.getThemeObject("neon"), app)
                && "Set as wallpaper".equals(text(reopened, R.id.tv_download)));
    }

    @Test
    public void setAsOpensThePickerAndAnOkSetsTheTheme() throws Exception {
        download("aurora");
        WallpaperPreviewActivity activity = open(WallpaperPreviewActivity.class, "aurora");
        activity.findViewById(R.id.layout_download).performClick();
        // Lets the work posted by the tap run before the preference and the started intent are
        // read.
        run(16);
        // The chosen theme is held in tmp_theme_id while the picker is open.
        assertEquals("aurora", Preferences.getString("tmp_theme_id", null));
        // The picker is started for a result and names GDXWallpaperService as the live wallpaper
        // to set.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        ComponentName service = picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(GDXWallpaperService.class.getName(), service.getClassName());

        // An OK answer copies the theme into real_gdx_theme and real_theme_id, starts the result
        // screen with RESULT_PARAM 101 and finishes the preview.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
        run(16);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(101, result.getIntExtra("RESULT_PARAM", 0));
        assertTrue(activity.isFinishing());
        assertEquals("aurora", Preferences.getString("real_gdx_theme", null));
        assertEquals("aurora", Preferences.getString("real_theme_id", null));
        // The started intent is passed to ResultActivity unchanged to check the message it shows.
        ResultActivity shown = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        assertEquals("Wallpaper set", text(shown, brivanor.system.wallpaper.R.id.tv_result));
    }

    @Test
    public void aThemeThatNeedsNoDownloadIsSetAtOnce() throws Exception {
        // A theme with online false is added to the manager's list only while the screen opens,
        // then removed so later lookups do not find it.
        ThemeObject local = new ThemeObject(new JSONObject("{id: local, type: 1, online: false}"));
        ThemeManager.getWallpapers().add(local);
        GDXPreviewActivity activity = open(GDXPreviewActivity.class, "local");
        ThemeManager.getWallpapers().remove(local);
        // Because no download is needed, the label offers to set the wallpaper at once, and the
        // tap goes straight to the picker.
        assertEquals("Set as wallpaper", text(activity, R.id.tv_download));
        activity.findViewById(R.id.layout_download).performClick();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theServiceNotRunningIsPickedAndACancelIsSeenByWhetherItRuns() {
        download("aurora");
        WallpaperPreviewActivity activity = open(WallpaperPreviewActivity.class, "aurora");
        activity.findViewById(R.id.layout_download).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // With no wallpaper service running, a cancel clears tmp_theme_id to an empty string,
        // starts nothing and leaves the screen open.
        run(600);
        assertEquals("", Preferences.getString("tmp_theme_id", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Once GDXWallpaperService is reported as running, the next picker names
        // GDXWallpaperService2 instead.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, GDXWallpaperService.class);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(List.of(running));
        activity.findViewById(R.id.layout_download).performClick();
        picker = shadowOf(activity).getNextStartedActivity();
        ComponentName service = picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(GDXWallpaperService2.class.getName(), service.getClassName());
        // Reporting the picked service as running makes even a cancelled picker count as set, so
        // the result screen starts with 101.
        running.service = service;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        run(600);
        assertEquals(101, shadowOf(activity).getNextStartedActivity().getIntExtra("RESULT_PARAM", 0));
    }

    /** What the system's picker or wallpaper manager shows of a live wallpaper: its engine, drawn once. */
    private static String drawn(boolean preview) throws Exception {
        WallpaperService.Engine engine = Robolectric.setupService(GDXWallpaperService.class).onCreateEngine();
        // Engine.isPreview answers from the wrapper held in mIWallpaperEngine. allocateInstance
        // creates that wrapper without running its constructor, so mIsPreview is the only field
        // set.
        Class<?> attachment = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object wrapper = ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(attachment);
        Field isPreview = attachment.getDeclaredField("mIsPreview");
        isPreview.setAccessible(true);
        isPreview.set(wrapper, preview);
        Field attached = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
        attached.setAccessible(true);
        attached.set(engine, wrapper);
        // The holder hands out a canvas over a 64 x 96 bitmap and reports a matching frame, so
        // onSurfaceChanged draws one frame into it.
        Bitmap screen = Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(screen);
        engine.onSurfaceChanged(new SurfaceHolder() {
            public Canvas lockCanvas() { return canvas; }
            public void unlockCanvasAndPost(Canvas c) { }
            public void addCallback(Callback callback) { }
            public void removeCallback(Callback callback) { }
            public boolean isCreating() { return false; }
            public void setType(int type) { }
            public void setFixedSize(int width, int height) { }
            public void setSizeFromLayout() { }
            public void setFormat(int format) { }
            public void setKeepScreenOn(boolean screenOn) { }
            public Canvas lockCanvas(Rect dirty) { return canvas; }
            public Rect getSurfaceFrame() { return new Rect(0, 0, 64, 96); }
            public Surface getSurface() { return null; }
        }, 0, 64, 96);
        // The canvas shadow records each draw as text, and callers check only the last one.
        return shadowOf(canvas).getDescription();
    }

    @Test
    public void theLiveWallpaperDrawsThePreviewedOrTheSetTheme() throws Exception {
        download("neon");
        download("aurora");
        // real_gdx_theme holds the set theme and tmp_theme_id the previewed one. drawn(false)
        // should show neon and drawn(true) should show aurora.
        Preferences.setString("real_gdx_theme", "neon");
        Preferences.setString("tmp_theme_id", "aurora");
        // The screen is 64 x 96: the neon image (96 x 96) is cropped at its sides, aurora's fits.
        assertTrue(drawn(false).endsWith("Bitmap at (-16,0) with height=96 and width=96"));
        assertTrue(drawn(true).endsWith("aurora.png at (0,0) with height=96 and width=64"));
    }

    @Test
    public void aThemeTheServerLacksFailsAndLeavesTheScreenUsable() throws Exception {
        // Swaps in an empty folder, so the server has no file to send for meadow.
        server.stop(0);
        serve(folder.newFolder());
        GDXPreviewActivity activity = open(GDXPreviewActivity.class, "meadow");
        activity.findViewById(R.id.layout_download).performClick();
        ThemeObject meadow = ThemeManager.getThemeObject("meadow");
        // Waits until the manager stops counting the download as running and the label is visible
        // again. Only then must the theme still count as not downloaded.
        await(() -> !ThemeManager.isThemeDownloading(meadow) && activity.findViewById(R.id.tv_download).getVisibility() == View.VISIBLE);
        assertEquals("Download for free", text(activity, R.id.tv_download));
        assertFalse(ThemeManager.isThemeDownload(meadow, app));
    }

    @Test
    public void aDownloadReportsItsRisingPercentWhileItRuns() throws Exception {
        File root = folder.newFolder();
        new File(root, "wallpaper").mkdir();
        // 200 000 zero bytes at the path the download fetches, large enough for several progress
        // posts.
        Files.write(new File(root, "wallpaper/meadow.png").toPath(), new byte[200_000]);
        server.stop(0);
        serve(root);
        ProgressRecorder recorder = new ProgressRecorder();
        // Registered only around the download, so both lists hold this download's events and
        // nothing else.
        EventBus.getDefault().register(recorder);
        download("meadow");
        EventBus.getDefault().unregister(recorder);
        List<Integer> seen = recorder.seen;
        // Needs at least four events, ending at 100 and strictly rising. For example, 12, 37, 80,
        // 100 passes, while 50, 50, 100 does not.
        assertTrue(seen.toString(), seen.size() > 3 && seen.get(seen.size() - 1) == 100);
        for (int i = 1; i < seen.size(); i++) {
            assertTrue(seen.get(i) > seen.get(i - 1));
        }
        // Each posted percent must equal what getDownloadPercent gave at that moment. A -1 here
        // would mean the manager had already stopped counting the theme as downloading.
        assertEquals(seen, recorder.reported);
        ThemeObject meadow = ThemeManager.getThemeObject("meadow");
        assertFalse(ThemeManager.isThemeDownloading(meadow));
        assertTrue(ThemeManager.isThemeDownload(meadow, app));
    }

    /** Notes each percent posted and what ThemeManager says of the download at that moment. */
    public static class ProgressRecorder {
        final List<Integer> seen = new ArrayList<>();
        final List<Integer> reported = new ArrayList<>();

        /**
         * EventBus finds this subscriber method by its onEvent name and parameter type.
         */
        public void onEvent(DownloadProgressEvent event) {
            ThemeObject theme = ThemeManager.getThemeObject(event.themeId);
            seen.add(event.progress);
            // -1 records an event that arrived when the manager no longer counted the theme as
            // downloading.
            reported.add(ThemeManager.isThemeDownloading(theme) ? ThemeManager.getDownloadPercent(theme) : -1);
        }
    }
}
