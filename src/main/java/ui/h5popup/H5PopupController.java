/*
 * Shows an HTML string or a web address inside a full-screen dialog, lets the page call into the
 * host activity through a JavaScript bridge, and passes a JavaScript string to Callback.onComplete
 * when the popup closes. showContent, showData and showUrl record the source and animation type,
 * then call showDialog. showDialog builds the dialog, loads the H5View, and installs a layout
 * listener that pads the popup when the keyboard opens, plus a back-key handler. Every close goes
 * through dismissAnimated, which guards itself with the closing flag and either plays an exit
 * animation or calls close directly. The static visible flag is shared by all instances, so a show
 * call on any controller returns early while a popup is up.
 */
package ui.h5popup;

import ald.skb.ui.BaseActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;

import cn.evtavik.view.H5View;

import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;

import app.common.UrlBuilder;

/**
 * H5弹窗控制器
 * 负责控制H5弹窗的生命周期、JS交互、动画以及键盘弹起时位移
 */
public class H5PopupController {

    // 弹窗 View
    private View contentView;
    /** 弹窗背景 */
    View popView;
    /** H5 弹窗 */
    H5View webView;

    /**
     * A new dialog is created on each showDialog; close calls isShowing on it without a null
     * check, so close needs a prior show.
     */
    private Dialog dialog = null;

    private BaseActivity activity;
    private Callback     callback;

    /** 当前是否显示 */
    private static boolean visible;
    /**
     * Set by dismissAnimated before any closing work and cleared by showDialog; while it is true,
     * the layout listener and further dismissAnimated calls do nothing, so repeated back presses
     * or page close calls run the closing path once.
     */
    private boolean        closing;

    /**
     * Tells showDialog whether to load url or the data string; each show method sets it before
     * calling showDialog.
     */
    private boolean isUrl;
    /** 使用 网址 */
    private String  url;
    /** 使用 内容 */
    private String  content;
    /** 动画类型 */
    private int     animType       = 0;

    /** 键盘弹起相关 */
    private int     initialBottom  = 0;
    /**
     * Bottom of the visible window frame on the previous layout pass; the next pass subtracts it
     * to detect the keyboard opening or closing.
     */
    private int     prevBottom;
    /**
     * A quarter of the screen height, set in showDialog; smaller changes in the visible frame are
     * not treated as the keyboard.
     */
    private int     keyboardThreshold;

    /** 加载层 */
    private LoadingDialog loadingDialog;
    /**
     * Lets dismissAnimated hide the loading layer before closing; hideLoading and the listener
     * below clear it.
     */
    private boolean       loadingShown;

    /**
     * Keeps loadingShown in step when the LoadingDialog reports that it closed.
     */
    private LoadingDialog.CloseListener loadingCloseListener = new LoadingDialog.CloseListener() {
        @Override
        public void onClose(String text, int code) {
            loadingShown = false;
        }
    };
    /**
     * Script set by the page through setLdKeybackFunc; when it is non-empty and animType is 0, the
     * back key runs it instead of closing the popup.
     */
    private String keyBackJs;
    /**
     * Set once the back script has been sent, so further back presses do nothing until the page
     * calls setLdKeybackFunc again, which clears it.
     */
    private boolean keyBackPending;

    /**
     * Receives either the page's string or the default syncPageContent call after the popup has
     * been dismissed.
     */
    public interface Callback {
        void onComplete(String js);
    }

