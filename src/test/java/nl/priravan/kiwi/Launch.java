package nl.priravan.kiwi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
    static CallButtonsActivity launch() {
        serveAds();
        return Robolectric.buildActivity(CallButtonsActivity.class, launcherIntent()).create().get();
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
    static CallButtonsActivity acceptLicence() {
        CallButtonsActivity first = launch();
        LicenseActivity licence = Launch.<LicenseActivity>follow(first).get();
        licence.findViewById(R.id.acceptButton).performClick();
        CallButtonsActivity main = Launch.<CallButtonsActivity>follow(licence).get();
        idle();
        return main;
    }

    // the main screen after No in the welcome dialog: two empty cards
    static CallButtonsActivity skipTour() {
        CallButtonsActivity main = acceptLicence();
        click(DialogInterface.BUTTON_NEGATIVE);
        return main;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertStarted(Activity from, String action) {
        assertEquals(action, shadowOf(from).getNextStartedActivity().getAction());
    }
}
