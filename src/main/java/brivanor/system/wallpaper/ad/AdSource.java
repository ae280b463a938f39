/*
 * Names an ad network, the slot it serves and the unit id the network receives; the id is always
 * held as a string.
 */
package brivanor.system.wallpaper.ad;

/**
 * One ad network asked for one slot of a screen.
 */
public class AdSource {
    public final String platform;
    public final String slot;
    public final String id;

    public AdSource(String platform, String slot) {
        // With no id given, the id is an empty string.
        this(platform, slot, "");
    }

    public AdSource(String platform, String slot, String id) {
        this.platform = platform;
        this.slot = slot;
        this.id = id;
    }

    public AdSource(String platform, String slot, int id) {
        // A numeric id becomes its decimal text, so 123 becomes "123".
        this(platform, slot, String.valueOf(id));
    }
}
