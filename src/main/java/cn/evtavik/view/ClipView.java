/*
 * Dims everything outside a centred square crop frame and outlines the frame in white. The
 * square's side is 80% of the screen width, and the square is centred vertically in this view's
 * own height.
 */
package cn.evtavik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;

public class ClipView extends View {

    public ClipView(Context context) {
        super(context);
    }

    public ClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Converts by multiplying with the app-wide density and truncating toward zero.
     */
    private int dp2px(int dp) {
        return (int) (dp * TycApplication.density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width comes from the screen, not from the view, so the frame is only centred when the
        // view spans the screen. Example: width 1000 and height 1200 give cutWidth 800, left 100
        // and top 200; the four rectangles then cover y 0–200, x 0–100 and x 900–1000 beside the
        // square, and y 1000–1200.
        int width = TycApplication.screenWidth;
        int height = this.getHeight();
        int cutWidth = (int) (width * 0.8);
        int left = (width - cutWidth) / 2;
        int top = (height - cutWidth) / 2;
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.crop_img));
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, top + cutWidth, paint);
        canvas.drawRect(left + cutWidth, top, width, top + cutWidth, paint);
        canvas.drawRect(0, top + cutWidth, width, height, paint);
        // 在框上绘制4条白线，可表现4个死角
        paint.setColor(Color.WHITE);
        // A stroke width of 0 draws hairlines one pixel wide, whatever the canvas scale.
        paint.setStrokeWidth(0f);
        canvas.drawLine(left, top, left + cutWidth, top, paint);
        canvas.drawLine(left, top, left, top + cutWidth, paint);
        canvas.drawLine(left + cutWidth, top, left + cutWidth, top + cutWidth, paint);
        canvas.drawLine(left, top + cutWidth, left + cutWidth, top + cutWidth, paint);
    }
}
