/*
 * Gives each color entry a fixed int value as a public static final field of one final class, so
 * callers can name a color instead of writing its number. Most fields are compile-time constants
 * whose numbers sit on the declaration. Four fields (actionbar_bg, crop_mask_markers,
 * crop_mask_overlay and overlay_mask) are blank finals that get their numbers in the static
 * initializer at the end. Both kinds read the same at runtime but behave differently when other
 * classes compile against them. The values rise in the same order as the names, from 2131034138 to
 * 2131034288.
 */
package com.galronor.android.library.photostudio;

/**
 * Final and made only of static fields, so it cannot be subclassed and an instance would carry no
 * state of its own.
 */
public final class R$color
{

    /**
     * Blank final, so it is not a constant expression: javac does not copy it into other classes
     * and it cannot be a switch case label. Reading it makes the JVM initialize this class first,
     * which runs the static block that sets it.
     */
    public static final int actionbar_bg;
    /**
     * A constant like this is copied by the compiler into every class that reads it, so a new
     * number here reaches those classes only after they are recompiled.
     */
    public static final int base_color = 2131034143;
    public static final int base_color_press_mask = 2131034144;
    public static final int base_color_pressed = 2131034145;
    public static final int button_disabled = 2131034152;
    public static final int button_normal = 2131034155;
    public static final int button_pressed = 2131034156;
    public static final int common_google_signin_btn_text_dark = 2131034182;
    public static final int common_google_signin_btn_text_dark_default = 2131034183;
    public static final int common_google_signin_btn_text_dark_disabled = 2131034184;
    public static final int common_google_signin_btn_text_dark_focused = 2131034185;
    public static final int common_google_signin_btn_text_dark_pressed = 2131034186;
    public static final int common_google_signin_btn_text_light = 2131034187;
    public static final int common_google_signin_btn_text_light_default = 2131034188;
    public static final int common_google_signin_btn_text_light_disabled = 2131034189;
    public static final int common_google_signin_btn_text_light_focused = 2131034190;
    public static final int common_google_signin_btn_text_light_pressed = 2131034191;
    /**
     * Set to 2131034193 in the static block, between common_google_signin_btn_text_light_pressed
     * (2131034191) and delete_bg (2131034195), which keeps the value order in step with the names.
     */
    public static final int crop_mask_markers;
    public static final int crop_mask_overlay;
    public static final int delete_bg = 2131034195;
    public static final int delete_fg = 2131034196;
    public static final int drawer_bg = 2131034201;
    public static final int drawer_button_bg_disabled = 2131034202;
    public static final int drawer_button_bg_normal = 2131034203;
    public static final int drawer_button_bg_pressed = 2131034204;
    public static final int drawer_expander_bg_normal = 2131034205;
    public static final int drawer_fg = 2131034206;
    public static final int drawer_item_bg_normal = 2131034207;
    public static final int drawer_item_bg_pressed = 2131034208;
    public static final int drawer_item_bg_selected = 2131034209;
    public static final int error_fg = 2131034211;
    public static final int item_bg = 2131034216;
    public static final int item_bg_light = 2131034217;
    public static final int list_selector = 2131034218;
    public static final int menu_add_bg = 2131034231;
    public static final int menu_group_bg = 2131034232;
    public static final int menu_item_bg_normal = 2131034233;
    public static final int menu_item_bg_pressed = 2131034234;
    public static final int mobile_photos = 2131034235;
    public static final int notification_action_color_filter = 2131034236;
    public static final int notification_icon_bg_color = 2131034237;
    public static final int overlay_mask;
    public static final int postcard_fg_dark = 2131034240;
    public static final int postcard_fg_light = 2131034241;
    public static final int postcard_item_bg_normal = 2131034242;
    public static final int postcard_item_bg_pressed = 2131034243;
    public static final int postcard_item_fg = 2131034244;
    public static final int postcard_item_fg_secondary = 2131034245;
    public static final int promo_button_bg_disabled = 2131034254;
    public static final int promo_button_bg_normal = 2131034255;
    public static final int promo_button_bg_pressed = 2131034256;
    public static final int refresh_bg = 2131034257;
    public static final int refresh_fg = 2131034258;
    public static final int ripple_material_light = 2131034260;
    public static final int secondary_text_default_material_light = 2131034262;
    public static final int text_color = 2131034271;
    public static final int window_bg = 2131034274;
    public static final int xmas_selector_white = 2131034275;
    public static final int za_action_bar_bg = 2131034276;
    public static final int za_action_bar_fg = 2131034277;
    public static final int za_auth_bg = 2131034278;
    public static final int za_auth_fg = 2131034279;
    public static final int za_auth_hint = 2131034280;
    public static final int za_button_bg_disabled = 2131034281;
    public static final int za_button_bg_normal = 2131034282;
    public static final int za_button_bg_pressed = 2131034283;
    public static final int za_button_fg = 2131034284;
    public static final int za_desc_bg = 2131034285;
    public static final int za_service_bg_normal = 2131034286;
    public static final int za_service_bg_selected = 2131034287;
    /**
     * Largest color value. Every color value stays below the smallest value in R$dimen
     * (2131099723), so a color constant never equals a dimen constant.
     */
    public static final int znrm_auth_page_bg = 2131034288;

    /**
     * Gives each of the four blank finals its one and only value. Java enforces this, so removing
     * a line or assigning a field twice stops the class from compiling.
     */
    static
    {
        actionbar_bg = 2131034138;
        crop_mask_markers = 2131034193;
        crop_mask_overlay = 2131034194;
        overlay_mask = 2131034239;
    }
}
