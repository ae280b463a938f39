/*
 * Keeps the switch in step with NotifyCleanService.ENABLED_KEY. The switch starts from the stored
 * value, defaulting to on just as the service's own check does. Each click writes the new state
 * back, so the next notification the service sees follows it.
 */
package raltara.background.wallpaper.hd.wallpaper4k.activity;

import android.view.View;
import android.widget.Switch;

import raltara.background.wallpaper.hd.wallpaper4k.service.NotifyCleanService;
import raltara.background.wallpaper4k.colorphone.callerscreen.R;

import brivanor.system.wallpaper.prefs.Preferences;
import brivanor.system.wallpaper.viewpage.AbstractFragment;

/**
 * The cleaner's settings page: its on/off switch.
 */
public class NCleanSettingFragment extends AbstractFragment {

    @Override
    public int getContentViewId() {
        return R.layout.fragment_nclean_setting;
    }

    @Override
    protected void onFragmentCreated() {
        ((Switch) findLocalViewById(R.id.switch_clean)).setChecked(Preferences.getBoolean(NotifyCleanService.ENABLED_KEY, true));
        // The switch is the only bound view, so in onClick the view is always this Switch.
        bindClickEventListener(R.id.switch_clean);
    }

    @Override
    public void onClick(View v) {
        // A Switch has already toggled when its click listener runs, so isChecked gives the new
        // state.
        Preferences.setBoolean(NotifyCleanService.ENABLED_KEY, ((Switch) v).isChecked());
    }
}
