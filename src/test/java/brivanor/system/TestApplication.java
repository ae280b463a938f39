/*
 * Application used for each test. Before the normal startup it sets three static singleton fields
 * to null by reflection, so that super.onCreate builds fresh instances instead of reusing ones
 * left over from an earlier test.
 */
package brivanor.system;

import java.lang.reflect.Field;

import brivanor.system.wallpaper.ApplicationLike;

/**
 * The app as each test starts it. Robolectric makes a new application for each test but keeps the
 * app's static singletons: the event bus, the call manager and the caller screen are dropped
 * first, so this application makes its own, as a freshly started app does.
 */
public class TestApplication extends ApplicationLike {

    @Override
    public void onCreate() {
        try {
            // Each entry is a fully qualified class name and a static field name joined by a dot.
            for (String singleton : new String[]{"de.greenrobot.event.EventBus.defaultInstance",
                    "brivanor.system.telephone.RaltaRaManager.instance",
                    "brivanor.system.telephone.CallerScreenHelper.instance"}) {
                // The split is at the last dot. For example,
                // "de.greenrobot.event.EventBus.defaultInstance" gives the class
                // de.greenrobot.event.EventBus and the field defaultInstance.
                int dot = singleton.lastIndexOf('.');
                Field field = Class.forName(singleton.substring(0, dot)).getDeclaredField(singleton.substring(dot + 1));
                // Needed because the fields need not be public.
                field.setAccessible(true);
                // The null target is used because the fields are static.
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing class or field stops every test's application from starting,
            // rather than being skipped silently.
            throw new IllegalStateException(e);
        }
        // Runs last, after the clearing, so the startup code creates new singletons.
        super.onCreate();
    }
}
