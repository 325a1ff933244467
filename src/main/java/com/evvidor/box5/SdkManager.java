package com.evvidor.box5;

import android.content.Context;

import app.share.QqShare;
import app.share2.WeChatShare;

/**
 * Readies the share SDK holders; TycApplication.getInstance() must be set before init.
 */
public class SdkManager {
    private static SdkManager instance;

    public static synchronized SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    /**
     * The context is not read. Both holders are readied through their static entries.
     */
    public void init(Context context) {
        WeChatShare.init(null);
        QqShare.getInstance();
    }
}
