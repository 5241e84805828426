/*
 * Handles the broadcasts the app relies on: after boot, and when asked with
 * nl.priravan.kiwi.setDuoNotification, it rebuilds the notification through
 * NotificationUpdateTask. For the two notification click actions, it collapses system dialogs and
 * opens either CallButtonsActivity or the SOSActivity of the nl.priravan.app112 package. The
 * action checks are independent ifs, but each action matches at most one of them.
 */
package nl.priravan.kiwi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both the normal and the locked boot-completed actions start the update task, so the
        // notification returns after a restart.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals("android.intent.action.LOCKED_BOOT_COMPLETED")){
            NotificationUpdateTask notificationUpdateTask = new NotificationUpdateTask();
            notificationUpdateTask.execute();
        }
        if (intent.getAction().equals("NotificationKiwiClick")){ // Click on Kiwi logo in notification
            // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the opened activity
            // is visible.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            Intent intentCallButtons = new Intent(context, CallButtonsActivity.class);
            // A receiver has no activity task of its own, so NEW_TASK is needed to start an
            // activity from this context.
            intentCallButtons.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentCallButtons);
        }
        if (intent.getAction().equals("Notification112Click")){ // Click on 112 logo in notification
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            Intent intentSOSActivity = new Intent(Intent.ACTION_MAIN);
            intentSOSActivity.setComponent(new ComponentName("nl.priravan.app112", "nl.priravan.app112.SOSActivity"));
            intentSOSActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentSOSActivity);
        }
        // Sent when the other package's presence may have changed, so the task picks the matching
        // layout again.
        if (intent.getAction().equals("nl.priravan.kiwi.setDuoNotification")){ // customized notification based on 112 app installed or not
            NotificationUpdateTask notificationUpdateTask = new NotificationUpdateTask();
            notificationUpdateTask.execute();
        }
    }
}
