/*
 * Flips the stored sound setting on each tap and sets the player either to the given volume or to
 * silence. It then redraws the icon.
 */
package brivanor.system.wallpaper.util;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import brivanor.system.wallpaper.prefs.Preferences;

/**
 * The caller screen's sound button: turns "call_sound_enabled" over, mutes the player or gives it
 * back its volume, and shows the new state.
 */
public class SoundClickListener implements View.OnClickListener {
    private final Activity activity;
    private final MediaPlayer player;
    private final float volume;
    private final ImageView icon;

    public SoundClickListener(Activity activity, MediaPlayer player, float volume, ImageView icon) {
        this.activity = activity;
        this.player = player;
        this.volume = volume;
        this.icon = icon;
    }

    @Override
    public void onClick(View v) {
        // On by default, so the first tap turns it off.
        boolean enabled = !Preferences.getBoolean("call_sound_enabled", true);
        Preferences.setBoolean("call_sound_enabled", enabled);
        try {
            // For example, a volume of 0.6 gives 0.6 on both channels when sound is on, and 0 when
            // it is off.
            player.setVolume(enabled ? volume : 0, enabled ? volume : 0);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        SystemUtils.initSoundIv(activity, icon);
    }
}
