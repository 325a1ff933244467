/*
 * Lays out the header directly above the content, both shifted down by mOffset, and drives that
 * offset from touches and animations. dispatchTouchEvent watches each gesture. Once a downward
 * move past the touch slop starts from rest and the handler agrees, it cancels the children's
 * gesture and moves both views by the drag divided by the resistance. On release it either starts
 * a refresh or animates back to zero; starting a refresh notifies the UI handlers, animates to the
 * header height and then calls the PtrHandler. refreshComplete notifies the handlers and animates
 * back, and moveTo is the only place that shifts the views and mOffset.
 */
package cn.evtavik.pullrefresh.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull down to refresh: a header above one content view. A downward drag on content the
 * handler lets pull moves both down; a release past the refresh line starts the refresh,
 * which lasts until refreshComplete().
 */
public class PtrFrameLayout extends ViewGroup {

    private View mHeader;
    private View mContent;
    private PtrHandler mPtrHandler;
    private final List<PtrUIHandler> mUIHandlers = new ArrayList<>();
    /**
     * The drag distance is divided by this value: at 1.7, a 170 px drag moves the views 100 px.
     */
    private float mResistance = 1.7f;
    /**
     * The refresh line as a multiple of the header height: 1.2 with a 100 px header gives 120 px.
     */
    private float mRatioToRefresh = 1.2f;
    /**
     * Animation time in ms for returning to rest after a short pull and for moving to the refresh
     * position.
     */
    private int mDurationToClose = 200;
    /**
     * Animation time in ms for hiding the header after refreshComplete.
     */
    private int mDurationToCloseHeader = 1000;
    private boolean mPullToRefresh;
    /**
     * When false, a refresh animates the header out of view to 0 while the refresh is still
     * running.
     */
    private boolean mKeepHeaderWhenRefresh = true;
    private final int mTouchSlop;
    private int mHeaderHeight;
    /**
     * onLayout also adds this offset, so a relayout keeps the shift that moveTo applied.
     */
    private int mOffset; // how far header and content are moved down
    private boolean mRefreshing;
    /**
     * True from the moment a pull begins until the gesture ends; while it is false, touches go on
     * to the children.
     */
    private boolean mDragging;
    private float mDownY;
    private ValueAnimator mAnimator;

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(View header) {
        // Any earlier header is removed, and the new one is laid out at full width and its own
        // height.
        if (mHeader != null) {
            removeView(mHeader);
        }
        mHeader = header;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setContentView(View content) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = content;
        addView(content);
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        mUIHandlers.add(handler);
    }

    public void setPtrHandler(PtrHandler handler) {
        mPtrHandler = handler;
    }

    public void setResistance(float resistance) {
        mResistance = resistance;
    }

    public void setRatioOfHeaderHeightToRefresh(float ratio) {
        mRatioToRefresh = ratio;
    }

    public void setDurationToClose(int duration) {
        mDurationToClose = duration;
    }

    public void setDurationToCloseHeader(int duration) {
        mDurationToCloseHeader = duration;
    }

    // true: the refresh starts as soon as the drag passes the line, not on release
    public void setPullToRefresh(boolean pullToRefresh) {
        mPullToRefresh = pullToRefresh;
    }

