package brivanor.system.wallpaper;

import brivanor.system.wallpaper.ui.AbstractActivity;

/**
 * Base of the app's main screen.
 */
public abstract class GeneralMainActivity extends AbstractActivity {
}
