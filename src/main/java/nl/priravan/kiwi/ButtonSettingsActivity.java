/*
 * Edits one call button in place. onCreate takes the ButtonData at the buttonPos intent extra from
 * the shared Kiwi.buttons list, and every dialog, picker and result handler writes straight into
 * that shared object. Picking a contact and choosing an image both go through an EasyPermissions
 * check first and return through onActivityResult, which fills in the number, the name and a 160
 * by 160 bitmap. Colour choices arrive in onColorSelected and are told apart by dialog id. A
 * one-time guide around the toolbar's navigation button appears when the tutorialButtonSettings
 * preference is true.
 */
package nl.priravan.kiwi;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

//activity for changing single button's properties
public class ButtonSettingsActivity extends LocaleActivity implements View.OnClickListener, ColorPickerDialogListener {
    LinearLayout contactChooserLayout;
    LinearLayout manualNumberLayout;
    LinearLayout bgColorLayout;
    LinearLayout textColorLayout;
    LinearLayout buttonTextLayout;
    LinearLayout contactImageLayout;
    ImageView bgColorView;
    ImageView textColorView;
    ImageView contactImageView;
    SharedPreferences preferences;

    /**
     * Dialog ids passed to the two colour pickers. onColorSelected compares against them to tell a
     * background choice from a text choice, so the two values must stay distinct.
     */
    final int bgColorType = 0;
    final int textColorType = 1;
    ButtonData buttonData;
    /**
     * Stays null unless onCreate built the guide; onBackPressed checks it before cleaning up.
     */
    b.a.h tutorial;

    @Override
    public boolean onSupportNavigateUp() {
        //handle back
        onBackPressed();
        return true;
    }

    //get navbutton view
    private static View findNavigationButton(android.support.v7.widget.Toolbar toolbar) {
        // The navigation button has no id, so it is found by its content description. An existing
        // description is reused; otherwise the placeholder navigationIcon is set just for this
        // search.
        boolean hasText = !TextUtils.isEmpty(toolbar.getNavigationContentDescription());
        CharSequence previousText = hasText ? toolbar.getNavigationContentDescription() : "navigationIcon";
        toolbar.setNavigationContentDescription(previousText);
        ArrayList<View> views = new ArrayList<>();
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION collects every toolbar view whose description
        // matches. The first match is taken, or null when nothing matches.
        toolbar.findViewsWithText(views, previousText, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View navbutton = views.size() > 0 ? views.get(0) : null;
        // Clears the placeholder again so the toolbar keeps its original empty description.
        if (!hasText) {
            toolbar.setNavigationContentDescription(null);
        }
        return navbutton;
    }

    //colorpicker callbacks
    @Override
    public void onDialogDismissed(int dialogId) {
        //not used
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // Only the colour for the picker that answered is applied. Its swatch updates immediately
        // and ButtonData receives the same value.
        if (dialogId == bgColorType) { //background color
            //change color of button, save to buttondata
            bgColorView.setBackgroundColor(color);
            buttonData.setBgColor(color);
        }

        if (dialogId == textColorType) { //text color
            //change color of button, change color of text
            textColorView.setBackgroundColor(color);
            buttonData.setTextColor(color);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Crop result: the chosen image is opened through the content resolver, decoded, scaled
        // and stored in both ButtonData and the preview. A failed open is only logged and nothing
        // changes.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            //receive image select/crop result of library
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                //successful crop, receive cropped image and save to ButtonData
                Uri resultUri = result.b();
                try {
                    InputStream in = getContentResolver().openInputStream(resultUri);
                    // With filtering on, any crop size is resized to exactly 160 by 160; a 320 by
                    // 320 crop, for example, is halved on each side.
                    Bitmap copy = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in), 160, 160, true);
                    in.close();
                    //save to ButtonData
                    buttonData.setImage(copy);
                    //set image to imageview
                    contactImageView.setImageBitmap(copy);
                } catch (IOException e) {
                    Log.e("getFIS", "getInputStreamFromUri: exception while opening input stream from content resolver. returning");
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                //we're a little lax here, display nothing in case of error
                result.c();
            }
        }