    public void setKeepHeaderWhenRefresh(boolean keep) {
        mKeepHeaderWhenRefresh = keep;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void autoRefresh() {
        // Starts a refresh without a drag, just as a release past the line does; the call is
        // ignored while a refresh runs.
        if (!mRefreshing) {
            startRefresh();
        }
    }

    public void refreshComplete() {
        // A repeated call, or a call with no refresh running, does nothing.
        if (!mRefreshing) {
            return;
        }
        mRefreshing = false;
        for (PtrUIHandler h : mUIHandlers) {
            h.onUIRefreshComplete(this);
        }
        animateTo(0, mDurationToCloseHeader);
    }

    private void startRefresh() {
        mRefreshing = true;
        for (PtrUIHandler h : mUIHandlers) {
            h.onUIRefreshBegin(this);
        }
        // mHeaderHeight comes from the last measure pass and is 0 before the first one, in which
        // case the header stays hidden.
        animateTo(mKeepHeaderWhenRefresh ? mHeaderHeight : 0, mDurationToClose);
        if (mPtrHandler != null) {
            mPtrHandler.onRefreshBegin(this);
        }
    }

    private int refreshLine() {
        // For example, a 100 px header times 1.2 gives 120; the cast truncates any fraction.
        return (int) (mHeaderHeight * mRatioToRefresh);
    }

    private void moveTo(int offset) {
        int delta = offset - mOffset;
        // A zero delta returns early and skips the invalidate.
        if (delta == 0) {
            return;
        }
        mOffset = offset;
        if (mHeader != null) {
            // offsetTopAndBottom shifts by delta rather than to a position, so mOffset must always
            // equal the total shift applied to the views.
            mHeader.offsetTopAndBottom(delta);
        }
        if (mContent != null) {
            mContent.offsetTopAndBottom(delta);
        }
        invalidate();
    }

    private void animateTo(int offset, int duration) {
        if (mAnimator != null) {
            // Cancelling first keeps two animations from driving moveTo at once.
            mAnimator.cancel();
        }
        // The animation starts from the current offset, so an interrupted animation carries on
        // from where the views are.
        mAnimator = ValueAnimator.ofInt(mOffset, offset).setDuration(duration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                mAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The field is cleared only while it still refers to this animator, so an old
                // animator ending never clears a newer one.
                if (mAnimator == animation) {
                    mAnimator = null;
                }
            }
        });
        mAnimator.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // When the layout is disabled or a child is missing, touches pass straight through.
        if (!isEnabled() || mContent == null || mHeader == null) {
            return super.dispatchTouchEvent(e);
        }
        float y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = false;
                mDownY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    // start dragging from rest only, downwards, when the handler allows it
                    if (mRefreshing || mOffset != 0 || mAnimator != null || y - mDownY <= mTouchSlop
                            || mPtrHandler == null || !mPtrHandler.checkCanDoRefresh(this, mContent, mHeader)) {
                        // Until a pull starts, moves go on to the children as usual.
                        break;
                    }
                    mDragging = true;
                    // The start point is reset here, so the slop distance already travelled is not
                    // counted in the offset.
                    mDownY = y;
                    // The children get ACTION_CANCEL so they drop their own press or scroll; the
                    // later moves of this gesture return true without reaching them.
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                // This is reached only when pull-to-refresh has already begun a refresh in this
                // gesture; the rest of the drag is swallowed without moving the views.
                if (mRefreshing) {
                    return true;
                }
                // For example, a finger 170 px below the start with resistance 1.7 gives an offset
                // of 100, and an upward drag is clamped to 0.
                moveTo(Math.max(0, (int) ((y - mDownY) / mResistance)));
                boolean over = mOffset >= refreshLine();
                // With setPullToRefresh(true), the refresh begins mid-drag as soon as the line is
                // reached.
                if (over && mPullToRefresh) {
                    startRefresh();
                    return true;
                }
                // The handlers hear every move, along with whether the line has been passed, so
                // the header text can change.
                for (PtrUIHandler h : mUIHandlers) {
                    h.onUIPositionChange(this, over);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    if (mRefreshing) {
                        return true;
                    }
                    // mOffset > 0 covers a 0 px header: refreshLine is then 0, and every release
                    // would otherwise start a refresh.
                    if (mOffset > 0 && mOffset >= refreshLine()) {
                        startRefresh();
                    } else {
                        animateTo(0, mDurationToClose);
                    }
                    return true;
                }
                // A gesture that never became a pull falls through to the children.
                break;
        }
        return super.dispatchTouchEvent(e);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Each child is measured against this layout's own specs, so the content can take the
            // full height.
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }
        if (mHeader != null) {
            // The header height sets both the refresh line and the position held during a refresh.
            mHeaderHeight = mHeader.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft(), top = getPaddingTop() + mOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childHeight = child.getMeasuredHeight();
            // The header sits just above the content's top edge, so at offset 0 it is above the
            // padded area and it comes into view as mOffset grows.
            int childTop = child == mHeader ? top - childHeight : top;
            child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + childHeight);
        }
    }
}
