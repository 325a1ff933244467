/*
 * Application class keeping process-wide state in public static fields that other code reads
 * directly: device ids, version and channel, screen metrics, user sign and flags. onCreate stores
 * the instance and package name, initialises the SDK manager, loads stored device info and
 * signature, then reads package metadata. initCore, called separately, reads the Android id and
 * registers the activity lifecycle callbacks and the connectivity receiver, and releaseReceivers
 * unregisters the receivers. The lifecycle callbacks count started activities to notice a start
 * after all activities have stopped.
 */
package com.evvidor.box5;

import ald.skb.receiver.LdNetStateReceiver;
import ald.skb.ui.BaseActivity;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.PrefsStore;
import app.common.StorageConfig;
import app.common.StoragePaths;
import app.location.LocationInfo;

public class TycApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance is non-null for everything that runs after it.
        instance = this;
        packageName = getPackageName();
        StorageConfig.setPackageName(packageName);
        initSdks();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void initSdks() {
        SdkManager.getInstance().init(this);

        PrefsStore.loadDeviceInfo(this);
        PrefsStore.loadSignature(this);
        initAppData();
    }

    public void initCore() {
        androidId = StoragePaths.androidId(this);
        if (TextUtils.isEmpty(androidId))
            androidId = "";

        // 计数从1开始
        startedActivityCount = 1;
        // Example: initCore sets 1, another activity starts (2), the first one stops (1), the
        // second stops (0), and firstStartPending is set again.
        registerLifecycleCallbacks();
        registerNetReceiver();
    }

    /**
     * Clears appStarted and unregisters whichever receivers are set; nulling them makes a repeat
     * call skip unregistering and lets registerNetReceiver register a new one later.
     */
    public void releaseReceivers(boolean jpush) {
        appStarted = false;
        if (netStateReceiver != null) {
            unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
        if (secondReceiver != null) {
            unregisterReceiver(secondReceiver);
            secondReceiver = null;
        }
    }

    private int startedActivityCount;
    /**
     * True until the first onActivityStarted after registration and again once the count reaches
     * 0, so onFirstActivityStarted runs once per return from a fully stopped state.
     */
    private boolean firstStartPending = true;

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                if (firstStartPending) {
                    onFirstActivityStarted(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if (startedActivityCount == 0) {
                    onLastActivityStopped(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void onFirstActivityStarted(Activity activity) {
        firstStartPending = false;
        // Only when thirdBackEnabled is set and the activity is a BaseActivity is returnFromWeixin
        // written, as whether its thirdBackFlag equals 9; otherwise it keeps its value.
        if (thirdBackEnabled) {
            if (activity instanceof BaseActivity) {
                int flag = ((BaseActivity) activity).thirdBackFlag;
                returnFromWeixin = flag == 9;
            }
        }
    }

    private void onLastActivityStopped(Activity activity) {
        firstStartPending = true;
    }

    private void loadPackageInfo() {
        ensureDefaults();
        if (TextUtils.isEmpty(serial)) {
            serial = "";
        }

        try {
            PackageManager pm = this.getPackageManager();
            String packageName = this.getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            // The version name is stored with a leading "v".
            versionName = "v" + packageInfo.versionName;
            versionCode = packageInfo.versionCode;

            ApplicationInfo appInfo = pm.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            // The channel id is the integer meta-data "channel" as text, and a missing key gives
            // "0"; a positive channelOverride replaces it, so meta-data 12 with override 7 gives
            // "7" and with override 0 gives "12". A NameNotFoundException leaves the earlier
            // values in place.
            channelId = String.valueOf(appInfo.metaData.getInt("channel"));
            if (channelOverride > 0)
                channelId = String.valueOf(channelOverride);
            appLabel = (String) pm.getApplicationLabel(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver secondReceiver;

    private BroadcastReceiver netStateReceiver;

    private void registerNetReceiver() {
        // Registers only once; a second initCore keeps the existing receiver.
        if (netStateReceiver == null) {
            netStateReceiver = new LdNetStateReceiver();
            IntentFilter filter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(netStateReceiver, filter);
        }
    }

    public static String userSign = "";
    public static String userId = "";

    private void initAppData() {
        loadPackageInfo();
        setupHook();
    }

    /**
     * Turns a null or empty imsi or imei into an empty string.
     */
    private void ensureDefaults() {
        if (TextUtils.isEmpty(imsi))
            imsi = "";
        if (TextUtils.isEmpty(imei))
            imei = "";
    }

    private void setupHook() {
    }


    /**
     * Clears only the user sign and id; device and channel fields stay.
     */
    public static void resetCache() {
        userSign = "";
        userId = "";
    }

    public static boolean splashShown;

    public static int networkState;

    public static boolean appActive = true;
    public static boolean appStarted;

    public static String avatarFileName = "avatar.jpg";
    public static String effectId = "";

    public static boolean pushPending;

    private static TycApplication instance;

    public static TycApplication getInstance() {
        return instance;
    }

    public static int deviceUid;
    public static String androidId = "";

    public static String utdid = "";

    // 当前渠道
    public static String channelId = "";

    public static String imsi = "";
    public static String imei = "";
    public static String serial = "";
    public static String versionName = "";
    public static int versionCode;

    public static String homeSpKey = "sp5Home";

    public static String packageName = "";
    public static String appLabel = "";

    public static int statusBarHeight = 0;

    /**
     * Read by ImageLoader.computeTargetSize to decide when to fix its decode size.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int densityDpi;
    public static float density;
    public static int channelUid;

    /**
     * Written in onFirstActivityStarted and cleared by WXEntryActivity.onResp.
     */
    public static boolean returnFromWeixin;

    public static boolean thirdBackEnabled;
    public static LocationInfo location;

    public static boolean netWatching;

    public static long welcomeStartTime = 0;
    public static int subVersionCode;
    public static Intent pendingIntent;
    public static String lastPayTag;
    public static int statusBarHeightDp = 0;
    public static int channelOverride;
}
