/*
 * Hosts the app's three main pages, wallpaper, call flash and settings, in a ViewPager driven by a
 * bottom menu. onCreate builds the pages, registers for EventBus events, may load a banner ad, and
 * picks between a one-time tutorial video and a hint overlay. Menu taps go through selectTab,
 * which resets every icon and label before highlighting the chosen one. Back presses pass through
 * a chain of checks, from open overlays to rating, exit ad and page switch, before a second press
 * within 3000 ms closes the screen. Two static fields are shared across instances in the same
 * process.
 */
package raltara.background.wallpaper.hd.wallpaper4k.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import raltara.background.wallpaper.hd.wallpaper4k.rating.RateUsHelper;
import raltara.background.wallpaper.hd.wallpaper4k.stats.UserStatReporter;
import raltara.background.wallpaper4k.colorphone.callerscreen.R;

import brivanor.system.telephone.RaltaRaMainFragment;
import brivanor.system.telephone.FlashAnimationLayout;
import brivanor.system.wallpaper.ApplicationLike;
import brivanor.system.wallpaper.GeneralMainActivity;
import brivanor.system.wallpaper.thread.ThreadUtils;
import brivanor.system.wallpaper.broadcast.event.HomeKeyEvent;
import brivanor.system.wallpaper.events.ScreenChangedEvent;
import brivanor.system.wallpaper.events.ThemeMainEvent;
import brivanor.system.wallpaper.commercial.AdCallback;
import brivanor.system.wallpaper.commercial.AdConfig;
import brivanor.system.wallpaper.commercial.AdManager;
import brivanor.system.wallpaper.commercial.LogoController;
import brivanor.system.wallpaper.prefs.Preferences;
import brivanor.system.wallpaper.util.AppUtils;
import brivanor.system.wallpaper.util.ResourceUtils;
import brivanor.system.wallpaper.util.SystemUtils;
import brivanor.system.wallpaper.ad.AdLoader;
import brivanor.system.wallpaper.ad.AdSource;
import brivanor.system.wallpaper.view.PromoDialog;
import brivanor.system.wallpaper.viewpage.AbstractFragment;
import brivanor.system.wallpaper.viewpage.FragmentListAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ThemeMainActivity extends GeneralMainActivity
		implements View.OnClickListener {
	/**
	 * Page indexes passed to selectTab; the settings page is passed as the literal 2.
	 */
	public static final int WALLPAPER = 0;
	public static final int CALL_FLASH = 1;
	/**
	 * True from onCreate until onDestroy.
	 */
	public static boolean sAlive;
	/**
	 * Static, so it survives across instances in the process; it stays 0 until the call flash page
	 * is first selected.
	 */
	private static long lastRaltaRaTime;

	private final int pageLimit = 2;

	private ViewPager viewPager;

	private SettingMainFragment settingFragment;
	private RaltaRaMainFragment callerFragment;
	private WallPaperMainFragment wallPaperFragment;
	/**
	 * A second back press within this many milliseconds exits.
	 */
	private long exitIntervalMillis = 3000;
	private long lastBackPressTime;

	/**
	 * Order sets the page index: 0 wallpaper, 1 call flash, 2 settings. onResume and onPause index
	 * this list with the current page.
	 */
	private List<Fragment> fragments = new ArrayList<>();
	private RelativeLayout menuLayout;
	private ImageView iconWallpaper;
	private ImageView iconCall;
	private ImageView iconSetting;
	private TextView labelWallpaper;
	private TextView labelCall;
	private TextView labelSetting;
	private PromoDialog promoDialog;
	private boolean rateUsDone;

	/**
	 * Limits the rating prompt to once per instance.
	 */
	private boolean rateUsShown;
	private boolean tutorialShown;
	private SurfaceView videoSurface;
	private MediaPlayer mediaPlayer;
	private VideoView videoView;
	private View tutorialOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sAlive = true;

		setContentView(R.layout.a_);

		initViews();

		registerEventBus();

		initAds();

		// The tutorial runs at most once per install, because the preference is written before the
		// delayed show. Otherwise the hint overlay appears if the call flash tab has not been
		// opened in the last 3600 * 1000 = 3,600,000 ms. That includes the case where it has not
		// been opened since process start, when lastRaltaRaTime is still 0.
		boolean isTutorActive = (AdConfig.getServerConfig("3fsdf9flashtutorfase", true)
				&& !tutorialShown && !Preferences
				.getBoolean("tutor_shown", false));
		if (isTutorActive) {
			Preferences.setBoolean("tutor_shown", true);
			ThreadUtils.scheduleTaskOnUiThread(1000,
					new Runnable() {
						@Override
						public void run() {
							showTutorial();
						}
					});
		} else if (System.currentTimeMillis() - lastRaltaRaTime > 3600 * 1000) {
			tutorialOverlay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs each time the call flash page is selected.
	 */
	private void playFlashAnimation() {

		FlashAnimationLayout animationLayout = findViewById(R.id.j3);
		animationLayout.setVisibility(View.GONE);
		animationLayout.startAnimation();
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	/**
	 * Returns at once unless the server flag m_bnner_sts is true. Sources are added in order: an
	 * optional facebook entry, then admob, then mopub.
	 */
	private void initAds() {
		if (!AdConfig.getServerConfig("m_bnner_sts", false)) {
			return;
		}

		AdLoader nativeAdLoader = new AdLoader(findViewById(R.id.i3),
				new AdLoader.AdListener() {
					@Override
					public void onAdLoaded(String networkName) {
						super.onAdLoaded(networkName);
					}
				});

		ArrayList<AdSource> adSources = new ArrayList<>();
		if (AdConfig.getFacebookEnabled("MBNR", true)) {
			String adId = "YOUR_FACEBOOK_PLACEMENT_ID";
			int hybridRate = AdConfig.getServerConfig("m_hyb_rt", 0);
			int dlwHybridRate = AdConfig.getServerConfig(
					"m_mtr_dlw_hyb_rt",
					0);
			// The first rate that hits picks the facebook slot name; if neither hits, MBNR is
			// used.
			if (SystemUtils.isRandomHit(hybridRate)) {
				adSources.add(new AdSource("facebook", "CFLS", adId));
			} else if (SystemUtils.isRandomHit(dlwHybridRate)) {
				adSources.add(new AdSource("facebook", "CFAPEV", adId));
			} else {
				adSources.add(new AdSource("facebook", "MBNR", adId));
			}
		}
		adSources
				.add(new AdSource("admob",
						"MBNR",
						"ca-app-pub-0000000000000000/0000000000"));
		adSources.add(new AdSource("mopub", "MBNR", ""));

		nativeAdLoader.setAds(adSources);
		nativeAdLoader.setBanner(true);

		nativeAdLoader.startLoading();

	}

	private void initViews() {
		iconWallpaper = findView(R.id.hs, ImageView.class);
		iconCall = findView(R.id.hd, ImageView.class);
		iconSetting = findView(R.id.hr, ImageView.class);
		labelWallpaper = findView(R.id.sn, TextView.class);
		labelCall = findView(R.id.s8, TextView.class);
		labelSetting = findView(R.id.sl, TextView.class);

		viewPager = findView(R.id.kr, ViewPager.class);
		// A limit of 3 covers both neighbours of any of the three pages, so all three stay loaded.
		viewPager.setOffscreenPageLimit(3);
		tutorialOverlay = findViewById(R.id.jq);

		wallPaperFragment = new WallPaperMainFragment();
		fragments.add(wallPaperFragment.bind(this));

		callerFragment = new RaltaRaMainFragment();
		fragments.add(callerFragment.bind(this));

		settingFragment = new SettingMainFragment();
		fragments.add(settingFragment.bind(this));

		viewPager.setAdapter(new FragmentListAdapter(getSupportFragmentManager(),
				fragments));

		viewPager
				.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset,
							int positionOffsetPixels) {

					}

					@Override
					public void onPageSelected(int position) {

					}
				});

		findViewById(R.id.ks).setOnClickListener(this);
		findViewById(R.id.ij).setOnClickListener(this);
		findViewById(R.id.kl).setOnClickListener(this);

		adjustMenuWidth();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwards the lifecycle only to the visible page, and only once it has rendered.
		if (!fragments.isEmpty()) {
			AbstractFragment cf = ((AbstractFragment) fragments
					.get(viewPager.getCurrentItem()));
			if (cf.isRendered()) {
				cf.onFragmentResume();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the tutorial player and hides its container when the screen is left.
		if (videoSurface != null) {
			SystemUtils.safeStopMediaPlayer(mediaPlayer);
			findViewById(R.id.ko).setVisibility(View.GONE);
		}

		if (!fragments.isEmpty()) {
			AbstractFragment cf = ((AbstractFragment) fragments
					.get(viewPager.getCurrentItem()));
			if (cf.isRendered()) {
				cf.onFragmentPause();
			}
		}
	}

	private void adjustMenuWidth() {
		menuLayout = findView(R.id.hw, RelativeLayout.class);
		// The menu takes 80% of screen width, for example 0.8 × 1080 = 864 px. It is recomputed on
		// ScreenChangedEvent.
		menuLayout.getLayoutParams().width = (int) (0.8f * AppUtils
				.getScreenWidth());
	}

	/**
	 * All three tabs are reset to the unselected look first, so only the chosen one ends up
	 * highlighted.
	 */
	private void selectTab(int selPosition) {
		iconWallpaper.setImageResource(R.drawable.kf);
		iconCall.setImageResource(R.drawable.kb);
		iconSetting.setImageResource(R.drawable.kd);
		labelWallpaper.setTextColor(ResourceUtils
				.getColor(R.color.kc));
		labelCall.setTextColor(ResourceUtils
				.getColor(R.color.kc));
		labelSetting.setTextColor(ResourceUtils
				.getColor(R.color.kc));

		switch (selPosition) {
			case WALLPAPER:
				iconWallpaper.setImageResource(R.drawable.kg);
				labelWallpaper.setTextColor(ResourceUtils
						.getColor(R.color.m3));
				break;
			case CALL_FLASH:
				// Selecting the call flash page records the time and hides the hint overlay, so
				// onCreate will not show it again for an hour.
				lastRaltaRaTime = System.currentTimeMillis();
				tutorialOverlay.setVisibility(View.GONE);
				iconCall.setImageResource(R.drawable.kc);
				labelCall.setTextColor(ResourceUtils
						.getColor(R.color.m3));
				playFlashAnimation();
				break;
			case 2:
				iconSetting.setImageResource(R.drawable.ke);
				labelSetting.setTextColor(ResourceUtils
						.getColor(R.color.m3));
				break;
			default:
				break;
		}
		viewPager.setCurrentItem(selPosition);
	}

	/**
	 * The cast is unchecked; clazz only fixes the return type.
	 */
	private <T> T findView(int id, Class<T> clazz) {
		return (T) findViewById(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sAlive = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Kept final so the ad callbacks see the page that was current when back was pressed.
		final int position = viewPager.getCurrentItem();

		// The rating prompt is only offered once a real or call theme id has been saved, that is,
		// a non-empty preference.
		boolean hasRealTheme = !TextUtils.isEmpty(Preferences.getString(
				"real_theme_id", ""));
		boolean hasCallTheme = !TextUtils.isEmpty(Preferences.getString(
				"call_theme_id", ""));

		final View promoView = findViewById(R.id.j6);
		View closeView = promoView.findViewById(R.id.km);
		// While the promo or tutorial view is up, back only shakes it and is consumed.
		if (promoView.getVisibility() == View.VISIBLE) {
			shakeView(closeView);
			return;
		}

		if (findViewById(R.id.ko).getVisibility() == View.VISIBLE) {
			shakeView(findViewById(R.id.ko));
			return;
		}

		if (!rateUsDone && !rateUsShown && !Preferences.getBoolean("rate_us_done", false)
				&& (hasRealTheme || hasCallTheme)) {
			// The flag is set before the helper runs, so a throwing prompt is not retried; after a
			// failure the press continues down the chain.
			try {
				rateUsShown = true;
				RateUsHelper.rateUs(this);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			if (AdConfig.getServerConfig(new StringBuilder("fsuper").append("fas").append("dfexit").toString(), false)) {
				LogoController.tryHideLogo();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The exit ad needs the m_ext_itt flag and isFacebookReceiver. Closing it finishes the
		// activity only if the press came from page 0. The press then carries on below whether or
		// not an ad showed.
		if (AdConfig.getServerConfig("m_ext_itt", true) && Preferences.isFacebookReceiver()) {
			if (AdManager.instance.canShow("ca-app-pub-0000000000000000/1111111111")) {
				AdManager.instance.showAd("ca-app-pub-0000000000000000/1111111111",
						new AdCallback() {
							@Override
							public void onAdClosed() {
								if (position == 0) {
									finish();
								}
							}

							@Override
							public void onAdShow() {
							}
						});
			} else if (AdManager.instance.canShow("ca-app-pub-0000000000000000/1111111111")) {
				AdManager.instance.showAd(
						"ca-app-pub-0000000000000000/1111111111",
						new AdCallback() {
							@Override
							public void onAdClosed() {
								if (position == 0) {
									finish();
								}
							}

							@Override
							public void onAdShow() {
							}
						});
			}
		}

		// On any page but the first, back returns to the wallpaper page instead of exiting.
		if (position > 0) {
			selectTab(WALLPAPER);
			return;
		}

		// A second back press within the interval exits
		final long currenTime = System.currentTimeMillis();
		// Example: a press at t shows the toast and stores t; a press at t+2000 exits, but one at
		// t+3500 shows the toast again and stores the new time.
		if (currenTime - lastBackPressTime < exitIntervalMillis) {
			finish();
			UserStatReporter.reportNewUserExit("backpress");
		} else {
			Toast.makeText(this, getString(R.string.gh),
					Toast.LENGTH_SHORT).show();
			lastBackPressTime = currenTime;
		}
	}

	private void shakeView(final View closeView) {
		// Moves 20 px right and back, with CycleInterpolator(3) giving three swings in 400 ms.
		TranslateAnimation shake = new TranslateAnimation(0, 20, 0, 0);
		shake.setInterpolator(new CycleInterpolator(3));
		shake.setDuration(400);
		shake.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				closeView.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		// Clearing first restarts the shake cleanly when back is pressed again mid-animation.
		closeView.clearAnimation();
		closeView.startAnimation(shake);
	}

	@Override
	public void finish() {
		super.finish();
		// The isRegistered check makes repeated finish calls, as from the home key handler,
		// harmless.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	public void onEventMainThread(ScreenChangedEvent event) {
		adjustMenuWidth();
	}

	public void onEventMainThread(ThemeMainEvent event) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.jl:
				final OverlayDialog dialog = new OverlayDialog(this);
				dialog.setCanceledOnTouchOutside(false);
				dialog.getWindow().setType(
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				dialog.setDialogCallback(new OverlayDialog.DialogCallback() {
					@Override
					public void onClose() {
					}

					@Override
					public void onClick() {
					}
				});
				dialog.show();
				break;
			case R.id.jo:
				if (promoDialog == null) {
					promoDialog = new PromoDialog();
				}
				if (!isFinishing()) {
					PromoDialog.show(
							this);
				}

				break;
			case R.id.jr:
				onBackPressed();
				break;
			case R.id.ij:
				// Opens the call screen with first_launch, then after 1000 ms switches this screen
				// to the call flash page behind it.
				Class activityClazz = SystemUtils.getActivityClazz("CALSCRN");
				Intent flashIntent = new Intent(ThemeMainActivity.this,
						activityClazz);
				flashIntent.putExtra("first_launch", true);
				startActivity(flashIntent);

				ThreadUtils.scheduleTaskOnUiThread(1000,
						new Runnable() {
							@Override
							public void run() {
								selectTab(CALL_FLASH);
							}
						});
				break;
			case R.id.ks:
				selectTab(WALLPAPER);
				break;
			case R.id.kl:
				selectTab(2);
				break;
			default:
				break;
		}
	}

	/**
	 * Shows the tutorial container, wires its three buttons and starts the looping video. The
	 * empty listener on the container makes it consume taps, so views underneath stay untouched.
	 */
	private void showTutorial() {
		tutorialShown = true;

		findViewById(R.id.ko).setVisibility(View.VISIBLE);
		findViewById(R.id.ko).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// The try button stops the video, hides the tutorial and opens the call screen, like the
		// menu's call entry.
		findViewById(R.id.kv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemUtils.safeStopMediaPlayer(videoView);
				findViewById(R.id.ko)
						.setVisibility(View.GONE);
				videoSurface = null;
				Class activityClazz = SystemUtils.getActivityClazz("CALSCRN");

				Intent flashIntent = new Intent(ThemeMainActivity.this,
						activityClazz);
				flashIntent.putExtra("first_launch", true);
				startActivity(flashIntent);
			}
		});

		// Both dismiss buttons stop the video and swap the tutorial for the hint overlay.
		findViewById(R.id.f1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemUtils.safeStopMediaPlayer(videoView);
				videoSurface = null;
				tutorialOverlay.setVisibility(View.VISIBLE);
				findViewById(R.id.ko).setVisibility(View.GONE);
			}
		});

		findViewById(R.id.co).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemUtils.safeStopMediaPlayer(videoView);
				videoSurface = null;
				tutorialOverlay.setVisibility(View.VISIBLE);
				findViewById(R.id.ko).setVisibility(View.GONE);
			}
		});

		videoView = findViewById(R.id.c3);

		Uri video = Uri.parse("android.resource://"
				+ ApplicationLike.getInstance()
				.getPackageName() + "/2131558400");

		// Loop the tutorial video
		videoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(
							MediaPlayer mp) {
						try {
							videoView.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		videoView.setVideoURI(video);
		videoView.start();
	}

	/**
	 * The home key reports an exit and closes the screen. Unless keepRegistered is set, it also
	 * sets first_time_launch and unregisters from the bus.
	 */
	public void onEventMainThread(HomeKeyEvent event) {
		UserStatReporter.reportNewUserExit("homepress");
		if (!isFinishing()) {
			finish();
		}

		if (event.keepRegistered) {
			return;
		}
		Preferences.setBoolean("first_time_launch", true);
		unregisterEventBus();
	}
}
