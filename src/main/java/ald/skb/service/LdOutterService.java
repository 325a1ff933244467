/*
 * Downloads the URL from a started intent on a new worker thread, then returns to the main thread
 * to pass an APK to PermissionActivity and stop the service for that start. Each start runs its
 * own download, and the service keeps no state between starts.
 */
package ald.skb.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import ald.skb.ui.PermissionActivity;

import app.common.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the file an intent's "url" names (extras as BaseActivity.doMyDlsometh puts them)
 * into the app's external cache folder. A downloaded APK goes to PermissionActivity, which
 * installs it.
 */
public class LdOutterService extends Service {

    /**
     * Returning null refuses binding, so the service works only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String url = intent == null ? null : intent.getStringExtra("url");
        // A missing or empty url ends this start at once, and START_NOT_STICKY keeps the system
        // from recreating the service for it.
        if (TextUtils.isEmpty(url)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = download(url);
                // The activity start and stopSelf run on the main thread after the download ends,
                // whether it succeeded or failed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (file != null && file.getName().toLowerCase().endsWith(".apk")) {
                            Intent it = new Intent(LdOutterService.this, PermissionActivity.class);
                            it.putExtra("apkFilePath", file.getAbsolutePath());
                            // This flag is needed because the activity is started from a service
                            // context rather than an activity.
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(it);
                        }
                        // stopSelf(startId) stops the service only if no later start has arrived,
                        // so an earlier download finishing does not cut off a later one.
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * The downloaded file, named after the url's last path segment, or null on failure.
     */
    private File download(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        File file = null;
        HttpURLConnection conn = null;
        try {
            // A second download with the same last segment overwrites the first file.
            file = new File(StoragePaths.externalCachePath(null),
                    TextUtils.isEmpty(name) ? "download" : name);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // A non-200 status returns before the file is opened, so nothing is written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written file is removed, so a failed download leaves no truncated APK
            // behind.
            if (file != null) {
                file.delete();
            }
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
