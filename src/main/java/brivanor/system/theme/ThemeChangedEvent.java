package brivanor.system.theme;

/**
 * Posted when a new wallpaper has been set.
 */
public class ThemeChangedEvent {
}
