package core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The current network state, as TycApplication.networkState keeps it.
 */
public class LaunchStats {

    /**
     * 0 without a connection, 1 on wifi, 2 on any other network.
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts as no connection.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Mobile, ethernet or any other type gives 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
