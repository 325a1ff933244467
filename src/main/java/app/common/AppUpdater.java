/*
 * Checks installed packages and runs the version check. checkUpdate fetches the server's version
 * JSON on a worker thread, and onVersionInfo then decides on the main thread whether to offer it.
 * showUpdateDialog starts LdOutterService with the download URL when the user agrees. Before each
 * dialog, the last reminded version code is read from the VersionRemindNum preferences and a new
 * one is recorded through PrefsStore.
 */
package app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import ald.skb.service.LdOutterService;

import com.evvidor.box5.TycApplication;

import org.json.JSONObject;

/**
 * Installed-app checks and the version check against the server.
 */
public class AppUpdater {

    public interface Callback {
        /**
         * (false, 0): the check failed; (true, 0): this is the newest version; (true, 1): a newer
         * version was found and offered.
         */
        void onCallback(boolean success, int status);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * becomes false.
     */
    public static boolean isPackageInstalled(String pkg) {
        try {
            TycApplication.getInstance().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks the server for the newest version off the main thread and answers cb (may be null) on
     * the main thread. A newer version is offered in a dialog; an automatic check (manual false)
     * doesn't offer a version that was offered before. flag is not used.
     */
    public static void checkUpdate(final boolean manual, boolean flag, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                // HttpUtils.get returns "" on any failure, and new JSONObject("") then throws,
                // which leaves info null, so the callback gets (false, 0).
                String body = HttpUtils.get(UrlBuilder.getBaseUrl() + "version/check?vncode="
                        + TycApplication.versionCode + "&channel=" + TycApplication.channelId);
                try {
                    json = new JSONObject(body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final JSONObject info = json;
                // This is posted to the main looper because onVersionInfo may build a dialog and
                // answers cb there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onVersionInfo(manual, info, cb);
                    }
                });
            }
        }).start();
    }

    private static void onVersionInfo(boolean manual, JSONObject info, Callback cb) {
        if (info == null) {
            if (cb != null) {
                cb.onCallback(false, 0);
            }
            return;
        }
        // A missing versionCode reads as 0, so with any positive installed code the result is
        // (true, 0).
        int code = info.optInt("versionCode");
        if (code <= TycApplication.versionCode) {
            if (cb != null) {
                cb.onCallback(true, 0);
            }
            return;
        }
        Context ctx = TycApplication.getInstance();
        int remind = ctx.getSharedPreferences("VersionRemindNum", Context.MODE_PRIVATE).getInt("versionCode", 0);
        Activity act = ActivityStackManager.currentActivity();
        // Example: installed 12, server 13, stored reminder 13. An automatic check shows nothing
        // and a manual one shows the dialog, and in both cases cb still receives (true, 1).
        if ((manual || remind != code) && act != null && !act.isFinishing()) {
            // The reminder is recorded before the dialog appears, so an offer the user dismisses
            // still counts on the next automatic check.
            PrefsStore.saveVersionRemind(ctx, code, System.currentTimeMillis());
            showUpdateDialog(act, info);
        }
        if (cb != null) {
            cb.onCallback(true, 1);
        }
    }

    private static void showUpdateDialog(final Activity act, final JSONObject info) {
        String name = info.optString("versionName");
        // The negative button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(act, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("发现新版本" + (TextUtils.isEmpty(name) ? "" : " " + name))
                .setMessage(info.optString("desc"))
                .setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // the same extras as BaseActivity.doMyDlsometh
                        Intent it = new Intent(act, LdOutterService.class);
                        // Of these extras, LdOutterService reads only url.
                        it.putExtra("url", info.optString("url"));
                        it.putExtra("name", TycApplication.appLabel);
                        it.putExtra("packageName", TycApplication.packageName);
                        it.putExtra("vncode", info.optInt("versionCode"));
                        act.startService(it);
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
