/*
 * Tells event-bus listeners that a theme's download has finished; ThemeDownloader posts it after
 * both success and failure.
 */
package brivanor.system.event;

/**
 * Posted when a theme's download has ended, whether its file reached the disk or not.
 */
public class ThemeDownloadedEvent {
    public final String themeId;

    public ThemeDownloadedEvent(String themeId) {
        this.themeId = themeId;
    }
}
