package brivanor.system.wallpaper.util;

import brivanor.system.wallpaper.ApplicationLike;

public class AppUtils {

    public static int dp2Px(int dp) {
        return (int) (dp * ApplicationLike.getInstance().getResources().getDisplayMetrics().density + 0.5f);
    }
}
