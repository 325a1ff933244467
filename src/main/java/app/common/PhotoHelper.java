/*
 * Small activity helpers. takePhoto has the camera write into a cache file shared through the
 * FileProvider, and the result comes back in onActivityResult under requestCode. The other two
 * show a short Toast and test for an http(s) URL.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;

public class PhotoHelper {
    /**
     * Starts the camera for requestCode; the photo goes to fileName in
     * StoragePaths.externalCachePath(EXTERNAL_CACHE_DIR), handed over through the FileProvider.
     */
    public static void takePhoto(Activity activity, int requestCode, String fileName) {
        File dir = new File(StoragePaths.externalCachePath(StorageConfig.EXTERNAL_CACHE_DIR));
        dir.mkdirs();
        // The authority must match a provider declared for this package, and the folder must be
        // covered by its paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                new File(dir, fileName));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // These grants let the camera app write to, and read from, the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    // http:// or https://
    public static boolean isHttpUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }
}
