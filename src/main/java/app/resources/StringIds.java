package app.resources;

/**
 * Integer ids for string resources. Each value must match the app's compiled resource table,
 * because lookups such as getString use the number, not the field name.
 */
public final class StringIds {
    /**
     * Renaming a constant does not rename the resource it points to.
     */
    public static final int abc_action_bar_home_description = 0x7f0f0004;
    public static final int abc_action_bar_up_description = 0x7f0f0005;
    public static final int abc_action_menu_overflow_description = 0x7f0f0006;
    public static final int abc_action_mode_done = 0x7f0f0007;
    public static final int abc_activity_chooser_view_see_all = 0x7f0f0008;
    public static final int abc_activitychooserview_choose_application = 0x7f0f0009;
    public static final int abc_capital_off = 0x7f0f000a;
    public static final int abc_capital_on = 0x7f0f000b;
    public static final int abc_menu_alt_shortcut_label = 0x7f0f000c;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f0f000d;
    public static final int abc_menu_delete_shortcut_label = 0x7f0f000e;
    public static final int abc_menu_enter_shortcut_label = 0x7f0f000f;
    public static final int abc_menu_function_shortcut_label = 0x7f0f0010;
    public static final int abc_menu_meta_shortcut_label = 0x7f0f0011;
    public static final int abc_menu_shift_shortcut_label = 0x7f0f0012;
    public static final int abc_menu_space_shortcut_label = 0x7f0f0013;
    public static final int abc_menu_sym_shortcut_label = 0x7f0f0014;
    public static final int abc_prepend_shortcut_label = 0x7f0f0015;
    public static final int abc_search_hint = 0x7f0f0016;
    public static final int abc_searchview_description_clear = 0x7f0f0017;
    public static final int abc_searchview_description_query = 0x7f0f0018;
    public static final int abc_searchview_description_search = 0x7f0f0019;
    public static final int abc_searchview_description_submit = 0x7f0f001a;
    public static final int abc_searchview_description_voice = 0x7f0f001b;
    public static final int abc_shareactionprovider_share_with = 0x7f0f001c;
    public static final int abc_shareactionprovider_share_with_application = 0x7f0f001d;
    public static final int abc_toolbar_collapse_description = 0x7f0f001e;
    /**
     * The ids are not contiguous: this one follows 0x7f0f001e with a gap. Never derive an id by
     * adding to another.
     */
    public static final int bad_payment = 0x7f0f0028;
    public static final int before_paid = 0x7f0f0029;
    public static final int before_paid_cylanex_error = 0x7f0f002a;
    public static final int before_paid_error = 0x7f0f002b;
    public static final int before_saved = 0x7f0f002c;
    public static final int before_saved_code = 0x7f0f002d;
    public static final int btn_intoduse = 0x7f0f0030;
    public static final int buy_button = 0x7f0f0033;
    public static final int checkagain = 0x7f0f003a;
    public static final int checking = 0x7f0f003b;
    public static final int code_not_ok_saved = 0x7f0f003e;
    public static final int code_ok_saved = 0x7f0f003f;
    public static final int code_to_many_attempt = 0x7f0f0040;
    /**
     * Names are kept exactly as they are, spelling included. Any code referring to them must use
     * these exact names.
     */
    public static final int common_google_play_services_unknown_issue = 0x7f0f004a;
    public static final int congrate = 0x7f0f0054;
    public static final int connect_internet = 0x7f0f0056;
    public static final int discount = 0x7f0f0058;
    public static final int endof_discount = 0x7f0f005f;
    public static final int endof_discount_arrived = 0x7f0f0060;
    public static final int enter_right_code = 0x7f0f0062;
    public static final int erorr_get_code = 0x7f0f0063;
    public static final int error_m = 0x7f0f0065;
    public static final int error_save_problem = 0x7f0f0066;
    public static final int error_your_own = 0x7f0f0067;
    public static final int fcm_fallback_notification_channel_label = 0x7f0f0070;
    public static final int google_payment = 0x7f0f0077;
    public static final int googlecards = 0x7f0f0079;
    public static final int hour = 0x7f0f007b;
    public static final int if_before_paid = 0x7f0f007d;
    public static final int ifyouhave_introducer = 0x7f0f007e;
    public static final int introduseapp = 0x7f0f0087;
    public static final int invite5people = 0x7f0f0088;
    public static final int invite_button = 0x7f0f0089;
    public static final int invite_cofee = 0x7f0f008a;
    public static final int latest_version = 0x7f0f008e;
    public static final int millisecond = 0x7f0f009e;
    public static final int minute = 0x7f0f009f;
    public static final int now_enjoy_use_app = 0x7f0f00c9;
    public static final int ok_discount = 0x7f0f00d2;
    public static final int ok_option = 0x7f0f00d4;
    public static final int pendingPurchesses = 0x7f0f00de;
    public static final int people_compleate = 0x7f0f00df;
    public static final int people_count = 0x7f0f00e0;
    public static final int people_count_explain = 0x7f0f00e1;
    public static final int price = 0x7f0f00e3;
    public static final int promot_to_gold_version = 0x7f0f00e6;
    public static final int promotion_explain = 0x7f0f00e7;
    public static final int put_my_code = 0x7f0f00e9;
    public static final int return_to_app = 0x7f0f00eb;
    public static final int search_menu_title = 0x7f0f00f8;
    public static final int second = 0x7f0f00fa;
    public static final int select_pay_method_descrip = 0x7f0f00fd;
    public static final int share_using = 0x7f0f0101;
    public static final int shetab_card = 0x7f0f0104;
    public static final int signup_introducer = 0x7f0f0105;
    public static final int status_bar_notification_info_overflow = 0x7f0f0108;
    public static final int thanks_for_buying = 0x7f0f010a;
    public static final int this_part_is_locked = 0x7f0f010b;
    public static final int toman = 0x7f0f010f;
    public static final int unknown_error = 0x7f0f0114;
    public static final int your_code = 0x7f0f011d;
}
