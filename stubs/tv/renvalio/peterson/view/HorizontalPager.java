// Stands in for the maker's separate toolkit class tv.renvalio.peterson.view.HorizontalPager (not
// in this repository, served by no registry): a small working replacement.
package tv.renvalio.peterson.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A row of full-width screens, one shown at a time. A horizontal swipe (a fling, or a drag past
 * half a width) moves one screen; {@link #setCurrentScreen(int, boolean)} moves to any screen.
 */
public class HorizontalPager extends ViewGroup {

    private static final int SNAP_DURATION = 400;
    /** Fling speed, in dips per second, that moves a screen however short the drag. */
    private static final int FLING_VELOCITY_DIP = 500;

    private final Scroller scroller;
    private final int touchSlop;
    private final int flingVelocity;
    private final int maxFlingVelocity;

    private HorizontalPagerListener listener;
    private int currentScreen;

    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private int downScrollX;
    private boolean dragging;

    public HorizontalPager(Context context) {
        this(context, null);
    }

    public HorizontalPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        flingVelocity = (int) (FLING_VELOCITY_DIP
                * context.getResources().getDisplayMetrics().density);
    }

    public void setListener(HorizontalPagerListener listener) {
        this.listener = listener;
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    /** Shows that screen, sliding there when {@code animate}, and tells the listener. */
    public void setCurrentScreen(int screen, boolean animate) {
        int count = getChildCount();
        if (count == 0) {
            currentScreen = 0;
            return;
        }
        screen = Math.max(0, Math.min(screen, count - 1));
        currentScreen = screen;
        int targetX = screen * getWidth();
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        if (animate && getWidth() > 0) {
            int dx = targetX - getScrollX();
            scroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
            invalidate();
        } else {
            scrollTo(targetX, 0);
        }
        if (listener != null) {
            listener.onScreenSwitch(currentScreen);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                getPaddingTop() + getPaddingBottom(), LayoutParams.MATCH_PARENT);
        int maxHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        int height = resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int left = i * width;
            child.layout(left, getPaddingTop(), left + width,
                    getPaddingTop() + child.getMeasuredHeight());
        }
        if (currentScreen >= count) {
            currentScreen = Math.max(0, count - 1);
        }
        // After a size change or new children, keep the current screen in view.
        if (scroller.isFinished() && !dragging) {
            scrollTo(currentScreen * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                // A tap still goes to the child (the banner item opens).
                return !scroller.isFinished();
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!dragging && isHorizontalDrag(ev)) {
                    startDrag();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return false;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                if (!scroller.isFinished()) {
                    startDrag();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!dragging && isHorizontalDrag(ev)) {
                    startDrag();
                }
                if (dragging) {
                    int maxX = (getChildCount() - 1) * getWidth();
                    int x = downScrollX + (int) (downX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, maxX)), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
                trackVelocity(ev);
                if (dragging) {
                    snapAfterDrag();
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    setCurrentScreen(currentScreen, true);
                }
                endTouch();
                return true;
            default:
                return true;
        }
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downScrollX = getScrollX();
        dragging = false;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        return dx > touchSlop && dx > dy;
    }

    private void startDrag() {
        dragging = true;
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        downScrollX = getScrollX();
        // The list that holds the banner must not scroll vertically meanwhile.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /** A fling moves one screen its way; otherwise the screen that shows most is chosen. */
    private void snapAfterDrag() {
        int width = getWidth();
        if (width == 0) {
            return;
        }
        int velocity = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            velocity = (int) velocityTracker.getXVelocity();
        }
        int target;
        if (velocity > flingVelocity && currentScreen > 0) {
            target = currentScreen - 1;
        } else if (velocity < -flingVelocity && currentScreen < getChildCount() - 1) {
            target = currentScreen + 1;
        } else {
            target = (getScrollX() + width / 2) / width;
        }
        // One swipe moves one screen at most.
        target = Math.max(currentScreen - 1, Math.min(target, currentScreen + 1));
        setCurrentScreen(target, true);
    }

    private void endTouch() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
