/*
 * Supplies the catalogue's call themes and CallerPreviewActivity to the shared theme list page.
 */
package brivanor.system.telephone;

import java.util.List;

import brivanor.system.theme.ThemeListFragment;
import brivanor.system.theme.ThemeManager;
import brivanor.system.theme.ThemeObject;

/**
 * The online call themes of the catalogue; a tap opens the theme's preview.
 */
public class RaltaRaMainFragment extends ThemeListFragment {

    /** Whether the page sits in the caller-screen settings rather than the main screen. */
    public boolean isCallerMainActivity() {
        // True only when hosted by CallerScreenMainActivity; a detached fragment's null activity
        // also gives false.
        return getActivity() instanceof CallerScreenMainActivity;
    }

    @Override
    protected List<ThemeObject> getThemes() {
        return ThemeManager.getCallThemes();
    }

    @Override
    protected Class<?> getPreviewClass() {
        return CallerPreviewActivity.class;
    }
}
