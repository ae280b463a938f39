package brivanor.system.wallpaper.event;

/**
 * The caller screen was set from a call-theme preview, which has closed.
 */
public class PreviewClosedEvent {
}
