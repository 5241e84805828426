/*
 * Checks the screen that edits one call button, and what the main screen's card shows after Back.
 * The screen is opened from the first card of a main screen where the tour was skipped. Text
 * fields are edited through an input dialog and colours through the colour picker's preset grid.
 * The contact comes from a pick result served by a fake contacts provider, and the image comes
 * through the cropper library's activity. The static fields feed the fake provider, so a test sets
 * them before the screen queries it.
 */
package nl.priravan.kiwi;

import static nl.priravan.kiwi.Launch.card;
import static nl.priravan.kiwi.Launch.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ButtonSettingsTest {
    /**
     * These fields are read by Contacts on each query or file open. A test changes them between
     * picks to steer what the screen finds.
     */
    static String thumbnail;
    static String number;
    static File photo;

    // the contacts app's provider, as far as the picker's result and the phone lookup reach
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A phone lookup gets a row of name and thumbnail URI only for 0201234567. Any other
            // number gets an empty cursor with the columns asked for.
            if (uri.getPathSegments().get(0).equals("phone_lookup")) {
                MatrixCursor cursor = new MatrixCursor(projection);
                if (uri.getLastPathSegment().equals("0201234567")) cursor.addRow(new Object[]{"Grandma", thumbnail});
                return cursor;
            }
            // Every other query, such as one for the picked data URI, answers with one row holding
            // the current number in the phone number column.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{number});
            return cursor;
        }

        // the thumbnail URI's photo, as a read-only file descriptor
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same photo file, whatever mode is asked for.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // the main screen without the tour, and the settings of its first card
    private ActivityController<CallButtonsActivity> main;

    /**
     * Keeps the main controller so backOnMain can restart it. The settings opened are those of
     * card 0.
     */
    private ButtonSettingsActivity open() {
        main = Launch.skipTour();
        return Launch.cardSettings(main);
    }

    // back on the main screen: what its first card shows
    private SwipeLayout backOnMain(ButtonSettingsActivity settings) {
        // Back finishes the settings screen. Restarting and resuming the main screen makes its
        // first card show the edited button.
        settings.onBackPressed();
        main.restart().resume();
        idle();
        return card(main.get(), 0);
    }

    /**
     * Assumes the card's image is a BitmapDrawable.
     */
    private static Bitmap image(SwipeLayout card) {
        return ((BitmapDrawable) ((ImageView) card.findViewById(R.id.phonecard_image)).getDrawable()).getBitmap();
    }

    /**
     * Writes a solid blue PNG of the given size to the cache directory under a fixed name, so each
     * call overwrites the last file.
     */
    private static File png(int width, int height) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Opens the row's input dialog, types the text and presses the given button. Every row's
     * dialog uses the same buttonTextEdit field.
     */
    private static void edit(int row, Activity settings, String text, int button) {
        settings.findViewById(row).performClick();
        idle();
        ((EditText) Launch.dialog().findViewById(R.id.buttonTextEdit)).setText(text);
        Launch.click(button);
    }

    // number (spaces removed), text, background and text colour show on the card; Cancel keeps it
    @Test
    public void numberTextAndColoursShowOnTheCard() {
        ButtonSettingsActivity settings = open();
        // OK saves the number with its spaces removed, so 06 1234 5678 becomes 0612345678. The
        // next edit, 999, is cancelled and changes nothing.
        edit(R.id.view_manualNumber, settings, "06 1234 5678", DialogInterface.BUTTON_POSITIVE);
        edit(R.id.view_manualNumber, settings, "999", DialogInterface.BUTTON_NEGATIVE);
        edit(R.id.view_buttonText, settings, "Dad", DialogInterface.BUTTON_POSITIVE);

        // Row i takes preset i + 2 from the grid, so the background gets the third preset and the
        // text the fourth, and the two differ. button1 is the dialog's positive button.
        int[] picked = new int[2];
        int[] rows = {R.id.view_bgColor, R.id.view_textColor};
        for (int i = 0; i < 2; i++) {
            settings.findViewById(rows[i]).performClick();
            idle();
            Dialog picker = ShadowDialog.getLatestDialog();
            GridView presets = picker.findViewById(com.jaredrummler.android.colorpicker.R.id.gridView);
            ColorPanelView preset = presets.getChildAt(i + 2).findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_color_panel_view);
            picked[i] = preset.getColor();
            preset.performClick();
            picker.findViewById(android.R.id.button1).performClick();
            idle();
        }
        // The settings row's swatch shows the background colour before the screen is left.
        assertEquals(picked[0], ((android.graphics.drawable.ColorDrawable) ((ImageView) settings.findViewById(R.id.bgColor)).getBackground()).getColor());

        SwipeLayout card = backOnMain(settings);
        assertEquals("0612345678", Kiwi.buttons.get(0).getPhoneNumber());
        TextView text = card.findViewById(R.id.phonecard_buttonText);
        assertEquals("Dad", text.getText().toString());
        assertEquals(picked[1], text.getCurrentTextColor());
        assertEquals(picked[0], ((android.graphics.drawable.ColorDrawable) card.findViewById(R.id.phonecard_surface_view).getBackground()).getColor());
    }

    // a picked contact gives number, name and thumbnail; without one, the default image;
    // a number that no contact has is kept alone
    @Test
    public void contactPickerFillsTheCard() throws IOException {
        // The contacts permission and the fake provider under the contacts authority must both be
        // in place before a pick result is handled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        photo = png(96, 96);
        // A fake photo URI. openFile serves the 96 by 96 PNG whatever URI is asked for.
        thumbnail = "content://com.android.contacts/contacts/1/photo";
        number = "0201234567";
        ButtonSettingsActivity settings = open();

        // Three picks, each with the same data URI, so the provider's fields decide what is found.
        // The first finds a thumbnail, which is stored 160 pixels wide. The second has no
        // thumbnail. The third has a number the lookup doesn't know.
        for (int pick = 0; pick < 3; pick++) {
            settings.findViewById(R.id.view_contactChooser).performClick();
            Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, picker.getAction());
            shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
            if (pick == 0) {
                assertEquals(160, Kiwi.buttons.get(0).getImage().getWidth());
                thumbnail = null;
            }
            if (pick == 1) number = "0207654321";
        }

        // The name is still the one from the second pick, and the image is the default one, which
        // is this grey at (32, 32).
        SwipeLayout card = backOnMain(settings);
        assertEquals("0207654321", Kiwi.buttons.get(0).getPhoneNumber());
        assertEquals("Grandma", ((TextView) card.findViewById(R.id.phonecard_buttonText)).getText().toString());
        assertEquals(Color.rgb(117, 117, 117), image(card).getPixel(32, 32));
    }

    // an image is picked, cropped square around its centre and scaled to 160x160
    @Test
    public void imageIsCroppedAndScaled() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ButtonSettingsActivity settings = open();
        // The image row starts the cropper for a result, with the library's request code.
        settings.findViewById(R.id.view_contactImage).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);

        // setup runs the cropper's lifecycle, during which it starts its own ACTION_GET_CONTENT
        // pick.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        Intent pick = shadowOf(cropper).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 300 by 200 picture gives a 200 by 200 crop, the largest square its height allows. The
        // cropper then finishes with its result.
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(300, 200))));
        assertTrue(cropper.isFinishing());
        Intent result = shadowOf(cropper).getResultIntent();
        Bitmap cropped = android.graphics.BitmapFactory.decodeFile(CropImage.getActivityResult(result).b().getPath());
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());

        // Hands the cropper's result code and intent back to the settings screen as its activity
        // result, as the system would.
        shadowOf(settings).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), result);

        Bitmap shown = image(backOnMain(settings));
        // The 200-pixel crop is scaled down to 160. Pixel (80, 80) lies in the middle and is still
        // blue.
        assertEquals(160, shown.getWidth());
        assertEquals(Color.BLUE, shown.getPixel(80, 80));
    }
}
