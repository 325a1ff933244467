/*
 * Sends one background request with the device fields and stores the uids the server returns.
 * Nothing waits for it and the caller gets no result.
 */
package app.common;

import com.evvidor.box5.TycApplication;

import org.json.JSONObject;

/**
 * Reports the device to the server, which answers with the device and channel uids.
 */
public class DeviceStats {

    public static void reportDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = HttpUtils.get(UrlBuilder.getBaseUrl() + "device/report?" + DeviceQuery.buildDeviceParams());
                try {
                    JSONObject json = new JSONObject(body);
                    int devuid = json.optInt("devuid");
                    int chluid = json.optInt("chluid");
                    // optInt gives 0 for a missing or non-numeric field, so a partial answer
                    // stores nothing.
                    if (devuid > 0 && chluid > 0) {
                        PrefsStore.saveDeviceUid(TycApplication.getInstance(), devuid, chluid);
                    }
                } catch (Exception e) {
                    // An empty body from a failed request makes JSONObject throw, and it ends
                    // here.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
