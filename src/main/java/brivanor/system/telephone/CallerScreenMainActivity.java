/*
 * Lets the user preview four built-in call-screen themes plus an "online" mode, switch the caller
 * screen on, and leads them through the permission steps needed for it. Picking a theme calls
 * selectTheme, which highlights the tile, stores red-dot state and calls applyFlashConfig to show
 * one of four preview renderers; a video theme plays its raw resource through a MediaPlayer on a
 * SurfaceView. Turning the switch on runs a chain: runtime permissions, then the default-dialer
 * request (code 2313), then the overlay settings (code 999) with polling, and finally
 * openCallerScreen, which saves the choice and opens the next screen. A banner ad reloads itself
 * on a timer, and an interstitial is preloaded when the configured days have passed.
 */
package brivanor.system.telephone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import brivanor.system.wallpaper.ApplicationLike;
import brivanor.system.wallpaper.activity.PermissionIntroActivity;
import brivanor.system.wallpaper.ad.AdLoader;
import brivanor.system.wallpaper.ad.AdSource;
import brivanor.system.wallpaper.commercial.AdConfig;
import brivanor.system.wallpaper.commercial.AdManager;
import brivanor.system.wallpaper.event.FlashStartEvent;
import brivanor.system.wallpaper.event.FlashStopEvent;
import brivanor.system.wallpaper.prefs.Preferences;
import brivanor.system.wallpaper.thread.ThreadUtils;
import brivanor.system.wallpaper.ui.AbstractActivity;
import brivanor.system.wallpaper.util.EventReporter;
import brivanor.system.wallpaper.util.FlashClickListener;
import brivanor.system.wallpaper.util.SoundClickListener;
import brivanor.system.wallpaper.util.SystemUtils;
import brivanor.system.wallpaper.util.ViewUtils;
import de.greenrobot.event.EventBus;
import flash.caller.app.R;

import java.util.ArrayList;
import java.util.List;

public class CallerScreenMainActivity extends AbstractActivity {
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;


    // view
    private View layoutCallTheme1;
    private View layoutCallTheme2;
    private View layoutCallTheme3;
    private View layoutCallTheme4;
    private TextView textBottomRedDot;

    private View layoutCallThemeMore;

    private ImageView callPhotoView;   //callphoto
    private MovieView movieView;
    private FlashLedView flashLedView;
    private ParticleAnimationLayout flashHeartView;
    private SurfaceView videoView;
    private ImageView callAnswerView;
    private ImageView snapshotView;

    private VideoView backgroundVideoView;

    // title
    private ImageView switchView;
    /**
     * Name of the theme now being previewed, set only by selectTheme; the switch compares it with
     * the stored "selected_flash", and openCallerScreen saves it.
     */
    private String selectedFlash;

    /**
     * Raw resource id that startMediaPlayback turns into an android.resource URI; applyFlashConfig
     * sets it only in its video branch.
     */
    private int ringtoneResId;
    /**
     * Screen-bright wake lock, acquired in each onPostResume and released in each onPause so that
     * the two calls stay paired.
     */
    private PowerManager.WakeLock wakeLock;

    private View layoutBottomRedDot1;
    private View layoutBottomRedDot2;
    private View layoutBottomRedDot3;

