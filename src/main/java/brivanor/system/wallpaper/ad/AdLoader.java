/*
 * Tries a screen's ad sources in list order. startLoading asks the first source; each failure is
 * reported to the listener and moves on to the next source, and the first fill stops the chain.
 * The listener supplies the layout to fill and is linked back to its loader, which isLastPlatForm
 * reads. The option setters other than setAds and setRandomHit change nothing.
 */
package brivanor.system.wallpaper.ad;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import adnetwork.AdNetwork;

/**
 * Fills a screen's native or banner ad: asks its sources one after another, in the order given,
 * until one fills, and tells the listener how each went.
 */
public class AdLoader {
    private final View rootView;
    private final AdListener listener;
    /**
     * Empty until setAds is called. The field is read at every step, so replacing the list
     * mid-chain changes what later steps see.
     */
    private List<AdSource> ads = new ArrayList<>();
    /**
     * True by default, so loading runs unless a screen sets it to false.
     */
    private boolean randomHit = true;

    public AdLoader(View rootView, AdListener listener) {
        this.rootView = rootView;
        this.listener = listener;
        // Links the listener back to this loader for isLastPlatForm. A listener handed to a second
        // loader points to that loader afterwards.
        listener.loader = this;
    }

    public void setAds(List<AdSource> ads) {
        this.ads = ads;
    }

    // The banner, click and icon options shape a filled ad; the networks here fill none.
    public void setBanner(boolean banner) {
    }

    public void setAutoRefreshOnClick(boolean autoRefreshOnClick) {
    }

    /**
     * False: the screen's rate missed, so nothing is loaded.
     */
    public void setRandomHit(boolean randomHit) {
        this.randomHit = randomHit;
    }

    public void setIconCircle() {
    }

    public void setDelayClickRate(int delayClickRate) {
    }

    public void startLoading() {
        if (randomHit) {
            // Starts the chain at the first source.
            load(0);
        }
    }

    private void load(final int index) {
        // Past the last source, or with no sources at all, the chain ends with no fill and no
        // further call to the listener.
        if (index >= ads.size()) {
            return;
        }
        final AdSource source = ads.get(index);
        // admob sources get the listener's admob layout, which by default is the same as the
        // general one.
        int layout = "admob".equals(source.platform) ? listener.getAdmobLayoutResId() : listener.getLayoutResId();
        AdNetwork.request(rootView.getContext(), source.platform, source.id, layout, new AdNetwork.Callback() {
            @Override
            public void onFilled() {
                listener.onAdLoaded(source.platform);
            }

            @Override
            public void onFailed() {
                listener.onAdLoadFailed(source.platform);
                // The failure is reported before the next source is asked. With sources A, B and
                // C, if A fails then B is tried, and if B fills, C is never asked.
                load(index + 1);
            }
        });
    }

    /**
     * What a screen says about its ad: the layouts and size to fill, and what to do when it loads,
     * fails or is clicked.
     */
    public static class AdListener {
        /**
         * Set by the AdLoader constructor, and null before that.
         */
        AdLoader loader;

        public int getLayoutResId() {
            return 0;
        }

        public int getAdmobLayoutResId() {
            return getLayoutResId();
        }

        public int getNativeHeight() {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        public int getWidthMargin() {
            return 0;
        }

        public void onAdLoaded(String platform) {
        }

        public void onAdLoadFailed(String platform) {
        }

        public void onAdClick(String platform) {
        }

        /**
         * True for the platform of the loader's last source.
         */
        public boolean isLastPlatForm(String platform) {
            List<AdSource> ads = loader.ads;
            // False for an empty list. The comparison uses equals, so the platform name must match
            // exactly.
            return !ads.isEmpty() && ads.get(ads.size() - 1).platform.equals(platform);
        }
    }
}
