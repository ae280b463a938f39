package brivanor.system.wallpaper.event;

/**
 * Asks the open call-theme preview to show itself again.
 */
public class StartPreviewEvent {
}
