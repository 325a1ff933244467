/*
 * Builds directory paths under the app's external cache and external files areas, checks whether
 * external storage is mounted, and reads the device's Android ID. The path helpers get their
 * context from TycApplication.getInstance(), while androidId uses the context passed in.
 */
package app.common;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.evvidor.box5.TycApplication;

import java.io.File;

public class StoragePaths {
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * On KITKAT and later the first entry of getExternalCacheDirs is used; earlier versions use
     * getExternalCacheDir. A non-empty folder is appended after File.separator, so folder "img"
     * gives the cache directory plus "/img" on Android, and a null or empty folder leaves the
     * directory path unchanged.
     */
    public static String externalCachePath(String folder) {
        Context app = TycApplication.getInstance();
        String subPath = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] dirs = app.getExternalCacheDirs();
            StringBuilder sb = new StringBuilder();
            sb.append(dirs[0]);
            if (!TextUtils.isEmpty(folder)) {
                subPath = File.separator + folder;
            }
            sb.append(subPath);
            return sb.toString();
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append(app.getExternalCacheDir());
        if (!TextUtils.isEmpty(folder)) {
            subPath = File.separator + folder;
        }
        sb2.append(subPath);
        return sb2.toString();
    }

    /**
     * Joins the folder the same way as externalCachePath, but always from getExternalCacheDir,
     * whatever the SDK level.
     */
    public static String cacheDirPath(String folder) {
        Context app = TycApplication.getInstance();
        String subPath = "";
        if (!TextUtils.isEmpty(folder)) {
            subPath = File.separator + folder;
        }
        return app.getExternalCacheDir() + subPath;
    }

    public static String externalFilesPath(String type) {
        return TycApplication.getInstance().getExternalFilesDir(type).getAbsolutePath();
    }

    public static String androidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