        // 234 is the request code requestContactsPermission uses for the contact picker;
        // data.getData() names the chosen row.
        if (requestCode == 234) {
            if (resultCode == RESULT_OK) {
                //get contact info
                Uri contactData = data.getData();
                String selectedPhoneNo = null;
                // The picker asked for phone items, so the row should carry a Phone.NUMBER column;
                // getColumnIndexOrThrow throws IllegalArgumentException if it does not.
                Cursor contactCursor = getContentResolver().query(contactData, null, null, null, null);

                //read phone number of the picked contact
                if (contactCursor != null) {
                    contactCursor.moveToFirst();
                    int phoneColIdx = contactCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    selectedPhoneNo = contactCursor.getString(phoneColIdx);

                    // The number is stored before the name lookup and the first cursor is closed
                    // before the second query is opened.
                    buttonData.setPhoneNumber(selectedPhoneNo);
                    contactCursor.close();

                    //get contact name and image/thumbnail
                    Cursor imageCursor = getContentResolver().query(
                            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                    Uri.encode(selectedPhoneNo)),
                            new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI},
                            null,
                            null,
                            null);
                    // PhoneLookup matches contacts by the number just read and returns the display
                    // name and thumbnail URI of the first match. The name then replaces any text
                    // the button had.
                    if (imageCursor != null && imageCursor.moveToFirst()) {
                        //retrieve contact name and thumb uri
                        String contactName = imageCursor.getString(imageCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        String contactImage = imageCursor.getString(imageCursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                        imageCursor.close();
                        //save name to button
                        buttonData.setText(contactName);
                        // Contacts without a photo return a null thumbnail URI.
                        if (contactImage != null) {
                            //if thumbnail is available, save to ButtonData and imageview
                            Uri imageUri = Uri.parse(contactImage);

                            //get bitmap from thumbnail and save to button
                            try {
                                InputStream in = getContentResolver().openInputStream(imageUri);
                                // Uses the same 160 by 160 scaling as the crop path, so button
                                // images end up the same size whichever source they came from.
                                Bitmap copy = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in), 160, 160, true);
                                in.close();
                                buttonData.setImage(copy);
                                //set image to imageview
                                contactImageView.setImageBitmap(copy);
                            } catch (IOException e) {
                                Log.e("getFIS", "getInputStreamFromUri: exception while opening input stream from content resolver. returning");
                            }
                        } else {
                            //no image available, display default image
                            buttonData.resetImage(); //call this so it doesnt load the saved image
                            contactImageView.setImageBitmap(buttonData.getImage());
                        }

                    } else if (imageCursor != null) {
                        imageCursor.close(); // no contact has this number: only the number is kept
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        //clean up tutorial if it is showing
        if (tutorial != null) {
            // Runs only when onCreate built the guide. The tutorialReturn flag written next goes
            // into the same kiwisettings preferences.
            tutorial.b();
            //flag tutorial return
            preferences.edit().putBoolean("tutorialReturn", true).apply();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each settings row is a LinearLayout with this activity as its click listener; the row id
        // selects the editor.
        switch (view.getId()) {
            case R.id.view_contactChooser:
                //start contact selector with peemission check
                requestContactsPermission();
                break;
            case R.id.view_contactImage:
                //start cropping of drawable with permission check
                //we need EXTERNAL_STORAGE permission to read the file
                requestStoragePermission();
                break;
            case R.id.view_manualNumber:
                //number edit dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.edit_number_title);
                // Inflated with a null parent because the AlertDialog attaches the view itself.
                // The field starts with the current number.
                LinearLayout dialogView = (LinearLayout)getLayoutInflater().inflate(R.layout.edit_phone_dialog,null);
                builder.setView(dialogView);
                final EditText editText = (EditText)dialogView.findViewById(R.id.buttonTextEdit);
                editText.setText(buttonData.getPhoneNumber());
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Spaces are removed before saving, so 12 34 56 is stored as 123456. Other
                        // characters are kept, and an empty entry stores an empty string.
                        String editTextString = editText.getText().toString().replace(" ", ""); //replace spaces
                        //save to buttondata
                        buttonData.setPhoneNumber(editTextString);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //close
                    }
                });
                builder.show();
                break;
            case R.id.view_bgColor:
                //colorpicker, background color
                ColorPickerDialog.newBuilder().setColor(buttonData.getBgColor())
                        .setDialogId(bgColorType).show(this);
                break;
            case R.id.view_textColor:
                //colorpicker, text color
                ColorPickerDialog.newBuilder().setColor(buttonData.getTextColor())
                        .setDialogId(textColorType).show(this);
                break;
            case R.id.view_buttonText:
                //text edit dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.edit_text_title);
                LinearLayout dialog = (LinearLayout)getLayoutInflater().inflate(R.layout.edit_text_dialog,null);
                dialogBuilder.setView(dialog);
                final EditText edit = (EditText)dialog.findViewById(R.id.buttonTextEdit);
                edit.setText(buttonData.getText());
                dialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Saved exactly as typed, including spaces or an empty string.
                        String editTextString = edit.getText().toString();
                        //save to buttondata
                        buttonData.setText(editTextString);
                    }
                });
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //close
                    }
                });
                dialogBuilder.show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //setup layout and actionbar
        setContentView(R.layout.activity_button_settings);
        setTitle(R.string.title_activity_button_settings);

        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar)findViewById(R.id.settingstoolbar);
        setSupportActionBar(toolbar);

        //setup default objects
        int buttonPos = getIntent().getExtras().getInt("buttonPos");
        // The object is shared rather than copied, so every later edit changes the button held in
        // Kiwi.buttons directly.
        buttonData = Kiwi.buttons.get(buttonPos);

        //setup views
        contactChooserLayout = (LinearLayout)findViewById(R.id.view_contactChooser);
        contactChooserLayout.setOnClickListener(this);
        manualNumberLayout = (LinearLayout)findViewById(R.id.view_manualNumber);
        manualNumberLayout.setOnClickListener(this);
        bgColorLayout = (LinearLayout)findViewById(R.id.view_bgColor);
        bgColorLayout.setOnClickListener(this);
        textColorLayout = (LinearLayout)findViewById(R.id.view_textColor);
        textColorLayout.setOnClickListener(this);
        buttonTextLayout = (LinearLayout)findViewById(R.id.view_buttonText);
        buttonTextLayout.setOnClickListener(this);
        contactImageLayout = (LinearLayout)findViewById(R.id.view_contactImage);
        contactImageLayout.setOnClickListener(this);
        bgColorView = (ImageView) findViewById(R.id.bgColor);
        textColorView = (ImageView) findViewById(R.id.textColor);
        contactImageView = (ImageView) findViewById(R.id.contactImage);

        //initialize views after buttondata object and layout initialization
        bgColorView.setBackgroundColor(buttonData.getBgColor());
        textColorView.setBackgroundColor(buttonData.getTextColor());
        contactImageView.setImageBitmap(buttonData.getImage());

        preferences = getSharedPreferences("kiwisettings", MODE_PRIVATE);

        //show tutorial guide when not viewed before
        if (preferences.getBoolean("tutorialButtonSettings", false)) {
            final View navButton = findNavigationButton(toolbar);
            //point out the navigation button
            tutorial = b.a.h.b(this).b(b.a.h.b_2.Click)
                    .b(new b.a.g()
                            .a(getString(R.string.tutorial_guide3Title))
                            .b(getString(R.string.tutorial_guide3Text))
                            .a(Color.parseColor("#4e812d"))
                            .a(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A tap on the guide's content is forwarded as a click on the
                                    // navigation button found above.
                                    navButton.performClick();
                                }
                            }))
                    .b(new b.a.c()
                            .a(new View.OnClickListener() {
                                    //tapping the overlay also presses the navigation button
                                @Override
                                public void onClick(View v) {
                                    navButton.performClick();
                                }
                            }))
                    .a(navButton);
            preferences.edit().putBoolean("tutorialButtonSettings", false).apply();
        }
    }

    //permission callbacks
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are passed on to EasyPermissions, which re-invokes the method annotated with the
        // matching code (124 or 125) once permission is granted, so the pick starts without a
        // second tap.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Called again by EasyPermissions after READ_CONTACTS is granted under code 124. On that run
     * hasPermissions is true and the picker opens.
     */
    @AfterPermissionGranted(124)
    //pick contact from contactlist, requires read_contacts permission
    public void requestContactsPermission() {
        String[] perms = {Manifest.permission.READ_CONTACTS};
        if (EasyPermissions.hasPermissions(this, perms)) {
            //request uri for contact
            Intent pickContact = new Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI);
            // With the type set to Phone.CONTENT_TYPE the picker offers phone numbers, which
            // onActivityResult needs in order to read Phone.NUMBER. The answer arrives under code
            // 234.
            pickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(pickContact, 234);
        } else {
            //request permission
            EasyPermissions.requestPermissions(this,
                    getString(R.string.permission_contacts),
                    124, perms);
        }
    }

    @AfterPermissionGranted(125)
    //pick image. this requires external storage perms
    public void requestStoragePermission() {
        // Both storage permissions must be held. After a grant, code 125 runs this method again,
        // and the crop result comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .a(1,1)
                    .a(true)
                    .a(this);
        } else {
            //request permissions
            EasyPermissions.requestPermissions(this,
                    getString(R.string.permission_storage),
                    125,
                    perms);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
