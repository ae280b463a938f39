/*
 * Streams a theme from the server into a ".part" file beside its final path, renames it into place
 * and reports to the bound listener. PROGRESS is shared with ThemeManager, which reads it to tell
 * whether a theme is downloading and how far along it is. An id is present from the start of
 * execute until the download ends either way. bind must be called before execute, because both
 * outcomes call the listener.
 */
package brivanor.system.theme;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import brivanor.system.event.DownloadProgressEvent;
import brivanor.system.event.ThemeDownloadedEvent;
import de.greenrobot.event.EventBus;

/**
 * Downloads a theme's file from the theme server into the app's files, on the calling thread,
 * posting DownloadProgressEvent as it goes and ThemeDownloadedEvent when it ends.
 */
public class ThemeDownloader {
    /** Percent done of each theme being downloaded. */
    static final Map<String, Integer> PROGRESS = new ConcurrentHashMap<>();

    private final Context context;
    private DownloadListener listener;

    public interface DownloadListener {
        void onDownload(File file);

        void onDownloadFailed();
    }

    public ThemeDownloader(Context context) {
        this.context = context;
    }

    public ThemeDownloader bind(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public void execute(int type, String url, String id) {
        File file = ThemeManager.getThemeFile(url, context);
        // Writing to a separate file means a failed download never leaves partial data at the path
        // isThemeDownload checks.
        File part = new File(file.getPath() + ".part");
        PROGRESS.put(id, 0);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ThemeManager.getServerUrl(url)).openConnection();
            // Any status other than 200 is treated as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("theme server: " + connection.getResponseCode() + " for " + url);
            }
            // -1 when the server sends no length, which keeps every reported percent at 0.
            long length = connection.getContentLength();
            // Creates the themes folder on first use; the result is ignored, and a failure shows
            // when the output stream opens.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Computed in long, so done*100 cannot overflow int. Example: 5,000,000 of
                    // 20,000,000 bytes gives 25. An event is posted only when the whole-number
                    // percent changes, so there are at most about 100 per download.
                    int percent = length > 0 ? (int) (done * 100 / length) : 0;
                    if (percent != PROGRESS.get(id)) {
                        PROGRESS.put(id, percent);
                        EventBus.getDefault().post(new DownloadProgressEvent(id, percent));
                    }
                }
            }
            if (!part.renameTo(file)) {
                throw new IOException("can't keep " + file);
            }
            // The id leaves PROGRESS before the listener runs, so isThemeDownloading is already
            // false inside the callback.
            PROGRESS.remove(id);
            listener.onDownload(file);
        } catch (IOException e) {
            // Removes whatever partial data was written; the final file is never touched on
            // failure.
            part.delete();
            PROGRESS.remove(id);
            listener.onDownloadFailed();
        }
        // Posted after either outcome, once the listener has returned.
        EventBus.getDefault().post(new ThemeDownloadedEvent(id));
    }
}
