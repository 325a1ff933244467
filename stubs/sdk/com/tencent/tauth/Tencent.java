// Stand-in for the QQ SDK's Tencent (not the real SDK): a share is handed to the QQ app
// (package com.tencent.mobileqq) as an ACTION_SEND intent carrying the share's params, the app
// id and "share_to" (qq, qzone or publish), started for request 10103; QQ's answer comes back
// through onActivityResultData: RESULT_CANCELED -> onCancel, no data -> onError, else onComplete.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {
    private static final String QQ = "com.tencent.mobileqq";
    private static final int REQUEST_SHARE = 10103;
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /**
     * Context and authority are ignored here, unlike the QQ SDK, which uses them.
     */
    public static Tencent createInstance(String appId, Context context, String authority) {
        return new Tencent(appId);
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_SHARE) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else if (data == null) {
            listener.onError(new UiError(resultCode, "no answer from QQ"));
        } else {
            listener.onComplete(data.getExtras());
        }
        return true;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, "qq");
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, "qzone");
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, "publish");
    }

    private void share(Activity activity, Bundle params, String to) {
        Intent it = new Intent(Intent.ACTION_SEND).setPackage(QQ).putExtras(params)
                .putExtra("appid", appId).putExtra("share_to", to);
        activity.startActivityForResult(it, REQUEST_SHARE);
    }
}
