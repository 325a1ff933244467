/*
 * Extends Toast with the ld_warning layout; mode decides where it appears and whether its image is
 * shown. showMessage sets the duration and text and shows the toast. In mode 1 it also sets
 * holding and starts a two-second Timer whose task clears it, so isHolding reports whether a
 * bottom message was shown within the last two seconds. The timer task runs on the Timer's own
 * thread.
 */
package ui.h5popup;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;

import java.util.Timer;
import java.util.TimerTask;

import app.common.StringUtils;

/**
 * 警告toast类
 */
public class WarningToast extends Toast {

    /** 上下文 */
    private Context context;

    /** 消息文本 */
    private TextView messageView;

    private View rootView;

    /** 模式0居中显示图片,1.贴底显示,其他居中不显示图片 */
    private int mode      = 0;
    /** 计时器，如果有的话 */
    private Timer timer   = null;
    /** 是否正在持续调用中 */
    private boolean holding = false;

    /**
     * The layout and position are built here, so mode cannot change later.
     */
    public WarningToast(Context context, int mode) {
        super(context);
        this.context = context;
        this.mode = mode;
        init();
    }

    /**
     * Converts dp to px using the screen density; with density 3, 72 becomes 216.
     */
    private int scaleY(int y) {
        return (int) (y * TycApplication.density);
    }

    /**
     * Same 375-unit design-width scaling as the other dialogs; zero and negative values are
     * returned unchanged.
     */
    private int scaleX(int x) {
        return x > 0 ? x * TycApplication.screenWidth / 375 : x;
    }

    /**
     * Cancels any earlier timer first, so only the newest message's task clears holding; each call
     * creates a new Timer with its own thread.
     */
    private void startTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            final Timer current = new Timer();
            timer = current;
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    holding = false;
                    try {
                        // Only this task's own timer: a newer one belongs to a later message.
                        current.cancel();
                        current.purge();
                        if (timer == current) {
                            timer = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // The two-second delay is fixed and does not depend on the toast duration.
            timer.schedule(task, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = layoutInflater.inflate(R.layout.ld_warning, null);

        // 设置内边距
        int padding = scaleX(10);
        rootView.setPadding(padding, padding, padding, padding);

        // 设置文本框大小
        messageView = (TextView) rootView.findViewWithTag("text");
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleX(14));

        // Mode 0 keeps the image; mode 1 hides it and sits 72 dp above the bottom; any other value
        // hides it and centres the toast.
        switch (mode) {
            case 0: {
                // 居中显示
                this.setGravity(Gravity.CENTER, 0, 0);
            }
            break;
            case 1: {
                // 贴底显示
                View img = rootView.findViewWithTag("img");
                img.setVisibility(View.GONE);

                this.setGravity(Gravity.BOTTOM, 0, scaleY(72));
            }
            break;
            default: {
                // 其他模式，居中不显示图片
                View img = rootView.findViewWithTag("img");
                img.setVisibility(View.GONE);

                this.setGravity(Gravity.CENTER, 0, 0);
            }
            break;
        }

        this.setDuration(Toast.LENGTH_SHORT);
        this.setView(rootView);
    }

    /** 取消计时器 */
    public void cancelTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 显示消息内容 */
    public void showMessage(String text, int showTime) {
        // Empty text is ignored; showTime 1 gives a long toast, and any other value gives a short
        // one.
        if (messageView == null || StringUtils.isEmpty(text)) {
            return;
        }

        if (showTime == 0) {
            this.setDuration(Toast.LENGTH_SHORT);
        } else if (showTime == 1) {
            this.setDuration(Toast.LENGTH_LONG);
        } else {
            this.setDuration(Toast.LENGTH_SHORT);
        }

        messageView.setText(text);
        this.show();

        //启动定时器
        if (mode == 1) {
            holding = true;
            startTimer();
        }
    }

    /** 是否正在持续调用中 */
    public boolean isHolding() {
        return holding;
    }
}
