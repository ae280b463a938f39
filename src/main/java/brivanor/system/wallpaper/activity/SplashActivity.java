/*
 * Decides whether to show a splash ad, then leaves for the next screen. With no network, or when
 * an ad was shown within a server-set interval, it exits at once; otherwise it loads a native ad
 * while an 8 s progress bar runs, and the bar reaching 100 without an ad also exits.
 * exitToNextScreen is the common exit: it stops the bar, shows a one-time permission panel on
 * Android 6.0+ while the screen is alive, and otherwise opens the screen named by the s_type extra
 * or MAIN. Ad callbacks, close buttons, a home-key event and a double back press all lead to it.
 */
package brivanor.system.wallpaper.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import brivanor.system.wallpaper.thread.ThreadUtils;
import brivanor.system.wallpaper.R;
import brivanor.system.wallpaper.broadcast.event.HomeKeyEvent;
import brivanor.system.wallpaper.commercial.AdConfig;
import brivanor.system.wallpaper.commercial.AdManager;
import brivanor.system.wallpaper.prefs.Preferences;
import brivanor.system.wallpaper.util.AppUtils;
import brivanor.system.wallpaper.util.EventReporter;
import brivanor.system.wallpaper.util.SystemUtils;
import brivanor.system.wallpaper.ad.AdLoader;
import brivanor.system.wallpaper.ad.AdSource;
import brivanor.system.wallpaper.ui.AbstractActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SplashActivity extends AbstractActivity {

	private ProgressBar progressBar;
	public static boolean isAlive;
	/**
	 * Set only when an ad loads; it stops the bar running out from leaving while an ad is up.
	 */
	private boolean adLoaded;
	/**
	 * Last value of the 8 s bar, read by animateProgressToEnd as the start of its fast run.
	 */
	int progress;
	private ValueAnimator progressAnimator;
	private long lastBackPressTime;
	private boolean adShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isAlive = true;
		registerEventBus();
		setContentView(R.layout.activity_splash);
		bindViews();

		if (!AppUtils.isNetworkConnected(this)) {
			exitToNextScreen();
			return;
		}
		long lastTime = Preferences.getLong("last_time_show_splash", 0);
		int adInterval = AdConfig.getServerConfig("spidfaw", 30);
		// The interval is in minutes: the default 30 gives 1,800,000 ms, so an ad shown 10 minutes
		// (600,000 ms) ago skips the ad. Math.abs also treats a clock set backwards as recent.
		if (Math.abs(System.currentTimeMillis() - lastTime) < adInterval * 60000L) {
			exitToNextScreen();
			return;
		}

		loadSplashAd();

		startProgressAnimation();

		findViewById(R.id.iv_ad_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitToNextScreen();
				EventReporter.sendParamEvent("SPLASH EXIT - >>>", "X");
			}
		});
	}

	private void bindViews() {
		SystemUtils.setStatusBar(getWindow(), findViewById(R.id.status_bar));
		progressBar = findViewById(ProgressBar.class, R.id.pb_download);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		exitToNextScreen();
	}

	private void exitToNextScreen() {
		// The bar stops here, so it can't leave a second time or pass the permission screen.
		if (progressAnimator != null) {
			progressAnimator.cancel();
		}
		// permission_shown is set as the panel appears, so the panel shows at most once;
		// onRequestPermissionsResult then calls this again, which skips the panel and leaves
		// whatever the user chose. With isAlive false, as after the home key, the panel is
		// skipped.
		if (isAlive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Preferences.getBoolean("permission_shown", false)) {
			findViewById(R.id.ll_splash_layout).setVisibility(View.GONE);
			Preferences.setBoolean("permission_shown", true);
			findViewById(R.id.layout_permission).setVisibility(View.VISIBLE);
			findViewById(R.id.permission_cta).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS};
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						try {
							ActivityCompat.requestPermissions(SplashActivity.this, permissions, 3461);
						} catch (Throwable t) {
						}
					}
				}
			});
		} else if (getIntent().hasExtra("s_type")) {
			// An empty s_type falls back to MAIN; otherwise the named screen opens and receives
			// theme_id when present.
			String type = getIntent().getStringExtra("s_type");
			if (!TextUtils.isEmpty(type)) {
				Class<?> clazz = SystemUtils.getActivityClazz(type);
				Intent intent = new Intent(this, clazz);
				if (getIntent().hasExtra("theme_id")) {
					intent.putExtra("theme_id", getIntent().getStringExtra("theme_id"));
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			} else {
				Class<?> clazz = SystemUtils.getActivityClazz("MAIN");
				Intent intent = new Intent(this, clazz);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		} else {
			Class<?> clazz = SystemUtils.getActivityClazz("MAIN");
			Intent intent = new Intent(this, clazz);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * By greenrobot EventBus naming this runs on a background thread, so the exit is posted to the
	 * UI thread one second later. Clearing isAlive first makes that exit skip the permission
	 * panel.
	 */
	public void onEventAsync(final HomeKeyEvent event) {
		if (isAlive && Preferences.getOnceBoolean("new_user_exit_method_reported")) {
			EventReporter.sendParamEvent("NEW USER EXIT >>", "\u542f\u52a8\u9875");
		}
		isAlive = false;
		EventReporter.sendParamEvent("SPLASH EXIT - >>>", "homepress");
		ThreadUtils.scheduleTaskOnUiThread(1000, new Runnable() {
			@Override
			public void run() {
				exitToNextScreen();
			}
		});
	}

	private void startProgressAnimation() {
		// Timeout bar: 0 to 100 over 8 s.
		progressAnimator = ValueAnimator
				.ofInt(0, 100);
		progressAnimator.setDuration(8000);

		progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Value is also kept in the field for animateProgressToEnd; the bar update is
				// posted to the UI thread.
				int value = progress = (int) animation.getAnimatedValue();
				ThreadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setProgress(progress);
					}
				});
				// Reaching 100 with no ad loaded calls exitToNextScreen.
				if (value == 100 && !adLoaded) {
					EventReporter.sendParamEvent("SPLASH EXIT - >>>", "ad fail load2");
					exitToNextScreen();
				}
			}
		});
		progressAnimator.start();
	}

	private void loadSplashAd() {
		AdLoader loader = new AdLoader(getWindow().getDecorView(), new AdLoader.AdListener() {
			@Override
			public int getLayoutResId() {
				return R.layout.layout_native_splash;
			}

			@Override
			public int getAdmobLayoutResId() {
				// Server rate, default 100, chooses the splash-specific AdMob layout; a miss uses
				// the listener's default.
				if (SystemUtils.isRandomHit(AdConfig.getServerConfig("amb_spl_rt", 100))) {
					return R.layout.native_admob_native_splash;
				}
				return super.getAdmobLayoutResId();
			}

			@Override
			public void onAdClick(String platform) {
				super.onAdClick(platform);
				exitToNextScreen();
				EventReporter.sendParamEvent("SPLASH EXIT - >>>", "ad click");
			}

			@Override
			public void onAdLoadFailed(String platform) {
				super.onAdLoadFailed(platform);
				if (isFinishing()) return;
				// Only a failure of the last platform ends the wait; earlier failures change
				// nothing here.
				if (isLastPlatForm(platform)) {
					animateProgressToEnd(true);
				}
			}

			@Override
			public void onAdLoaded(String platform) {
				super.onAdLoaded(platform);
				// Saved before the isFinishing check, so any loaded ad restarts the interval
				// checked in onCreate.
				Preferences.setLong("last_time_show_splash", System.currentTimeMillis());
				adShown = true;
				if (isFinishing()) return;
				// AdMob views hide the sponsor label and top bar and use admob_close, if present,
				// as the exit; other platforms show both.
				if (platform.equals("admob")) {
					findViewById(R.id.textView_spon).setVisibility(View.GONE);
					findViewById(R.id.ll_splash_top).setVisibility(View.GONE);
					if (findViewById(R.id.admob_close) != null) {
						findViewById(R.id.admob_close)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										exitToNextScreen();
										EventReporter.sendParamEvent("SPLASH EXIT - >>>", "X");
									}
								});
					}
				} else {
					findViewById(R.id.textView_spon).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_splash_top).setVisibility(View.VISIBLE);
				}
				adLoaded = true;
				animateProgressToEnd(false);
			}
		});
		ArrayList<AdSource> list = new ArrayList<>();
		// Facebook goes first when enabled for SPAH (on by default), then admob, dap and mopub.
		if (AdConfig.getFacebookEnabled("SPAH", true)) {
			list.add(new AdSource("facebook", "SPAH", "YOUR_FACEBOOK_PLACEMENT_ID"));
		}
		list.add(new AdSource("admob", "SPAH", "YOUR_ADMOB_UNIT_ID_1"));
		list.add(new AdSource("dap", "SPAH", 0));
		list.add(new AdSource("mopub", "SPAH", ""));
		loader.setAutoRefreshOnClick(false);
		loader.setAds(list);
		loader.setIconCircle();
		loader.startLoading();
	}

	private void animateProgressToEnd(final boolean adFailed) {
		// With first_time_splash false nothing here runs, and only the 8 s bar or the user ends
		// the screen.
		if (!Preferences.getBoolean("first_time_splash", true))
			return;
		// Runs only for progress 0 to 99 while the bar runs. At 100, or once exitToNextScreen has
		// stopped the bar, the bar is left as it is.
		if (progress < 100 && progress >= 0 && (progressAnimator == null || progressAnimator.isStarted())) {
			if (progressAnimator != null)
				progressAnimator.cancel();
			// Replaces the slow bar with a 500 ms run from the current value, e.g. 40 to 100 in
			// half a second; keeping it in progressAnimator lets exitToNextScreen stop it.
			ValueAnimator animator = progressAnimator = ValueAnimator
					.ofInt(progress, 100);
			animator.setDuration(500);
			animator.start();
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int value = (int) animation.getAnimatedValue();
					progressBar.setProgress(value);
					if (value == 100) {
						// A failure with no ad exits and shows the second AdMob unit when it can;
						// a loaded ad instead reveals the splash layout.
						if (adFailed && !adLoaded) {
							exitToNextScreen();
							if (AdManager.instance.canShow("YOUR_ADMOB_UNIT_ID_2")) {
								AdManager.instance.showAd("YOUR_ADMOB_UNIT_ID_2", null);
							}
							EventReporter.sendParamEvent("SPLASH EXIT - >>>", "ad fail load");
						} else {
							findViewById(LinearLayout.class, R.id.ll_splash_layout).setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isAlive = false;
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		isAlive = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A plain pause leaves isAlive true; only finishing or destroy clears it.
		if (isFinishing()) {
			isAlive = false;
		}
	}

	@Override
	public void onBackPressed() {
		// Before an ad shows, back does nothing. After that, a press within 3000 ms of the last
		// exits: presses 2 s apart leave, presses 4 s apart only reset the time.
		if (adShown) {
			if (System.currentTimeMillis() - lastBackPressTime < 3000) {
				exitToNextScreen();
			}
			EventReporter.sendParamEvent("SPLASH EXIT - >>>", "backpress");
			lastBackPressTime = System.currentTimeMillis();
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T findViewById(Class<T> type, int id) {
		return (T) super.findViewById(id);
	}
}
