package brivanor.system.wallpaper.event;

/**
 * Asks for the torch to blink, as on an incoming call.
 */
public class FlashStartEvent {
}
