/*
 * Checks with Robolectric how the app's ongoing notification follows broadcasts: a boot broadcast
 * shows the regular layout, the setDuoNotification action with a package named nl.priravan.app112
 * installed shows a two-part layout and tells that package's receiver, and a false
 * showNotification preference removes it. The helpers send the broadcast and collect every posted
 * notification, inflate a notification's views to read or click them, read the provider's flag
 * column and fetch the latest recorded broadcast.
 */
package nl.priravan.kiwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers only a bare package name, with no activities or receivers declared, in the shadow
     * package manager; the duo layout depends on its presence.
     */
    private void install112() {
        PackageInfo app112 = new PackageInfo();
        app112.packageName = "nl.priravan.app112";
        shadowOf(app.getPackageManager()).installPackage(app112);
    }

    /**
     * Notifications are read only after Launch.idle and Launch.finishTasks. getAllNotifications
     * lists what is still posted, so a cancelled notification drops out, which is how the count of
     * 0 further down is reached.
     */
    private List<Notification> refresh(String action) {
        app.sendBroadcast(new Intent(action));
        Launch.idle();
        Launch.finishTasks();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    // a view of the notification as the status bar shows it
    private View view(Notification notification, int id) {
        // Each call inflates a fresh view tree from the RemoteViews, so clicks on it fire the
        // intents the notification carries.
        return notification.contentView.apply(app, null).findViewById(id);
    }

    private String text(Notification notification, int id) {
        return ((TextView) view(notification, id)).getText().toString();
    }

    private int flag() {
        // Reads the first row only; a missing flag column throws, and an empty cursor makes getInt
        // fail.
        try (Cursor flags = app.getContentResolver().query(KiwiContentProvider.contentUri, null, null, null, null)) {
            flags.moveToFirst();
            return flags.getInt(flags.getColumnIndexOrThrow("flag"));
        }
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    // a boot broadcast through the host shows the regular notification; with the 112 app the duo one and a broadcast to it
    @Test
    public void notificationIsRegularOrDuo() {
        List<Notification> shown = refresh(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, shown.size());
        assertEquals(R.layout.notification_layout, shown.get(0).contentView.getLayoutId());
        assertTrue((shown.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.notification_line2_text), text(shown.get(0), R.id.notification_line2_text));
        // The provider's flag is 1 while the notification shows and drops to 0 once it is turned
        // off.
        assertEquals(1, flag());

        install112();
        shown = refresh("nl.priravan.kiwi.setDuoNotification");
        assertEquals(1, shown.size());
        assertEquals(R.layout.notification_duo_layout, shown.get(0).contentView.getLayoutId());
        assertEquals(app.getString(R.string.notification_line2_text_112app), text(shown.get(0), R.id.notification_line2_text_right));
        assertEquals("nl.priravan.kiwi.notificationOn", lastBroadcast().getAction());
        // The broadcast is explicit, aimed at a receiver class inside the installed package.
        assertEquals("nl.priravan.app112.Receiver", lastBroadcast().getComponent().getClassName());

        // apply() updates the in-memory preferences at once, so the very next broadcast already
        // sees showNotification as false.
        app.getSharedPreferences("kiwisettings", Context.MODE_PRIVATE).edit().putBoolean("showNotification", false).apply();
        assertEquals(0, refresh("nl.priravan.kiwi.setDuoNotification").size());
        assertEquals(0, flag());
        assertEquals("nl.priravan.kiwi.notificationOff", lastBroadcast().getAction());
    }

    // the notification's Kiwi part opens the main screen, its 112 part the 112 app
    @Test
    public void notificationPartsOpenTheirApps() {
        install112();
        Notification duo = refresh("nl.priravan.kiwi.setDuoNotification").get(0);

        view(duo, R.id.notification_left).performClick();
        Launch.idle();
        // getNextStartedActivity hands out the started intents one at a time in order, so each
        // click is checked on its own.
        assertEquals(CallButtonsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        view(duo, R.id.notification_right).performClick();
        Launch.idle();
        Intent sos = shadowOf(app).getNextStartedActivity();
        assertEquals("nl.priravan.app112.SOSActivity", sos.getComponent().getClassName());
        // Null here shows the two clicks started nothing beyond the two activities checked.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