    /**
     * Shows nothing yet; a show method must be called before close or any bridge call can work.
     */
    public H5PopupController(BaseActivity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Last step of every close: an empty or null js becomes the default syncPageContent call, and
     * visible is cleared first so a later show call is not refused.
     */
    final void close(String js) {
        visible = false;
        if (TextUtils.isEmpty(js)) {
            js = "syncPageContent('dialog.dismiss')";
        }

        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (callback != null) {
            callback.onComplete(js);
        }
        // The view is recycled after the callback runs; the next showDialog inflates a fresh
        // layout and takes a new H5View from it.
        webView.recycle();
    }


    /**
     * Creates the LoadingDialog on first use and reuses it afterwards; an empty label falls back
     * to the default loading text.
     */
    private void showLoading(String text, boolean cancelable) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity, loadingCloseListener);
        }
        if (TextUtils.isEmpty(text)) {
            text = "加载中...";
        }

        loadingDialog.show("", text, cancelable);

        loadingShown = true;
    }

    /**
     * If the loading dialog was never created, this still clears the flag.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingShown = false;
    }

    /**
     * data is used only when isUrl is false; showUrl passes an empty string.
     */
    private void showDialog(String data) {
        // closing is reset so the listeners attached to this new dialog react again after an
        // earlier popup closed.
        visible = true;
        closing = false;

        createDialog();
        if (dialog == null) {
            return;
        }

        Window window = dialog.getWindow();
        // A transparent, full-screen window leaves popView's layout to decide what is visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setContentView(contentView);

        popView = contentView.findViewById(R.id.myPopView);

        webView = (H5View) contentView.findViewById(R.id.myPopH5View);
        // Exposes the JsBridge methods to the page.
        webView.setJsInterface(new JsBridge());
        webView.setDialog(true);

        if (isUrl) {
            webView.loadUrl(url, false);
        } else {
            webView.loadData(data);
        }
        // Marked finished as soon as the load call is issued, not when the page finishes loading.
        webView.isPageDataFinished = true;

        // With animType 3, popView gets a transparent background and no window animation; any
        // other positive type uses the dialog window animation; both positive cases play the enter
        // animation, and 0 plays none.
        if (animType > 0) {
            if (animType == 3) {
                popView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            } else {
                window.setWindowAnimations(R.style.wm_dialog_animation);
            }
            playEnterAnimation();
        }

        // For example, a 1920 px tall screen gives a threshold of 480 px.
        keyboardThreshold = TycApplication.screenHeight / 4;
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (closing) return;

                Rect rect = new Rect();

                dialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);


                // The first pass only records values; later passes compare with prevBottom.
                // Example with threshold 480: bottom 1920 → 1120 gives diff −800, so popView gets
                // 400 px bottom padding (half the keyboard height); 1120 → 1920 gives +800 and
                // resets the padding to 0; a change of 100 px leaves the padding as it is.
                int currentBottom = rect.bottom;
                if (initialBottom == 0) {
                    initialBottom = currentBottom;
                } else if (currentBottom != prevBottom) {
                    int diff = currentBottom - prevBottom;
                    if (diff >= keyboardThreshold) { //键盘收起
                        popView.setPadding(0, 0, 0, 0);
                    } else if (diff <= -keyboardThreshold) { //键盘显示
                        popView.setPadding(0, 0, 0, -diff / 2);
                    }
                }
                // Updated on every pass, including the first, so the next difference is measured
                // from this frame.
                prevBottom = currentBottom;
            }
        });

        // Back is consumed on both down and up, so the dialog never cancels itself, and acts only
        // on ACTION_UP. With an animation, or with no page script, the popup closes with the
        // default js; otherwise the page script runs once until it is re-armed.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (animType > 0
                                || TextUtils.isEmpty(keyBackJs)) {
                            dismissAnimated(null);
                        } else if (!keyBackPending){
                            keyBackPending = true;
                            webView.loadJavascript(keyBackJs);
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        // Clearing both flags makes the dialog window focusable and lets the soft keyboard open
        // for inputs in the page.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * 创建 窗口
     */
    private void createDialog() {
        // The dialog is shown before its content exists; showDialog sets the content afterwards.
        // It cannot be cancelled, so back presses reach only the key listener.
        dialog = new ThemedDialog(activity, R.style.wm_new_dialog, true);
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new layout is inflated for each show, with no parent, and showDialog then sets it as
        // the window content.
        contentView = inflater.inflate(R.layout.ld_pop_h5, null);
    }

    /**
     * 关闭(动画)
     */
    private void dismissAnimated(String js) {
        // Quick check without the lock, repeated inside the class-wide lock, so two close requests
        // cannot both pass.
        if (closing) {
            return;
        }

        synchronized (H5PopupController.class) {
            if (closing) {
                return;
            }
            closing = true;

            if (loadingShown) {
                hideLoading();
            }

            // animType 2 uses exit_anim2 and other positive types use exit_anim1 on the web view;
            // the listener receives this controller and js. Types other than 3 also play
            // shareout_0 on popView, and fillAfter keeps it in its end state. animType 0 closes at
            // once.
            if (animType > 0) {
                webView.clearAnimation();
                Animation animation = AnimationUtils.loadAnimation(activity,
                        animType == 2 ? R.anim.dialog_exit_anim2
                                : R.anim.dialog_exit_anim1);
                animation.setAnimationListener(new DismissAnimationListener(this, js));
                webView.setAnimation(animation);
                if (animType != 3) {
                    popView.clearAnimation();
                    Animation shareOutAnim = AnimationUtils.loadAnimation(activity, R.anim.shareout_0);
                    shareOutAnim.setFillAfter(true);
                    shareOutAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
                    popView.setAnimation(shareOutAnim);
                }
            } else {
                close(js);
            }
        }
    }

    /**
     * Compares loopers; bridge methods can be called off the main thread, so the caller decides
     * whether to post the work.
     */
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Clears any leftover animation, then uses enter_anim2 for type 2 and enter_anim1 otherwise;
     * the listener callbacks are empty.
     */
    private void playEnterAnimation() {
        webView.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(
                activity,
                animType == 2 ? R.anim.dialog_enter_anim2
                        : R.anim.dialog_enter_anim1);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        webView.setAnimation(animation);
    }

    /** 显示内容 */
    public void showContent() {
        if (visible || TextUtils.isEmpty(content)) {
            return;
        }
        isUrl = false;
        showDialog(content);
    }

    /** 设置内容 */
    public void setContent(String content, int animType) {
        this.content = content;
        this.animType = animType;
    }

    /**
     * 显示数据
     */
    public void showData(String data, int animType) {
        if (visible) {
            return;
        }
        isUrl = false;
        this.animType = animType;
        showDialog(data);
    }

    /**
     * 显示网址
     */
    public void showUrl(String url, int animType) {
        if (visible) {
            return;
        }

        if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
            url = UrlBuilder.buildUrl(url);
        }

        isUrl = true;
        this.url = url;
        this.animType = animType;
        showDialog("");
    }

    /**
     * Calls from the page may arrive off the main thread, so most methods repost their work
     * through webView.post or runOnUiThread; qqLdShare, sendLdSms and setLdKeybackFunc run on the
     * calling thread.
     */
    private class JsBridge {

        //发送给同伴弹窗该js调用
        @JavascriptInterface
        public void callParentJsFunc(final String js) {
            Log.i("h5pop", js);
            if (isMainThread()) {
                dismissAnimated(js);
            } else {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissAnimated(js);
                    }
                });
            }
        }

        //关闭加载层
        @JavascriptInterface
        public void closeLdProgressBar() {
            if (isMainThread()) {
                hideLoading();
            } else {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
            }

        }

        @JavascriptInterface
        public void copyToLdClipboard(final String text) {
            if (isMainThread()) {
                activity.copyToClipboardFunc(text);
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.copyToClipboardFunc(text);
                    }
                });
            }
        }

        /**
         * Closes with no js, so Callback receives the default syncPageContent call.
         */
        @JavascriptInterface
        public void dismissDialog() {
            if (isMainThread()) {
                dismissAnimated(null);
            } else {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissAnimated(null);
                    }
                });
            }
        }

        @JavascriptInterface
        public void openLdOtherApp(final String json) {
            if (isMainThread()) {
                activity.openOtherApp(json);
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.openOtherApp(json);
                    }
                });
            }
        }


        /**
         * Called directly on the bridge thread, with no repost.
         */
        @JavascriptInterface
        public void qqLdShare(String json) {
            activity.doMyQQShare(json);
        }

        @JavascriptInterface
        public void sendLdSms(String json) {
            activity.sendSmsFunc(json);
        }

        //设置键盘返回js
        @JavascriptInterface
        public void setLdKeybackFunc(final String js) {
            keyBackJs = js;
            keyBackPending = false;
        }

        //显示加载层
        @JavascriptInterface
        public void showLdProgressBar(final String text, final boolean cancelable) {
            if (isMainThread()) {
                showLoading(text, cancelable);
            } else {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(text, cancelable);
                    }
                });
            }
        }

        @JavascriptInterface
        public void showLdSharePic(final String json) {
            if (isMainThread()) {
                activity.showSharePicFunc(json);
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.showSharePicFunc(json);
                    }
                });
            }
        }

        @JavascriptInterface
        public void wxLdShare(final String json) {
            if (isMainThread()) {
                activity.doMyWxShare(json);
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.doMyWxShare(json);
                    }
                });
            }
        }
    }
}
