/*
 * Checks the first start: launching CallButtonsActivity without an accepted licence finishes it at
 * once and opens LicenseActivity. Accept stores firstlaunch as false and leaves a running main
 * screen with its toolbar, drawer, ad pager and card list. Deny closes the licence, starts nothing
 * and stores nothing, so the next launch goes to the licence again.
 */
package nl.priravan.kiwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    // the launcher start goes to the licence; Accept stores the flag and opens the main screen
    @Test
    public void launcherStartGoesThroughTheLicenceToTheMainScreen() {
        CallButtonsActivity main = Launch.acceptLicence().get();

        // The default true makes a missing key fail, so the flag must really be written.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("kiwisettings", Context.MODE_PRIVATE)
                .getBoolean("firstlaunch", true));
        assertFalse(main.isFinishing());
        assertNotNull(main.getSupportActionBar());
        assertTrue(main.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(main.findViewById(R.id.ad_viewpager) instanceof ImageViewPager);
        assertTrue(main.findViewById(R.id.recycler_view) instanceof RecyclerView);
    }

    @Test
    public void denyClosesTheLicenceAndTheNextStartAsksAgain() {
        CallButtonsActivity first = Launch.launch().get();
        assertTrue(first.isFinishing());
        // Builds the LicenseActivity that the finished main screen started.
        LicenseActivity licence = Launch.<LicenseActivity>follow(first).get();
        licence.findViewById(R.id.denyButton).performClick();

        assertTrue(licence.isFinishing());
        // Null proves Deny opens no other screen.
        assertNull(shadowOf(licence).getNextStartedActivity());
        CallButtonsActivity again = Launch.launch().get();
        assertEquals(LicenseActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
