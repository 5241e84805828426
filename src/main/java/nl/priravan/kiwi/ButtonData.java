/*
 * Holds one call button's label, phone number, background and text colours and picture, with a
 * getter and setter for each. The picture is kept as Base64 text of a PNG. setImage compresses the
 * bitmap and encodes it, and getImage decodes it back. resetImage clears the text, so getImage
 * falls back to the default contact drawable, which it loads through Kiwi.appContext.
 */
package nl.priravan.kiwi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

//one call button; saved with Gson, so the image is kept as Base64 PNG text
public class ButtonData {
    private String text;
    private String phoneNumber = "";
    private int bgColor = Color.WHITE;
    private int textColor = Color.BLACK;
    private String image;

    public ButtonData() {
        // The no-argument constructor gives an empty label, with an empty number, black text on
        // white and no image.
        this("");
    }

    public ButtonData(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    // the saved image, or the default contact image when there is none
    public Bitmap getImage() {
        if (image == null) {
            // A new bitmap is decoded on every call. Kiwi.appContext must already be set before
            // this branch runs.
            return BitmapFactory.decodeResource(Kiwi.appContext.getResources(), R.drawable.default_contact);
        }
        byte[] bytes = Base64.decode(image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public void setImage(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the pixels and the size survive the
        // text round trip.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        image = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    public void resetImage() {
        image = null;
    }
}
