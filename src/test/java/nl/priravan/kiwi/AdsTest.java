/*
 * Checks the main screen's ad slideshow under Robolectric. A first start shows the built-in ads
 * before anything is downloaded. The ads from the local ad server replace them once the background
 * tasks finish, and a later start shows the cached ones. The helpers tell ads apart by the colour
 * of one pixel of a page's bitmap, and they send a short tap to the pager. The second test points
 * the proxy at a closed port so the server can't be reached.
 */
package nl.priravan.kiwi;

import static nl.priravan.kiwi.Launch.idleFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Samples pixel (48, 16) of the page's bitmap, where each ad has its own colour. The drawable
     * must be a BitmapDrawable at least 49 by 17 pixels.
     */
    private static int centre(CallButtonsActivity main, int id) {
        ImageView view = main.findViewById(id);
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(48, 16);
    }

    /**
     * Down and up at the same point, 50 ms apart, make a tap and not a swipe. The 500 ms of idle
     * lets the click handler run.
     */
    private static void tap(ImageViewPager pager) {
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idleFor(500);
    }

    // default ads at once, the server's once loaded; four pages cycle; a tap opens the page's link
    @Test
    public void slideshowShowsDefaultThenServedAdsAndOpensTheirLinks() {
        // The main screen is built here by hand after the licence is accepted, so its ads can be
        // checked after create and before start.
        LicenseActivity licence = Launch.<LicenseActivity>follow(Launch.launch().get()).get();
        licence.findViewById(R.id.acceptButton).performClick();
        ActivityController<CallButtonsActivity> controller =
                Robolectric.buildActivity(CallButtonsActivity.class, shadowOf(licence).getNextStartedActivity()).create();
        CallButtonsActivity main = controller.get();
        assertEquals(Color.rgb(198, 40, 40), centre(main, R.id.img1));
        assertEquals(Color.rgb(106, 27, 154), centre(main, R.id.img4));

        // Until the screen is started and the queued tasks finish, the default ads stay on the
        // pages.
        controller.start().resume().visible();
        Launch.finishTasks();
        assertEquals(Color.rgb(0, 137, 123), centre(main, R.id.img1));
        ImageViewPager pager = main.findViewById(R.id.ad_viewpager);
        tap(pager);
        assertEquals("https://www.example.com/offer-1", shadowOf(main).getNextStartedActivity().getDataString());

        // the page transformer shrinks the page that waits beside the current one
        assertEquals(0.75f, ((ImageView) main.findViewById(R.id.img2)).getScaleX(), 0.01f);

        // 1500 ms plus one 3500 ms period moves the pager to page 1. Three more periods go from
        // page 1 through 2 and 3 back to page 0 of the four.
        idleFor(1500 + 3500);
        assertEquals(1, pager.getCurrentItem());
        idleFor(3 * 3500);
        assertEquals(0, pager.getCurrentItem());

        // the next start shows the cached ads at once
        CallButtonsActivity next = Robolectric.buildActivity(CallButtonsActivity.class, Launch.launcherIntent()).create().get();
        assertEquals(Color.rgb(0, 137, 123), centre(next, R.id.img1));
    }

    // with the ad server out of reach on a first start, the pages keep the default ads
    @Test
    public void unreachableAdServerLeavesDefaultAds() throws IOException {
        Launch.serveAds();
        String port = System.getProperty("http.proxyPort");
        // Binding to port 0 and closing the socket at once gives a loopback port that nothing
        // listens on, so connections through the proxy are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            CallButtonsActivity main = Launch.acceptLicence().get();
            Launch.finishTasks();
            assertEquals(Color.rgb(198, 40, 40), centre(main, R.id.img1));
            assertEquals(Color.rgb(106, 27, 154), centre(main, R.id.img4));
        } finally {
            // Launch.serveAds sets the proxy port only on its first call, so the old port is put
            // back here for later tests in the same JVM.
            System.setProperty("http.proxyPort", port);
        }
    }
}
