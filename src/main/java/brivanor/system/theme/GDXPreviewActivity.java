/*
 * Shows a full-screen preview of one theme, chosen by the "theme_id" intent extra, with a clock
 * and one action button that either downloads the theme or sets it as the wallpaper. Download
 * progress reaches the screen through EventBus events, which onCreate registers for and onDestroy
 * unregisters. Setting the theme goes through ThemeManager. The result returns in
 * onActivityResult, which decides success either at once or by checking after 500 ms whether the
 * chosen wallpaper service is running, then records the theme id through a bound
 * ThemeBridgeService. Native, banner and interstitial ads load around these steps, and
 * useNativeAd, set in updateActionText, picks the ad layout and decides whether the download
 * button is hidden.
 */
package brivanor.system.theme;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import brivanor.system.wallpaper.ApplicationLike;
import brivanor.system.wallpaper.ui.AbstractActivity;
import brivanor.system.wallpaper.thread.ThreadUtils;
import brivanor.system.wallpaper.commercial.AdConfig;
import brivanor.system.wallpaper.commercial.AdManager;
import brivanor.system.wallpaper.prefs.Preferences;
import brivanor.system.wallpaper.util.AppUtils;
import brivanor.system.wallpaper.util.DateUtils;
import brivanor.system.wallpaper.util.ResourceUtils;
import brivanor.system.wallpaper.util.SystemUtils;
import brivanor.system.wallpaper.ad.AdLoader;
import brivanor.system.wallpaper.ad.AdSource;
import brivanor.system.event.ThemeDownloadedEvent;
import brivanor.system.event.DownloadProgressEvent;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class GDXPreviewActivity extends AbstractActivity implements View.OnClickListener {
    private ThemeObject themeObject;
    private ImageView snapshotView;
    private RelativeLayout downloadLayout;
    private ProgressBar progressBar;
    private TextView percentText;
    private TextView actionText;
    private RelativeLayout gdxLayout;
    private ImageView imageView;
    /**
     * Set when onClick starts a download; exitPreview refuses to leave within 7000 ms of this time
     * while progress is between 0 and 100.
     */
    private long downloadStartTime;
    /**
     * Chosen in onClick just before the theme is set, and read in onActivityResult to check
     * whether that wallpaper service is running.
     */
    private String serviceClassName;
    /**
     * Created in onCreate as a full wake lock; it stays null when no PowerManager is returned,
     * which is why onResume and onPause test it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * True once this screen has started a download; exitPreview then shows the interstitial that
     * startDownload preloaded, if it is ready.
     */
    private boolean downloadRequested;
    private boolean themeApplied;
    /**
     * When true, the native ad fills the whole layout and the download button stays hidden until
     * the ad is clicked or every source fails.
     */
    private boolean useNativeAd;
    private boolean nativeAdReady;
    private String themeId;


    @Override
    protected void onResume() {
        super.onResume();
        // Acquired on each resume and released in onPause, so the screen is kept on only while
        // visible and each acquire has a matching release.
        if (wakeLock != null)
            wakeLock.acquire();
        // This runs after onCreate has called updateActionText, so useNativeAd is already decided
        // when the ad layout is picked; each resume starts a new load.
        loadNativeAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null)
            wakeLock.release();
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_theme_preview);
        themeId = getIntent().getStringExtra("theme_id");
        // themeObject is looked up once here, and initViews and every later handler dereference
        // it, so the id passed in must name a known theme.
        themeObject = ThemeManager.getThemeObject(themeId);
        initViews();
        // The check matters because EventBus rejects registering the same subscriber twice; the
        // handlers are the onEventMainThread methods below.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null)
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
        Preferences.setBoolean("theme_visited", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    private void initViews() {
        SystemUtils.setStatusBar(getWindow(), findViewById(R.id.layout_status));
        gdxLayout = findViewById(R.id.layout_gdx);
        progressBar = findViewById(R.id.layout_progress);
        percentText = findViewById(R.id.tv_percent);
        actionText = findViewById(R.id.tv_download);
        downloadLayout = findViewById(R.id.layout_download);
        downloadLayout.setOnClickListener(this);
        snapshotView = findViewById(R.id.snapshot);
        imageView = findViewById(R.id.image);
        findViewById(R.id.layout_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPreview();
            }
        });

        // Types 1 and 3 load the remote preview image, and type 3 also hides the gdx layout; any
        // other type leaves both views as the layout declares them.
        switch (themeObject.type) {
            case 1:
                imageView.setVisibility(View.VISIBLE);
                ThemeViewUtils.setRemoteImageView(imageView, themeObject, this);
                break;

            case 3:
                gdxLayout.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                ThemeViewUtils.setRemoteImageView(imageView, themeObject, this);
                break;
        }

        ThemeViewUtils.setBackgroundBlur(themeObject, this, snapshotView);
        // Sets the button state (download, progress or set) before onResume calls loadNativeAd,
        // which reads useNativeAd.
        updateActionText();
        updateClock();
    }

    private void updateClock() {
        TextView hourMinView = findViewById(R.id.tv_time);
        TextView dateView = findViewById(R.id.tv_date);
        TextView weekView = findViewById(R.id.tv_week);
        long currentTime = System.currentTimeMillis();
        // For example, a time of 9:05 in the evening gives "21:05".
        String hourAndMinute = DateUtils.formatTimeWithStyle(currentTime, "HH:mm");
        hourMinView.setText(hourAndMinute);
        String weekString = DateUtils.getWeekString();
        String month= DateUtils.getMonthString();
        // The day of the month is followed by a string resource, and the date line reads month, a
        // space, then that day text.
        String day=DateUtils.getDayInMonth(currentTime)+ResourceUtils.getString(brivanor.system.wallpaper.R.string.empty_string);
        dateView.setText(month+" "+day);
        weekView.setText(weekString);
    }

    /**
     * Runs on the main thread when a download finishes. Leaving the bar at 100 lets exitPreview
     * pass its in-progress check, and updateActionText switches the button to the set action once
     * ThemeManager reports the theme as downloaded.
     */
    public void onEventMainThread(ThemeDownloadedEvent event) {
        progressBar.setProgress(100);
        updateActionText();
    }

    private void startDownload(final ThemeObject theme) {
        // The button switches to its progress view at once, before any progress event arrives.
        actionText.setVisibility(View.GONE);
        percentText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // The download runs off the UI thread. The screen's progress and completion come from the
        // DownloadProgressEvent and ThemeDownloadedEvent handlers, not from this listener.
        ThreadUtils.run(new Runnable() {
            public void run() {
                ThemeDownloader downloader = new ThemeDownloader(getApplicationContext()).bind(new ThemeDownloader.DownloadListener() {
                    @Override
                    public void onDownload(File zipFile) {

                    }

                    @Override
                    public void onDownloadFailed() {

                    }
                });
                downloader.execute(theme.type, theme.url, theme.id);
            }
        });

        // The interstitial is loaded here only if one is not already ready, so that exitPreview
        // can show it when the user leaves after asking for the download.
        AdManager adManager = AdManager.instance;
        final String INST_APP_ID = "YOUR_ADMOB_INTERSTITIAL_ID";
        if (!adManager.canShow(INST_APP_ID))
            adManager.loadAd(ApplicationLike.getInstance(), INST_APP_ID, null);
    }

    public void onEventMainThread(DownloadProgressEvent event) {
        // For example, progress 42 moves the bar to 42 and sets the label to "42%".
        progressBar.setProgress(event.progress);
        percentText.setText(event.progress + "%");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_download) {
            // A second tap while the download runs does nothing.
            if (ThemeManager.isThemeDownloading(themeObject))
                return;

            // A theme that is not online needs no download, as updateActionText shows.
            if (themeObject.online && !ThemeManager.isThemeDownload(themeObject, this)) {
                downloadStartTime = System.currentTimeMillis();
                downloadRequested = true;
                startDownload(themeObject);
                return;
            }

            // The action text is hidden while progress is shown, so taps in that state are
            // ignored.
            if (actionText.getVisibility() != View.VISIBLE)
                return;

            // If the first wallpaper service is not running, it is used; otherwise the second one
            // is. onActivityResult later checks this same name.
            if (!SystemUtils.isServiceExisted(GDXWallpaperService.class.getName())) {
                serviceClassName = GDXWallpaperService.class.getName();
            } else {
                serviceClassName = GDXWallpaperService2.class.getName();
            }

            // The outcome of this request comes back through onActivityResult.
            ThemeManager.trySetRemoteValue(this, themeObject);
        }
    }

    /**
     * Resets the button to its text form, then picks one of three states: progress when an online
     * theme is downloading, download when it is online but not yet stored, and set otherwise.
     */
    public void updateActionText() {
        actionText.setVisibility(View.VISIBLE);
        percentText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        if (themeObject.online && !ThemeManager.isThemeDownload(themeObject, getApplicationContext())) {
            if (ThemeManager.isThemeDownloading(themeObject)) {
                // Clearing both flags keeps the download button visible while the progress is
                // shown.
                nativeAdReady = false;
                useNativeAd = false;
                actionText.setVisibility(View.GONE);
                percentText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                int progress = ThemeManager.getDownloadPercent(themeObject);
                progressBar.setProgress(progress);
                percentText.setText(progress + "%");
                return;
            }
            // The server rate, with a default of 5, feeds the random draw. When the draw hits, the
            // receiver flag holds and the network is up, the native ad replaces the button. A miss
            // does not clear useNativeAd, so a true value from an earlier call stays.
            Integer randomRate = AdConfig.getServerConfig("dl_ict_rt", 5);
            if (Preferences.isFacebookReceiver() && SystemUtils.isRandomHit(randomRate) && AppUtils.isNetworkConnected(this)) {
                useNativeAd = true;
                nativeAdReady = true;
            }
            actionText.setText(ResourceUtils.getString(R.string.download_for_free));
            if (useNativeAd)
                downloadLayout.setVisibility(View.GONE);
        } else {
            actionText.setText(ResourceUtils.getString(R.string.set_as));
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // A mutable holder is needed because the result is set inside the delayed runnable and
        // read later in the service connection callback.
        final AtomicBoolean success = new AtomicBoolean(true);
        // RESULT_OK counts as success at once, with no service check.
        if (resultCode == RESULT_OK) {
            applyTheme(success, requestCode);
            return;
        }
        // Without RESULT_OK, check after a short delay whether the wallpaper service is running
        ThreadUtils.scheduleTaskOnUiThread(500, new Runnable() {
            public void run() {
                // The service chosen in onClick being up counts as success even without RESULT_OK.
                if (SystemUtils.isServiceExisted(serviceClassName)) {
                    success.set(true);
                    applyTheme(success, requestCode);
                } else {
                    success.set(false);
                    applyTheme(success, requestCode);
                }
            }
        });
    }

    /**
     * When SET_AS succeeds, this starts the result screen and calls finish(), but it does not
     * return, so the bridge service below is still started and bound, through the application
     * context so that the finishing screen does not take the binding with it.
     */
    private void applyTheme(final AtomicBoolean success, final int requestCode) {
        // Only a successful SET_AS request opens the result screen; other request codes still
        // record the outcome through the bridge service below.
        if (requestCode == RequestCodes.SET_AS && success.get()) {
            Intent intent = new Intent(this, SystemUtils.getActivityClazz("RST"));
            intent.putExtra("RESULT_PARAM", 101);
            startActivity(intent);
            themeApplied = true;
            finish();
        }
        Intent intent = new Intent(this, ThemeBridgeService.class);
        // The service is started as well as bound, so it keeps running after the binding below is
        // dropped.
        startService(intent);
        getApplicationContext().bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                IThemeService themeService = IThemeService.Stub.asInterface(service);
                try {
                    // On success the theme id is stored both in the service and in local
                    // preferences; on failure the service's temporary id is only cleared.
                    if (success.get()) {
                        themeService.setString("real_gdx_theme", themeObject.id);
                        Preferences.setString("real_theme_id", themeObject.id);
                    } else
                        themeService.setString("tmp_theme_id", "");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Unbinding right after the one write makes the connection single-use; it goes
                // through the application context because the binding was made there.
                getApplicationContext().unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Used after a click on the native ad. The download layout comes back when the banner fails,
     * or when the source that filled is the admob one.
     */
    private void loadBannerAd() {
        AdLoader adLoader = new AdLoader(getWindow().getDecorView(), new AdLoader.AdListener() {

            @Override
            public int getAdmobLayoutResId() {
                return R.layout.layout_admob_wallpaper_preview;
            }

            @Override
            public void onAdLoadFailed(String adType) {
                super.onAdLoadFailed(adType);
                downloadLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded(String adType) {
                super.onAdLoaded(adType);
                Preferences.setLong("last_time_click_ad", System.currentTimeMillis());
                if (adType.equals("admob"))
                    downloadLayout.setVisibility(View.VISIBLE);
            }
        });

        // Sources are listed in order of preference. The first one is added only when the server
        // config enables it for this placement, with true as the default.
        ArrayList<AdSource> ads = new ArrayList<>();
        if (AdConfig.getFacebookEnabled("WALPVW", true))
            ads.add(new AdSource("facebook", "WALPVW", "YOUR_FACEBOOK_PLACEMENT_ID"));
        ads.add(new AdSource("admob", "WALPVW", "YOUR_ADMOB_NATIVE_ID"));
        ads.add(new AdSource("dap", "WALPVW", 0)); // DAP placement id
        ads.add(new AdSource("mopub", "WALPVW", ""));
        adLoader.setAds(ads);
        adLoader.setBanner(true);
        adLoader.startLoading();
    }

    /**
     * Uses the same source list as loadBannerAd, but the layouts and the height follow
     * useNativeAd, so one loader serves both the full-screen native ad and the smaller preview ad.
     */
    private void loadNativeAd() {
        AdLoader adLoader = new AdLoader(getWindow().getDecorView(), new AdLoader.AdListener() {

            @Override
            public int getLayoutResId() {
                return useNativeAd ? R.layout.layout_theme_prex : super.getLayoutResId();
            }

            @Override
            public int getAdmobLayoutResId() {
                return useNativeAd ? R.layout.layout_theme_prex : R.layout.layout_admob_wallpaper_preview;
            }

            @Override
            public int getNativeHeight() {
                return useNativeAd ? ViewGroup.LayoutParams.MATCH_PARENT : super.getNativeHeight();
            }

            @Override
            public void onAdLoaded(String adType) {
                super.onAdLoaded(adType);
                Preferences.setLong("last_time_click_ad", System.currentTimeMillis());
            }

            @Override
            public void onAdLoadFailed(String adType) {
                super.onAdLoadFailed(adType);
                // No source filled: the download layout hidden for the native ad comes back.
                if (isLastPlatForm(adType))
                    downloadLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClick(String adType) {
                super.onAdClick(adType);
                // A click on the native ad starts the download and switches to the banner ad
                if (useNativeAd) {
                    findViewById(R.id.layout_cta).setVisibility(View.GONE);
                    downloadLayout.setVisibility(View.VISIBLE);
                    // This runs the same path as a tap on the button that was just made visible.
                    onClick(downloadLayout);
                    useNativeAd = false;
                    loadBannerAd();
                }
            }
        });

        ArrayList<AdSource> ads = new ArrayList<>();
        if (AdConfig.getFacebookEnabled("WALPVW", true))
            ads.add(new AdSource("facebook", "WALPVW", "YOUR_FACEBOOK_PLACEMENT_ID"));
        // Without the native ad, clicking the ad does not trigger a refresh.
        if (!useNativeAd)
            adLoader.setAutoRefreshOnClick(false);
        ads.add(new AdSource("admob", "WALPVW", "YOUR_ADMOB_NATIVE_ID"));
        ads.add(new AdSource("dap", "WALPVW", 0)); // DAP placement id
        ads.add(new AdSource("mopub", "WALPVW", ""));
        adLoader.setAds(ads);
        adLoader.setBanner(true);
        // The click delay rate comes from the server config and defaults to 0.
        adLoader.setDelayClickRate(AdConfig.getServerConfig("dl_dly_clk_rt", 0));
        adLoader.startLoading();
    }

    @Override
    public void onBackPressed() {
        exitPreview();
    }

    private void exitPreview() {
        int progress = progressBar.getProgress();
        // For example, with progress at 40 and the download started 3 s ago, a toast asks the user
        // to wait and the screen stays. At 8 s, or with progress at 0 or 100, the screen closes.
        if (progress > 0 && progress < 100 && System.currentTimeMillis() - downloadStartTime < 7000L) {
            Toast.makeText(this, getString(R.string.download_wait), Toast.LENGTH_SHORT).show();
            return;
        }
        if (downloadRequested) {
            AdManager adManager = AdManager.instance;
            final String INST_APP_ID = "YOUR_ADMOB_INTERSTITIAL_ID";
            // The interstitial preloaded in startDownload is shown only if it is ready; otherwise
            // the screen closes without one.
            if (adManager.canShow(INST_APP_ID))
                adManager.showAd(INST_APP_ID, null);
        }
        finish();
    }
}
