/*
 * Called by AdManager.showAd when a loaded full-screen ad is shown.
 */
package brivanor.system.wallpaper.commercial;

public interface AdCallback {
    void onAdClosed();

    void onAdShow();
}
