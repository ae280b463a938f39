package brivanor.system.wallpaper.event;

/**
 * A call-theme preview has closed.
 */
public class DestroyEvent {
}
