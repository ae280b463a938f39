/*
 * Derives a theme's kind flags, and the single resource id it uses, from a type and two resource
 * ids.
 */
package brivanor.system.telephone;

/**
 * One caller-screen theme: a video (raw resource given), or else a gif (type -1), falling hearts
 * or flowers (types 4 and 5) or an LED flash pattern (the other types), shown with its drawable.
 */
public class FlashConfig {
    public final int flashType;
    public final String name;
    public final boolean isVideo;
    public final boolean isGif;
    public final boolean isParticle;
    /** The video for a video theme, else the drawable. */
    public final int resId;

    public FlashConfig(int flashType, String name, int drawableRes, int rawRes) {
        this.flashType = flashType;
        this.name = name;
        // A nonzero raw resource makes the theme a video whatever flashType is, and the gif and
        // particle flags are then always false. Example: (4, name, d, 0) gives a particle theme
        // with resId d.
        isVideo = rawRes != 0;
        isGif = !isVideo && flashType == -1;
        isParticle = !isVideo && (flashType == 4 || flashType == 5);
        resId = isVideo ? rawRes : drawableRes;
    }
}
