/*
 * Sends the user to the system's notification-listener settings. On every resume it checks whether
 * access is now granted, and if so replaces itself with the cleaner's main screen. The check
 * therefore works both on first start and on coming back from settings.
 */
package raltara.background.wallpaper.hd.wallpaper4k.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import raltara.background.wallpaper4k.colorphone.callerscreen.R;

import brivanor.system.wallpaper.ui.AbstractActivity;
import brivanor.system.wallpaper.util.SystemUtils;

/**
 * Asks for the notification access the cleaner needs: a tap opens the system's settings for it,
 * and once it is granted the cleaner's screen opens in place of this one.
 */
public class NotifyCleanIntroActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_clean_intro);
        // The activity itself is the listener; btn_grant is the only view bound to it.
        findViewById(R.id.btn_grant).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check sits in onResume so that returning from the settings screen after granting
        // moves on at once.
        if (SystemUtils.isNotificationEnabled()) {
            startActivity(new Intent(this, NotifyCleanMainActivity.class));
            // Finishing removes this screen from the back stack, so Back from the cleaner does not
            // return here.
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // This opens the general listener list; the user must still find and enable this app
        // there.
        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }
}
