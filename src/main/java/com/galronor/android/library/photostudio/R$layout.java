/*
 * Gives each layout entry a fixed int value. Each of the 31 fields is a compile-time constant with
 * an inline number, so there is no static initializer, and each field can be a case label. The
 * values rise with the names from 2131427356 to 2131427448.
 */
package com.galronor.android.library.photostudio;

/**
 * Final holder of static constants only. The compiler copies these numbers into any class that
 * uses them, so a changed value takes effect only after those classes are rebuilt.
 */
public final class R$layout
{

    public static final int address_add_item = 2131427356;
    public static final int address_dialog = 2131427357;
    public static final int address_group = 2131427358;
    public static final int address_item = 2131427359;
    public static final int address_preview_item = 2131427360;
    public static final int font_item = 2131427380;
    public static final int frame_item = 2131427381;
    public static final int notification_action = 2131427402;
    public static final int notification_action_tombstone = 2131427403;
    public static final int notification_template_custom_big = 2131427410;
    public static final int notification_template_icon_group = 2131427411;
    public static final int notification_template_part_chronometer = 2131427415;
    public static final int notification_template_part_time = 2131427416;
    public static final int payment_dialog = 2131427420;
    public static final int postcard = 2131427422;
    public static final int postcard_actionbar = 2131427423;
    public static final int postcard_detail = 2131427424;
    public static final int postcard_group = 2131427425;
    public static final int postcard_item = 2131427426;
    public static final int postcard_manager = 2131427427;
    public static final int postcard_manager_addresses = 2131427428;
    public static final int postcard_manager_promo_item = 2131427429;
    public static final int postcard_manager_template_item = 2131427430;
    public static final int postcard_picture = 2131427431;
    public static final int postcard_send = 2131427432;
    public static final int postcard_send_item = 2131427433;
    public static final int postcard_text = 2131427434;
    public static final int progress_dialog = 2131427437;
    public static final int simple_dialog = 2131427442;
    public static final int template_item = 2131427444;
    /**
     * Largest layout value. It stays below the smallest menu value, 2131492870.
     */
    public static final int za_authact = 2131427448;
}
