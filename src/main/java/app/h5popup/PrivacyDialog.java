/*
 * Builds the privacy consent dialog in code, without a layout file: a title, scrolling text and
 * two buttons. Either button dismisses the dialog and calls the listener with "yes" or "no" and
 * the code given to show.
 */
package app.h5popup;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvidor.box5.R;

/**
 * 用户隐私授权弹窗
 */
public class PrivacyDialog {

    public interface OnCloseListener {
        /** value: "yes" 同意, "no" 拒绝 */
        void onClose(String value, int code);
    }

    private Activity activity;
    private OnCloseListener listener;

    public PrivacyDialog(Activity activity, OnCloseListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /** 显示弹窗, code 原样回传给监听器 */
    public void show(final int code) {
        // Each call creates a new Dialog, so calling show twice opens two.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps are ignored, so the user has to pick a button.
        dialog.setCancelable(false);
        // This is 16 dp in pixels; at density 3 it comes to 48 px.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(activity);
        title.setText(R.string.privacy_title);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, padding);
        root.addView(title);

        // 内容过长时滚动, 按钮始终可见
        ScrollView scroll = new ScrollView(activity);
        TextView text = new TextView(activity);
        text.setText(R.string.privacy_text);
        scroll.addView(text);
        // A height of 0 with weight 1 gives the text all the space left after the title and the
        // buttons.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setPadding(0, padding, 0, 0);
        Button refuse = new Button(activity);
        refuse.setText(R.string.privacy_refuse);
        refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // listener is called without a null check, so it must be set in the constructor.
                listener.onClose("no", code);
            }
        });
        Button agree = new Button(activity);
        agree.setText(R.string.privacy_agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onClose("yes", code);
            }
        });
        // Width 0 and weight 1 on both buttons split the row evenly, with refuse on the left and
        // agree on the right.
        buttons.addView(refuse, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(agree, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        dialog.setContentView(root);
        dialog.show();
    }
}
