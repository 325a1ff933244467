package cn.evtavik.pullrefresh.widget;

import android.view.View;

public class PtrDefaultHandler {

    // the content can be pulled down when it is scrolled to its top
    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        // Direction -1 asks about scrolling up. The content can't scroll up exactly when it is at
        // its top.
        return !content.canScrollVertically(-1);
    }
}
