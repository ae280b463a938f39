/*
 * Keeps the ids of full-screen ads that have loaded. loadAd adds an id once the network fills it,
 * canShow checks for it, and showAd takes it out, so each load allows exactly one show.
 */
package brivanor.system.wallpaper.commercial;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import adnetwork.AdNetwork;

/**
 * Full-screen (interstitial) ads: loaded ahead, shown when ready.
 */
public class AdManager {
    /**
     * A single shared instance, so every screen sees the same set of loaded ids.
     */
    public static final AdManager instance = new AdManager();

    private final Set<String> loaded = new HashSet<>();

    public boolean canShow(String id) {
        return loaded.contains(id);
    }

    public void loadAd(Context context, final String id, final AdCallback callback) {
        AdNetwork.request(context, "admob", id, 0, new AdNetwork.Callback() {
            @Override
            public void onFilled() {
                // The id is recorded only on a fill; a failed load leaves canShow false.
                loaded.add(id);
            }

            @Override
            public void onFailed() {
            }
        });
    }

    public void showAd(String id, AdCallback callback) {
        // The ad network calls onAdClosed when the shown ad is closed.
        if (loaded.remove(id) && callback != null) {
            callback.onAdShow();
        }
    }
}
