package brivanor.system.wallpaper.events;

/**
 * Addressed to the main screen.
 */
public class ThemeMainEvent {
}
