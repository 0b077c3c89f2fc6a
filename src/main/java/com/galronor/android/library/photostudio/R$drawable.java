/*
 * Gives each drawable entry a fixed int value as a static final field. Fields with an inline
 * number are compile-time constants that are copied into any class using them. The 29 fields with
 * no number on the declaration are blank finals that receive their values only when the static
 * initializer runs. All values lie between 2131165267 and 2131165832 and rise in the same order as
 * the names, so a new entry keeps that order only if its number falls between its neighbours'.
 */
package com.galronor.android.library.photostudio;

/**
 * All members are static, so the class is used only through its fields and never through an
 * instance.
 */
public final class R$drawable
{

    public static final int actionbar_item = 2131165267;
    public static final int add = 2131165270;
    public static final int addresses_empty = 2131165272;
    public static final int arrow_right = 2131165274;
    public static final int btn_check = 2131165275;
    public static final int btn_check_off = 2131165276;
    public static final int btn_check_off_pressed = 2131165277;
    public static final int btn_check_on = 2131165278;
    public static final int btn_check_on_pressed = 2131165279;
    /**
     * First of the 29 blank finals here. Because its value comes from the static block, a switch
     * over drawable ints cannot use it as a case label, while cards, a few lines below, can.
     */
    public static final int cardframe_black1;
    public static final int cardframe_black2;
    public static final int cardframe_dark;
    public static final int cardframe_light;
    public static final int cardframe_roundblack;
    public static final int cardframe_roundwhite;
    public static final int cardframe_white1;
    public static final int cardframe_white2;
    public static final int cards = 2131165289;
    /**
     * The three numbered cast icons hold the consecutive values 2131165290, 2131165291 and
     * 2131165292 in name order. Nothing in the class enforces that spacing beyond the numbers
     * written here.
     */
    public static final int cast_ic_notification_0 = 2131165290;
    public static final int cast_ic_notification_1 = 2131165291;
    public static final int cast_ic_notification_2 = 2131165292;
    public static final int cast_ic_notification_connecting = 2131165293;
    public static final int cast_ic_notification_on = 2131165294;
    public static final int common_full_open_on_phone = 2131165323;
    public static final int common_google_signin_btn_icon_dark = 2131165324;
    public static final int common_google_signin_btn_icon_dark_focused = 2131165325;
    public static final int common_google_signin_btn_icon_dark_normal = 2131165326;
    public static final int common_google_signin_btn_icon_light = 2131165329;
    public static final int common_google_signin_btn_icon_light_focused = 2131165330;
    public static final int common_google_signin_btn_icon_light_normal = 2131165331;
    public static final int common_google_signin_btn_text_dark = 2131165333;
    public static final int common_google_signin_btn_text_dark_focused = 2131165334;
    public static final int common_google_signin_btn_text_dark_normal = 2131165335;
    public static final int common_google_signin_btn_text_light = 2131165338;
    public static final int common_google_signin_btn_text_light_focused = 2131165339;
    public static final int common_google_signin_btn_text_light_normal = 2131165340;
    public static final int drawer_button_bg = 2131165351;
    /**
     * The nine filter_cardframe fields and filter_crop are blank finals set in the static block to
     * 2131165368 through 2131165376 and 2131165381. Accessing any of them triggers initialization
     * of this class.
     */
    public static final int filter_cardframe_black1;
    public static final int filter_cardframe_black2;
    public static final int filter_cardframe_dark;
    public static final int filter_cardframe_empty;
    public static final int filter_cardframe_light;
    public static final int filter_cardframe_roundblack;
    public static final int filter_cardframe_roundwhite;
    public static final int filter_cardframe_white1;
    public static final int filter_cardframe_white2;
    public static final int filter_crop;
    public static final int flipper = 2131165413;
    public static final int font_item_bg = 2131165415;
    /**
     * Blank final set to 2131165418, unlike powered further down, which is an inline constant.
     */
    public static final int gwallet_powered;
    public static final int ic_postcard = 2131165592;
    public static final int menu_add_contact = 2131165605;
    public static final int menu_add_contact_disabled = 2131165606;
    public static final int menu_add_contact_normal = 2131165607;
    public static final int menu_contacts = 2131165612;
    public static final int menu_delete = 2131165619;
    public static final int menu_delete_disabled = 2131165620;
    public static final int menu_delete_normal = 2131165621;
    public static final int menu_edit_normal = 2131165624;
    public static final int menu_overflow = 2131165640;
    public static final int menu_overflow_disabled = 2131165641;
    public static final int menu_overflow_normal = 2131165642;
    public static final int menu_settings = 2131165671;
    public static final int menu_settings_disabled = 2131165672;
    public static final int menu_settings_normal = 2131165673;
    public static final int not_postcard;
    public static final int not_send_error = 2131165719;
    public static final int not_send_ok = 2131165720;
    public static final int not_sending = 2131165721;
    /**
     * not_sending_1 to not_sending_9, followed by not_sending_a and not_sending_b, hold eleven
     * values in a row from 2131165722 to 2131165732. Digits sort before letters, so the name order
     * and the value order agree.
     */
    public static final int not_sending_1 = 2131165722;
    public static final int not_sending_2 = 2131165723;
    public static final int not_sending_3 = 2131165724;
    public static final int not_sending_4 = 2131165725;
    public static final int not_sending_5 = 2131165726;
    public static final int not_sending_6 = 2131165727;
    public static final int not_sending_7 = 2131165728;
    public static final int not_sending_8 = 2131165729;
    public static final int not_sending_9 = 2131165730;
    public static final int not_sending_a = 2131165731;
    public static final int not_sending_b = 2131165732;
    public static final int not_unfinished;
    public static final int notification_action_background = 2131165747;
    public static final int notification_bg = 2131165748;
    public static final int notification_bg_low = 2131165749;
    public static final int notification_bg_low_normal = 2131165750;
    public static final int notification_bg_low_pressed = 2131165751;
    public static final int notification_bg_normal = 2131165752;
    public static final int notification_bg_normal_pressed = 2131165753;
    public static final int notification_icon_background = 2131165754;
    public static final int notification_template_icon_bg = 2131165755;
    public static final int notification_template_icon_low_bg = 2131165756;
    public static final int notification_tile_bg = 2131165757;
    public static final int notify_panel_notification_icon_bg = 2131165758;
    /**
     * order_delivery, order_paypal and order_wallet are blank finals, while order_id between them
     * is an inline constant. Changing order_id means rebuilding its users; changing the other
     * three does not.
     */
    public static final int order_delivery;
    public static final int order_id = 2131165761;
    public static final int order_paypal;
    public static final int order_wallet;
    public static final int paypal_powered;
    public static final int postcard_back = 2131165771;
    public static final int postcard_back_text = 2131165772;
    public static final int postcard_bg = 2131165773;
    public static final int postcard_item_bg = 2131165774;
    public static final int postcard_promo = 2131165775;
    public static final int postcard_text_bg = 2131165776;
    public static final int postcards_discard = 2131165777;
    public static final int postcards_next = 2131165778;
    public static final int postcards_next_disabled = 2131165779;
    public static final int postcards_next_normal = 2131165780;
    public static final int postcards_prev = 2131165781;
    public static final int postcards_prev_disabled = 2131165782;
    public static final int postcards_prev_normal = 2131165783;
    /**
     * Inline constant, while its neighbours gwallet_powered and paypal_powered get their values in
     * the static block.
     */
    public static final int powered = 2131165784;
    public static final int promo_button_bg = 2131165785;
    /**
     * The four send fields get 2131165792 to 2131165795 in the static block and cannot appear as
     * switch case labels.
     */
    public static final int send_error;
    public static final int send_ok;
    public static final int send_saved;
    public static final int send_sending;
    public static final int tab_active = 2131165805;
    public static final int tab_inactive = 2131165806;
    public static final int tab_indicator = 2131165807;
    public static final int xmas_arrows = 2131165820;
    public static final int xmas_bg = 2131165821;
    public static final int xmas_selector = 2131165822;
    public static final int xmas_tree = 2131165823;
    public static final int za_button_bg = 2131165824;
    public static final int za_icon = 2131165825;
    public static final int za_service_bg_normal = 2131165826;
    public static final int za_service_bg_selected = 2131165827;
    public static final int za_service_zav = 2131165828;
    public static final int za_service_znrm = 2131165829;
    public static final int za_service_zpc = 2131165830;
    public static final int za_service_zps = 2131165831;
    /**
     * Largest drawable value. It stays below the smallest id value, 2131230734, so drawable and id
     * constants never collide.
     */
    public static final int za_service_zpsa = 2131165832;

