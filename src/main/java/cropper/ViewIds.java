/*
 * Collects int constants used as view resource ids, so code can refer to views, menu items and
 * layout options by name instead of by literal. The class has no behavior or state. Every member
 * is a public static final int with a constant initializer, which Java inlines into each reading
 * class, so a changed value only takes effect in callers after they are recompiled.
 */
package cropper;

/**
 * View resource ids.
 */
public final class ViewIds {

    /**
     * This field has the same simple name as the overlay view class. Write it as
     * ViewIds.CropOverlayView so it reads as the int id and not the type when both are in scope.
     */
    public static final int CropOverlayView = 2131361797;
    public static final int CropProgressBar = 2131361798;
    /**
     * From here the list mostly runs in ascending numeric order, with gaps between neighbours.
     * Code must not loop over a numeric range or step from one id to the next to reach another
     * constant.
     */
    public static final int action0 = 2131361856;
    public static final int action_bar = 2131361867;
    public static final int action_bar_activity_content = 2131361868;
    public static final int action_bar_container = 2131361869;
    public static final int action_bar_root = 2131361870;
    public static final int action_bar_spinner = 2131361871;
    public static final int action_bar_subtitle = 2131361872;
    public static final int action_bar_title = 2131361873;
    public static final int action_container = 2131361875;
    public static final int action_context_bar = 2131361876;
    public static final int action_divider = 2131361880;
    public static final int action_image = 2131361884;
    public static final int action_menu_divider = 2131361887;
    public static final int action_menu_presenter = 2131361888;
    public static final int action_mode_bar = 2131361889;
    public static final int action_mode_bar_stub = 2131361890;
    public static final int action_mode_close_button = 2131361891;
    public static final int action_text = 2131361894;
    public static final int actions = 2131361898;
    public static final int activity_chooser_view_content = 2131361899;
    public static final int add = 2131361900;
    public static final int alertTitle = 2131361907;
    public static final int always = 2131361913;
    public static final int beginning = 2131361957;
    public static final int bottom = 2131361965;
    public static final int buttonPanel = 2131362003;
    public static final int cancel_action = 2131362039;
    public static final int center = 2131362052;
    public static final int centerCrop = 2131362053;
    public static final int centerInside = 2131362054;
    public static final int checkbox = 2131362069;
    public static final int chronometer = 2131362077;
    public static final int collapseActionView = 2131362086;
    public static final int contentPanel = 2131362119;
    /**
     * These two are declared in swapped numeric order: the value ending 155 comes before the one
     * ending 154. Declaration order has no effect on the values. crop_image_menu_crop and the two
     * rotate ids here differ from the same-named constants in CropStringIds, so the two classes'
     * constants are not interchangeable.
     */
    public static final int crop_image_menu_crop = 2131362155;
    public static final int cropImageView = 2131362154;
    public static final int crop_image_menu_rotate_left = 2131362156;
    public static final int crop_image_menu_rotate_right = 2131362157;
    public static final int custom = 2131362161;
    public static final int customPanel = 2131362163;
    public static final int decor_content_parent = 2131362191;
    public static final int default_activity_button = 2131362192;
    public static final int disableHome = 2131362219;
    public static final int edit_query = 2131362266;
    public static final int end = 2131362292;
    public static final int end_padder = 2131362296;
    public static final int expand_activities_button = 2131362312;
    public static final int expanded_menu = 2131362313;
    public static final int fitCenter = 2131362334;
    public static final int home = 2131362398;
    public static final int homeAsUp = 2131362399;
    public static final int icon = 2131362406;
    public static final int icon_group = 2131362407;
    public static final int ifRoom = 2131362409;
    public static final int image = 2131362415;
    /**
     * ImageView_image breaks the ascending run with a much smaller value. In numeric terms it sits
     * with the first two ids rather than with its neighbours.
     */
    public static final int ImageView_image = 2131361801;
    public static final int info = 2131362453;
    public static final int line1 = 2131362567;
    public static final int line3 = 2131362568;
    public static final int listMode = 2131362576;
    public static final int list_item = 2131362579;
    public static final int media_actions = 2131362669;
    public static final int middle = 2131362688;
    public static final int multiply = 2131362726;
    public static final int never = 2131362743;
    public static final int none = 2131362756;
    public static final int normal = 2131362757;
    public static final int notification_background = 2131362762;
    public static final int notification_main_column = 2131362763;
    public static final int notification_main_column_container = 2131362764;
    /**
     * on and off, like top and bottom or never and always, are separate constants with distinct
     * values. A check must use the exact constant it means.
     */
    public static final int off = 2131362770;
    public static final int on = 2131362774;
    public static final int onTouch = 2131362776;
    public static final int oval = 2131362792;
    public static final int parentPanel = 2131362800;
    public static final int progress_circular = 2131362852;
    public static final int progress_horizontal = 2131362853;
    public static final int radio = 2131362859;
    public static final int rectangle = 2131362890;
    public static final int right_icon = 2131362902;
    public static final int right_side = 2131362903;
    public static final int screen = 2131362949;
    public static final int scrollIndicatorDown = 2131362951;
    public static final int scrollIndicatorUp = 2131362952;
    public static final int scrollView = 2131362953;
    public static final int search_badge = 2131362961;
    public static final int search_bar = 2131362962;
    public static final int search_button = 2131362963;
    public static final int search_close_btn = 2131362964;
    public static final int search_edit_frame = 2131362965;
    public static final int search_go_btn = 2131362966;
    public static final int search_mag_icon = 2131362967;
    public static final int search_plate = 2131362968;
    /**
     * The step from search_plate to search_src_text is larger than one, which is normal in this
     * list. Neighbouring names do not imply neighbouring values.
     */
    public static final int search_src_text = 2131362971;
    public static final int search_voice_btn = 2131362974;
    public static final int select_dialog_listview = 2131362978;
    public static final int shortcut = 2131362997;
    public static final int showCustom = 2131362998;
    public static final int showHome = 2131362999;
    public static final int showTitle = 2131363000;
    public static final int spacer = 2131363027;
    public static final int split_action_bar = 2131363038;
    public static final int src_atop = 2131363046;
    public static final int src_in = 2131363047;
    public static final int src_over = 2131363048;
    public static final int status_bar_latest_event_content = 2131363062;
    public static final int submenuarrow = 2131363067;
    public static final int submit_area = 2131363068;
    public static final int tabMode = 2131363083;
    public static final int text = 2131363105;
    public static final int text2 = 2131363107;
    public static final int textSpacerNoButtons = 2131363111;
    public static final int textSpacerNoTitle = 2131363112;
    public static final int text_view = 2131363128;
    public static final int time = 2131363139;
    public static final int title = 2131363141;
    public static final int titleDividerNoCustom = 2131363142;
    public static final int title_template = 2131363143;
    public static final int top = 2131363155;
    public static final int topPanel = 2131363158;
    public static final int up = 2131363287;
    public static final int useLogo = 2131363290;
    public static final int withText = 2131363332;
    /**
     * Because every member is final, no value here can be reassigned at run time. All of them can
     * be read from any package.
     */
    public static final int wrap_content = 2131363335;
}
