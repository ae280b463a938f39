/*
 * A settings page fragment whose rows each open another screen. onFragmentCreated registers six
 * view ids through bindClickEventListener, and onClick then routes each handled id to an activity.
 * onFragmentResume reapplies the status bar styling each time the page is resumed.
 */
package raltara.background.wallpaper.hd.wallpaper4k.activity;

import android.content.Intent;
import android.view.View;

import raltara.background.wallpaper4k.colorphone.callerscreen.R;

import brivanor.system.theme.AutoChangeActivity;
import brivanor.system.theme.DownloadedThemeActivity;
import brivanor.system.theme.UploadMaterialActivity;
import brivanor.system.wallpaper.util.SystemUtils;
import brivanor.system.wallpaper.viewpage.AbstractFragment;

public class SettingMainFragment extends AbstractFragment {

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Runs on every resume, not just on creation, so the host window's status bar matches this
        // page whenever it is shown again.
        SystemUtils.setStatusBar(getActivity().getWindow(), findLocalViewById(R.id.qq));
    }

    @Override
    protected void onFragmentCreated() {
        bindClickListeners();
    }

    private void bindClickListeners() {
        bindClickEventListener(R.id.jm);
        bindClickEventListener(R.id.ia);
        bindClickEventListener(R.id.jk);
        bindClickEventListener(R.id.j0);
        bindClickEventListener(R.id.kn);
        bindClickEventListener(R.id.jw);
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; the switch only adds navigation.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.jm:
                startActivity(new Intent(getActivity(), TransparentPhoneActivity.class));
                break;
            case R.id.ia:
                startActivity(new Intent(getActivity(), AutoChangeActivity.class));
                break;
            case R.id.j0:
                startActivity(new Intent(getActivity(), DownloadedThemeActivity.class));
                break;
            case R.id.kn:
                startActivity(new Intent(getActivity(), UploadMaterialActivity.class));
                break;
            // The notification cleaning entry opens the main cleaning screen when notification
            // access is already enabled, and the intro screen otherwise.
            case R.id.jk:
                try {
                    if (SystemUtils.isNotificationEnabled()) {
                        startActivity(new Intent(getActivity(), NotifyCleanMainActivity.class));
                    } else {
                        startActivity(new Intent(getActivity(), NotifyCleanIntroActivity.class));
                    }
                } catch (Throwable ignore) {
                    startActivity(new Intent(getActivity(), NotifyCleanIntroActivity.class));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getContentViewId() {
        // Supplies the layout id for this fragment's content.
        return R.layout.d3;
    }
}
