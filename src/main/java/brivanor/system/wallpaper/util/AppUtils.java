/*
 * Reads display metrics through the application instance, and reads the active network's state
 * through the given context.
 */
package brivanor.system.wallpaper.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import brivanor.system.wallpaper.ApplicationLike;

public class AppUtils {

    public static int dp2Px(int dp) {
        // Adding 0.5 before truncating rounds the result: 3 dp at density 1.5 is 4.5, which gives
        // 5 px.
        return (int) (dp * ApplicationLike.getInstance().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both give false.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static int getScreenWidth() {
        return ApplicationLike.getInstance().getResources().getDisplayMetrics().widthPixels;
    }
}
