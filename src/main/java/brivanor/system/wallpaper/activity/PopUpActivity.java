/*
 * Base for screens drawn over the current one: once any layout is set, its dzview, if present,
 * gets the activity's onClick.
 */
package brivanor.system.wallpaper.activity;

import android.view.View;

import brivanor.system.wallpaper.R;
import brivanor.system.wallpaper.ui.AbstractActivity;

/**
 * A screen laid over whatever is open. Its dzview, where the layout has one, goes to onClick.
 */
public abstract class PopUpActivity extends AbstractActivity {

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // onContentChanged runs after every setContentView, so subclasses only set their layout; a
        // layout without a dzview is left alone.
        View dzView = findViewById(R.id.dzview);
        if (dzView != null) {
            dzView.setOnClickListener(this);
        }
    }
}
