package app.common;

import android.content.Context;

/**
 * Broadcast actions (sent through LocalBroadcastManager), storage folder names and the last
 * WeChat app id.
 */
public class StorageConfig {
    public static final String ACTION_CLOSE_PAGE = "ld.action.CLOSE_PAGE";
    public static final String ACTION_WX_LOGIN = "ld.action.WX_LOGIN";
    public static final String ACTION_PAY_RESULT = "ld.action.PAY_RESULT";
    public static final String ACTION_SHARE_RESULT = "ld.action.SHARE_RESULT";
    public static final String TABBAR_DOT_ACTION = "ld.action.TABBAR_DOT";

    // Folder names, relative to the folders StoragePaths gives.
    public static final String CLIP_DIR = "clip";
    public static final String CACHE_DIR = "cache";
    public static final String IMAGE_DIR = "image";
    public static final String EXTERNAL_CACHE_DIR = "camera";

    /**
     * Must be set before rememberAppId or getAppId is called, or the prefs file name becomes
     * "null.wx".
     */
    private static String packageName;

    public static void setPackageName(String name) {
        packageName = name;
    }

    // The app id is kept in the prefs file named after the package.
    public static void rememberAppId(Context context, String appId) {
        context.getSharedPreferences(packageName + ".wx", Context.MODE_PRIVATE).edit().putString("appId", appId).commit();
    }

    public static String getAppId(Context context) {
        // "" until an id has been remembered.
        return context.getSharedPreferences(packageName + ".wx", Context.MODE_PRIVATE).getString("appId", "");
    }
}
