package adnetwork;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the ad networks (admob, facebook, dap, mopub): no ad network exists here, so every
 * request is logged and answered, on the main thread as a network would, with no fill.
 */
public class AdNetwork {

    public interface Callback {
        void onFilled();

        void onFailed();
    }

    public static void request(Context context, String platform, String id, int layoutResId, final Callback callback) {
        Log.i("AdNetwork", "request " + platform + " " + id);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed();
            }
        });
    }
}
