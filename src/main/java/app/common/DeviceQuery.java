package app.common;

import android.net.Uri;
import android.os.Build;

import com.evvidor.box5.TycApplication;

/**
 * The device fields for server URLs, under the keys MainActivity's getAppInfo uses.
 */
public class DeviceQuery {

    /**
     * "&key=value..." with URL-encoded values.
     */
    public static String buildDeviceParams() {
        return "&androidID=" + Uri.encode(TycApplication.channelCode)
                + "&imei=" + Uri.encode(TycApplication.androidId)
                + "&imsi=" + Uri.encode(TycApplication.imei)
                + "&serial=" + Uri.encode(TycApplication.osVersion)
                + "&product=" + Uri.encode(Build.PRODUCT)
                + "&model=" + Uri.encode(Build.MODEL)
                + "&device=" + Uri.encode(Build.DEVICE)
                + "&manufacturer=" + Uri.encode(Build.MANUFACTURER)
                + "&devuid=" + TycApplication.netType
                + "&chluid=" + TycApplication.screenDensity;
    }
}
