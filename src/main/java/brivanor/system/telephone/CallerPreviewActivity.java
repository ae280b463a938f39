/*
 * Shows a full-screen preview of one caller theme, picked by the "theme_id" intent extra, and
 * walks the user from download to setting it as the caller screen. Image themes show a remote
 * snapshot. Video themes loop their downloaded file on a SurfaceView once the file is present. A
 * tap on the download area either starts a background download, whose progress and completion
 * arrive as EventBus events filtered by themeId, or starts a chain of permission, default-dialer
 * and overlay prompts that ends in openCallerScreen. Native and banner ad loaders refresh on a
 * server-set interval while the static active flag, kept by onResume and onPause, is true.
 */
package brivanor.system.telephone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import app.res.generated.R;
import brivanor.system.event.DownloadProgressEvent;
import brivanor.system.event.ThemeDownloadedEvent;
import brivanor.system.theme.ThemeDownloader;
import brivanor.system.theme.ThemeManager;
import brivanor.system.theme.ThemeObject;
import brivanor.system.theme.ThemeViewUtils;
import brivanor.system.wallpaper.ApplicationLike;
import brivanor.system.wallpaper.activity.PermissionIntroActivity;
import brivanor.system.wallpaper.ad.AdLoader;
import brivanor.system.wallpaper.ad.AdSource;
import brivanor.system.wallpaper.commercial.AdConfig;
import brivanor.system.wallpaper.commercial.AdManager;
import brivanor.system.wallpaper.event.DestroyEvent;
import brivanor.system.wallpaper.event.PreviewClosedEvent;
import brivanor.system.wallpaper.event.StartPreviewEvent;
import brivanor.system.wallpaper.prefs.Preferences;
import brivanor.system.wallpaper.thread.ThreadUtils;
import brivanor.system.wallpaper.ui.AbstractActivity;
import brivanor.system.wallpaper.util.AppUtils;
import brivanor.system.wallpaper.util.EventReporter;
import brivanor.system.wallpaper.util.FlashClickListener;
import brivanor.system.wallpaper.util.ResourceUtils;
import brivanor.system.wallpaper.util.SystemUtils;
import brivanor.system.wallpaper.util.ViewUtils;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CallerPreviewActivity extends AbstractActivity {

    /**
     * Static, so it is shared by every instance: true between onResume and onPause. The
     * download-completed handler and the ad refresh tasks read it.
     */
    public static boolean active = false;

    private ThemeObject theme;
    /**
     * Compared with the id in each download event, so only this theme's events change the screen.
     */
    private String themeId;
    private TextView downloadText;
    private TextView percentText;
    private ProgressBar progressBar;
    private ImageView blurImage;
    private ImageView answerButton;

    /**
     * Set by the polling in scheduleOverlayCheck when it has already opened the caller screen;
     * onActivityResult clears it and returns, so the screen is not opened a second time.
     */
    boolean overlayGranted;
    private ImageView snapshot;
    private SurfaceView videoView;
    private MediaPlayer mediaPlayer;
    /**
     * True from a download tap until ThemeDownloadedEvent arrives. While it is set, onPostResume
     * does not rebuild the video, and finishWithAd shows an interstitial on leaving.
     */
    private boolean downloadStarted;
    private RelativeLayout downloadLayout;
    private PowerManager.WakeLock wakeLock;
    /**
     * Time of the last download tap; finishWithAd uses it to block leaving for 10 seconds while
     * the bar shows partial progress.
     */
    private long lastClickTime;
    private RewardedVideoAd rewardAd;
    private boolean navigated;
    /**
     * Chosen in updateActionText. When true, the download area is hidden, the native ad takes the
     * full reward layout, a click on the ad starts the download, and the periodic banner refresh
     * stops.
     */
    private boolean rewardMode;
    private View controlContainer;
    private ImageView soundIcon;
    private ImageView flashIcon;
    private boolean randomHit;

    @Override
    protected void onResume() {
        super.onResume();
        if (rewardAd != null) {
            rewardAd.resume(this);
        }
        if (wakeLock != null) {
            // The lock is created in onCreate but held only while the screen is resumed; onPause
            // releases it.
            wakeLock.acquire();
        }
        loadRewardAds();
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (rewardAd != null) {
            rewardAd.pause(this);
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
        // Playback stops while the screen is hidden; onPostResume builds the player again for
        // video themes.
        SystemUtils.safeStopMediaPlayer(mediaPlayer);
        active = false;
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_call_theme_preview);

        Intent intent = getIntent();
        themeId = intent.getStringExtra("theme_id");
        // theme must be set before initViews, which reads theme.type and theme.online.
        theme = ThemeManager.getThemeObject(themeId);

        initViews();
        registerEventBus();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
        }

        // Preloads the interstitial so that startDownload and finishWithAd can show it when ready.
        if (!AdManager.instance.canShow("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID")) {
            AdManager.instance.loadAd(ApplicationLike.getInstance(), "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID", null);
        }
        startFlashAnimation();
        Preferences.setBoolean("visit_caller_screen", true);
    }

    private void startFlashAnimation() {
        FlashAnimationLayout flashLayout = findViewById(R.id.layout_flash_animation);
        // The flash animation is started with repeat-once turned off.
        flashLayout.setRepeatOnce(false);
        flashLayout.startAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().post(new DestroyEvent());
        if (rewardAd != null) {
            rewardAd.destroy(this);
        }
        // Unregisters only when still registered, since onDestroy may follow a state where
        // registration did not happen.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void initViews() {
        SystemUtils.setStatusBar(getWindow(), findViewById(R.id.layout_status));

        answerButton = findViewById(R.id.iv_call_answer);
        blurImage = findViewById(R.id.blurImage);
        progressBar = findViewById(R.id.layout_progress);
        percentText = findViewById(R.id.tv_percent);
        downloadText = findViewById(R.id.tv_download);
        downloadLayout = findViewById(R.id.layout_download);
        controlContainer = findViewById(R.id.control_container0);
        soundIcon = findViewById(R.id.sound_iv0);
        flashIcon = findViewById(R.id.flash_iv0);

        // Taps on the download area go to this activity's onClick.
        downloadLayout.setOnClickListener(this);

        snapshot = findViewById(R.id.snapshot);
        videoView = findViewById(R.id.video_view0);
        ImageView callPhotoIv = findViewById(R.id.iv_call_photo);
        int id = CallPhotoUtils.randomGetPhoto();
        callPhotoIv.setImageResource(id);

        // The return arrow goes through finishWithAd, the same path as the back key.
        findViewById(R.id.layout_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAd();
            }
        });

        // 背景
        ThemeViewUtils.setBackgroundBlur(theme, this, blurImage);
        // Type 1 shows the snapshot image; type 2 goes through applyTheme; any other type leaves
        // the views as the layout sets them.
        switch (theme.type) {
            case 1:
                snapshot.setVisibility(View.VISIBLE);
                ThemeViewUtils.setRemoteImageView(snapshot, theme, this);
                break;
            case 2:
                applyTheme(theme);
                break;
        }

        updateActionText();
    }

    private void applyTheme(ThemeObject theme) {
        int progress = progressBar.getProgress();
        // A bar strictly between 0 and 100 means a download is running, so the file is not used
        // yet. For example, progress 40 shows the snapshot even if a partial file exists; progress
        // 100 or 0 with the theme downloaded plays the video.
        if ((progress < 100 && progress > 0) || !ThemeManager.isThemeDownload(this.theme, this)) {
            snapshot.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            ThemeViewUtils.setRemoteImageView(snapshot, this.theme, this);
        } else {
            snapshot.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            CallerScreenHelper.getInstance(); // 预加载CallerScreen
            ViewUtils.setViewVisible(controlContainer);
            SystemUtils.initSoundIv(this, soundIcon);
            SystemUtils.initFlashIv(this, flashIcon);
            videoView.setVisibility(View.VISIBLE);
            // applyTheme runs again on each onPostResume and on download completion, so any
            // earlier player is stopped and released before a new one replaces it.
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            if (videoView != null) {
                try {
                    File themeFile = ThemeManager.getThemeVideo(theme, this);
                    Uri fileUrl = Uri.fromFile(themeFile);
                    mediaPlayer.setDataSource(fileUrl.getPath());
                    SurfaceHolder videoHolder = videoView.getHolder();
                    videoView.setVisibility(View.VISIBLE);
                    videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
                    videoView.setBackgroundColor(Color.parseColor("#00000000"));
                    // The display is attached only when the surface exists, in
                    // PreviewSurfaceCallback.surfaceCreated; the player is prepared and started
                    // here without one.
                    videoHolder.addCallback(new PreviewSurfaceCallback());

                    mediaPlayer.setLooping(true);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.seekTo(0);
                        }
                    });

                    SystemUtils.soundAndFlashListener(this, mediaPlayer, soundIcon, flashIcon);
                    // Synchronous prepare on the main thread; any failure in this setup is printed
                    // and the player is left unstarted.
                    mediaPlayer.prepare();
                    SystemUtils.safeStartMediaPlayer(mediaPlayer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onEventMainThread(ThemeDownloadedEvent event) {
        // Only this screen's theme counts; another theme's download leaves this one as it is.
        if (!event.themeId.equals(themeId)) {
            return;
        }
        // Setting the bar to 100 lets applyTheme's in-progress check pass, so the downloaded video
        // is used.
        downloadStarted = false;
        progressBar.setProgress(100);
        if (theme.isImage()) {
            ThemeViewUtils.setRemoteImageView(snapshot, theme, this);
        } else {
            // When the screen is not resumed, the video is applied later by onPostResume.
            if (active) {
                applyTheme(theme);
            }
        }
        // The theme now counts as downloaded, so the button switches to its set label and hides
        // the progress views.
        this.updateActionText();
    }

    private void startDownload(final ThemeObject theme) {
        downloadText.setVisibility(View.GONE);
        percentText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // The downloader runs off the main thread with empty listener callbacks; this screen
        // updates only from DownloadProgressEvent and ThemeDownloadedEvent.
        ThreadUtils.run(new Runnable() {
            @Override
            public void run() {
                new ThemeDownloader(getApplicationContext()).bind(new ThemeDownloader.DownloadListener() {

                    @Override
                    public void onDownloadFailed() {

                    }

                    @Override
                    public void onDownload(File file) {

                    }
                }).execute(theme.type, theme.url, theme.id);

            }
        });
        // The interstitial is shown alongside the download only if one is already loaded.
        if (AdManager.instance.canShow("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID")) {
            AdManager.instance.showAd("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID", null);
        }
    }

    public void onEventMainThread(DownloadProgressEvent event) {
        if (event.themeId.equals(themeId)) {
            // For example, an event with progress 37 sets the bar to 37 and the text to "37%".
            progressBar.setProgress(event.progress);
            percentText.setText(event.progress + "%");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_download) {
            // Taps are ignored while this theme is still downloading.
            if (ThemeManager.isThemeDownloading(theme)) {
                return;
            }
            // A theme that is not online needs no download, as updateActionText shows.
            boolean hasDownload = !theme.online || ThemeManager.isThemeDownload(theme, this);
            if (hasDownload) {
                // Acts only while the label is shown, not the progress views.
                if (downloadText.getVisibility() != View.VISIBLE) {
                    return;
                }

                boolean cameraGranted = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                boolean readContactGranted = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                boolean callPhoneGranted = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
                boolean readPhoneGranted = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

                // Collects whichever of the four runtime permissions are not yet granted.
                List<String> requestPermissionList = new java.util.ArrayList<String>();
                if (!cameraGranted) {
                    requestPermissionList.add(Manifest.permission.CAMERA);
                }
                if (!readContactGranted) {
                    requestPermissionList.add(Manifest.permission.READ_CONTACTS);
                }
                if (!callPhoneGranted) {
                    requestPermissionList.add(Manifest.permission.CALL_PHONE);
                }
                if (!readPhoneGranted) {
                    requestPermissionList.add(Manifest.permission.READ_PHONE_STATE);
                }

                // On API 23 and up with any missing permission, they are requested with code 777;
                // onRequestPermissionsResult then goes on to the default-dialer prompt whether or
                // not they were granted. Below API 23 neither branch runs and the tap does nothing
                // more.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !requestPermissionList.isEmpty()) {
                    try {
                        String[] permissions = new String[requestPermissionList.size()];
                        requestPermissionList.toArray(permissions);
                        ActivityCompat.requestPermissions(this, permissions, 777);
                    } catch (Throwable ignore) {

                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                    intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName());
                    startActivityForResult(intent, 2313);
                }
            } else {
                // Not downloaded yet: the tap time starts finishWithAd's 10-second guard.
                lastClickTime = System.currentTimeMillis();
                downloadStarted = true;
                startDownload(theme);
            }
        }
    }

    public void updateActionText() {
        // Starts from the idle state: label shown, progress hidden; the branches below change it.
        downloadText.setVisibility(View.VISIBLE);
        percentText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        if (theme.online && !ThemeManager.isThemeDownload(this.theme, this.getApplicationContext())) {
            // A download already running for this theme, possibly started before this screen
            // opened, shows its current percent and leaves reward mode off.
            if (ThemeManager.isThemeDownloading(this.theme)) {
                rewardMode = false;
                randomHit = false;
                downloadText.setVisibility(View.GONE);
                percentText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                int percent = ThemeManager.getDownloadPercent(this.theme);
                progressBar.setProgress(percent);
                percentText.setText(percent + "%");
                return;
            }
            // The server value for "dl_ict_rt", 5 by default, is passed to
            // SystemUtils.isRandomHit; reward mode needs that hit, the receiver flag and a network
            // connection.
            Integer randomRate = AdConfig.getServerConfig("dl_ict_rt", 5);
            boolean enabled = Preferences.isFacebookReceiver();
            if (enabled && SystemUtils.isRandomHit(randomRate)
                    && AppUtils.isNetworkConnected(this)) {
                rewardMode = true;
                randomHit = true;
            }
            this.downloadText.setText(ResourceUtils.getString(R.string.download_for_free));
            // In reward mode the download area is hidden; the native ad's call-to-action stands in
            // for it until the ad is clicked or every ad source fails.
            if (rewardMode) {
                this.downloadLayout.setVisibility(View.GONE);
            } else {
                this.downloadLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Downloaded or offline themes show the set label, and a tap then goes to the
            // permission chain.
            this.downloadText.setText(ResourceUtils.getString(R.string.set_call_flash));
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera request from the flash icon is handled elsewhere and does not start the
        // dialer prompt.
        if (requestCode == FlashClickListener.CAMERA_REQUEST) {
            return;
        }
        // Any other request code, including 777, continues to the default-dialer prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName());
            startActivityForResult(intent, 2313);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialer prompt's result code is not checked; only the request code matters.
        if (2313 == requestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without overlay permission the flow goes to the system overlay settings (request
                // 999) and returns early. The caller screen is then opened by the polling in
                // scheduleOverlayCheck or by the settings' result, whichever comes first.
                if (!Settings.canDrawOverlays(this)) {
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    ActivityCompat.startActivityForResult(this, intent, 999, null);

                    // Half a second after the settings screen opens, PermissionIntroActivity is
                    // shown without animation.
                    ThreadUtils.schedule(500, new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(CallerPreviewActivity.this, PermissionIntroActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }
                    });

                    scheduleOverlayCheck();
                    return;
                }
            }

            // The polling has already opened the caller screen, so this result only clears the
            // flag.
            if (overlayGranted) {
                overlayGranted = false;
                return;
            }
            openCallerScreen();
        } else {
            // Any other result, such as the overlay settings' 999, opens the caller screen unless
            // the polling already did, whether or not the permission was granted.
            if (overlayGranted) {
                overlayGranted = false;
                return;
            }
            openCallerScreen();
        }


    }



    /**
     * Rechecks the overlay permission every 500 ms. It stops once the screen is finishing, as
     * openCallerScreen leaves it, or once the permission is granted, which then sets
     * overlayGranted and opens the caller screen. Does nothing below API 23.
     */
    private void scheduleOverlayCheck() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        ThreadUtils.schedule(500, new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (Settings.canDrawOverlays(getBaseContext())) {
                    overlayGranted = true;
                    openCallerScreen();
                } else {
                    scheduleOverlayCheck();
                }

            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // While a download started from this screen is running, the snapshot view set up earlier
        // is left as is, and an image theme keeps its snapshot.
        if (theme != null && !downloadStarted && !theme.isImage()) {
            // Runs on every resume, so the video player is rebuilt each time the screen comes
            // back.
            applyTheme(theme);
        }

        // The answer button animation restarts on each resume.
        startAnswerAnimation();
    }

    private void loadRewardAds() {
        // The listener methods read rewardMode when the loader calls them, so a change made later
        // in reward mode affects later calls.
        final AdLoader adLoader = new AdLoader(getWindow().getDecorView(), new AdLoader.AdListener() {
            @Override
            public int getLayoutResId() {
                return rewardMode ? R.layout.layout_theme_prex : super.getLayoutResId();
            }

            @Override
            public int getAdmobLayoutResId() {
                // Reward mode uses the full reward layout for AdMob too; otherwise the wallpaper
                // preview layout is used.
                return rewardMode ? R.layout.layout_theme_prex : R.layout.layout_admob_wallpaper_preview;
            }

            @Override
            public void onAdLoaded(String adName) {
                super.onAdLoaded(adName);
                // The "last_time_click_ad" preference is stamped when an ad loads, not when it is
                // clicked.
                Preferences.setLong("last_time_click_ad", System.currentTimeMillis());

                if (rewardMode) {
                    // The server flag "inct_txt_ca", true by default, relabels the ad's
                    // call-to-action with the download text.
                    if (AdConfig.getServerConfig("inct_txt_ca", true)) {
                        View ctaView = findViewById(R.id.nativeAdCallToAction);
                        if (ctaView != null) {
                            ((TextView)ctaView).setText(ResourceUtils.getString(R.string.download_for_free));
                        }
                    }
                }
            }

            @Override
            public void onAdClick(String adName) {
                super.onAdClick(adName);
                // In reward mode, a click on the ad hides its call-to-action, brings back the
                // download area, taps it through onClick to start the download, leaves reward mode
                // and switches to the banner loader.
                if (rewardMode) {
                    findViewById(R.id.layout_cta).setVisibility(View.GONE);
                    downloadLayout.setVisibility(View.VISIBLE);
                    onClick(downloadLayout);
                    rewardMode = false;
                    loadBannerAds();
                }
            }

            @Override
            public void onAdLoadFailed(String adName) {
                super.onAdLoadFailed(adName);
                // No source filled: the download button hidden in reward mode comes back.
                if (isLastPlatForm(adName)) {
                    downloadLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public int getNativeHeight() {
                // In reward mode the native ad fills its parent.
                return rewardMode ? ViewGroup.LayoutParams.MATCH_PARENT: super.getNativeHeight();
            }
        });

        // Sources are added in order: Facebook when enabled for this slot, then AdMob, then MoPub.
        ArrayList<AdSource> adSources = new ArrayList<>();
        if (AdConfig.getFacebookEnabled("CFAPEV", true)) {
            adSources.add(new AdSource("facebook", "CFAPEV", "YOUR_FACEBOOK_PLACEMENT_ID"));
        }

        if (!rewardMode) {
            // Click-triggered refresh is turned off outside reward mode.
            adLoader.setAutoRefreshOnClick(false);
        }
        adSources.add(new AdSource("admob", "CFAPEV", "YOUR_ADMOB_NATIVE_AD_UNIT_ID"));
        adSources.add(new AdSource("mopub", ""));

        adLoader.setAds(adSources);
        adLoader.setBanner(true);

        // Server-set delayed-click rate, 0 by default.
        adLoader.setDelayClickRate(AdConfig.getServerConfig("dl_dly_clk_rt", 0));
        adLoader.startLoading();

        // After the server interval, 20000 ms by default, a banner load starts if reward mode is
        // off and the screen is still resumed and not finishing.
        int refreshInterval = AdConfig.getServerConfig("clr_aref_intv", 20000);
        ThreadUtils.scheduleTaskOnUiThread(refreshInterval, new Runnable() {
            @Override
            public void run() {
                if (rewardMode) {
                    return;
                }
                if (!isFinishing() && active) {
                    loadBannerAds();
                }
            }
        });
    }


    private void loadBannerAds() {
        AdLoader adLoader = new AdLoader(getWindow().getDecorView(), new AdLoader.AdListener() {
            @Override
            public int getAdmobLayoutResId() {
                return R.layout.layout_admob_wallpaper_preview;
            }

            @Override
            public void onAdLoaded(String adName) {
                super.onAdLoaded(adName);
                Preferences.setLong("last_time_click_ad", System.currentTimeMillis());
                if (adName.equals("admob")) {
                    // An AdMob banner load brings back the download area, as does any load failure
                    // below.
                    downloadLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdLoadFailed(String msg) {
                super.onAdLoadFailed(msg);
                downloadLayout.setVisibility(View.VISIBLE);
            }
        });

        // Sources in order: Facebook when enabled, then AdMob, DAP and MoPub.
        ArrayList<AdSource> list = new ArrayList<>();
        if (AdConfig.getFacebookEnabled("CFAPEV", true)) {
            list.add(new AdSource("facebook", "CFAPEV", "YOUR_FACEBOOK_PLACEMENT_ID"));
        }
        list.add(new AdSource("admob", "WALPVW", "YOUR_ADMOB_NATIVE_AD_UNIT_ID"));
        list.add(new AdSource("dap", "WALPVW", 0));
        list.add(new AdSource("mopub", "WALPVW", ""));


        adLoader.setAds(list);
        adLoader.setBanner(true);

        adLoader.startLoading();


        int refreshInterval = AdConfig.getServerConfig("clr_aref_intv", 20000);
        // Reschedules itself after each load, so banners keep refreshing until reward mode is on,
        // the screen pauses, or it is finishing; the next onResume starts a new chain through
        // loadRewardAds.
        ThreadUtils.scheduleTaskOnUiThread(refreshInterval, new Runnable() {
            @Override
            public void run() {
                if (rewardMode) {
                    return;
                }
                if (!isFinishing() && active) {
                    loadBannerAds();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishWithAd();
    }

    private void finishWithAd() {
        int progress = progressBar.getProgress();
        // Leaving is blocked for 10 seconds after a download tap while the bar shows partial
        // progress. For example, at 50% four seconds after the tap, the tap is ignored; at twelve
        // seconds it goes through.
        if (progress > 0 && progress < 100 && System.currentTimeMillis() - lastClickTime < 10000) {
            return;
        }
        if (downloadStarted) {
            // The interstitial is shown only when a download was started on this screen and an ad
            // is ready.
            if (AdManager.instance.canShow("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID")) {
                AdManager.instance.showAd("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID", null);
            }
        }
        finish();
    }

    private void startAnswerAnimation() {
        Animation animation = AnimationUtils.loadAnimation(ApplicationLike.getInstance(), R.anim.answer_button_anim);
        answerButton.startAnimation(animation);
    }

    private void openCallerScreen() {
        if (Preferences.isFacebookReceiver()) {
            // Reports the chosen theme id when the receiver flag is set.
            EventReporter.sendParamEvent("选择的来电秀", theme.id);
        }

        findViewById(R.id.layout_permission).setVisibility(View.GONE);
        // Stores the selection as enabled, "online" and this theme's id before opening the next
        // screen.
        Preferences.setBoolean("caller_screen_enabled", true);
        Preferences.setString("selected_flash", "online");
        Preferences.setString("call_theme_id", theme.id);
        Intent intent = new Intent(this, SystemUtils.getActivityClazz("RST"));
        // Extras are passed as RESULT_PARAM 102 and FROM 1; first_launch is forwarded only when
        // this screen received it.
        intent.putExtra("RESULT_PARAM", 102);
        intent.putExtra("FROM", 1);
        if (getIntent().hasExtra("first_launch")) {
            intent.putExtra("first_launch", true);
        }
        startActivity(intent);
        // finish marks the screen as finishing, which also stops the overlay polling on its next
        // run.
        navigated = true;

        finish();
        EventBus.getDefault().post(new PreviewClosedEvent());
    }

    public void onEventAsync(StartPreviewEvent event) {
        // Delivered on a background thread; starts this activity again with its own intent, and so
        // the same theme id.
        startActivity(getIntent());
    }

    private class PreviewSurfaceCallback implements SurfaceHolder.Callback {

        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // The player was already prepared and started in applyTheme; attaching the display
                // here makes the video show once the surface exists.
                mediaPlayer.setDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            try {
                // Stops and releases the player when the surface goes away; errors here are
                // ignored.
                mediaPlayer.setDisplay(null);
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
            }
        }
    }

}
