package com.theartofdev.edmodo.cropper;

/**
 * Stand-in for the image cropper's view: only its guidelines setting, which CropImageActivity
 * receives; this cropper crops around the centre without a window of its own.
 */
public class CropImageView {
    public enum Guidelines {
        ON
    }
}