    /**
     * Runs once when the class is first initialized and gives each of the 29 blank finals its
     * single value. Omitting or repeating an assignment is a compile error, and the JVM makes
     * other threads wait until this block completes before they can read the fields.
     */
    static
    {
        cardframe_black1 = 2131165281;
        cardframe_black2 = 2131165282;
        cardframe_dark = 2131165283;
        cardframe_light = 2131165284;
        cardframe_roundblack = 2131165285;
        cardframe_roundwhite = 2131165286;
        cardframe_white1 = 2131165287;
        cardframe_white2 = 2131165288;
        filter_cardframe_black1 = 2131165368;
        filter_cardframe_black2 = 2131165369;
        filter_cardframe_dark = 2131165370;
        filter_cardframe_empty = 2131165371;
        filter_cardframe_light = 2131165372;
        filter_cardframe_roundblack = 2131165373;
        filter_cardframe_roundwhite = 2131165374;
        filter_cardframe_white1 = 2131165375;
        filter_cardframe_white2 = 2131165376;
        filter_crop = 2131165381;
        gwallet_powered = 2131165418;
        not_postcard = 2131165718;
        not_unfinished = 2131165733;
        order_delivery = 2131165760;
        order_paypal = 2131165762;
        order_wallet = 2131165763;
        paypal_powered = 2131165770;
        send_error = 2131165792;
        send_ok = 2131165793;
        send_saved = 2131165794;
        send_sending = 2131165795;
    }
}
