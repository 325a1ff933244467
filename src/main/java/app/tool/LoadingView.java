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
    private Timer timeoutTimer;
    private boolean loading;

    public interface ReloadListener {
        void tryReload();
    }
    public WeakReference<ReloadListener> listenerRef;

    public LoadingView(View c,final ReloadListener listener) {
        container = c;
        if (listener != null)  {
            listenerRef = new WeakReference<>(listener);
        }
        initViews();
    }
    private void hideLoading(boolean animationable) {
        if (!loading) return;
        cancelTimer();
        loading = false;
        loadingImage.clearAnimation();
        loadingImage.setVisibility(View.GONE);
        if (animationable) {
            container.clearAnimation();
            Animation a = AnimationUtils.loadAnimation(container.getContext(),R.anim.shareout_0);
            a.setAnimationListener(new Animation.AnimationListener() {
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
            container.startAnimation(a);
        } else {
            container.setVisibility(View.GONE);
        }
    }
    private void cancelTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }
    private void showFailure() {
        if (!loading) return;
        cancelTimer();
        loadingImage.clearAnimation();
        loadingImage.setVisibility(View.GONE);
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
        int scwidth = TycApplication.screenWidth;
        int wh0 = 500 * scwidth / 750;
        int hh0 = 107 * scwidth / 750;
        ViewGroup.LayoutParams p0 = loadingView.getLayoutParams();
        p0.width = wh0;
        p0.height = hh0;
        loadingView.setLayoutParams(p0);

        // 设置  正在加载动画底部 背景
        ImageView bottom = (ImageView)container.findViewById(R.id.myLoadingImg3);
        ViewGroup.LayoutParams p3 = bottom.getLayoutParams();
        p3.width = wh0;
        p3.height = hh0;
        bottom.setLayoutParams(p3);

        // 设置  正在活动动画的主体 的宽度
        loadingImage = (ImageView) container.findViewById(R.id.myLoadingImg2);
        int w1 = 92 * TycApplication.screenWidth / 750;
        int h1 = hh0;
        ViewGroup.LayoutParams p = loadingImage.getLayoutParams();
        p.width = w1;
        p.height = h1;
        loadingImage.setLayoutParams(p);

        // 设置  正在加载动画顶部背景
        ImageView top = (ImageView)container.findViewById(R.id.myLoadingImg1);
        ViewGroup.LayoutParams p1 = top.getLayoutParams();
        p1.width = wh0;
        p1.height = hh0;
        top.setLayoutParams(p1);

        failView = container.findViewById(R.id.myFailView);
        ImageView failImg = (ImageView) failView.findViewById(R.id.myFailImg);
        int wh = 240 * TycApplication.screenWidth / 750;
        p = failImg.getLayoutParams();
        p.width = wh;
        p.height = wh;
        failImg.setLayoutParams(p);
        int h = wh * 35 / 120;
        failText = (TextView) failView.findViewById(R.id.myFailText);             // 失效的文字
        reloadButton = (Button) failView.findViewById(R.id.myReloadBtn);        // 重新加载 按钮
        ViewGroup.LayoutParams pp = reloadButton.getLayoutParams();             // 设置按钮的宽高
        pp.width = wh;
        pp.height = h;
        reloadButton.setLayoutParams(pp);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WeakReference<ReloadListener> ref = listenerRef;
                if (ref != null) {
                    final ReloadListener listener = ref.get();
                    if (listener != null) {
                      show();
                      listener.tryReload();
                    }
                }
            }
        });
    }
    private void startLoadingAnimation() {
        loadingImage.clearAnimation();
        Animation a = AnimationUtils.loadAnimation(container.getContext(),R.anim.loading_move);
        loadingImage.setAnimation(a);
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
    public void show() {
        cancelTimer();
        container.setVisibility(View.VISIBLE);
        failView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        loadingImage.setVisibility(View.VISIBLE);
        startLoadingAnimation();
        loading = true;
        timeoutTimer = new Timer();
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                container.post(new Runnable() {
                    @Override
                    public void run() {
                       onTimeout();
                    }
                });

            }
        };
        timeoutTimer.schedule(t, 25000);
    }
}
