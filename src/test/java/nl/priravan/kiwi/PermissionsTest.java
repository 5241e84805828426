/*
 * Checks how ButtonSettingsActivity asks for the two storage permissions through EasyPermissions
 * when its contact image is tapped. One test sets the system to want a rationale, so a dialog
 * comes first and the request is sent only on OK. The other answers the request directly and shows
 * that the screen opens the crop activity only when every permission is granted.
 */
package nl.priravan.kiwi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pub.devrel.easypermissions.EasyPermissions;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * assertArrayEquals compares element by element, so the activity must ask for read before
     * write.
     */
    private static final String[] STORAGE =
            {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static ButtonSettingsActivity settings() {
        return Launch.cardSettings(Launch.skipTour());
    }

    // a permission denied once shows the rationale first and asks on OK
    @Test
    public void rationaleComesFirstWhenTheSystemAsksForIt() {
        ButtonSettingsActivity settings = settings();
        // Taken before the tap, possibly null, so the comparison below proves the tap alone sent
        // no request.
        ShadowActivity.PermissionsRequest before = shadowOf(settings).getLastRequestedPermission();
        // Asking the rationale for the write permission alone is enough to bring up the dialog.
        shadowOf(settings.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        settings.findViewById(R.id.view_contactImage).performClick();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.permission_storage), shadowOf(rationale).getMessage().toString());
        assertEquals(before, shadowOf(settings).getLastRequestedPermission());

        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        // The test pins the request code 125 that the activity uses for this request.
        assertEquals(125, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
    }

    // without a rationale it asks at once; only a full grant runs the @AfterPermissionGranted method
    @Test
    public void onlyAFullGrantRunsTheAnnotatedMethod() {
        ButtonSettingsActivity settings = settings();
        settings.findViewById(R.id.view_contactImage).performClick();
        assertArrayEquals(STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions);
        // Clears earlier starts so the null check below sees only what the denied answer started.
        Launch.clearStarted();

        int granted = PackageManager.PERMISSION_GRANTED;
        Launch.answerPermissions(settings, granted, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(settings).getNextStartedActivity());

        // EasyPermissions checks the real permission state before running the annotated method, so
        // the shadow application must hold both permissions before the granted answer counts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        assertTrue(EasyPermissions.hasPermissions(settings, STORAGE));
        Launch.answerPermissions(settings, granted, granted);
        assertEquals(CropImageActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
