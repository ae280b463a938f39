/*
 * Posted by ApplicationLike when the home key closes system dialogs.
 */
package brivanor.system.wallpaper.broadcast.event;

/**
 * The home key was pressed. keepRegistered: the receiving screen stays subscribed.
 */
public class HomeKeyEvent {
    public boolean keepRegistered;
}
