/*
 * Drives the tooltip tour over the main screen and checks what it leaves behind. The welcome
 * dialog's Yes or the drawer's manual item starts it; part one walks through the drawer, the add
 * button and the new card's settings, and part two swipes and reorders the cards before restoring
 * the user's own list. Tooltips are found by their text in the window's views, their dimmed
 * overlay is the tooltip's parent, and card heights on screen show the reorder. The static
 * Kiwi.buttons list is read as the card data, and the saved list file's length is compared to show
 * the tour writes nothing.
 */
package nl.priravan.kiwi;

import static nl.priravan.kiwi.Launch.idle;
import static nl.priravan.kiwi.Launch.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TourTest {
    /**
     * The app's settings file; tutorialReturn and tutorialDone, written by the tour, are read from
     * it.
     */
    private final SharedPreferences preferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("kiwisettings", Context.MODE_PRIVATE);

    // the tooltip showing the given text over the activity's window, or null
    private static View tip(Activity activity, int text) {
        // findViewsWithText finds the TextView showing the string; its parent is the tooltip. An
        // empty result gives null, which the tests use to show a step's tooltip is gone.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (View) found.get(0).getParent();
    }

    // taps the dimmed part of the guide whose tooltip shows that text
    private static void tapOverlay(Activity activity, int text) {
        ((View) tip(activity, text).getParent()).performClick();
        // Throws if no tooltip shows that text.
        idle();
    }

    // where the card showing that text stands on the screen
    private static float y(Activity main, int text) {
        ArrayList<View> found = new ArrayList<>();
        main.findViewById(R.id.recycler_view).findViewsWithText(found, main.getString(text), View.FIND_VIEWS_WITH_TEXT);
        View card = found.get(0);
        // Walks up from the text to the enclosing card; getY includes translation, so a card still
        // animating reports its moved height.
        while (!(card instanceof SwipeLayout)) {
            card = (View) card.getParent();
        }
        return card.getY();
    }

    private static File cardList() {
        // The saved card list; an unchanged length is taken as no save during the tour.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "PhoneCardList.srl");
    }

    // part 1: drawer button, add button, the new card's settings with its back arrow
    private void partOne(ActivityController<CallButtonsActivity> controller) {
        CallButtonsActivity main = controller.get();
        tapOverlay(main, R.string.tutorial_guide1Text);
        // Robolectric draws no frames, so the drawer's slide that the tap started is finished here
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Gives the step change 600 ms before its tooltip is checked as gone.
        idleFor(600);
        assertNull(tip(main, R.string.tutorial_guide1Text));

        tapOverlay(main, R.string.tutorial_guide2Text);
        // The add step puts a second card carrying the tour's own text into the list.
        assertEquals(2, Kiwi.buttons.size());
        assertEquals(main.getString(R.string.tutorial_secondButtonText), Kiwi.buttons.get(1).getText());
        // The main screen is paused and stopped as it would be under the settings screen that
        // follow builds.
        controller.pause().stop();
        ActivityController<ButtonSettingsActivity> settings = Launch.follow(main);
        // buttonPos 1 is the new card's index.
        assertEquals(1, settings.get().getIntent().getIntExtra("buttonPos", -1));

        tapOverlay(settings.get(), R.string.tutorial_guide3Text);
        // The back arrow step closes settings and sets tutorialReturn for the main screen to read.
        assertTrue(settings.get().isFinishing());
        assertTrue(preferences.getBoolean("tutorialReturn", false));
        settings.pause().stop().destroy();
        // Restarting and resuming the main screen is what lets it take up tutorialReturn and go
        // on.
        controller.restart().resume();
        idle();
    }

    // Yes in the welcome dialog runs part 1 with the tour's own cards
    @Test
    public void welcomeYesRunsTheFirstPart() {
        ActivityController<CallButtonsActivity> controller = Launch.acceptLicence();
        Launch.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Kiwi.buttons.size());
        assertNotNull(tip(controller.get(), R.string.tutorial_guide1Text));
        // the cards wait for the tour to be done
        Launch.card(controller.get(), 0).findViewById(R.id.phonecard_bottom_view_left).performClick();
        // A card's left action during the tour requests no permission.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());

        partOne(controller);

        // The default true makes a missing key fail, so tutorialReturn must have been reset to
        // false.
        assertFalse(preferences.getBoolean("tutorialReturn", true));
        assertNotNull(tip(controller.get(), R.string.tutorial_guide4Text));
    }

    // part 2's four steps over the cards, then the user's own list back, never saved meanwhile
    @Test
    public void manualTourEndsWithTheUsersOwnList() throws Exception {
        ActivityController<CallButtonsActivity> controller = Launch.skipTour();
        CallButtonsActivity main = controller.get();
        // A name that the tour's cards don't use, so the user's own list can be recognised
        // afterwards.
        Kiwi.buttons.get(0).setText("Mum");
        main.findViewById(R.id.nav_manual).performClick();
        idle();
        // File length before the tour, to compare once the swipe and reorder steps have run.
        long saved = cardList().length();
        partOne(controller);

        idleFor(1000);
        SwipeLayout second = Launch.card(main, 1);
        // A positive left edge means the second card's face has slid right; the next step moves it
        // past the left edge.
        assertTrue(second.findViewById(R.id.phonecard_surface_view).getLeft() > 0);
        tip(main, R.string.tutorial_guide4Text).performClick();
        idleFor(1000);
        assertTrue(second.findViewById(R.id.phonecard_surface_view).getLeft() < 0);
        tip(main, R.string.tutorial_guide5Text).performClick();
        idleFor(1500);
        // After step 5 the first card stands below the second; step 6 puts them back in order.
        assertTrue(y(main, R.string.tutorial_firstButtonText) > y(main, R.string.tutorial_secondButtonText));
        tip(main, R.string.tutorial_guide6Text).performClick();
        idleFor(1000);
        assertTrue(y(main, R.string.tutorial_firstButtonText) < y(main, R.string.tutorial_secondButtonText));
        assertEquals(saved, cardList().length());

        ContentValues off = new ContentValues();
        off.put("flag", 0);
        // Turns the flag off so the check at the end proves the last step sets it back to 1.
        main.getContentResolver().update(KiwiContentProvider.contentUri, off, null, null);
        tip(main, R.string.tutorial_guide7Text).performClick();

        // The list afterwards holds two cards, with the user's Mum card first.
        assertEquals(2, Kiwi.buttons.size());
        assertEquals("Mum", Kiwi.buttons.get(0).getText());
        assertTrue(preferences.getBoolean("tutorialDone", false));
        assertEquals(main.getString(R.string.tutorial_completed), ShadowToast.getTextOfLatestToast());
        // Finishing the tour also brings up the phone permission message.
        assertEquals(main.getString(R.string.permission_phone), Launch.message());
        try (Cursor flags = main.getContentResolver().query(KiwiContentProvider.contentUri, null, null, null, null)) {
            flags.moveToFirst();
            assertEquals(1, flags.getInt(flags.getColumnIndexOrThrow("flag")));
        }
        idleFor(600);
        assertNull(tip(main, R.string.tutorial_guide7Text));
    }

    // after a tour ended right after step 3, the screen shows the list and the card faces do nothing
    @Test
    public void theEndedTourLeavesNothingBehind() {
        ActivityController<CallButtonsActivity> controller = Launch.skipTour();
        CallButtonsActivity main = controller.get();
        Kiwi.buttons.get(0).setText("Mum");
        main.findViewById(R.id.nav_manual).performClick();
        idle();
        partOne(controller);
        idleFor(1000);
        tip(main, R.string.tutorial_guide4Text).performClick();
        idleFor(1000);
        tip(main, R.string.tutorial_guide5Text).performClick();
        idleFor(1500);
        tip(main, R.string.tutorial_guide6Text).performClick();
        // The last tooltip is tapped with no idle after step 6, so the tour ends while step 6's
        // delayed work is still queued.
        tip(main, R.string.tutorial_guide7Text).performClick();
        idleFor(1000);
        RecyclerView cards = main.findViewById(R.id.recycler_view);
        for (int i = 0; i < 2; i++) {
            // Each laid-out card shows the text of the list entry at its position.
            TextView shown = cards.findViewHolderForLayoutPosition(i).itemView.findViewById(R.id.phonecard_buttonText);
            assertEquals(Kiwi.buttons.get(i).getText(), shown.getText().toString());
        }

        // Resets the toast count so only toasts from the card clicks are counted.
        ShadowToast.reset();
        // The list is edited directly; after the clicks it still holds this text, so the card
        // faces neither showed a toast nor wrote to the list.
        Kiwi.buttons.get(0).setText("Mum (edited)");
        for (int i = 0; i < 2; i++) {
            Launch.card(main, i).findViewById(R.id.phonecard_surface_view).performClick();
        }
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("Mum (edited)", Kiwi.buttons.get(0).getText());
    }
}
