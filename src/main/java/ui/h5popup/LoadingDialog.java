/*
 * A title-less dialog whose layout is built in code: an optional title above a row holding a
 * spinner and a message. show(title, text, cancelable) fills both texts and sets cancelability
 * before showing. A cancel reports the current message to the CloseListener given to the
 * constructor.
 */
package ui.h5popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载框: 进度圈 + 文字
 */
public class LoadingDialog extends Dialog {

    public interface CloseListener {
        /** 用户取消加载框时回调 */
        void onClose(String text, int code);
    }

    private TextView titleView;
    private TextView textView;

    public LoadingDialog(Context context, final CloseListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Converts 16 dp to pixels; at density 2.0 this is 32 px. The value is used for the root's
        // padding and for the gap before the message.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        root.addView(titleView);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(new ProgressBar(context));
        textView = new TextView(context);
        textView.setPadding(padding, 0, 0, 0);
        row.addView(textView);
        root.addView(row);
        setContentView(root);

        // Touches outside never cancel. A cancel can only come from back while cancelable is true,
        // or from a direct cancel() call; a plain dismiss() does not reach this listener.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    // The code passed is always 0, together with the message text shown at the
                    // moment of cancel.
                    listener.onClose(textView.getText().toString(), 0);
                }
            }
        });
    }

    /** 显示, cancelable: 返回键可取消 */
    public void show(String title, String text, boolean cancelable) {
        titleView.setText(title);
        // A null or empty title hides the title view rather than leaving an empty line.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        textView.setText(text);
        setCancelable(cancelable);
        show();
    }
}
