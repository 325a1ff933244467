/*
 * Starts the system installer for an APK file with an ACTION_VIEW intent, passing the file as a
 * content URI from FileProvider.
 */
package core.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.evvidor.box5.TycApplication;

import java.io.File;

/**
 * Hands a downloaded APK to the system installer.
 */
public class ApkInstaller {

    public static void install(File apk) {
        Context ctx = TycApplication.getInstance();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus .fileprovider. getUriForFile throws
        // IllegalArgumentException when the file lies outside that provider's configured roots.
        intent.setDataAndType(FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk),
                "application/vnd.android.package-archive");
        // The installer gets read access to the URI. NEW_TASK is required when the context
        // starting the activity is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