    /**
     * Static, so the two-hour check in initViews also covers later instances of this screen in the
     * same process; it starts at 0, which is far past, so after a process start the count text
     * shows.
     */
    private static long lastOnlineSelectTime = 0L;

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview);
        initViews();

        bindClickListeners();

        // A null PowerManager leaves wakeLock null, and both onPostResume and onPause check for
        // that.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
        }
        Preferences.setBoolean("visit_caller_screen", true);
        // Starts the banner loop: adRefreshTask calls loadBannerAd, which schedules adRefreshTask
        // again.
        ThreadUtils.runOnUiThread(adRefreshTask);

        // The preload is skipped only when the user is both a Facebook receiver and new, or when
        // the server flag is off.
        if ((!Preferences.isFacebookReceiver()
                || !SystemUtils.isNewUser())
                && AdConfig.getServerConfig("prwvaaet", true)) {
            long lastTime = Preferences.getLong("last_time_show_preview_interstitial_ad", 0L);
            Integer days = AdConfig.getServerConfig("previiday", 1);
            long deltaTime = System.currentTimeMillis() - lastTime;
            // With the default of 1 day, the threshold is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms
            // since the stored time.
            if (deltaTime > days * 24L * 60 * 60 * 1000L) {
                AdManager interstitialAdManager = AdManager.instance;
                // Loads only when no interstitial is ready yet, so a cached ad is not requested
                // again.
                if (!interstitialAdManager.canShow("YOUR_ADMOB_INTERSTITIAL_UNIT_ID")) {
                    interstitialAdManager.loadAd(ApplicationLike.getInstance(), "YOUR_ADMOB_INTERSTITIAL_UNIT_ID", null);
                }
            }
        }
        RaltaRaManager.getInstance();
    }

    private void bindClickListeners() {
        findViewById(R.id.layout_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Tapping the switch either turns the caller screen off, or turns it on and starts the
        // permission chain that leads to openCallerScreen.
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lastFlashName = Preferences.getString("selected_flash", "deepLove");
                boolean screenEnable = Preferences.getBoolean("caller_screen_enabled", false);
                // Turns the screen off only when it is enabled and the previewed theme is the
                // stored one. Any other tap enables it, even for a theme not yet stored. The
                // chosen theme is written to "selected_flash" only in openCallerScreen.
                if (screenEnable && selectedFlash.equals(lastFlashName)) {
                    switchView.setImageResource(R.drawable.ic_switch_off);
                    Preferences.setBoolean("caller_screen_enabled", false);
                } else {
                    Preferences.setBoolean("caller_screen_enabled", true);
                    EventReporter.sendParamEvent("FLASH CLICK >>>", "OPEN");
                    switchView.setImageResource(R.drawable.ic_switch_on);

                    Context context = getApplicationContext();
                    boolean hasCameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED;

                    boolean hasContactsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED;

                    boolean hasCallPhone = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED;

                    boolean hasPhoneState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED;

                    // Collects only the permissions that are not yet granted, so the system dialog
                    // asks just for those.
                    List<String> permissions = new ArrayList<>();

                    if (!hasCameraPermission) {
                        permissions.add(Manifest.permission.CAMERA);
                    }

                    if (!hasContactsPermission) {
                        permissions.add(Manifest.permission.READ_CONTACTS);
                    }

                    if (!hasCallPhone) {
                        permissions.add(Manifest.permission.CALL_PHONE);
                    }

                    if (!hasPhoneState) {
                        permissions.add(Manifest.permission.READ_PHONE_STATE);
                    }

                    // Runtime permissions exist only from API 23. Below that, neither this block
                    // nor the dialer block runs, so the tap only sets the preference and the icon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!permissions.isEmpty()) {
                            try {
                                String[] array = new String[permissions.size()];
                                permissions.toArray(array);
                                // The answer comes back in onRequestPermissionsResult with code
                                // 777, which then asks for the default-dialer role.
                                ActivityCompat.requestPermissions(CallerScreenMainActivity.this, array, 777);
                            } catch (Throwable e) {

                            }
                            // Returns whether or not the request threw, so the dialer request is
                            // left to the permission callback.
                            return;
                        }
                    }

                    // Reached on API 23+ only when all four permissions are already held, so the
                    // dialer request starts at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                        intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName());
                        startActivityForResult(intent, 2313);
                        return;
                    }
                }
            }
        });
    }

    /**
     * Set by the polling in checkOverlayPermission when it has already opened the next screen.
     * onActivityResult clears it and returns, so the screen is not opened a second time.
     */
    boolean overlayPermissionGranted;
    /** True from the opening of the overlay settings until the next onActivityResult. */
    private boolean overlayCheckPending;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Camera requests from FlashClickListener end here. Every other code, 777 included, goes
        // on to the dialer request whatever the user granted.
        if (requestCode == FlashClickListener.CAMERA_REQUEST) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName());
            startActivityForResult(intent, 2313);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not read, so the chain goes on whether or not the user accepted the dialer
        // role.
        if (2313 == requestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(CallerScreenMainActivity.this)) {
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                // Opens the system overlay settings for this package. Its result comes back with
                // code 999 and reaches the code below the if, which stops the polling.
                ActivityCompat.startActivityForResult(CallerScreenMainActivity.this, settingsIntent, 999, null);
                // The intro screen starts 500 ms later, so it appears on top of the settings
                // screen that was just opened.
                ThreadUtils.schedule(500, new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(CallerScreenMainActivity.this, PermissionIntroActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(i);
                    }
                });
                // Must be set before polling starts, because the poll runnable returns at once
                // while this is false.
                overlayCheckPending = true;
                checkOverlayPermission();
                return;
            }
        }
        // Any result that gets here, the overlay settings' among them, ends the polling.
        overlayCheckPending = false;

        // Example: the user grants the overlay permission, the poll sees it within 500 ms and
        // opens the next screen; when the 999 result arrives, this branch uses up the flag instead
        // of opening it again.
        if (overlayPermissionGranted) {
            overlayPermissionGranted = false;
            return;
        }

        // Reached for a 999 result without a poll hit (for example, the user left settings without
        // granting), or for a 2313 result when the overlay permission was already held.
        openCallerScreen();
    }

    /**
     * Checks every 500 ms and reschedules itself until the overlay permission is seen, then sets
     * the flag and opens the next screen. It stops when the overlay settings' result has come or
     * the screen is finishing.
     */
    private void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ThreadUtils.schedule(500, new Runnable() {
                @Override
                public void run() {
                    if (!overlayCheckPending || isFinishing()) {
                        return;
                    }
                    if (Settings.canDrawOverlays(getBaseContext())) {
                        // Set before openCallerScreen so that the later result from the settings
                        // screen sees it and does not open the next screen again.
                        overlayPermissionGranted = true;
                        openCallerScreen();
                    } else {
                        checkOverlayPermission();
                    }
                }
            });
        }
    }

    /**
     * Stops rescheduling once the activity is finishing or the server's "active_status" value is
     * false; otherwise loadBannerAd queues it again.
     */
    private Runnable adRefreshTask = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && AdConfig.getServerConfig("active_status", active)) {
                loadBannerAd();
            }
        }
    };

    /**
     * Builds a banner loader over the whole window's decor view with a fixed ad layout, hands it
     * the list of sources, and schedules the next refresh.
     */
    private void loadBannerAd() {
        AdLoader adLoader = new AdLoader(getWindow().getDecorView(), new AdLoader.AdListener() {
            @Override
            public int getLayoutResId() {
                return R.layout.layout_facebook_banner_res_old;
            }

            @Override
            public void onAdLoaded(String ad) {
                super.onAdLoaded(ad);
                // Stores the time of each successful load under "last_time_click_ad".
                Preferences.setLong("last_time_click_ad", System.currentTimeMillis());
            }

            @Override
            public void onAdClick(String ad) {
                super.onAdClick(ad);
            }
        });
        // The list is built again on each refresh; the first source is added only when the server
        // enables it for "CFLS", and the rest always follow in this order.
        ArrayList<AdSource> ads = new ArrayList<>();
        if (AdConfig.getFacebookEnabled("CFLS", true)) {
            ads.add(new AdSource("facebook", "CFLS",
                    "YOUR_FACEBOOK_PLACEMENT_ID"));
        }
        ads.add(new AdSource("admob", "CFLS",
                "YOUR_ADMOB_BANNER_UNIT_ID"));
        ads.add(new AdSource("dap", "CFLS",
                163753));
        ads.add(new AdSource("mopub", "CFLS", ""));
        adLoader.setAds(ads);
        adLoader.setBanner(true);
        adLoader.startLoading();
        // The default interval is 50,000 ms, so with no server value the banner reloads about
        // every 50 seconds while the screen is open.
        ThreadUtils.scheduleTaskOnUiThread(AdConfig.getServerConfig("clm_adref_intv", 50000), adRefreshTask);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        startAnswerAnimation();
        // Acquired on each resume and released in onPause, so the screen stays on only while this
        // activity is in front.
        if (wakeLock != null) {
            wakeLock.acquire();
        }
        // online mode plays no preview video
        if (!isOnlineMode) {
            startMediaPlayback();
        }
    }


    private View controlContainer;
    private ImageView soundView;
    private ImageView flashView;
    private View layoutTitle;

    private RaltaRaMainFragment raltaRaFragment;

    /**
     * Finds the views, sets up red dots and listeners, adds the fragment, and then selects the
     * stored theme. The fragment must be added before any selectTheme call, because selectTheme
     * shows or hides it.
     */
    private void initViews() {
        // title
        switchView = findViewById(R.id.iv_switch);


        // preview
        callPhotoView = findViewById(R.id.iv_call_photo);
        movieView = findViewById(R.id.movie_view);
        flashLedView = findViewById(R.id.flash_led_view);
        callAnswerView = findViewById(R.id.iv_call_answer);
        snapshotView = findViewById(R.id.snapshot);
        flashHeartView = findViewById(R.id.flash_heart_view);
        videoView = findViewById(R.id.video_view);

        controlContainer = findViewById(R.id.control_container);
        soundView = findViewById(R.id.sound_iv);
        flashView = findViewById(R.id.flash_iv);
        layoutCallThemeMore = findViewById(R.id.layout_call_theme_more);

        layoutTitle = findViewById(R.id.layout_title);

        // theme
        layoutCallTheme1 = findViewById(R.id.layout_call_theme_1);
        layoutCallTheme2 = findViewById(R.id.layout_call_theme_2);
        layoutCallTheme3 = findViewById(R.id.layout_call_theme_3);
        layoutCallTheme4 = findViewById(R.id.layout_call_theme_4);

        textBottomRedDot = findViewById(R.id.text_bottom_redot_3);

        layoutBottomRedDot1 = findViewById(R.id.layout_bottom_redot_1);
        layoutBottomRedDot2 = findViewById(R.id.layout_bottom_redot_2);
        layoutBottomRedDot3 = findViewById(R.id.layout_bottom_redot_3);
        // Each flag is set to true by selectTheme when that tile is first chosen, so its red dot
        // stays hidden on later visits.
        boolean on1 = Preferences.getBoolean("caller_redd_1_sts", false);
        boolean on2 = Preferences.getBoolean("caller_redd_2_sts", false);
        boolean on3 = Preferences.getBoolean("caller_redd_3_sts", false);
        if (on1) {
            layoutBottomRedDot1.setVisibility(View.GONE);
        }
        if (on2) {
        layoutBottomRedDot2.setVisibility(View.GONE);
        }
        if (on3) {
            layoutBottomRedDot3.setVisibility(View.GONE);
        }
        // 7,200,000 ms is two hours: the count text stays hidden for two hours after online mode
        // was last picked.
        long deltaTime = System.currentTimeMillis() - lastOnlineSelectTime;
        if ( deltaTime < 7200000) {
            textBottomRedDot.setVisibility(View.GONE);
        }

        layoutCallTheme1.setOnClickListener(themeClickListener);
        layoutCallTheme2.setOnClickListener(themeClickListener);
        layoutCallTheme3.setOnClickListener(themeClickListener);
        layoutCallTheme4.setOnClickListener(themeClickListener);

        btnThemeMore = findViewById(R.id.btn_thme_more);

        // Math.random() is in [0, 1), so the count is 20 + [0, 80), cast down to an int from 20 to
        // 99, shown as for example "57+".
        int count = (int) (20 + Math.random() * 80);
        textBottomRedDot.setText(count + "+");

        // The touch listener consumes every event: pressing animates the button, and lifting
        // selects online mode instead of a click listener.
        layoutCallThemeMore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        btnThemeMore.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_btn));
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        selectTheme(R.id.layout_call_theme_more);
                        break;
                    }
                }
                return true;
            }
        });

        raltaRaFragment = new RaltaRaMainFragment();
        raltaRaFragment.isCallerMainActivity();
        raltaRaFragment.bind(this);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, raltaRaFragment).commit();

        // Maps the stored name to its tile. For "online" or an unknown name, no tile is selected
        // here.
        String lastFlashName = Preferences.getString("selected_flash", "deepLove");

        if (lastFlashName.equals("monkey")) {
            selectTheme(R.id.layout_call_theme_1);
        } else if (lastFlashName.equals("iphone")) {
            selectTheme(R.id.layout_call_theme_2);
        } else if (lastFlashName.equals("shining")) {
            selectTheme(R.id.layout_call_theme_3);
        } else if (lastFlashName.equals("deepLove")) {
            selectTheme(R.id.layout_call_theme_4);
        }
        // When the stored name is "online", the fragment is left shown and the title hidden;
        // otherwise the fragment stays hidden.
        if (!"online".equals(lastFlashName)) {
            getSupportFragmentManager().beginTransaction().hide(raltaRaFragment).commit();
        } else {
            layoutTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Shows exactly one of the four preview renderers (video surface, GIF movie, particle layer,
     * LED flash), hides the other three, and stops the animations that are no longer visible.
     */
    private void applyFlashConfig(FlashConfig config) {
        findViewById(R.id.layout_caller).setVisibility(View.VISIBLE);
        // Only the video branch sets ringtoneResId and starts playback; the other branches leave
        // any earlier player untouched.
        if (config.isVideo) { // video flash
            flashLedView.setVisibility(View.INVISIBLE);
            flashHeartView.setVisibility(View.INVISIBLE);
            movieView.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);

            flashLedView.stopAnim();
            callPhotoView.setImageResource(CallPhotoUtils.randomGetPhoto());
            flashHeartView.stopAnim();
            ringtoneResId = config.resId;
            startMediaPlayback();
        } else if (config.isGif) {
            // gif
            flashLedView.stopAnim();
            flashHeartView.stopAnim();
            movieView.setMovieResource(config.resId);
            videoView.setVisibility(View.INVISIBLE);
            flashLedView.setVisibility(View.INVISIBLE);
            flashHeartView.setVisibility(View.INVISIBLE);
            movieView.setVisibility(View.VISIBLE);
        } else if (config.isParticle) {
            // heart flash
            if (config.flashType == 5) {
                flashHeartView.setAnimView(R.drawable.ic_anim_floower);
            } else {
                flashHeartView.setAnimView(R.drawable.ico_anim_love);
            }
            flashLedView.stopAnim();
            flashHeartView.startAnim();
            videoView.setVisibility(View.INVISIBLE);
            movieView.setVisibility(View.INVISIBLE);
            flashLedView.setVisibility(View.INVISIBLE);
            flashHeartView.setVisibility(View.VISIBLE);
        } else {
            flashLedView.setFlashType(config.flashType);
            flashHeartView.stopAnim();
            flashLedView.startAnim();
            videoView.setVisibility(View.INVISIBLE);
            flashHeartView.setVisibility(View.INVISIBLE);
            movieView.setVisibility(View.INVISIBLE);
            flashLedView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Releases any earlier player, points a new one at the raw resource of ringtoneResId, binds it
     * to the SurfaceView and prepares it. Any exception is printed and stops the setup at that
     * point.
     */
    private void startMediaPlayback() {
        try {
            // The old player is stopped and released before it is replaced, so two players never
            // hold the surface at once.
            if (mediaPlayer != null) {
                SystemUtils.safeStopMediaPlayer(mediaPlayer);
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + ringtoneResId));
            surfaceHolder = videoView.getHolder();
            videoView.setVisibility(View.VISIBLE);
            videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            videoView.setBackgroundColor(Color.parseColor("#00000000"));
            SurfaceCallback surfaceCallback = new SurfaceCallback();
            surfaceHolder.addCallback(surfaceCallback);
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.seekTo(0);
                }
            });
            // The listener is set before prepare() so that it is already in place when preparation
            // completes.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        mp.setDisplay(surfaceHolder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // only start while the background video view is not shown
                    if (backgroundVideoView == null || backgroundVideoView.getVisibility() != View.VISIBLE) {
                        SystemUtils.safeStartMediaPlayer(mp);
                    }
                    AudioManager audioManager = (AudioManager) ApplicationLike.getInstance().getSystemService(Context.AUDIO_SERVICE);
                    float curVolume = 0f;
                    if (audioManager != null) {
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // Example: a maximum of 15 and a current volume of 5 give volume = 10 and
                        // curVolume = log 10 / log 15 ≈ 0.85.
                        int volume = maxVolume - audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        curVolume = (float) (Math.log(volume) / Math.log(maxVolume));
                    }
                    // The sound and flash buttons are bound only here, once a prepared player
                    // exists for the sound listener to control.
                    soundView.setOnClickListener(new SoundClickListener(CallerScreenMainActivity.this, mp, curVolume, soundView));
                    flashView.setOnClickListener(new FlashClickListener(CallerScreenMainActivity.this, flashView));

                    // The LED flash starts only when the camera permission is held and the flash
                    // preference is on; onDestroy posts the matching stop event.
                    if (SystemUtils.checkPermissionCamera(getBaseContext(), 0) && Preferences.getBoolean("call_flash_enabled", false)) {
                        EventBus.getDefault().post(new FlashStartEvent());
                    }

                    // The sound preference defaults to on; when it is off, playback continues with
                    // both channels at zero.
                    if (!Preferences.getBoolean("call_sound_enabled", true)) {
                        mp.setVolume(0, 0);
                    }
                }
            });
            // Synchronous prepare: it blocks until the resource is ready.
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startAnswerAnimation() {
        Animation animation = AnimationUtils.loadAnimation(ApplicationLike.getInstance(), R.anim.answer_button_anim);
        callAnswerView.startAnimation(animation);
    }

    // binds the media player to the preview surface
    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                mediaPlayer.setDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }

        /**
         * Detaches and releases the player when the surface goes away; any exception here is
         * ignored.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            try {
                mediaPlayer.setDisplay(null);
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Runs before super.onBackPressed(), which then finishes this activity.
        SystemUtils.backToMainAtivity(this);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview sound and video while the screen is not in front; onPostResume starts
        // a new player, except in online mode.
        SystemUtils.safeStopMediaPlayer(mediaPlayer);
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (backgroundVideoView != null) {
            backgroundVideoView.pause();
            backgroundVideoView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any LED flash started from onPrepared once the screen is gone.
        EventBus.getDefault().post(new FlashStopEvent());
    }

    /**
     * Last step of the enable chain: marks the caller screen enabled, saves the previewed theme as
     * the stored one, and opens the result screen that SystemUtils maps to "RST".
     */
    private void openCallerScreen() {
        findViewById(R.id.layout_permission).setVisibility(View.GONE);
        Preferences.setBoolean("caller_screen_enabled", true);
        Preferences.setString("selected_flash", selectedFlash);
        if (Preferences.isFacebookReceiver()) {
            EventReporter.sendParamEvent("选择的来电秀", Preferences.getString("selected_flash", ""));
        }
        Intent intent = new Intent(this, SystemUtils.getActivityClazz("RST"));
        intent.putExtra("RESULT_PARAM", 102);
        intent.putExtra("FROM", 0);
        // Forwards only whether "first_launch" is present; the value sent is always true.
        if (getIntent().hasExtra("first_launch")) {
            intent.putExtra("first_launch", true);
        }
        startActivity(intent);
    }

    /**
     * Resets all four tile backgrounds, leaves online mode, and restores the controls; then it
     * applies the chosen theme and sets the switch icon. The online branch returns early and skips
     * the switch and fragment steps at the end.
     */
    private void selectTheme(int layoutId) {
        layoutCallTheme1.setBackgroundResource(R.color.black);
        layoutCallTheme2.setBackgroundResource(R.color.black);
        layoutCallTheme3.setBackgroundResource(R.color.black);
        layoutCallTheme4.setBackgroundResource(R.color.black);

        // 每次选择主题时，将直播模式置否
        isOnlineMode = false;
        ViewUtils.setViewVisible(controlContainer);
        SystemUtils.initSoundIv(this, soundView);
        SystemUtils.initFlashIv(this, flashView);

        // Read before any write in this method, so enabled compares the new choice with the theme
        // that was stored before this tap.
        String lastFlashName = Preferences.getString("selected_flash", "deepLove");

        boolean enabled = false;

        // Tiles 1 to 3 each hide their red dot and store that it was seen; tile 4 has no red dot.
        if (layoutId == R.id.layout_call_theme_1) {
            layoutBottomRedDot1.setVisibility(View.GONE);
            Preferences.setBoolean("caller_redd_1_sts", true);
            layoutCallTheme1.setBackgroundResource(R.color.color_FF2B2B2B);
            applyFlashConfig(new FlashConfig(-2, "monkey", R.drawable.pikaqiu, R.raw.chipset));
            selectedFlash = "monkey";
            enabled = "monkey".equals(lastFlashName);
            EventReporter.sendParamEvent("FLASH CLICK >>>", "monkey");
        } else if (layoutId == R.id.layout_call_theme_2) {
            layoutBottomRedDot2.setVisibility(View.GONE);
            Preferences.setBoolean("caller_redd_2_sts", true);
            layoutCallTheme2.setBackgroundResource(R.color.color_FF2B2B2B);
            applyFlashConfig(new FlashConfig(-2, "iphone", R.drawable.iphone, R.raw.rotate));
            selectedFlash = "iphone";
            enabled = "iphone".equals(lastFlashName);
            EventReporter.sendParamEvent("FLASH CLICK >>>", "iphone");
        } else if (layoutId == R.id.layout_call_theme_3) {
            layoutBottomRedDot3.setVisibility(View.GONE);
            Preferences.setBoolean("caller_redd_3_sts", true);
            layoutCallTheme3.setBackgroundResource(R.color.color_FF2B2B2B);
            applyFlashConfig(new FlashConfig(-2, "shining", R.drawable.shining, R.raw.shining));
            selectedFlash = "shining";
            enabled = "shining".equals(lastFlashName);
            EventReporter.sendParamEvent("FLASH CLICK >>>", "shining");
        } else if (layoutId == R.id.layout_call_theme_4) {
            layoutCallTheme4.setBackgroundResource(R.color.color_FF2B2B2B);
            applyFlashConfig(new FlashConfig(-2, "deepLove", R.drawable.deeplove, R.raw.deeplove));
            selectedFlash = "deepLove";
            enabled = "deepLove".equals(lastFlashName);
            EventReporter.sendParamEvent("FLASH CLICK >>>", "deepLove");
        } else {
            // online-mode
            lastOnlineSelectTime = System.currentTimeMillis();
            textBottomRedDot.setVisibility(View.GONE);

            selectedFlash = "online";
            ViewUtils.setViewGone(controlContainer);
            EventBus.getDefault().post(new FlashStopEvent());
            isOnlineMode = true;
            SystemUtils.safeStopMediaPlayer(mediaPlayer);
            // A fragment commit after the activity has saved its state throws
            // IllegalStateException; it is caught here so that a late touch does not crash.
            try {
                layoutTitle.setVisibility(View.GONE);
                getSupportFragmentManager()
                        .beginTransaction()
                        .show(raltaRaFragment)
                        .commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            EventReporter.sendParamEvent("FLASH CLICK >>>", "online");
            return;
        }

        // The switch shows on only when the caller screen is enabled and this tile is the stored
        // theme. Example: stored "iphone", enabled, tile 3 chosen gives off.
        boolean lastEnabled = Preferences.getBoolean("caller_screen_enabled", false);

        if (enabled && lastEnabled) {
            switchView.setImageResource(R.drawable.ic_switch_on);
        } else {
            switchView.setImageResource(R.drawable.ic_switch_off);
        }

        // Leaving online mode brings the title back and hides the fragment. During the first call
        // from initViews the fragment is already added, so this check passes.
        if (raltaRaFragment != null) {
            layoutTitle.setVisibility(View.VISIBLE);
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(raltaRaFragment)
                    .commit();
        }
    }

    /**
     * Shared by all four theme tiles; the view id tells selectTheme which tile was tapped.
     */
    private View.OnClickListener themeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectTheme(v.getId());
        }
    };

    /**
     * True only after the online branch of selectTheme; onPostResume reads it to skip media
     * playback.
     */
    private boolean isOnlineMode;
    private View btnThemeMore;
}
