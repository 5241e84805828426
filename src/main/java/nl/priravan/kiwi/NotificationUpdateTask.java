/*
 * Brings the persistent app notification in line with the "showNotification" setting, which
 * defaults to on. It first cancels every notification from this app, then writes the matching flag
 * to the "notificationEnabled" row through KiwiContentProvider. When the setting is on, it creates
 * the channel where needed and posts notification id 0. If the nl.priravan.app112 package is
 * installed, the notification is a two-part layout with a separate click target per side and that
 * package is sent an on/off broadcast; otherwise it is a single-target layout. The clicks go to
 * Receiver as broadcasts.
 */
package nl.priravan.kiwi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

public class NotificationUpdateTask extends AsyncTask<Void, Void, Void> {

    /**
     * Returns false only when the package manager throws NameNotFoundException for the id; any
     * other result counts as installed.
     */
    private boolean isPackageInstalled(String packageId) {
        boolean found = true;
        PackageManager packageManager = Kiwi.appContext.getPackageManager();
        try {
            packageManager.getPackageInfo(packageId, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    // If "show notification" setting is on then display notification else cancel notification
    // If 112 app is installed then customized notification else regular notification
    @Override
    protected Void doInBackground(Void... voids) {
        SharedPreferences pref = Kiwi.appContext.getSharedPreferences("kiwisettings", Context.MODE_PRIVATE);
        boolean duo112Installed = isPackageInstalled("nl.priravan.app112");
        NotificationCompat.Builder builder;
        NotificationManager manager = (NotificationManager)Kiwi.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing every notification first means a turned-off setting leaves nothing shown, and a
        // turned-on one is rebuilt from scratch.
        manager.cancelAll();
        if (pref.getBoolean("showNotification", true)) {
            ContentValues values = new ContentValues();
            values.put("name", "notificationEnabled");
            values.put("flag", 1);
            // Updates rows matching name = 'notificationEnabled' with flag 1; if no row matches,
            // nothing is inserted here.
            Kiwi.appContext.getContentResolver().update(KiwiContentProvider.contentUri, values,
                    "name = 'notificationEnabled'", null);
            // Channels exist only from API 26. Creating one again with the same id does not
            // duplicate it, so running this on each update is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Create Notification Channel for Oreo and above
                NotificationChannel channel = new NotificationChannel("KiwiNotification", "Kiwi App Notification", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Kiwi App notification");
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null,null);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
            if (duo112Installed) {
                Intent intent = new Intent("nl.priravan.kiwi.notificationOn"); // Send broadcast
                // The flag lets the broadcast reach the other package's receiver even if that app
                // has never been launched or was force-stopped.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.setComponent(new ComponentName("nl.priravan.app112", "nl.priravan.app112.Receiver"));
                Kiwi.appContext.sendBroadcast(intent);
                // Customized notification with Kiwi logo and 112 logo
                RemoteViews contentView = new RemoteViews(Kiwi.appContext.getPackageName(), R.layout.notification_duo_layout);
                contentView.setTextViewText(R.id.notification_line2_text_left, Kiwi.appContext.getString(R.string.notification_line2_text));
                contentView.setTextViewText(R.id.notification_line2_text_right, Kiwi.appContext.getString(R.string.notification_line2_text_112app));
                builder = new NotificationCompat.Builder(Kiwi.appContext, "KiwiNotification")
                        .setSmallIcon(R.drawable.notification_icon_small)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setColor(0xFFFF0000)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContent(contentView).setOngoing(true);
                Notification notification = builder.build();
                // Adding FLAG_NO_CLEAR on top of ongoing keeps the notification from being removed
                // by a user's clear-all.
                notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
                // Left side is Kiwi logo
                Intent intent1 = new Intent(Kiwi.appContext, Receiver.class);
                intent1.setAction("NotificationKiwiClick");
                // Both pending intents use request code 0 but different actions. Intents that
                // differ in action are not equal, so the system keeps them as two separate pending
                // intents.
                PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(Kiwi.appContext, 0, intent1, 0);
                contentView.setOnClickPendingIntent(R.id.notification_left, pendingSwitchIntent);
                // Right side is 112 logo
                Intent intent2 = new Intent(Kiwi.appContext, Receiver.class);
                intent2.setAction("Notification112Click");
                PendingIntent pendingSwitchIntent2 = PendingIntent.getBroadcast(Kiwi.appContext, 0, intent2, 0);
                contentView.setOnClickPendingIntent(R.id.notification_right, pendingSwitchIntent2);

                // Both branches post with id 0, so each later run replaces the earlier
                // notification instead of adding one.
                manager.notify(0, notification);
            }
            else {
                // Regular notification only with Kiwi Logo
                RemoteViews contentView = new RemoteViews(Kiwi.appContext.getPackageName(), R.layout.notification_layout);
                contentView.setTextViewText(R.id.notification_line2_text, Kiwi.appContext.getString(R.string.notification_line2_text));
                builder = new NotificationCompat.Builder(Kiwi.appContext, "KiwiNotification")
                        .setSmallIcon(R.drawable.notification_icon_small)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setColor(0xFF00FF00)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContent(contentView).setOngoing(true);
                Notification notification = builder.build();
                notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
                Intent intent1 = new Intent(Kiwi.appContext, Receiver.class);
                intent1.setAction("NotificationKiwiClick");
                PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(Kiwi.appContext, 0, intent1, 0);
                // Here the whole layout root is the click target, so a tap anywhere on the
                // notification opens the call buttons.
                contentView.setOnClickPendingIntent(R.id.notification_layout, pendingSwitchIntent);
                manager.notify(0, notification);
            }
        }
        else { // no notification
            // With the setting off, only the flag is cleared and the other package is told; no
            // notification is posted after cancelAll.
            ContentValues values = new ContentValues();
            values.put("name", "notificationEnabled");
            values.put("flag", 0);
            Kiwi.appContext.getContentResolver().update(KiwiContentProvider.contentUri, values,
                    "name = 'notificationEnabled'", null);
            if (duo112Installed) {
                Intent intent = new Intent("nl.priravan.kiwi.notificationOff"); // Send broadcast
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.setComponent(new ComponentName("nl.priravan.app112", "nl.priravan.app112.Receiver"));
                Kiwi.appContext.sendBroadcast(intent);
            }
        }
        return null;
    }
}
