/*
 * Drives the app settings screen, opened from the main screen's drawer, and checks what it stores
 * in the kiwisettings preferences. The language choice is saved and recreates the open main screen
 * in that language. The notification switch cancels or shows the app's notification. Notifications
 * are counted only after pending tasks and main-thread messages have run.
 */
package nl.priravan.kiwi;

import static nl.priravan.kiwi.Launch.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    /**
     * The preferences file the settings screen writes to, read here to check what was saved.
     */
    private final SharedPreferences preferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("kiwisettings", Context.MODE_PRIVATE);

    /**
     * Clicks the drawer item and builds the activity it started. idle then runs what that activity
     * posted while starting.
     */
    private static ActivityController<AppSettingsActivity> open(CallButtonsActivity main) {
        main.findViewById(R.id.nav_appsettings).performClick();
        ActivityController<AppSettingsActivity> settings = Launch.follow(main);
        idle();
        return settings;
    }

    /**
     * The tasks and messages are run first so the count reflects every change made so far.
     */
    private static int notifications() {
        Launch.finishTasks();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().size();
    }

    // a language is saved and the open main screen is recreated in it; system goes back
    @Test
    public void languageIsSavedAndOpenScreensFollow() {
        ActivityController<CallButtonsActivity> main = Launch.skipTour();
        Spinner spinner = open(main.get()).get().findViewById(R.id.language_spinner);

        // Index 1 is Dutch. It saves locale nl with index 1, and the main screen's drawer label
        // turns Dutch.
        spinner.setSelection(1);
        idle();
        assertEquals("nl", preferences.getString("locale", null));
        assertEquals(1, preferences.getInt("locale_index", -1));
        assertEquals("Knop toevoegen", ((TextView) main.get().findViewById(R.id.nav_addbutton)).getText().toString());

        // Index 0 saves system rather than a language code. The label goes back to English under
        // the test's default locale.
        spinner.setSelection(0);
        idle();
        assertEquals("system", preferences.getString("locale", null));
        assertEquals("Add a button", ((TextView) main.get().findViewById(R.id.nav_addbutton)).getText().toString());
    }

    // the switch cancels and shows the notification and shows its saved state again
    @Test
    public void notificationSwitchAndSecurityButton() {
        CallButtonsActivity main = Launch.skipTour().get();
        ActivityController<AppSettingsActivity> settings = open(main);
        // After the tour is skipped, one notification is already showing.
        assertEquals(1, notifications());

        // Clicking the row turns the switch off, saves false under showNotification and removes
        // the notification.
        settings.get().findViewById(R.id.view_appNotification).performClick();
        assertFalse(preferences.getBoolean("showNotification", true));
        assertEquals(0, notifications());
        // The screen is destroyed and opened again, so the switch state must come from the saved
        // preference and not from the old view.
        settings.pause().stop().destroy();
        assertFalse(((Switch) open(main).get().findViewById(R.id.notification_switch)).isChecked());

        ActivityController<AppSettingsActivity> again = open(main);
        ((Switch) again.get().findViewById(R.id.notification_switch)).setChecked(true);
        assertEquals(1, notifications());

        again.get().findViewById(R.id.security_settings_button).performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(again.get()).getNextStartedActivity().getAction());
    }
}
