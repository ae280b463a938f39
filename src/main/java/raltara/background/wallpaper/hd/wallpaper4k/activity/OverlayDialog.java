/*
 * Dialog with two buttons. Both dismiss the dialog first and then report to the caller's callback.
 * Close only reports. The settings button reports and then opens the system page where this
 * package's overlay permission is granted. A callback must be set before any button is tapped.
 */
package raltara.background.wallpaper.hd.wallpaper4k.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import raltara.background.wallpaper4k.colorphone.callerscreen.R;

/**
 * Explains the permission to show over other apps, which the caller screen needs, and opens its
 * settings.
 */
public class OverlayDialog extends Dialog implements View.OnClickListener {
    /**
     * Null until setDialogCallback is called. A tap on either button before that throws a
     * NullPointerException.
     */
    private DialogCallback callback;

    public interface DialogCallback {
        void onClose();

        void onClick();
    }

    public OverlayDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_overlay);
        findViewById(R.id.btn_overlay_settings).setOnClickListener(this);
        findViewById(R.id.btn_overlay_close).setOnClickListener(this);
    }

    public void setDialogCallback(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed on both paths, before any callback runs.
        dismiss();
        if (v.getId() == R.id.btn_overlay_close) {
            // The close path returns here, so the settings page is not opened.
            callback.onClose();
            return;
        }
        callback.onClick();
        // The package: URI opens this app's own entry. NEW_TASK is added because the dialog's
        // context need not be an Activity, and starting an activity from a non-Activity context
        // requires that flag.
        getContext().startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
