/*
 * Lets the user set TransparentScreenWallpaperService as the live wallpaper, gated on the camera
 * permission. A button click opens the system live wallpaper chooser with that service
 * preselected, or first requests the camera permission when it is denied. A granted result opens
 * the chooser, and any other result shows a toast. When the chooser returns RESULT_OK, a result
 * screen opens, a ThemeChangedEvent is posted and this screen closes.
 */
package raltara.background.wallpaper.hd.wallpaper4k.activity;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.widget.Toast;

import raltara.background.wallpaper.hd.wallpaper4k.service.TransparentScreenWallpaperService;
import raltara.background.wallpaper4k.colorphone.callerscreen.R;

import brivanor.system.theme.ThemeChangedEvent;
import brivanor.system.theme.ThemeRequests;
import brivanor.system.wallpaper.util.SystemUtils;
import brivanor.system.wallpaper.ui.AbstractActivity;

import de.greenrobot.event.EventBus;

public class TransparentPhoneActivity extends AbstractActivity {

    /**
     * Sent with the permission request and matched in onRequestPermissionsResult, so both places
     * must use this constant.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 16974613;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ab);

        setupCameraPermission();
    }

    private void setupCameraPermission() {
        SystemUtils.setStatusBar(getWindow(), findViewById(R.id.qq));

        findViewById(R.id.sm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only PERMISSION_DENIED triggers a permission request. Any other value opens the
                // picker directly.
                if (PermissionChecker.checkSelfPermission(TransparentPhoneActivity.this, Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_DENIED) {
                    // Only PERMISSION_DENIED stops the picker from opening here.
                    launchLiveWallpaperPicker();
                    return;
                }
                String[] permissions = new String[]{Manifest.permission.CAMERA};
                // Below API 23 no request is made, so a denied check leaves the click with no
                // effect. Any throwable from the request is swallowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        requestPermissions(permissions, CAMERA_PERMISSION_REQUEST);
                    } catch (Throwable e) {
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the live wallpaper chooser acts; cancelling leaves this
        // screen open so the user can try again.
        if (requestCode == ThemeRequests.LIVE_WALLPAPER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Intent resultIntent = new Intent(this, SystemUtils.getActivityClazz("RST"));
                // The result screen is told the outcome through RESULT_PARAM = 101.
                resultIntent.putExtra("RESULT_PARAM", 101);
                startActivity(resultIntent);

                EventBus.getDefault().post(new ThemeChangedEvent());

                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every check must hold: the same request code, CAMERA as the first permission and a
        // granted first result. Empty arrays, as from an interrupted request, fall through to the
        // toast.
        if (requestCode == CAMERA_PERMISSION_REQUEST && permissions != null && permissions.length > 0
                && Manifest.permission.CAMERA.equals(permissions[0])
                && grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchLiveWallpaperPicker();
            return;
        }
        Toast.makeText(this, R.string.as, Toast.LENGTH_SHORT).show();
    }

    private void launchLiveWallpaperPicker() {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        // The component extra makes the chooser open on this app's service instead of the full
        // list.
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, TransparentScreenWallpaperService.class));
        startActivityForResult(intent, ThemeRequests.LIVE_WALLPAPER_REQUEST);
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes this screen first, then the main activity is brought up.
        super.onBackPressed();
        SystemUtils.backToMainAtivity(this);
    }
}
