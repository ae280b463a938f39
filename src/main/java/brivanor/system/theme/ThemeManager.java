/*
 * Loads the bundled themes.json once into two lists and answers questions about themes from them.
 * It finds a theme by id, builds the server URL for a path, says where a theme's file lives and
 * whether it exists, and reads download progress from ThemeDownloader.PROGRESS. It also starts
 * setting a live wallpaper: it hands the theme id to ThemeBridgeService over a binding and opens
 * the system picker. Every public lookup calls load first, so the catalogue is read on first use
 * from any entry point.
 */
package brivanor.system.theme;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brivanor.system.wallpaper.ApplicationLike;
import brivanor.system.wallpaper.prefs.Preferences;
import brivanor.system.wallpaper.util.SystemUtils;

/**
 * The theme catalogue (assets/themes.json) and the state of each theme on this device.
 */
public class ThemeManager {
    /** Where the theme server is: a setting, this machine's stub server by default. */
    public static final String SERVER_KEY = "theme_server";
    private static final String DEFAULT_SERVER = "http://localhost:8765/";

    /**
     * Filled by load on first use and kept for the life of the process.
     */
    private static List<ThemeObject> wallpapers;
    private static List<ThemeObject> callThemes;

    /**
     * synchronized so that concurrent first callers read the file only once.
     */
    private static synchronized void load() {
        if (wallpapers != null) {
            return;
        }
        try (InputStream in = ApplicationLike.getInstance().getAssets().open("themes.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads the whole asset into memory first, since it is parsed as one string.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The catalogue must be an object holding "wallpapers" and "calls" arrays; a missing
            // key throws JSONException.
            JSONObject catalogue = new JSONObject(bytes.toString("UTF-8"));
            wallpapers = parse(catalogue.getJSONArray("wallpapers"));
            callThemes = parse(catalogue.getJSONArray("calls"));
        } catch (IOException | JSONException e) {
            // Any read or parse failure becomes an unchecked exception, so a broken catalogue
            // fails the first caller instead of giving empty lists.
            throw new IllegalStateException("the theme catalogue can't be read", e);
        }
    }

    private static List<ThemeObject> parse(JSONArray array) throws JSONException {
        List<ThemeObject> themes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Each element's fields are read by the ThemeObject constructor.
            themes.add(new ThemeObject(array.getJSONObject(i)));
        }
        return themes;
    }

    public static List<ThemeObject> getWallpapers() {
        load();
        return wallpapers;
    }

    public static List<ThemeObject> getCallThemes() {
        load();
        return callThemes;
    }

    public static ThemeObject getThemeObject(String id) {
        load();
        // Wallpapers are searched before call themes, so an id in both resolves to the wallpaper;
        // a null or unknown id gives null.
        for (List<ThemeObject> themes : Arrays.asList(wallpapers, callThemes)) {
            for (ThemeObject theme : themes) {
                if (theme.id.equals(id)) {
                    return theme;
                }
            }
        }
        return null;
    }

    public static String getServerUrl(String path) {
        // The path is appended to the stored base exactly as given, with no separator added
        // between them.
        return Preferences.getString(SERVER_KEY, DEFAULT_SERVER) + path;
    }

    /** Where the theme's file is kept once downloaded. */
    public static File getThemeFile(ThemeObject theme, Context context) {
        return getThemeFile(theme.url, context);
    }

    static File getThemeFile(String url, Context context) {
        // The theme's url serves as a relative path under files/themes, so two themes with the
        // same url share one file.
        return new File(context.getFilesDir(), "themes/" + url);
    }

    /** A video call theme's file (an image theme's image). */
    public static File getThemeVideo(ThemeObject theme, Context context) {
        // Returns the same file as getThemeFile.
        return getThemeFile(theme, context);
    }

    public static boolean isThemeDownload(ThemeObject theme, Context context) {
        // True only for an existing regular file; a download still in progress is written to the
        // ".part" path and does not count.
        return getThemeFile(theme, context).isFile();
    }

    public static boolean isThemeDownloading(ThemeObject theme) {
        // True from the start of ThemeDownloader.execute until it ends, whether it succeeds or
        // fails.
        return ThemeDownloader.PROGRESS.containsKey(theme.id);
    }

    public static int getDownloadPercent(ThemeObject theme) {
        Integer percent = ThemeDownloader.PROGRESS.get(theme.id);
        // 0 for a theme that is not downloading.
        return percent == null ? 0 : percent;
    }

    /**
     * Lets the wallpaper services preview the theme ("tmp_theme_id") and opens the system's
     * live-wallpaper picker on the service that is not running yet, so the picker starts a new one.
     */
    public static void trySetRemoteValue(Activity activity, ThemeObject theme) {
        // Binding is asynchronous, so the value may be stored after the picker has already opened.
        setRemoteValue(activity, "tmp_theme_id", theme.id);
        Class<?> service = SystemUtils.isServiceExisted(GDXWallpaperService.class.getName())
                ? GDXWallpaperService2.class : GDXWallpaperService.class;
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(activity, service));
        // The picker's result comes back to the activity's onActivityResult under
        // RequestCodes.SET_AS.
        activity.startActivityForResult(intent, RequestCodes.SET_AS);
    }

    private static void setRemoteValue(final Context context, final String key, final String value) {
        // BIND_AUTO_CREATE starts the service when needed; the connection unbinds itself right
        // after its one write, so each call is a single bind, write and unbind.
        context.bindService(new Intent(context, ThemeBridgeService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    IThemeService.Stub.asInterface(service).setString(key, value);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
