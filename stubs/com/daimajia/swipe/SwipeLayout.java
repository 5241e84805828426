package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the swipe library's SwipeLayout (the library is not served here). Its last child
 * is the surface; a horizontal drag slides the surface and reveals the bottom view added for that
 * edge, which stays still beneath it (LayDown). Release opens or closes it, and the listeners hear
 * each step.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        LayDown
    }

    public enum DragEdge {
        Left, Right
    }

    public interface SwipeListener {
        // starts opening
        void a(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        // opened
        void b(SwipeLayout layout);

        // starts closing
        void c(SwipeLayout layout);

        // closed
        void d(SwipeLayout layout);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<DragEdge, View> bottomViews = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private int offset;
    private int settled;
    private float downX;
    private float downY;
    private int downOffset;
    private boolean dragging;
    private VelocityTracker velocityTracker;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // LayDown, the only mode, is how onLayout always places the views
    public void setShowMode(ShowMode mode) {
    }

    public void addDrag(DragEdge edge, View bottomView) {
        bottomViews.put(edge, bottomView);
        bottomView.setVisibility(INVISIBLE);
    }

    // adds a listener
    public void a(SwipeListener listener) {
        listeners.add(listener);
    }

    // opens the given edge
    public void a(DragEdge edge) {
        moveTo(openOffset(edge));
    }

    // closes
    public void i() {
        moveTo(0);
    }

    // closes; this stand-in moves at once, smooth or not
    public void a(boolean smooth) {
        moveTo(0);
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private int openOffset(DragEdge edge) {
        View bottomView = bottomViews.get(edge);
        if (bottomView == null) {
            return 0;
        }
        return edge == DragEdge.Left ? bottomView.getWidth() : -bottomView.getWidth();
    }

    // settles at an offset; the listeners hear it when it differs from the last settled one
    private void moveTo(int to) {
        if (to == settled) {
            if (offset != to) {
                setOffset(to);
            }
            return;
        }
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (to != 0) listener.a(this); else listener.c(this);
        }
        setOffset(to);
        settled = to;
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (to != 0) listener.b(this); else listener.d(this);
        }
    }

    private void setOffset(int to) {
        offset = to;
        View surface = surface();
        surface.offsetLeftAndRight(to - surface.getLeft());
        for (Map.Entry<DragEdge, View> entry : bottomViews.entrySet()) {
            boolean shown = entry.getKey() == DragEdge.Left ? to > 0 : to < 0;
            entry.getValue().setVisibility(shown ? VISIBLE : INVISIBLE);
        }
        invalidate();
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onUpdate(this, to, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // LayDown: each bottom view lies still at its own edge, the surface over them at its offset
        int width = right - left;
        int height = bottom - top;
        View leftView = bottomViews.get(DragEdge.Left);
        View rightView = bottomViews.get(DragEdge.Right);
        if (leftView != null) {
            leftView.layout(0, 0, leftView.getMeasuredWidth(), height);
        }
        if (rightView != null) {
            rightView.layout(width - rightView.getMeasuredWidth(), 0, width, height);
        }
        surface().layout(offset, 0, offset + width, height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        track(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        if (dragging && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int to = downOffset + (int) (event.getX() - downX);
            int min = openOffset(DragEdge.Right);
            int max = openOffset(DragEdge.Left);
            setOffset(Math.max(min, Math.min(max, to)));
        }
        return true;
    }

    private void track(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downOffset = offset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                if (!dragging && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    release(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
    }

    // past half of a bottom view's width it opens, else it closes
    private void release(float xvel, float yvel) {
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onHandRelease(this, xvel, yvel);
        }
        int openLeft = openOffset(DragEdge.Left);
        int openRight = openOffset(DragEdge.Right);
        if (offset > 0 && offset * 2 > openLeft) {
            moveTo(openLeft);
        } else if (offset < 0 && offset * 2 < openRight) {
            moveTo(openRight);
        } else {
            moveTo(0);
        }
    }
}
