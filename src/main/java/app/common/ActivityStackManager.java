package app.common;

import android.app.Activity;

import ald.skb.ui.BaseActivity;
import ald.skb.ui.MainActivity;

import com.evvidor.box5.TycApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open activities, the last resumed one last.
 */
public class ActivityStackManager {
    public static MainActivity mainActivity;
    private static final ActivityStackManager instance = new ActivityStackManager();
    private static final List<Activity> activities = new ArrayList<>();

    public static ActivityStackManager getInstance() {
        return instance;
    }

    public static void addActivity(Activity activity) {
        // Removing and then adding moves an activity that is already listed to the end, so each
        // activity appears once and the last resumed one is last.
        activities.remove(activity);
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The last resumed activity that is still open, else mainActivity (may be null).
     */
    public static Activity currentActivity() {
        // Walks from the newest. Finishing or destroyed entries still in the list are skipped.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i);
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return mainActivity;
    }

    /**
     * Tells every open BaseActivity that the network state changed.
     */
    public static void netStateChanged() {
        // Walks a copy, so an activity can add or remove itself while being told.
        for (Activity a : new ArrayList<>(activities)) {
            if (a instanceof BaseActivity && !a.isFinishing() && !a.isDestroyed()) {
                ((BaseActivity) a).netStateChanged();
            }
        }
    }

    /**
     * Finishes every activity and releases the receivers, so the next start goes through
     * StartActivity again. The process keeps running, so code is not used.
     */
    public static void exit(int code) {
        // finish() of some activities removes them from the list, so walk a copy
        List<Activity> all = new ArrayList<>(activities);
        // mainActivity is finished even when it is not in the list.
        if (mainActivity != null && !all.contains(mainActivity)) {
            all.add(mainActivity);
        }
        for (Activity a : all) {
            if (!a.isFinishing()) {
                a.finish();
            }
        }
        // Emptied here without waiting for the activities to remove themselves. A later
        // removeActivity on an absent entry does nothing.
        activities.clear();
        mainActivity = null;
        TycApplication.getInstance().releaseReceivers(false);
    }

    public static void updateNotice(int count) {
        if (mainActivity != null) {
            mainActivity.updateUserNotice(count);
        }
    }
}
