/*
 * Tests the main screen of call cards under Robolectric. Each test starts from a launch with the
 * licence accepted, and usually with the welcome tour declined, which leaves two empty buttons in
 * Kiwi.buttons. Kiwi.buttons is the list that both the screen and the tests change, so a test sets
 * texts and numbers there before acting on a card. The screen's actions are read back from the
 * shadows: started activities, permission requests, the latest dialog and whether the screen is
 * finishing. Card views are looked up afresh from the recycler view for each click.
 */
package nl.priravan.kiwi;

import static nl.priravan.kiwi.Launch.card;
import static nl.priravan.kiwi.Launch.dialog;
import static nl.priravan.kiwi.Launch.idle;
import static nl.priravan.kiwi.Launch.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The application whose shadow grants permissions and records the activities started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // opens a card's call side and taps it
    private void call(CallButtonsActivity main, int i) {
        card(main, i).a(SwipeLayout.DragEdge.Left);
        card(main, i).findViewById(R.id.phonecard_bottom_view_left).performClick();
        // idle runs any dialog or permission request that the click posted.
        idle();
    }

    // Back leaves the welcome dialog open; No gives two empty cards and asks for CALL_PHONE
    @Test
    public void skippingTheTourGivesTwoEmptyCardsAndAsksToCall() {
        CallButtonsActivity main = Launch.acceptLicence().get();
        // The welcome dialog ignores Back; only its buttons close it.
        dialog().onBackPressed();
        assertTrue(dialog().isShowing());
        Launch.click(DialogInterface.BUTTON_NEGATIVE);

        // No leaves two buttons with empty numbers, and the recycler shows a card for each.
        assertEquals(2, Kiwi.buttons.size());
        assertEquals("", Kiwi.buttons.get(0).getPhoneNumber());
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildCount());
        // Declining the tour leads straight to a request for CALL_PHONE alone.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
    }

    // the list is saved on pause and loaded at the next start
    @Test
    public void theButtonListSurvivesARestart() {
        ActivityController<CallButtonsActivity> main = Launch.skipTour();
        // The list is changed directly, without the settings screen. Only the pause and destroy
        // below can carry the changes to storage.
        Kiwi.buttons.get(1).setText("Mum");
        Kiwi.buttons.get(1).setPhoneNumber("0612345678");
        Kiwi.buttons.get(1).setBgColor(Color.YELLOW);
        Kiwi.buttons.get(1).setImage(Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888));
        main.pause().stop().destroy();
        // With the in-memory list cleared, the next start can get the buttons back only from what
        // was saved.
        Kiwi.buttons.clear();

        // setup runs create through resume, which loads the list again.
        Robolectric.buildActivity(CallButtonsActivity.class, Launch.launcherIntent()).setup();

        assertEquals(2, Kiwi.buttons.size());
        assertEquals("Mum", Kiwi.buttons.get(1).getText());
        assertEquals("0612345678", Kiwi.buttons.get(1).getPhoneNumber());
        assertEquals(Color.YELLOW, Kiwi.buttons.get(1).getBgColor());
        // The 160-pixel image survives as PNG text and decodes to the same width.
        assertEquals(160, Kiwi.buttons.get(1).getImage().getWidth());
    }

    // with CALL_PHONE the card's call side dials its number and the screen closes
    @Test
    public void aCardCallsItsNumber() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        CallButtonsActivity main = Launch.skipTour().get();
        // Only card 1 gets a number; card 0 stays empty.
        Kiwi.buttons.get(1).setPhoneNumber("0612345678");

        call(main, 1);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, started.getAction());
        assertEquals("tel:0612345678", started.getDataString());
        // After starting the call, the screen finishes itself.
        assertTrue(main.isFinishing());
    }

    @Test
    public void anEmptyNumberAsksForSetup() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        CallButtonsActivity main = Launch.skipTour().get();

        call(main, 0);

        assertEquals(main.getString(R.string.setup_msg), Launch.message());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void withoutThePermissionTheCallWaitsForTheGrant() {
        CallButtonsActivity main = Launch.skipTour().get();
        Kiwi.buttons.get(0).setPhoneNumber("112");

        call(main, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        // Drops the system permission screen that the request started, so the next started
        // activity is the call.
        Launch.clearStarted();

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant is set in the shadow first, because the result delivered next carries only the
        // answer and later permission checks read the shadow.
        Launch.answerPermissions(main, PackageManager.PERMISSION_GRANTED);

        assertEquals("tel:112", shadowOf(main).getNextStartedActivity().getDataString());
    }

    // a card is deleted after the confirm dialog
    @Test
    public void deleteAsksFirst() {
        CallButtonsActivity main = Launch.skipTour().get();
        Kiwi.buttons.get(0).setText("Gone");
        card(main, 0).a(SwipeLayout.DragEdge.Right);
        card(main, 0).findViewById(R.id.phonecard_right_bottom_deletebutton).performClick();
        idle();
        // Nothing is deleted until the dialog's positive button is pressed.
        assertEquals(2, Kiwi.buttons.size());

        Launch.click(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, Kiwi.buttons.size());
        // The button left is the second, empty one.
        assertEquals("", Kiwi.buttons.get(0).getText());
    }

    // the card's settings button opens its settings
    @Test
    public void settingsButtonOpensThatCardsSettings() {
        CallButtonsActivity main = Launch.skipTour().get();
        card(main, 1).a(SwipeLayout.DragEdge.Right);
        card(main, 1).findViewById(R.id.phonecard_right_bottom_settingsbutton).performClick();

        // The settings screen gets the card's position in the buttonPos extra.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ButtonSettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("buttonPos", -1));
    }

    // a long press and a drag move a card down; the moved card's call and delete then act on it
    @Test
    public void longPressDragReordersTheCards() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        CallButtonsActivity main = Launch.skipTour().get();
        Kiwi.buttons.get(0).setText("First");
        Kiwi.buttons.get(0).setPhoneNumber("0611111111");
        RecyclerView cards = main.findViewById(R.id.recycler_view);
        View first = card(main, 0);
        // Every touch falls at mid-width. The ACTION_DOWN at y 10 lands inside the first card.
        float x = first.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        cards.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The pointer is held down for 1000 ms, so the press counts as a long press before any
        // move.
        idleFor(1000);
        // Moves in 20-pixel steps down to twice the card's height, with 20 ms between steps so
        // each move is processed.
        for (int y = 20; y <= first.getHeight() * 2; y += 20) {
            cards.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            idleFor(20);
        }
        cards.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, first.getHeight() * 2, 0));
        idle();

        // First is now at index 1 and the same view sits at layout position 1. The clicks below
        // show that the card's handlers follow its new place.
        assertEquals("First", Kiwi.buttons.get(1).getText());
        assertEquals(1, cards.getChildLayoutPosition(first));
        ((SwipeLayout) first).a(SwipeLayout.DragEdge.Left);
        first.findViewById(R.id.phonecard_bottom_view_left).performClick();
        // The call goes to the moved card's own number, not to whatever is at its old position.
        assertEquals("tel:0611111111", shadowOf(main).getNextStartedActivity().getDataString());
        ((SwipeLayout) first).a(SwipeLayout.DragEdge.Right);
        first.findViewById(R.id.phonecard_right_bottom_deletebutton).performClick();
        idle();
        Launch.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Kiwi.buttons.size());
        // The delete removed First and left the empty button at index 0.
        assertEquals("", Kiwi.buttons.get(0).getText());
    }

    // an opened card closes by itself 2 s later
    @Test
    public void anOpenedCardClosesAfterTwoSeconds() {
        CallButtonsActivity main = Launch.skipTour().get();
        SwipeLayout card = card(main, 0);
        card.a(SwipeLayout.DragEdge.Left);
        View surface = card.findViewById(R.id.phonecard_surface_view);
        // Opening the left side pushes the surface to the right.
        assertTrue(surface.getLeft() > 0);

        // 2100 ms covers the 2-second timer with a small margin.
        idleFor(2100);

        assertEquals(0, surface.getLeft());
    }

    // the drawer's add, app settings, manual and contact
    @Test
    public void drawerItems() {
        CallButtonsActivity main = Launch.skipTour().get();

        main.findViewById(R.id.nav_addbutton).performClick();
        // Add appends a third button and opens its settings at position 2, the new last index.
        assertEquals(3, Kiwi.buttons.size());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ButtonSettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("buttonPos", -1));

        main.findViewById(R.id.nav_appsettings).performClick();
        assertEquals(AppSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.nav_contact).performClick();
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        assertEquals("mailto:" + main.getString(R.string.email_address), started.getDataString());
        assertEquals(main.getString(R.string.email_subject), started.getStringExtra(Intent.EXTRA_SUBJECT));

        main.findViewById(R.id.nav_manual).performClick();
        // The manual replaces the list with a single tutorial button.
        assertEquals(1, Kiwi.buttons.size());
        assertEquals(main.getString(R.string.tutorial_firstButtonText), Kiwi.buttons.get(0).getText());
    }

    // like opens the page (the app's when installed), share opens a chooser
    @Test
    public void toolbarLikeAndShare() {
        CallButtonsActivity main = Launch.skipTour().get();
        android.support.v7.widget.Toolbar toolbar = main.findViewById(R.id.toolbar);

        // Without the Facebook app installed, like opens the page on the web.
        toolbar.getMenu().findItem(R.id.custom_btn_like).getActionView().performClick();
        assertEquals("https://www.facebook.com/SamplePage/", shadowOf(main).getNextStartedActivity().getDataString());

        toolbar.getMenu().findItem(R.id.custom_btn_share).getActionView().performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));

        // Installing a package under the Facebook app's name makes like open an fb URI instead.
        android.content.pm.PackageInfo facebook = new android.content.pm.PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new android.content.pm.ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        facebook.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(facebook);
        toolbar.getMenu().findItem(R.id.custom_btn_like).getActionView().performClick();
        assertEquals("fb", shadowOf(main).getNextStartedActivity().getData().getScheme());
    }

    // a "link" extra opens that link in a browser
    @Test
    public void aLinkExtraOpensTheBrowser() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // A full first start is made and closed before the launch that carries the link.
        Launch.skipTour().pause().stop().destroy();
        Intent intent = Launch.launcherIntent().putExtra("link", "https://www.example.com/news");

        CallButtonsActivity main = Robolectric.buildActivity(CallButtonsActivity.class, intent).create().get();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.example.com/news", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The screen finishes after handing the link to the browser.
        assertTrue(main.isFinishing());
    }

    // while the keyguard restricts input, add and call only show the unlock message
    @Test
    public void lockedDeviceOnlyShowsTheUnlockMessage() {
        CallButtonsActivity main = Launch.skipTour().get();
        // The shadow keyguard now reports restricted input mode, as it does while the device is
        // locked.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);

        main.findViewById(R.id.nav_addbutton).performClick();
        assertEquals(main.getString(R.string.unlock_msg), Launch.message());
        // Add shows the unlock message and leaves the list at two buttons.
        assertEquals(2, Kiwi.buttons.size());

        Kiwi.buttons.get(0).setPhoneNumber("112");
        ShadowActivity.PermissionsRequest before = shadowOf(main).getLastRequestedPermission();
        call(main, 0);
        assertEquals(main.getString(R.string.unlock_msg_perm), Launch.message());
        // No new permission request was made, because the last request is still the one from
        // before the call.
        assertSame(before, shadowOf(main).getLastRequestedPermission());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
