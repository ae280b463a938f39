/*
 * Checks two pieces of the ad layer under Robolectric. An AdLoader given a list of AdSource
 * entries must report every failed platform to its listener in list order, with isLastPlatForm
 * true only for the final one. AdConfig must return a value stored through Preferences in place of
 * the default the caller passes.
 */
package brivanor.system.wallpaper.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brivanor.system.wallpaper.commercial.AdConfig;
import brivanor.system.wallpaper.prefs.Preferences;

@RunWith(RobolectricTestRunner.class)
public class AdLayerTest {

    @Test
    public void theLoaderReportsEachFailureInOrderAndKnowsItsLastPlatform() {
        final List<String> failed = new ArrayList<>();
        AdLoader loader = new AdLoader(new View(RuntimeEnvironment.getApplication()), new AdLoader.AdListener() {
            @Override
            public void onAdLoadFailed(String platform) {
                // Tagging the flagged platform with " last" lets one list assertion check both the
                // order of the reports and which one isLastPlatForm picked.
                failed.add(platform + (isLastPlatForm(platform) ? " last" : ""));
            }
        });
        List<AdSource> ads = new ArrayList<>();
        ads.add(new AdSource("facebook", "SLOT", "placement"));
        ads.add(new AdSource("admob", "SLOT", "unit"));
        ads.add(new AdSource("mopub", ""));
        loader.setAds(ads);
        loader.startLoading();
        // Callbacks posted to the main looper run only when it is idled, so the list is read after
        // this.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("facebook", "admob", "mopub last"), failed);
    }

    @Test
    public void aStoredServerValueWinsOverTheCallersDefault() {
        assertEquals(50, AdConfig.getServerConfig("bat93131", 50));
        assertTrue(AdConfig.getServerConfig("m_ext_itt", true));
        assertFalse(AdConfig.getFacebookEnabled("ASAV", false));
        Preferences.setLong("bat93131", 7);
        Preferences.setBoolean("m_ext_itt", false);
        Preferences.setBoolean("facebook_ASAV", true);
        assertEquals(7, AdConfig.getServerConfig("bat93131", 50));
        assertFalse(AdConfig.getServerConfig("m_ext_itt", true));
        assertTrue(AdConfig.getFacebookEnabled("ASAV", false));
    }
}
