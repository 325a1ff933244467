/*
 * A TextView header that shows the pull-to-refresh state through PtrFrameLayout's UI-handler
 * calls, changing its text for pulling, past the line, refreshing and done. Its vertical padding
 * is 15 dp, plus the status-bar height at the top when the page is full screen.
 */
package cn.evtavik.pullrefresh.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.evvidor.box5.TycApplication;

// The pull-down header: one line of text telling the state.
public class PtrClassicDefaultHeader extends TextView implements PtrUIHandler {

    private final int pad;

    public PtrClassicDefaultHeader(Context context, boolean fullScreen) {
        super(context);
        // 15 dp in pixels; for example, 45 px at density 3.0.
        pad = (int) (15 * getResources().getDisplayMetrics().density);
        setGravity(Gravity.CENTER);
        setTextSize(14);
        setTextColor(Color.GRAY);
        setText("下拉刷新");
        setFullScreen(fullScreen);
    }

    // a full-screen page lies under the status bar: keep the text below it
    public void setFullScreen(boolean fullScreen) {
        // For example, a pad of 45 and a status bar of 72 give 117 px on top and 45 px below. The
        // padding changes the header's measured height, which PtrFrameLayout uses for its refresh
        // line and refresh position.
        setPadding(0, pad + (fullScreen ? TycApplication.statusBarHeight : 0), 0, pad);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean overRefreshLine) {
        setText(overRefreshLine ? "释放刷新" : "下拉刷新");
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        setText("正在刷新");
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        setText("刷新完成");
    }
}
