package brivanor.system.wallpaper.util;

import brivanor.system.wallpaper.ApplicationLike;

public class ResourceUtils {

    public static String getString(int resId) {
        return ApplicationLike.getInstance().getString(resId);
    }
}
