/*
 * Runs a battery-saving popup: it starts looping animations on a line, a lightning icon and two
 * icons, and cycles dots beside a status text for six seconds. It then fades the line out and
 * replaces the text with a random remaining-time figure. In parallel it loads a native ad from an
 * ordered list of sources, and a loaded ad slides the save layout up into place. The static sAlive
 * flag is true from creation or resume until pause or destroy.
 */
package brivanor.system.wallpaper.activity;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import brivanor.system.wallpaper.thread.ThreadUtils;
import brivanor.system.wallpaper.R;
import brivanor.system.wallpaper.commercial.AdConfig;
import brivanor.system.wallpaper.prefs.Preferences;
import brivanor.system.wallpaper.util.AppUtils;
import brivanor.system.wallpaper.util.ResourceUtils;
import brivanor.system.wallpaper.util.SystemUtils;
import brivanor.system.wallpaper.ad.AdLoader;
import brivanor.system.wallpaper.ad.AdSource;

import java.util.ArrayList;
import java.util.Random;

public class BatterySaveActivity extends PopUpActivity {
	private ImageView lineView;
	private ImageView lightningView;
	private AlphaAnimation lightningAnim2;
	/**
	 * Reused for three animations in turn (sra, sra1, sra2); after initViews it holds sra2, not
	 * the line animation.
	 */
	private Animation lightningAnim;
	private View saveLayout;
	private TextView electricityText;
	private TextView dotsText;
	/**
	 * Counts timer ticks; its value mod 3 picks how many dots show.
	 */
	private int tickCount=0;
	/**
	 * Holds the line animation sra; hideLine later appends the bp10 fade and replays the whole
	 * set.
	 */
	private AnimationSet fadeOutLine;
	private CountDownTimer countDownTimer;
	public static boolean sAlive;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_battery_saving);
		initViews();
		loadAds();
		sAlive=true;
		// Records when this popup was created under a preferences key.
		Preferences.setLong("fawetrx04946", System.currentTimeMillis());
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		sAlive=true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		sAlive=false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		sAlive=false;
		// The dots stop with the screen, and the 6 s task below does nothing once it is finishing.
		countDownTimer.cancel();
	}

	private void loadAds() {
		// Display rate comes from server config, defaulting to 50; one draw against it is made per
		// popup and handed to the loader.
		int rate = AdConfig.getServerConfig("bat93131", 50);
		boolean showAd = SystemUtils.isRandomHit(rate);
		AdLoader loader = new AdLoader(getWindow().getDecorView(), new AdLoader.AdListener() {
			@Override
			public int getLayoutResId() {
				return R.layout.layoutbsv;
			}


			@Override
			public void onAdLoaded(String platform) {
				super.onAdLoaded(platform);
				// Starts the layout 250 dp lower and moves it linearly to its resting place over
				// two seconds, so the content rises once an ad fills the view.
				ValueAnimator va=ValueAnimator.ofFloat(AppUtils.dp2Px( 250),0);
				va.setDuration(2000);
				va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						saveLayout.setTranslationY((Float) animation.getAnimatedValue());
					}
				});
				va.setInterpolator(new LinearInterpolator());
				va.start();
			}

			@Override
			public void onAdClick(String platform) {
				super.onAdClick(platform);
			}
		});


		// Sources are added in this order: admob, facebook only when enabled for ASAV (off by
		// default), dap, then mopub.
		ArrayList<AdSource> list = new ArrayList<>();
		list.add(new AdSource("admob", "ASAV", "YOUR_ADMOB_UNIT_ID_1"));
		if (AdConfig.getFacebookEnabled("ASAV", false)) {
			list.add(new AdSource("facebook", "ASAV", "YOUR_FACEBOOK_PLACEMENT_ID"));
		}
		list.add(new AdSource("dap", "ASAV", 0));
		list.add(new AdSource("mopub", ""));
		loader.setAutoRefreshOnClick(false);
		loader.setRandomHit(showAd);
		loader.setAds(list);
		loader.startLoading();
	}

	private void initViews() {
		SystemUtils.setStatusBarDark(getWindow(), findViewById(R.id.status_bar));
		lineView = findViewById(R.id.iv_save_line);
		lightningView= findViewById(R.id.iv_save_lightning);
		saveLayout = findViewById(R.id.layout_save);
		electricityText= findViewById(R.id.tv_save_electricity);
		dotsText= findViewById(R.id.tv_save_electricity_omit);
		// Looping alpha effect on the lightning icon, kept in a field so showRemainTime can cancel
		// it.
		lightningAnim2=(AlphaAnimation) AnimationUtils.loadAnimation(this,R.anim.bl15);
		lightningView.startAnimation(lightningAnim2);
		LinearInterpolator lineInterpolator = new LinearInterpolator();
		//构造自定义的AnimationSet
		fadeOutLine=new AnimationSet(true);
		//得到动画加载评估器，我们用动画文件装入动画
		lightningAnim = AnimationUtils.loadAnimation(this,R.anim.sra);
		fadeOutLine.setInterpolator(lineInterpolator);
		fadeOutLine.addAnimation(lightningAnim);
		lineView.startAnimation(fadeOutLine);
		lightningAnim = AnimationUtils.loadAnimation(this,R.anim.sra1);
		lightningAnim.setInterpolator(new LinearInterpolator());
		View ic2 = findViewById(R.id.ic2);
		ic2.startAnimation(lightningAnim);

		lightningAnim = AnimationUtils.loadAnimation(this,R.anim.sra2);
		lightningAnim.setInterpolator(new LinearInterpolator());
		View ic3 = findViewById(R.id.ic3);
		ic3.startAnimation(lightningAnim);
		electricityText.setText(ResourceUtils.getString(R.string.battery_saving));
		// Six-second timer ticking every 500 ms; CountDownTimer fires its first tick at start, so
		// ticks 1, 2, 3, 4 show one, two, three, then one dot again until onFinish hides them.
		countDownTimer = new CountDownTimer(6000,500) {
			@Override
			public void onTick(long millisUntilFinished) {

				tickCount++;

				switch (tickCount%3) {
					case 0:
						dotsText.setText("...");
						break;
					case 1:
						dotsText.setText(".");
						break;
					case 2:
						dotsText.setText("..");
						break;
				}
			}
			@Override
			public void onFinish() {
				dotsText.setVisibility(View.GONE);
			}
		};
		countDownTimer.start();
		// Fires at the same 6 s mark as the timer's end, so the line fades and the remaining time
		// appears as the dots vanish; the isFinishing check skips it for a closing popup.
		ThreadUtils.scheduleTaskOnUiThread(6000, new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				hideLine();
				showRemainTime();
			}
		});
		findViewById(R.id.layoutsc).setOnClickListener(this);
	}

	/**
	 * show remain time animation
	 */
	private void showRemainTime() {
		lightningAnim2.cancel();
		// Fades the lightning in; only when that ends does bln001 play and the remaining-time text
		// appear.
		AlphaAnimation fadeInAnim = (AlphaAnimation) AnimationUtils.loadAnimation(this, R.anim.bl10);
		lightningView.startAnimation(fadeInAnim);
		fadeInAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				AlphaAnimation fadeOutAnim=(AlphaAnimation)AnimationUtils.loadAnimation(BatterySaveActivity.this,R.anim.bln001);
				lightningView.startAnimation(fadeOutAnim);
				Random random=new Random();
				// nextInt(40) gives 0 to 39, so the shown figure is 20 to 59; a draw of 15 yields
				// 35.
				int time=random.nextInt(40)+20;
				electricityText.setText(String.format(ResourceUtils.getString(R.string.battery_remain_time),time));
			}
		});
	}

	private void hideLine(){
		// Appends the bp10 fade to the set already holding sra and restarts the set; when the fade
		// ends the line leaves the layout and the set is cancelled.
		AlphaAnimation fadeOutAnim = (AlphaAnimation) AnimationUtils.loadAnimation(this, R.anim.bp10);
		fadeOutLine.addAnimation(fadeOutAnim);
		lineView.startAnimation(fadeOutLine);
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				lineView.setVisibility(View.GONE);
				fadeOutLine.cancel();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Both layoutsc and dzview close the popup; any other id is ignored.
		if (v.getId() == R.id.layoutsc) {
			finish();
			return;
		}
		if (v.getId() == R.id.dzview) {
			finish();
		}
	}
}
