/*
 * An animation listener that ignores start and repeat. When the animation ends, it calls close on
 * its H5PopupController with the script string it was built with.
 */
package ui.h5popup;

import android.view.animation.Animation;

/**
 * 弹窗退出动画结束后关闭弹窗
 */
public class DismissAnimationListener implements Animation.AnimationListener {

    private H5PopupController controller;
    private String js;

    public DismissAnimationListener(H5PopupController controller, String js) {
        this.controller = controller;
        this.js = js;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        controller.close(js);
    }
}
