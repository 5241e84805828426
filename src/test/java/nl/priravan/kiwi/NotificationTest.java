package nl.priravan.kiwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // the system's part: hands the broadcast to the receivers that the manifest names for it
    private void deliver(Intent intent) throws ReflectiveOperationException {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getConstructor().newInstance())
                .onReceive(app, intent);
    }

    private List<Notification> refresh(String action) throws ReflectiveOperationException {
        deliver(new Intent(action));
        Launch.finishTasks();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    // a text of the notification as the status bar shows it
    private String text(Notification notification, int id) {
        return ((TextView) notification.contentView.apply(app, null).findViewById(id)).getText().toString();
    }

    private int flag() {
        try (Cursor flags = app.getContentResolver().query(KiwiContentProvider.contentUri, null, null, null, null)) {
            flags.moveToFirst();
            return flags.getInt(flags.getColumnIndexOrThrow("flag"));
        }
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    // J16: boot shows the regular notification; with the 112 app the duo one and a broadcast to it
    @Test
    public void notificationIsRegularOrDuo() throws ReflectiveOperationException {
        List<Notification> shown = refresh(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, shown.size());
        assertEquals(R.layout.notification_layout, shown.get(0).contentView.getLayoutId());
        assertTrue((shown.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.notification_line2_text), text(shown.get(0), R.id.notification_line2_text));
        assertEquals(1, flag());

        PackageInfo app112 = new PackageInfo();
        app112.packageName = "nl.priravan.app112";
        shadowOf(app.getPackageManager()).installPackage(app112);
        shown = refresh("nl.priravan.kiwi.setDuoNotification");
        assertEquals(1, shown.size());
        assertEquals(R.layout.notification_duo_layout, shown.get(0).contentView.getLayoutId());
        assertEquals(app.getString(R.string.notification_line2_text_112app), text(shown.get(0), R.id.notification_line2_text_right));
        assertEquals("nl.priravan.kiwi.notificationOn", lastBroadcast().getAction());
        assertEquals("nl.priravan.app112.Receiver", lastBroadcast().getComponent().getClassName());

        app.getSharedPreferences("kiwisettings", Context.MODE_PRIVATE).edit().putBoolean("showNotification", false).apply();
        assertEquals(0, refresh("nl.priravan.kiwi.setDuoNotification").size());
        assertEquals(0, flag());
        assertEquals("nl.priravan.kiwi.notificationOff", lastBroadcast().getAction());
    }

    // J16: the notification's Kiwi part opens the main screen, its 112 part the 112 app
    @Test
    public void notificationPartsOpenTheirApps() throws ReflectiveOperationException {
        deliver(new Intent("NotificationKiwiClick").setClass(app, Receiver.class));
        assertEquals(CallButtonsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        deliver(new Intent("Notification112Click").setClass(app, Receiver.class));
        Intent sos = shadowOf(app).getNextStartedActivity();
        assertEquals("nl.priravan.app112.SOSActivity", sos.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
