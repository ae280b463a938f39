/*
 * Shows which switch to turn on in the overlay settings. A tap on its dzview closes it, because
 * PopUpActivity routes that view to onClick.
 */
package brivanor.system.wallpaper.activity;

import android.os.Bundle;
import android.view.View;

import brivanor.system.wallpaper.R;

/**
 * Laid over the system's overlay settings: tells which switch to turn on. A tap closes it.
 */
public class PermissionIntroActivity extends PopUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_permission_intro);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
