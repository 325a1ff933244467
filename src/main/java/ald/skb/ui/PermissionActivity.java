/*
 * Takes an APK file path from the launching intent, makes sure the app may install packages, then
 * hands the file to ApkInstaller and closes. onCreate registers the activity with
 * ActivityStackManager and calls checkPermissionGranted. On API 26 and up,
 * canRequestPackageInstalls decides whether installs are allowed; below that they always count as
 * allowed. A denial shows a dialog that leads to the system unknown-sources screen, and
 * onActivityResult checks again when the user returns. The success and cancel paths both end in
 * the overridden finish(), which also unregisters the activity.
 */
package ald.skb.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.evvidor.box5.TycApplication;

import java.io.File;

import app.common.ActivityStackManager;
import core.util.ApkInstaller;

public class PermissionActivity extends Activity {

    /**
     * Serves as the runtime permission request code and as the key for choosing the permission
     * list and the dialog message.
     */
    public static final int installRequestCode = 353;
    /**
     * A separate code for returning from the settings screen, so onActivityResult can tell that
     * return apart and ignore other results.
     */
    public static final int installRequestCodeSet = 354;
    /**
     * Read from the "apkFilePath" extra; when it is empty there is nothing to install, and
     * onCreate finishes at once.
     */
    private String apkFilePath;

    /**
     * Only installRequestCode maps to a permission list, so any other code gets null and the
     * activity just closes. Only the first permission in the list is checked.
     */
    private void checkPermissionGranted(int requestCode) {
        String[] permissions = getPermissionsByRequestCode(requestCode);
        if (permissions != null && permissions.length > 0) {
            if (isGranted(permissions[0])) {
                onSucceed(requestCode);
            }
            else {
                requestPermissionFunc(permissions, requestCode);
            }
        }
        else {
            onCanceled();
        }
    }

    /**
     * Any code other than installRequestCode yields an empty string, which makes onFailed close
     * the activity instead of showing a dialog.
     */
    private String getMessageByRequestCode(int requestCode) {
        String result = "";
        switch (requestCode) {
            case installRequestCode:
                result = "升级新版本安装应用需要打开“未知来源权限”，请去“设置”中开启权限";
                break;
        }
        return result;
    }

    private String[] getPermissionsByRequestCode(int requestCode) {
        String[] result = null;
        switch (requestCode) {
            case installRequestCode:
                result = new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES};
                break;
        }
        return result;
    }

    /**
     * A null or empty array counts as a denial; Android delivers an empty array when the request
     * is interrupted.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }

        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    /**
     * For the install code it asks PackageManager directly. Other codes fall back to the string
     * overload through their permission list, and codes with no list give false.
     */
    private boolean isGranted(int requestCode) {
        if (requestCode == installRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager pm = getPackageManager();
                return pm.canRequestPackageInstalls();
            } else {
                return true;
            }
        }

        String[] permissions = getPermissionsByRequestCode(requestCode);
        if (permissions != null && permissions.length > 0) {
            return isGranted(permissions[0]);
        }

        return false;
    }

    /**
     * Install permission is not a normal runtime permission, so it is read from PackageManager
     * rather than checkSelfPermission. Below API 23 every permission is granted at install time,
     * hence true.
     */
    private boolean isGranted(String permission) {
        if (permission.equals(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager pm = getPackageManager();
                return pm.canRequestPackageInstalls();
            } else {
                return true;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        else {
            return true;
        }
    }

    private void onCanceled() {
        finish();
    }

    /**
     * Shows a dialog that cannot be cancelled. "Open" sends the user to settings with
     * installRequestCodeSet, so the return is checked again in onActivityResult. "Cancel" closes
     * the activity.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void onFailed(int requestCode) {
        String message = getMessageByRequestCode(requestCode);
        if (TextUtils.isEmpty(message)) {
            onCanceled();
        }
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            final AlertDialog alertDialog = builder.setTitle("温馨提示").setMessage(message)
                    .setCancelable(false).setPositiveButton("开启", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openSetting(installRequestCodeSet);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onCanceled();
                        }
                    }).show();

            // The dialog is not cancelable, so back would otherwise do nothing. This listener
            // consumes every key and, on back release, dismisses the dialog and closes the
            // activity.
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        alertDialog.dismiss();
                        onCanceled();
                    }
                    return true;
                }
            });
        }
    }

    private void onSucceed(int requestCode) {

        // Any exception from the installer is swallowed, and the activity finishes either way.
        if(!TextUtils.isEmpty(apkFilePath)){
            try {
                ApkInstaller.install(new File(apkFilePath));
            } catch (Exception e) {
            }
        }

        finish();
    }

    private void openSetting(int requestCode) {
        // The package URI opens the unknown-sources toggle for this app only, using
        // TycApplication.packageName.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + TycApplication.packageName));
        startActivityForResult(intent, requestCode);
    }

    /**
     * requestPermissions exists only from API 23.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionFunc(String[] permissions, int requestCode) {

        if (permissions != null && permissions.length > 0) {
            requestPermissions(permissions, requestCode);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Balances the addActivity call in onCreate, so every finish path leaves the stack manager
        // consistent.
        ActivityStackManager.getInstance().removeActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // The user may or may not have flipped the toggle, so the state is read fresh. Failing
        // again shows the dialog again, which repeats until the permission is granted or the user
        // cancels.
        if (requestCode == installRequestCodeSet) {
            if (isGranted(installRequestCode)) {
                onSucceed(installRequestCode);
            }
            else {
                onFailed(installRequestCode);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            apkFilePath = intent.getStringExtra("apkFilePath");
        }

        // Registered before the empty-path check, so the immediate finish() below still has a
        // matching entry to remove.
        ActivityStackManager.getInstance().addActivity(this);
        if(TextUtils.isEmpty(apkFilePath)){
            finish();
        }
        else{
            checkPermissionGranted(installRequestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == installRequestCode) {
            if (!hasAllPermissionsGranted(grantResults)) {
                onFailed(requestCode);
            }
            else {
                onSucceed(requestCode);
            }
        }
    }
}
