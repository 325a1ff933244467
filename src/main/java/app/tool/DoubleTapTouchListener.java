/*
 * Detects a double tap by comparing the time of each ACTION_DOWN with the one before it. It never
 * consumes an event, so the view still gets its normal touch handling.
 */
package app.tool;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

// Calls the listener when two taps come within the double-tap time.
public class DoubleTapTouchListener implements View.OnTouchListener {

    public interface OnDoubleClickListener {
        void onDoubleClick();
    }

    private final OnDoubleClickListener listener;
    /**
     * Half of Long.MIN_VALUE keeps time - lastDown from overflowing while staying far beyond any
     * timeout.
     */
    private long lastDown = Long.MIN_VALUE / 2; // no tap yet

    public DoubleTapTouchListener(OnDoubleClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            long time = event.getEventTime();
            if (time - lastDown <= ViewConfiguration.getDoubleTapTimeout()) {
                // The reset makes a quick third tap start a new pair instead of firing again.
                lastDown = Long.MIN_VALUE / 2;
                listener.onDoubleClick();
            } else {
                lastDown = time;
            }
        }
        return false;
    }
}
