/*
 * Builds a full-screen overlay window for an incoming call, shows it and removes it again. show
 * inflates the layout, fills in the number, picks the media from the "selected_flash" and
 * "call_theme_id" settings and starts playback. It then wires the answer and decline buttons to
 * TelecomManager and adds the view through WindowManager; hide removes it. The single instance
 * holds at most one overlay view in screen, and show always calls hide first, so a second ring
 * replaces the old window instead of stacking another.
 */
package brivanor.system.telephone;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

import brivanor.system.theme.ThemeManager;
import brivanor.system.theme.ThemeObject;
import brivanor.system.wallpaper.ApplicationLike;
import brivanor.system.wallpaper.prefs.Preferences;
import flash.caller.app.R;

/**
 * The screen of an incoming call, laid over other apps: the chosen theme ("selected_flash": a
 * built-in video, or "online", the downloaded theme "call_theme_id"), the number, answer and decline.
 */
public class CallerScreenHelper {
    /**
     * Maps each built-in "selected_flash" value to its raw video resource; the static block below
     * fills it once.
     */
    private static final Map<String, Integer> BUILT_IN = new HashMap<>();
    private static CallerScreenHelper instance;

    static {
        BUILT_IN.put("monkey", R.raw.chipset);
        BUILT_IN.put("iphone", R.raw.rotate);
        BUILT_IN.put("shining", R.raw.shining);
        BUILT_IN.put("deepLove", R.raw.deeplove);
    }

    private View screen;

    /**
     * Creates the one instance lazily; synchronized so concurrent first calls share it.
     */
    public static synchronized CallerScreenHelper getInstance() {
        if (instance == null) {
            instance = new CallerScreenHelper();
        }
        return instance;
    }

    public void show(String phoneNumber) {
        final Context context = ApplicationLike.getInstance();
        // Detaches any overlay left from an earlier call before screen is replaced, so only one
        // window is attached at a time.
        hide();
        // Inflated without a parent because the view gets its own window through addView below.
        screen = LayoutInflater.from(context).inflate(R.layout.layout_caller_screen, null);
        ((TextView) screen.findViewById(R.id.tv_caller_number)).setText(phoneNumber);
        VideoView video = screen.findViewById(R.id.caller_video);
        // With no stored choice, the built-in "deepLove" video plays.
        String flash = Preferences.getString("selected_flash", "deepLove");
        // Looked up even when a built-in choice wins; only the "online" branches read it.
        ThemeObject theme = ThemeManager.getThemeObject(Preferences.getString("call_theme_id", ""));
        if (!"online".equals(flash)) {
            video.setVideoURI(Uri.parse("android.resource://" + context.getPackageName() + "/" + BUILT_IN.get(flash)));
        } else if (theme != null && theme.isImage()) {
            ImageView image = screen.findViewById(R.id.caller_image);
            // An image theme's file is decoded into caller_image, which is then made visible; the
            // video view gets no source in this branch.
            image.setImageBitmap(BitmapFactory.decodeFile(ThemeManager.getThemeVideo(theme, context).getPath()));
            image.setVisibility(View.VISIBLE);
        } else if (theme != null) {
            // Any other online theme plays its downloaded file; if no theme matches the stored id,
            // neither branch runs and the video view gets no source.
            video.setVideoURI(Uri.fromFile(ThemeManager.getThemeVideo(theme, context)));
        }
        // Runs once the player is ready: the clip loops for the whole ring and is muted when
        // "call_sound_enabled" is false (it defaults to true).
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.setLooping(true);
                if (!Preferences.getBoolean("call_sound_enabled", true)) {
                    player.setVolume(0, 0);
                }
            }
        });
        video.start();
        final TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        // One listener serves both buttons: the answer button's id accepts the ringing call, and
        // any other view ends it.
        View.OnClickListener callAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (v.getId() == R.id.btn_answer) {
                        telecom.acceptRingingCall();
                    } else {
                        telecom.endCall();
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        };
        screen.findViewById(R.id.btn_answer).setOnClickListener(callAction);
        screen.findViewById(R.id.btn_decline).setOnClickListener(callAction);
        // A full-screen window that shows over the lock screen and turns the display on; it uses
        // TYPE_APPLICATION_OVERLAY from Android 8 (O) on and TYPE_PHONE before that.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        windowManager().addView(screen, params);
    }

    /**
     * Does nothing when no overlay is up; otherwise it detaches the overlay and clears screen, so
     * a second hide does nothing.
     */
    public void hide() {
        if (screen != null) {
            windowManager().removeView(screen);
            screen = null;
        }
    }

    /**
     * Fetched from the application context on each call rather than cached.
     */
    private static WindowManager windowManager() {
        return (WindowManager) ApplicationLike.getInstance().getSystemService(Context.WINDOW_SERVICE);
    }
}
