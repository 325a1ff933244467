package app.location;

import android.os.Handler;
import android.os.Looper;

import app.common.HttpUtils;
import app.common.UrlBuilder;

import org.json.JSONObject;

/**
 * The IP location from the server.
 */
public class LocationFetcher {

    /**
     * Asks off the main thread; the answer (null on failure) goes to the listener through handler,
     * or on the main thread when handler is null.
     */
    public static void request(Handler handler, final LocationListener listener) {
        final Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationInfo li = null;
                try {
                    JSONObject json = new JSONObject(HttpUtils.get(UrlBuilder.getBaseUrl() + "iploc/location"));
                    li = new LocationInfo("ip");
                    li.setProvince(json.optString("province"));
                    li.setCity(json.optString("city"));
                    li.setCityCode(json.optString("cityCode"));
                    li.setLastTime(System.currentTimeMillis());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final LocationInfo result = li;
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceiveLocation(result);
                    }
                });
            }
        }).start();
    }
}
