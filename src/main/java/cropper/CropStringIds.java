/*
 * Holds int constants used as string resource ids for the crop screen and related UI text. The
 * class has no methods or state. Every member is a static final int with a constant initializer,
 * so Java copies the value into any class that reads it, and a changed value only reaches callers
 * once they are recompiled.
 */
package cropper;

/**
 * String resource ids.
 */
public final class CropStringIds {

    /**
     * These four crop_image ids run in consecutive order. Their names also appear in ViewIds with
     * different values, so passing a ViewIds constant where a string id is expected gives a
     * different resource.
     */
    public static final int crop_image_activity_title = 2131886408;
    public static final int crop_image_menu_crop = 2131886409;
    public static final int crop_image_menu_rotate_left = 2131886410;
    public static final int crop_image_menu_rotate_right = 2131886411;

    /**
     * The rest of the ids are not one contiguous run (there is a jump after abc_capital_on), so
     * code must not derive one id from another by arithmetic.
     */
    public static final int abc_action_bar_home_description = 2131886102;
    public static final int abc_action_bar_up_description = 2131886103;
    public static final int abc_action_menu_overflow_description = 2131886104;
    public static final int abc_action_mode_done = 2131886105;
    public static final int abc_activity_chooser_view_see_all = 2131886106;
    public static final int abc_activitychooserview_choose_application = 2131886107;
    public static final int abc_capital_off = 2131886108;
    public static final int abc_capital_on = 2131886109;
    public static final int abc_search_hint = 2131886120;
    public static final int abc_searchview_description_clear = 2131886121;
    public static final int abc_searchview_description_query = 2131886122;
    public static final int abc_searchview_description_search = 2131886123;
    public static final int abc_searchview_description_submit = 2131886124;
    public static final int abc_searchview_description_voice = 2131886125;
    public static final int abc_shareactionprovider_share_with = 2131886126;
    public static final int abc_shareactionprovider_share_with_application = 2131886127;
    public static final int abc_toolbar_collapse_description = 2131886128;
    public static final int pick_image_intent_chooser_title = 2131886958;
    public static final int please_select_the_part_of_the_image_you_want_to_upload_and_press_save = 2131886972;
    public static final int search_menu_title = 2131887113;
    public static final int status_bar_notification_info_overflow = 2131887209;
}
