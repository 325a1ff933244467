package cn.evtavik.pullrefresh.widget;

import android.view.View;

public interface PtrHandler {

    // whether a downward drag may pull the content now
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    /**
     * Called by the frame when a refresh starts.
     */
    void onRefreshBegin(PtrFrameLayout frame);
}
