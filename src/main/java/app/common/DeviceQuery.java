/*
 * Builds the query fragment of device fields that DeviceStats appends to its report URL, reading
 * TycApplication's static fields and Build constants at call time.
 */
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
        // The fragment starts with "&", so after "device/report?" the URL reads "?&androidID=...".
        // devuid and chluid go in without Uri.encode.
        return "&androidID=" + Uri.encode(TycApplication.androidId)
                + "&imei=" + Uri.encode(TycApplication.imei)
                + "&imsi=" + Uri.encode(TycApplication.imsi)
                + "&serial=" + Uri.encode(TycApplication.serial)
                + "&product=" + Uri.encode(Build.PRODUCT)
                + "&model=" + Uri.encode(Build.MODEL)
                + "&device=" + Uri.encode(Build.DEVICE)
                + "&manufacturer=" + Uri.encode(Build.MANUFACTURER)
                + "&devuid=" + TycApplication.deviceUid
                + "&chluid=" + TycApplication.channelUid;
    }
}
