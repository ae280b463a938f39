/*
 * Gives every screen an EventBus registration that is safe to call more than once, and an active
 * flag that tells whether the screen is in the foreground. Screens pass themselves as their own
 * click listener, and the default onClick ignores clicks.
 */
package brivanor.system.wallpaper.ui;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import de.greenrobot.event.EventBus;

/**
 * Base of every screen: the screen's own click handler, its EventBus registration and whether it
 * is in the foreground.
 */
public abstract class AbstractActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * True from onResume to onPause.
     */
    protected boolean active;

    protected void registerEventBus() {
        // EventBus throws when one subscriber is registered twice, hence this check; unregistering
        // is guarded the same way.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    protected void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    public void onClick(View v) {
    }
}
