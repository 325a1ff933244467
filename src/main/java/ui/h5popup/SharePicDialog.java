/*
 * Shows a bitmap in a full-screen dialog with a save button whose colours and title come from a
 * JSON config, and writes the bitmap to the gallery as a JPEG on a background AsyncTask. show
 * stores the config and calls showPicture, which sizes the image and button from the screen
 * dimensions against a 375-unit design width. The saving flag blocks closing and repeat saves
 * until the task ends. A successful save dismisses the dialog; dismiss recycles the bitmap, so it
 * must not be used afterwards.
 */
package ui.h5popup;

import ald.skb.ui.BaseActivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.evtavik.view.RoundImageView;

import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;

import java.lang.ref.SoftReference;

import app.common.ImageUtils;

import org.json.JSONObject;

/**
 * 分享图片弹窗类
 */
public class SharePicDialog {

    /**
     * Used when the config value is empty or cannot be parsed as a colour.
     */
    private static final String DEFAULT_BTN_BG_COLOR = "#de3f51";
    private static final String DEFAULT_BTN_FONT_COLOR = "#ffffff";

    private BaseActivity activity;
    private Dialog dialog = null;
    private View dialogView;
    /**
     * Read by save; dismiss recycles it and sets it to null.
     */
    private Bitmap bitmap;

    /**
     * Read with optString, so missing keys give an empty string and fall back to the defaults; it
     * must be set before showPicture runs.
     */
    private JSONObject config;

    /**
     * True from the first save tap until a failed save; the close button and back key do nothing
     * while it is set.
     */
    private boolean saving;

    public SharePicDialog(BaseActivity activity) {
        this.activity = activity;
    }


    /**
     * Maps design units from a 375-wide layout to pixels; with screenWidth 1080, scale(7) = 7560 /
     * 375 = 20. Zero and negative values are returned unchanged.
     */
    private int scale(int px) {
        return px > 0 ? px * TycApplication.screenWidth / 375 : px;
    }

    /**
     * Requires showPicture to have created the dialog.
     */
    private void dismiss() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showPicture(final Bitmap bitmap) {
        activity.getResources();

        // 初始化对话框
        dialog = new ThemedDialog(activity, R.style.wm_check_dialog, true);
        dialog.show();
        // The key listener below consumes back presses, so back closes the dialog only through it.
        dialog.setCancelable(true); // 设置点击返回键取消对话框
        dialog.setCanceledOnTouchOutside(true); // 设置点击空白处取消对话框

        // 初始化弹出的对话框组件及数据
        LayoutInflater inflater = activity.getLayoutInflater();
        dialogView = inflater.inflate(R.layout.ld_share_pic_dialog, null);

        // 显示对话框
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setContentView(dialogView);

        // Stored so save and dismiss can reach it later.
        this.bitmap = bitmap;

        // 设置图片高度，宽度，按比例
        int picW = bitmap.getWidth(), picH = bitmap.getHeight();
        // Width is at most 77% of the screen and height at most 66% of the area below the status
        // bar, keeping the aspect ratio. Example: 1080×1920 screen, 60 px status bar, 750×1334
        // image: maxHeight = 1227, newH = 831·1334/750 = 1478 → capped to 1227, newW =
        // 750·1227/1334 = 689.
        int maxHeight = (int) ((TycApplication.screenHeight - TycApplication.statusBarHeight) * 0.66);
        int newH = (int) (TycApplication.screenWidth * 0.77) * picH / picW;
        if (newH > maxHeight) {
            newH = maxHeight;
        }
        int newW = picW * newH / picH;

        RoundImageView iv = (RoundImageView) dialogView.findViewById(R.id.share_img);
        iv.setType(1);
        iv.setBorderRadius(scale(7));

        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        lp.width = newW;
        lp.height = newH;
        iv.setLayoutParams(lp);

        if (bitmap != null)
            iv.setImageBitmap(bitmap);

        // Empty values are replaced with the defaults.
        String btnBgColor = config.optString("btnBgColor");
        String btnFontColor = config.optString("btnFontColor");
        String btnTitle = config.optString("btnTitle");

        btnBgColor = TextUtils.isEmpty(btnBgColor) ? DEFAULT_BTN_BG_COLOR
                : btnBgColor;
        btnFontColor = TextUtils.isEmpty(btnFontColor) ? DEFAULT_BTN_FONT_COLOR
                : btnFontColor;
        btnTitle = TextUtils.isEmpty(btnTitle) ? "保存图片" : btnTitle;

        int btnW = scale(200);
        int btnH = scale(35);

        TextView tvSave = (TextView) dialogView.findViewById(R.id.btn_save);
        lp = tvSave.getLayoutParams();
        lp.width = btnW;
        lp.height = btnH;
        tvSave.setLayoutParams(lp);

        tvSave.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(17));

