/*
 * Exposes a bindable IThemeService whose setString writes any key and value straight into
 * Preferences; ThemeManager binds to it to store "tmp_theme_id".
 */
package brivanor.system.theme;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import brivanor.system.wallpaper.prefs.Preferences;

/**
 * Takes the values the wallpaper services read ("tmp_theme_id" while the picker previews a theme,
 * "real_gdx_theme" once it is set) and stores them.
 */
public class ThemeBridgeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind, and it keeps no state of its own.
        return new IThemeService.Stub() {
            @Override
            public void setString(String key, String value) {
                Preferences.setString(key, value);
            }
        };
    }
}
