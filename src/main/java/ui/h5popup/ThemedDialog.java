/*
 * A Dialog built with a given theme. When fullScreen is set, it stretches its window to match the
 * parent in both directions once onCreate runs.
 */
package ui.h5popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * 使用指定主题的弹窗, fullScreen 时窗口铺满屏幕
 */
public class ThemedDialog extends Dialog {

    private boolean fullScreen;

    public ThemedDialog(Context context, int styleRes, boolean fullScreen) {
        super(context, styleRes);
        // fullScreen is set only here and read in onCreate, so it is fixed before the dialog is
        // first shown.
        this.fullScreen = fullScreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fullScreen) {
            // 先生成 decor (浮动主题会改回 WRAP_CONTENT), 再铺满
            getWindow().getDecorView();
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
