package ald.skb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvidor.box5.TycApplication;

import app.common.ActivityStackManager;
import core.util.LaunchStats;

/**
 * On a connectivity change: keeps the network state in TycApplication.networkState and tells the
 * open activities.
 */
public class LdNetStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored first, so TycApplication.networkState already holds the new state while the
        // activities are told.
        TycApplication.networkState = LaunchStats.getNetworkState(context);
        ActivityStackManager.netStateChanged();
    }
}