        // parseColor throws IllegalArgumentException for an unknown colour string, which falls
        // back to the default.
        try {
            tvSave.setTextColor(Color.parseColor(btnFontColor));
        } catch (IllegalArgumentException e) {
            tvSave.setTextColor(Color.parseColor(DEFAULT_BTN_FONT_COLOR));
        }
        tvSave.setText(btnTitle);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(btnH);//外框角度，大于高度的一半就是半圆形
        try {
            drawable.setColor(Color.parseColor(btnBgColor));
        } catch (IllegalArgumentException e) {
            drawable.setColor(Color.parseColor(DEFAULT_BTN_BG_COLOR));
        }
        tvSave.setBackground(drawable);

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        dialogView.findViewById(R.id.btn_close_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!saving) {
                    dismiss();
                }
            }
        });


        // Back is consumed on both key actions; on ACTION_UP it dismisses the dialog unless a save
        // is running.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (!saving) {
                            dismiss();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The saving flag makes a second tap do nothing until a failed save clears it; without a
     * bitmap there is nothing to save, so the dialog just closes.
     */
    private synchronized void save() {
        if (saving) {
            return;
        }
        saving = true;

        if (bitmap != null) {
            // The task holds the activity only through a SoftReference.
            new SaveImageTask(new SoftReference<BaseActivity>(activity),
                    bitmap).execute();
        } else {
            dismiss();
        }
    }

    /**
     * onPreExecute shows the activity's progress bar, doInBackground writes a JPEG named after the
     * current time in milliseconds, and onPostExecute reports the result. Success dismisses the
     * dialog; failure clears saving so the user can retry. If the activity reference has been
     * cleared, nothing is reported and saving stays true.
     */
    class SaveImageTask extends AsyncTask<Void, Void, Uri> {

        public SaveImageTask(SoftReference<BaseActivity> activityRef, Bitmap bitmap) {
            this.activityRef = activityRef;
            this.bitmap = bitmap;
        }

        private SoftReference<BaseActivity> activityRef;
        private Bitmap bitmap;

        @Override
        protected Uri doInBackground(Void... params) {
            return ImageUtils.saveBitmapToGallery(bitmap,
                    System.currentTimeMillis() + ".jpg", "image/jpeg",
                    Bitmap.CompressFormat.JPEG);
        }

        @Override
        protected void onPostExecute(Uri result) {
            BaseActivity act = activityRef.get();
            if (act != null) {
                act.closeProgressBar();
                if (result != null) {
                    act.showWarningInfo("图片保存成功", 0);
                    dismiss();
                } else {
                    act.showWarningInfo("图片保存失败", 0);
                    saving = false;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            BaseActivity act = activityRef.get();
            if (act != null) {
                act.showProgressBar("", true);
            }
        }
    }

    /**
     * A null bitmap is ignored; otherwise the dialog shown by showPicture gets show called on it a
     * second time.
     */
    public void show(Bitmap bitmap, JSONObject config) {
        if (bitmap == null) {
            return;
        }
        this.config = config;
        showPicture(bitmap);
        dialog.show();
    }

}
