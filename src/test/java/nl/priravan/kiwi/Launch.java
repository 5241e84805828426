package nl.priravan.kiwi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import adserver.AdServer;

// Starts the app the way the host does, from the manifest's launcher entry
final class Launch {
    private static AdServer adServer;

    private Launch() {
    }

    // the app reaches the ad server's stand-in through the JVM's proxy settings
    static synchronized void serveAds() {
        if (adServer == null) {
            try {
                adServer = new AdServer(new File("stubs/adserver"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(adServer.getPort()));
        }
    }

    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    // finishing in onCreate, as the main screen does before the licence, ends there on a device
    static ActivityController<CallButtonsActivity> launch() {
        serveAds();
        return Robolectric.buildActivity(CallButtonsActivity.class, launcherIntent()).create();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // launcher start, licence accepted through its button: the main screen with its welcome dialog
    static ActivityController<CallButtonsActivity> acceptLicence() {
        ActivityController<CallButtonsActivity> first = launch();
        ActivityController<LicenseActivity> licence = follow(first.get());
        first.destroy();
        licence.get().findViewById(R.id.acceptButton).performClick();
        ActivityController<CallButtonsActivity> main = follow(licence.get());
        licence.pause().stop().destroy();
        idle();
        return main;
    }

    // the main screen after No in the welcome dialog: two empty cards
    static ActivityController<CallButtonsActivity> skipTour() {
        ActivityController<CallButtonsActivity> main = acceptLicence();
        click(DialogInterface.BUTTON_NEGATIVE);
        clearStarted();
        return main;
    }

    // forgets the activities started so far, the system's permission screen among them
    static void clearStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    // the i-th card shown on the main screen
    static SwipeLayout card(Activity main, int i) {
        RecyclerView cards = main.findViewById(R.id.recycler_view);
        return (SwipeLayout) cards.getLayoutManager().getChildAt(i);
    }

    // the settings of the main screen's first card, opened from its settings button
    static ButtonSettingsActivity cardSettings(ActivityController<CallButtonsActivity> main) {
        card(main.get(), 0).a(SwipeLayout.DragEdge.Right);
        card(main.get(), 0).findViewById(R.id.phonecard_right_bottom_settingsbutton).performClick();
        main.pause().stop();
        return Launch.<ButtonSettingsActivity>follow(main.get()).get();
    }

    // the system's permission screen answers the activity's last request, as a result to that activity
    static void answerPermissions(Activity activity, int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // waits for the AsyncTasks started so far, which run one after the other, then runs their results
    static void finishTasks() {
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    return null;
                }
            }.execute().get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    static void idleFor(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }
}
