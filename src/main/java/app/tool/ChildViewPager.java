package app.tool;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

// A ViewPager that records the horizontal drag of the current touch (negative: to the left).
public class ChildViewPager extends ViewPager {

    /**
     * Both fields are public and read from outside. For example, a touch down at x=300 that is now
     * at 250 gives moveDistance -50. Compare it with lastMoveDistance for the direction of the
     * latest step.
     */
    public int moveDistance;
    public int lastMoveDistance;
    private boolean intercept = true;
    private float downX;

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // false: the pager doesn't take touches from its pages, it gets only those they leave
    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded here rather than in onTouchEvent, so the drag is seen even when a page consumes
        // the touch.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                moveDistance = lastMoveDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                lastMoveDistance = moveDistance;
                // Uses only the first pointer's x.
                moveDistance = (int) (ev.getX() - downX);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With intercept false this never intercepts.
        return intercept && super.onInterceptTouchEvent(ev);
    }
}
