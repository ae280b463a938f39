/*
 * Runs once per process, before any screen opens. It publishes itself as the shared instance that
 * Preferences, AppUtils, ResourceUtils and SystemUtils read. It also registers two receivers that
 * last as long as the process: a low-battery one that opens BatterySaveActivity, and a
 * close-system-dialogs one that turns a home-key press into a HomeKeyEvent. Configuration changes
 * become a ScreenChangedEvent on the default EventBus.
 */
package brivanor.system.wallpaper;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import brivanor.system.telephone.RaltaRaManager;
import brivanor.system.wallpaper.activity.BatterySaveActivity;
import brivanor.system.wallpaper.broadcast.event.HomeKeyEvent;
import brivanor.system.wallpaper.events.ScreenChangedEvent;
import de.greenrobot.event.EventBus;

/**
 * The application: keeps the instance every screen reaches through getInstance(), follows the
 * phone's calls for the caller screen, opens the battery-saving pop-up when the system reports a
 * low battery, and tells the screens of the home key (HomeKeyEvent) and of configuration changes
 * (ScreenChangedEvent).
 */
public class ApplicationLike extends Application {
    /**
     * This is null until onCreate runs, and the helpers that read it assume it has been set.
     */
    private static ApplicationLike instance;

    public static ApplicationLike getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the calls below and anything they start can already use getInstance.
        instance = this;
        // Called at startup; the returned instance is not kept.
        RaltaRaManager.getInstance();
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent popUp = new Intent(context, BatterySaveActivity.class);
                // A receiver's context is not an activity, so starting a screen from here needs a
                // new task.
                popUp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(popUp);
            }
        }, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The same broadcast arrives for other reasons, such as recent apps; only the
                // homekey reason is posted.
                if ("homekey".equals(intent.getStringExtra("reason"))) {
                    EventBus.getDefault().post(new HomeKeyEvent());
                }
            }
        }, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Subscribers receive this on the thread that delivers the change, which is the main
        // thread.
        EventBus.getDefault().post(new ScreenChangedEvent());
    }
}
