/*
 * Holds one image child anchored at the bottom centre and moves it up by the full height of this
 * layout every 2 seconds, looping. setAnimView must run before startAnim, because startAnim
 * animates the child that setAnimView creates.
 */
package brivanor.system.telephone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A hearts or flowers theme: its drawable rises through the view, over and over.
 */
public class ParticleAnimationLayout extends FrameLayout {
    private ImageView particle;

    public ParticleAnimationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimView(int drawableRes) {
        // Clears any previous child, so calling again swaps the drawable instead of adding a
        // second image.
        removeAllViews();
        particle = new ImageView(getContext());
        particle.setImageResource(drawableRes);
        addView(particle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void startAnim() {
        // The deltas are fractions of the parent: Y goes from 0 to -1, so the image travels one
        // parent height upward, and with no reverse mode each loop restarts at the bottom.
        TranslateAnimation rise = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1);
        rise.setDuration(2000);
        rise.setRepeatCount(Animation.INFINITE);
        particle.startAnimation(rise);
    }

    public void stopAnim() {
        // Guarded, so stopping before setAnimView does nothing.
        if (particle != null) {
            particle.clearAnimation();
        }
    }
}
