/*
 * Shows a full-screen overlay with a loading graphic, turns it into a failure panel with a reload
 * button, and hides it. Its children are built on the first show. Each show restarts a 25-second
 * timer; if close has not been called by then, the timer posts the switch to the failure panel
 * onto the UI thread. close(true) fades the overlay out and close(false) shows the failure panel.
 * The reload button shows the loading state again and asks a weakly held delegate to retry. isShow
 * keeps hide and fail from doing anything unless the overlay is showing.
 */
package cn.evtavik.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class TyLoadingViewOld extends RelativeLayout {
    /**
     * Held weakly so the overlay does not keep the delegate alive. Once the delegate is collected
     * or unset, the reload button does nothing.
     */
    public WeakReference<TyLoadingDelegate> mLoadingDelegate;
    /**
     * True from show until hideMyView. fail leaves it true, so close and the reload button still
     * work on the failure panel.
     */
    private boolean isShow;
    private boolean isInit;
    /**
     * One timer per show. show, fail and hideMyView all cancel it.
     */
    private Timer timeoutTimer;
    private RelativeLayout mLoadingView;
    private LinearLayout mFailView;
    private TextView mFailText;
    private Button mReloadBtn;
    private ImageView mThroughImg;

    public TyLoadingViewOld(Context context) {
        super(context);
    }

    public TyLoadingViewOld(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TyLoadingViewOld(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The field is nulled because a cancelled Timer cannot schedule again; the next show creates a
     * new one.
     */
    private void cancelTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }

    /**
     * Result is truncated. For example, 15 dp at density 2.0 gives 30 px.
     */
    private int dip2px(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpValue, this.getResources().getDisplayMetrics());
    }

    /**
     * Does nothing unless the overlay is showing, so a timeout that fires after hiding has no
     * effect.
     */
    private void fail() {
        if (!isShow) {
            return;
        }
        cancelTimeoutTimer();
        mThroughImg.clearAnimation();
        mThroughImg.setVisibility(View.GONE);
        // A networkState of 0 shows the slow-network text; any other value shows the timeout text.
        mFailText.setText(TycApplication.networkState == 0 ? R.string.net_exception_slow : R.string.net_timeout);
        mLoadingView.setVisibility(View.GONE);
        mFailView.setVisibility(View.VISIBLE);
    }

    private void onTimeout() {
        fail();
    }

    /**
     * isShow is cleared before the animation starts, so repeated calls return at once. With
     * animation, the view becomes GONE only when the fade ends.
     */
    private void hideMyView(boolean animated) {
        if (!isShow) {
            return;
        }
        cancelTimeoutTimer();
        isShow = false;

        mThroughImg.clearAnimation();
        mThroughImg.setVisibility(View.GONE);
        if (animated) {
            Animation hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shareout_0);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(hideAnimation);
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Sizes are scaled from a 750-wide layout. For example, screenWidth 1080 gives a 720x154
     * loading area, a 132-wide moving image, a 345-square failure icon and a 100-high reload
     * button (345*35/120). rlp is shared by the container and two images, so all three are
     * centered at the loading size. The moving image is only centered vertically and is drawn
     * between the two other images.
     */
    private void initView() {
        setBackgroundColor(getResources().getColor(R.color.font_yellow));
        mLoadingView = new RelativeLayout(getContext());
        int loadingWidth = TycApplication.screenWidth * 500 / 750;
        int loadingHeight = TycApplication.screenWidth * 107 / 750;
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(loadingWidth, loadingHeight);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.addView(mLoadingView, rlp);

        ImageView circleImg = new ImageView(getContext());
        circleImg.setLayoutParams(rlp);
        circleImg.setImageResource(R.drawable.details_slogan_3);
        mLoadingView.addView(circleImg, rlp);

        mThroughImg = new ImageView(getContext());
        int throughWidth = TycApplication.screenWidth * 92 / 750;
        RelativeLayout.LayoutParams throughRlp = new RelativeLayout.LayoutParams(throughWidth, loadingHeight);
        throughRlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        mThroughImg.setImageResource(R.drawable.details_slogan_2);
        mLoadingView.addView(mThroughImg, throughRlp);

        ImageView slogannImg = new ImageView(getContext());
        slogannImg.setImageResource(R.drawable.details_slogan_1);

        mLoadingView.addView(slogannImg, rlp);

        RelativeLayout.LayoutParams failRlp = new RelativeLayout.LayoutParams(loadingWidth, LayoutParams.WRAP_CONTENT);
        failRlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mFailView = new LinearLayout(getContext());
        mFailView.setOrientation(LinearLayout.VERTICAL);
        mFailView.setVisibility(View.GONE);
        this.addView(mFailView, failRlp);
        ImageView circleFail = new ImageView(getContext());
        int circleFailWidth = TycApplication.screenWidth * 240 / 750;
        LinearLayout.LayoutParams failLlp = new LinearLayout.LayoutParams(circleFailWidth, circleFailWidth);
        failLlp.gravity = Gravity.CENTER_HORIZONTAL;
        circleFail.setImageResource(R.drawable.ld_nonetwork);

        mFailView.addView(circleFail, failLlp);

        mFailText = new TextView(getContext());
        LinearLayout.LayoutParams failTextLlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        failTextLlp.topMargin = dip2px(15);
        mFailText.setTextColor(Color.parseColor("#999999"));
        mFailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        mFailText.setGravity(Gravity.CENTER_HORIZONTAL);
        mFailView.addView(mFailText, failTextLlp);

        mReloadBtn = new Button(getContext());
        int reloadHeight = circleFailWidth * 35 / 120;
        LinearLayout.LayoutParams reloadLlp = new LinearLayout.LayoutParams(circleFailWidth, reloadHeight);
        reloadLlp.topMargin = dip2px(15);
        reloadLlp.gravity = Gravity.CENTER_HORIZONTAL;
        mReloadBtn.setTextColor(getResources().getColor(R.color.font_deep));
        mReloadBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mReloadBtn.setGravity(Gravity.CENTER);
        mReloadBtn.setBackgroundResource(R.drawable.radius_5);
        mReloadBtn.setText(R.string.btn_reload);
        mReloadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // show() runs first, so the timeout restarts before the delegate begins its retry.
                TyLoadingDelegate delegate = mLoadingDelegate != null ? mLoadingDelegate.get() : null;
                if (delegate != null) {
                    show();
                    delegate.tryReload();
                }
            }
        });

        mFailView.addView(mReloadBtn, reloadLlp);
        isInit = true;
    }

    private void loadAnimation() {

    }

    /**
     * Does nothing unless the overlay is showing.
     */
    public void close(boolean success) {
        if (!isShow) {
            return;
        }
        if (success) {
            hideMyView(true);
        } else {
            fail();
        }
    }

    /**
     * Hides at once without animation and cancels the timer. It does nothing if the overlay is not
     * showing.
     */
    public void destroy() {
        hideMyView(false);
    }

    /**
     * initView must run before the children are touched, since they are null until then. Calling
     * show while already showing restarts the 25-second timeout.
     */
    public void show() {
        if (!isInit) {
            initView();
        }
        cancelTimeoutTimer();
        this.setVisibility(View.VISIBLE);
        mFailView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mThroughImg.setVisibility(View.VISIBLE);
        isShow = true;
        timeoutTimer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                // The TimerTask runs on the Timer's own thread, so post moves onTimeout onto the
                // UI thread where views may be changed.
                post(new Runnable() {
                    @Override
                    public void run() {
                        onTimeout();
                    }
                });
            }
        };
        // Delay is 25000 ms, that is 25 seconds.
        timeoutTimer.schedule(task, 25000);
    }

    public interface TyLoadingDelegate {
        void tryReload();
    }

}
