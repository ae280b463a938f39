/*
 * Binds one switch to the auto-change setting kept under AutoChangeReceiver.ENABLED_KEY. Turning
 * it on needs at least one downloaded image theme. When it is on, the setting is saved and
 * AutoChangeReceiver.change sets a wallpaper and arms the alarm; turning it off cancels the alarm.
 */
package brivanor.system.theme;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import brivanor.system.wallpaper.prefs.Preferences;
import brivanor.system.wallpaper.ui.AbstractActivity;

/**
 * Auto change's switch: once on, the wallpaper changes among the downloaded image themes on a
 * timer (AutoChangeReceiver) until it is turned off.
 */
public class AutoChangeActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_change);
        Switch autoChange = findViewById(R.id.switch_auto_change);
        // Shows the stored state, which is off when it was never set.
        autoChange.setChecked(Preferences.getBoolean(AutoChangeReceiver.ENABLED_KEY, false));
        autoChange.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Switch autoChange = (Switch) v;
        // isChecked already holds the new state when the click arrives. Switching on with nothing
        // to show flips the switch back and shows a warning, leaving the saved setting untouched.
        if (autoChange.isChecked() && AutoChangeReceiver.nextTheme(this) == null) {
            autoChange.setChecked(false);
            Toast.makeText(this, R.string.auto_change_none, Toast.LENGTH_SHORT).show();
            return;
        }
        Preferences.setBoolean(AutoChangeReceiver.ENABLED_KEY, autoChange.isChecked());
        if (autoChange.isChecked()) {
            AutoChangeReceiver.change(this);
        } else {
            AutoChangeReceiver.stop(this);
        }
    }
}
