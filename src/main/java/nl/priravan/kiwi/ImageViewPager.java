package nl.priravan.kiwi;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

//custom viewpager that pages through its own child views

public class ImageViewPager extends ViewPager {
    private ImageViewPager.OnPageClickListener pageClickListener;
    //constructor
    public ImageViewPager(Context context) {
        super(context);
        initGestureDetector();
    }
    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
    }

    //initialize gesture detector that reports single taps, because pager intercepts click events
    private void initGestureDetector() {
        // Create a gesture detector
        final GestureDetector gesture = new GestureDetector(getContext(), new TapListener());

        // Returning false lets the event continue. The detector only watches the touches to report
        // taps.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gesture.onTouchEvent(event);
                return false;
            }
        });
    }
    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        //prevent arrowkey/dpad events
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        //use the child views as pages
        super.onAttachedToWindow();
        // A new adapter would remove the pages, so a later attach keeps the first one.
        if (getAdapter() != null) return;
        // The page count is fixed at the number of children present on the first attach; children
        // added later are not paged. Keeping childCount - 1 pages offscreen holds every page alive,
        // which is why destroyItem can be empty.
        final int childCount = getChildCount();
        setOffscreenPageLimit(childCount - 1);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return childCount;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are the existing children themselves, so isViewFromObject compares by
                // identity.
                return container.getChildAt(position);
            }
        });

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {//intercept all touch events
        // All touches are taken from the children, and onTouchEvent consumes them without
        // dragging. Paging happens only from code, and taps reach the listener through the gesture
        // detector.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setOnViewPagerClickListener(OnPageClickListener listener) {
        pageClickListener = listener;
    }
    public interface OnPageClickListener {
        void onPageClick(ViewPager pager);
    }

    //scroller with a fixed scroll duration
    public class DurationScroller extends Scroller {

        private int duration = 1;

        public DurationScroller(Context context, int duration) {
            super(context, new DecelerateInterpolator());
            this.duration = duration;
        }

        @Override
        public void startScroll(int x, int y, int dx, int dy, int duration) {
            // The requested duration is ignored and the fixed one is always used.
            super.startScroll(x, y, dx, dy, this.duration);
        }
    }

    public void setScrollDuration(int durationInMilliseconds) {
        //replace the pager's scroller via reflection to set duration
        Field scroller;
        try {
            // This depends on ViewPager's private field name "mScroller". If the lookup fails, the
            // stack trace is printed and the default scroll duration stays.
            scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new DurationScroller(getContext(), durationInMilliseconds));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //tap listener for pager
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // onSingleTapConfirmed fires only once a double tap is ruled out. With no listener
            // set, taps are still consumed.
            if (pageClickListener != null) {
                pageClickListener.onPageClick(ImageViewPager.this);
            }
            return true;
        }
    }
}
