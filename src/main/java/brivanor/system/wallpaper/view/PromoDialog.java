/*
 * Reveals a view that is already in the activity's layout and gives its inner button a listener
 * that hides it again. No separate window is made, so the activity's layout must hold both ids.
 */
package brivanor.system.wallpaper.view;

import android.app.Activity;
import android.view.View;

import brivanor.system.wallpaper.R;

/**
 * The promo laid over the main screen (its view j6), closed by its km.
 */
public class PromoDialog {

    public static void show(Activity activity) {
        // If the current layout has no view with this id, findViewById returns null and the next
        // line throws.
        final View promo = activity.findViewById(R.id.j6);
        promo.setVisibility(View.VISIBLE);
        // Each call sets a new listener, which replaces the previous one, so showing the promo
        // again leaves a single close handler.
        promo.findViewById(R.id.km).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promo.setVisibility(View.GONE);
            }
        });
    }
}
