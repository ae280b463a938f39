/*
 * Makes this frame visible and fades it from opaque to clear and back, either once or endlessly,
 * depending on repeatOnce.
 */
package brivanor.system.telephone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * A flash of light over a screen: shown, it fades out and back, once or for as long as it shows.
 */
public class FlashAnimationLayout extends FrameLayout {
    /**
     * Defaults to a single flash; setRepeatOnce must be called before startAnimation to take
     * effect.
     */
    private boolean repeatOnce = true;

    public FlashAnimationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRepeatOnce(boolean repeatOnce) {
        this.repeatOnce = repeatOnce;
    }

    public void startAnimation() {
        setVisibility(VISIBLE);
        AlphaAnimation flash = new AlphaAnimation(1f, 0f);
        flash.setDuration(600);
        flash.setRepeatMode(Animation.REVERSE);
        // With REVERSE and one repeat, the fade runs 600 ms out and 600 ms back, 1200 ms in all;
        // INFINITE keeps it going.
        flash.setRepeatCount(repeatOnce ? 1 : Animation.INFINITE);
        startAnimation(flash);
    }
}
