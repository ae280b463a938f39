package brivanor.system.wallpaper.event;

/**
 * Asks for the torch to stop blinking.
 */
public class FlashStopEvent {
}
