/*
 * Clips an ImageView's drawing to a shape: a circle when type is 0, and a rounded rectangle with
 * corner radius borderRadius for any other type. Each setter only stores its value and calls
 * invalidate. onDraw then rebuilds the clip path from the current size on every draw.
 */
package cn.evtavik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

// An ImageView drawn as a circle (type 0) or with rounded corners (type 1).
public class RoundImageView extends ImageView {

    private int type;
    private int borderRadius;
    private final Path clip = new Path();

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    public void setBorderRadius(int borderRadius) {
        this.borderRadius = borderRadius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // The path is reset and rebuilt on each draw so a size change takes effect. For example, a
        // 200x100 view gets a circle centred at (100, 50) with radius 50.
        clip.reset();
        if (type == 0) {
            clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        } else {
            clip.addRoundRect(0, 0, w, h, borderRadius, borderRadius, Path.Direction.CW);
        }
        // save and restore confine the clip to this view's own drawing, so the canvas is left as
        // it was for whatever draws after it.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
