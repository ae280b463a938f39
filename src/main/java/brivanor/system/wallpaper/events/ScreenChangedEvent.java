package brivanor.system.wallpaper.events;

/**
 * The screen's configuration (size, orientation) changed.
 */
public class ScreenChangedEvent {
}
