package cn.evtavik.pullrefresh.widget;

// Told by PtrFrameLayout how the pull goes, to show it in the header.
public interface PtrUIHandler {

    // while dragged: whether a release now would refresh
    void onUIPositionChange(PtrFrameLayout frame, boolean overRefreshLine);

    /**
     * Called when a refresh begins, so the header can show it.
     */
    void onUIRefreshBegin(PtrFrameLayout frame);

    /**
     * Called when the refresh is over.
     */
    void onUIRefreshComplete(PtrFrameLayout frame);
}
