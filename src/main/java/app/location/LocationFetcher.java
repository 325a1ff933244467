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
        // A null handler means the answer is posted to the main thread. The calling thread does
        // not matter.
        final Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationInfo location = null;
                try {
                    // Any failure, network or JSON, leaves location null. Fields missing from the
                    // JSON become "" through optString, not null.
                    JSONObject json = new JSONObject(HttpUtils.get(UrlBuilder.getBaseUrl() + "iploc/location"));
                    location = new LocationInfo("ip");
                    location.setProvince(json.optString("province"));
                    location.setCity(json.optString("city"));
                    location.setCityCode(json.optString("cityCode"));
                    // The time stamp is the device clock when the answer arrived.
                    location.setLastTime(System.currentTimeMillis());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The anonymous Runnable needs a final copy of the result.
                final LocationInfo result = location;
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
