/*
 * Encodes a text string as a QR code and shows it in a dialog with no title, which closes on a tap
 * on the image or outside it. Each call to show builds everything anew: a ZXing bit matrix sized
 * to two thirds of the screen width, an ARGB pixel array filled row by row, a bitmap from those
 * pixels, and then the dialog. The activity given to the constructor supplies both the display
 * metrics and the dialog's context.
 */
package app.h5popup;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码弹窗, 点击关闭
 */
public class QrcodeDialog {

    private Activity activity;

    public QrcodeDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(String text) {
        // Null or empty text shows nothing.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The code is square; for example, a 1080 px wide screen gives a 720 x 720 px code.
        int size = activity.getResources().getDisplayMetrics().widthPixels * 2 / 3;
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // Non-ASCII characters, such as Chinese text, are encoded as UTF-8 bytes.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            // If encoding fails, no dialog is shown.
            return;
        }
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The index is row-major, so module (x, y) lands at y * w + x: set modules are
                // black and the rest white.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        ImageView iv = new ImageView(activity);
        iv.setImageBitmap(bitmap);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(iv);
        dialog.show();
    }
}
