package cropper;

/**
 * Menu resource ids.
 */
public final class CropMenuIds {

    /**
     * Must equal the menu resource's id. As a constant, its value is copied into the calling code
     * at compile time.
     */
    public static final int crop_image_menu = 2131623941;
}
