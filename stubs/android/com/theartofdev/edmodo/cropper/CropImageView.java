package com.theartofdev.edmodo.cropper;

/** Plain stand-in for Android-Image-Cropper (not on Maven Central): only the option enums. */
public class CropImageView {

    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum RequestSizeOptions { NONE, SAMPLING, RESIZE_INSIDE, RESIZE_FIT, RESIZE_EXACT }
}
