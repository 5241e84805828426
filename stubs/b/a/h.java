package b.a;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Stand-in for the tour guide library's guide (the library is not served here): over the
 * activity's window, an overlay that dims all but the target view, with the tooltip beside it.
 * Taps on the target pass through the hole; clicks elsewhere go to the overlay's and the
 * tooltip's listeners.
 */
public class h {
    public enum b_2 {
        // a tap on the target reaches the target, as it does for every guide here
        Click
    }

    final Activity activity;
    g toolTip;
    c overlay;
    View target;
    private Layer layer;

    h(Activity activity) {
        this.activity = activity;
    }

    public static h b(Activity activity) {
        return new h(activity);
    }

    // technique
    public h b(b_2 technique) {
        return this;
    }

    // tooltip
    public h b(g toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    // overlay
    public h b(c overlay) {
        this.overlay = overlay;
        return this;
    }

    // plays now on the target
    public h a(View target) {
        this.target = target;
        show(null);
        return this;
    }

    // cleans up: the overlay and tooltip leave, after the exit animation if there is one
    public void b() {
        if (layer == null) {
            return;
        }
        final Layer leaving = layer;
        layer = null;
        leaving.leaving = true;
        Runnable remove = new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) leaving.getParent();
                if (parent != null) {
                    parent.removeView(leaving);
                }
            }
        };
        if (leaving.style.exit != null) {
            leaving.startAnimation(leaving.style.exit);
            leaving.postDelayed(remove, leaving.style.exit.getDuration());
        } else {
            remove.run();
        }
    }

    void show(c defaults) {
        if (layer != null) {
            return;
        }
        layer = new Layer((overlay == null ? new c() : overlay).merged(defaults));
        ((ViewGroup) activity.getWindow().getDecorView()).addView(layer,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (layer.style.enter != null) {
            layer.startAnimation(layer.style.enter);
        }
    }

    private class Layer extends FrameLayout implements ViewTreeObserver.OnPreDrawListener {
        final c style;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final View tip;
        Rect lastHole = new Rect();
        boolean leaving;

        Layer(c style) {
            super(activity);
            this.style = style;
            setWillNotDraw(false);
            paint.setColor(style.color);
            setOnClickListener(style.listener);
            setClickable(true);
            tip = toolTip == null ? null : toolTip.view(activity);
            if (tip != null) {
                addView(tip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            getViewTreeObserver().addOnPreDrawListener(this);
        }

        // the target's bounds in this layer
        Rect hole() {
            if (target == null) {
                return new Rect();
            }
            int[] at = new int[2];
            int[] origin = new int[2];
            target.getLocationInWindow(at);
            getLocationInWindow(origin);
            int left = at[0] - origin[0];
            int top = at[1] - origin[1];
            return new Rect(left, top, left + target.getWidth(), top + target.getHeight());
        }

        @Override
        public boolean onPreDraw() {
            // follows the target when it moves
            Rect hole = hole();
            if (!hole.equals(lastHole)) {
                lastHole = hole;
                requestLayout();
                invalidate();
            }
            return true;
        }

        @Override
        protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnPreDrawListener(this);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Rect hole = hole();
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (style.style == c.a_2.Rectangle) {
                path.addRect(new RectF(hole), Path.Direction.CW);
            } else {
                path.addCircle(hole.exactCenterX(), hole.exactCenterY(),
                        Math.max(hole.width(), hole.height()) / 2f, Path.Direction.CW);
            }
            canvas.drawPath(path, paint);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (tip == null) {
                return;
            }
            // below the target in the upper half of the window, above it in the lower half
            Rect hole = hole();
            int width = tip.getMeasuredWidth();
            int height = tip.getMeasuredHeight();
            int x = Math.max(0, Math.min(getWidth() - width, hole.centerX() - width / 2));
            int y = hole.centerY() < getHeight() / 2 ? hole.bottom : hole.top - height;
            tip.layout(x, y, x + width, y + height);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return !leaving && super.dispatchTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // taps on the target go through the hole to it
            return !hole().contains((int) event.getX(), (int) event.getY()) && super.onTouchEvent(event);
        }
    }
}
