/*
 * An ImageView whose setMovieResource only hands the id to setImageResource; no frame animation
 * happens here.
 */
package brivanor.system.telephone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a gif theme: its drawable's first frame.
 */
public class MovieView extends ImageView {

    public MovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMovieResource(int resId) {
        setImageResource(resId);
    }
}
