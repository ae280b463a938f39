package com.google.android.gms.ads.reward;

import android.content.Context;

/**
 * Stand-in for the ad network's rewarded video ad: no ad network exists here, and nothing creates
 * one; these are the calls a screen makes on it.
 */
public interface RewardedVideoAd {
    /**
     * Only these three lifecycle calls exist here, unlike the real interface, which also loads,
     * shows and reports on ads.
     */
    void resume(Context context);

    void pause(Context context);

    void destroy(Context context);
}
