/*
 * Blinks the whole view by fading it fully out and back in, forever, until stopAnim clears the
 * animation.
 */
package brivanor.system.telephone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * An LED flash theme: the view blinks, faster for a lower flash type.
 */
public class FlashLedView extends View {
    /**
     * Read only when startAnim runs, so set it before starting.
     */
    private int flashType;

    public FlashLedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFlashType(int flashType) {
        this.flashType = flashType;
    }

    public void startAnim() {
        AlphaAnimation blink = new AlphaAnimation(1f, 0f);
        // Each fade lasts 150 ms times (type + 1), with a negative type treated as 0: type 0 gives
        // 150 ms and type 3 gives 600 ms.
        blink.setDuration(150L * (Math.max(flashType, 0) + 1));
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        startAnimation(blink);
    }

    public void stopAnim() {
        clearAnimation();
    }
}
