/*
 * Runs a loading overlay inside a given container view. show() makes it visible, starts the
 * moving-bar animation and arms a 25-second timer. finish(true) fades the container out, while
 * finish(false) or the timeout swaps in a failure panel whose reload button calls show() again and
 * then the listener. All sizes are set once, in the constructor, as fractions of the screen width
 * over 750. The loading flag gates every transition, and the timer hops back to the UI thread
 * through container.post before it touches any view.
 */
package app.tool;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingView {
    private View container;
    private View loadingView;
    private ImageView loadingImage;
    private View failView;
    private TextView failText;
    private Button reloadButton;
    /**
     * A new Timer is created on each show() and cancelled before any replacement, so at most one
     * timeout is pending.
     */
    private Timer timeoutTimer;
    /**
     * Set by show() and cleared only by hideLoading; showFailure leaves it true, so a finish call
     * after a timeout still acts, either hiding the overlay or showing the failure again.
     */
    private boolean loading;

    public interface ReloadListener {
        void tryReload();
    }
    /**
     * Held weakly so the overlay does not keep its listener alive; once the listener is collected,
     * the reload button does nothing.
     */
    public WeakReference<ReloadListener> listenerRef;

    public LoadingView(View container,final ReloadListener listener) {
        this.container = container;
        if (listener != null)  {
            listenerRef = new WeakReference<>(listener);
        }
        initViews();
    }
    private void hideLoading(boolean animated) {
        if (!loading) return;
        cancelTimer();
        loading = false;
        loadingImage.clearAnimation();
        loadingImage.setVisibility(View.GONE);
        // The animated path fades the container with shareout_0 and sets it to GONE only when the
        // fade ends; the plain path hides it at once.
        if (animated) {
            container.clearAnimation();
            Animation fadeOut = AnimationUtils.loadAnimation(container.getContext(),R.anim.shareout_0);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // A show() during the fade-out keeps the container for its new load.
                    if (!loading) {
                        container.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            container.startAnimation(fadeOut);
        } else {
            container.setVisibility(View.GONE);
        }
    }
    private void cancelTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            // Purge drops the cancelled tasks, and nulling the field lets a later cancelTimer call
            // be a no-op.
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }
    private void showFailure() {
        // A timeout Runnable can already be posted when finish or hide runs; this check turns that
        // late call into a no-op.
        if (!loading) return;
        cancelTimer();
        loadingImage.clearAnimation();
        loadingImage.setVisibility(View.GONE);
        // The message depends on TycApplication.networkState: 0 selects net_exception_slow, and
        // any other value selects net_timeout.
        failText.setText(TycApplication.networkState == 0 ? R.string.net_exception_slow : R.string.net_timeout);
        loadingView.setVisibility(View.GONE);
        failView.setVisibility(View.VISIBLE);
    }
    private void onTimeout() {
        showFailure();
    }
    private void initViews() {
        loadingView = container.findViewById(R.id.myLoadingView);

        // 设置 正在加载布局的长宽
        int screenWidth = TycApplication.screenWidth;
        // Multiplying before dividing keeps integer precision; with a 1080-pixel screen this gives
        // 500*1080/750 = 720 wide and 107*1080/750 = 154 high.
        int loadingWidth = 500 * screenWidth / 750;
        int loadingHeight = 107 * screenWidth / 750;
        ViewGroup.LayoutParams loadingParams = loadingView.getLayoutParams();
        loadingParams.width = loadingWidth;
        loadingParams.height = loadingHeight;
        loadingView.setLayoutParams(loadingParams);

        // 设置  正在加载动画底部 背景
        ImageView bottom = (ImageView)container.findViewById(R.id.myLoadingImg3);
        ViewGroup.LayoutParams bottomParams = bottom.getLayoutParams();
        bottomParams.width = loadingWidth;
        bottomParams.height = loadingHeight;
        bottom.setLayoutParams(bottomParams);

        // 设置  正在活动动画的主体 的宽度
        loadingImage = (ImageView) container.findViewById(R.id.myLoadingImg2);
        // Same scaling, with the loading height reused; at 1080 pixels the moving piece is
        // 92*1080/750 = 132 wide.
        int movingWidth = 92 * TycApplication.screenWidth / 750;
        ViewGroup.LayoutParams params = loadingImage.getLayoutParams();
        params.width = movingWidth;
        params.height = loadingHeight;
        loadingImage.setLayoutParams(params);

        // 设置  正在加载动画顶部背景
        ImageView top = (ImageView)container.findViewById(R.id.myLoadingImg1);
        ViewGroup.LayoutParams topParams = top.getLayoutParams();
        topParams.width = loadingWidth;
        topParams.height = loadingHeight;
        top.setLayoutParams(topParams);

        failView = container.findViewById(R.id.myFailView);
        ImageView failImg = (ImageView) failView.findViewById(R.id.myFailImg);
        // At 1080 pixels the image is 240*1080/750 = 345 square, and the button below is
        // 345*35/120 = 100 high at the same width.
        int failImageSize = 240 * TycApplication.screenWidth / 750;
        params = failImg.getLayoutParams();
        params.width = failImageSize;
        params.height = failImageSize;
        failImg.setLayoutParams(params);
        int reloadHeight = failImageSize * 35 / 120;
        failText = (TextView) failView.findViewById(R.id.myFailText);             // 失效的文字
        reloadButton = (Button) failView.findViewById(R.id.myReloadBtn);        // 重新加载 按钮
        ViewGroup.LayoutParams reloadParams = reloadButton.getLayoutParams();             // 设置按钮的宽高
        reloadParams.width = failImageSize;
        reloadParams.height = reloadHeight;
        reloadButton.setLayoutParams(reloadParams);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WeakReference<ReloadListener> ref = listenerRef;
                if (ref != null) {
                    final ReloadListener listener = ref.get();
                    if (listener != null) {
                      // show() runs before tryReload so that the overlay and a fresh timeout are
                      // already in place when the reload calls finish.
                      show();
                      listener.tryReload();
                    }
                }
            }
        });
    }
    private void startLoadingAnimation() {
        loadingImage.clearAnimation();
        Animation moveAnimation = AnimationUtils.loadAnimation(container.getContext(),R.anim.loading_move);
        loadingImage.setAnimation(moveAnimation);
    }
    public void hide() {
        hideLoading(false);
    }
    public void finish(boolean success) {
        if (!loading) return;
        if (success) {
            hideLoading(true);
        } else {
            showFailure();
        }
    }
    /**
     * Safe to call while already loading: the pending timer is cancelled first and the failure
     * panel is hidden again.
     */
    public void show() {
        cancelTimer();
        container.setVisibility(View.VISIBLE);
        failView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        loadingImage.setVisibility(View.VISIBLE);
        startLoadingAnimation();
        loading = true;
        timeoutTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the timeout is posted to the
                // container's UI thread before any view is touched.
                container.post(new Runnable() {
                    @Override
                    public void run() {
                       onTimeout();
                    }
                });

            }
        };
        // If neither finish nor hide runs within 25000 ms, onTimeout shows the failure panel.
        timeoutTimer.schedule(task, 25000);
    }
}
