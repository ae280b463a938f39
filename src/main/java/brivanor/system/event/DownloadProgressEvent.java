/*
 * Carries one theme's download percentage from ThemeDownloader to listeners on the event bus; both
 * fields are fixed at construction.
 */
package brivanor.system.event;

/**
 * Posted while a theme downloads: its id and how far it is, in percent.
 */
public class DownloadProgressEvent {
    public final String themeId;
    public final int progress;

    public DownloadProgressEvent(String themeId, int progress) {
        this.themeId = themeId;
        this.progress = progress;
    }
}
