/*
 * Gives each view id a fixed int value as a static final field. Seventy-three fields are blank
 * finals assigned in the static initializer. The rest carry inline numbers and are compile-time
 * constants. Only the constants can serve as case labels when code switches on an id. The values
 * run from 2131230734 to 2131231182 and rise with the name order across both kinds, so a blank
 * final and its inline neighbours form one ascending sequence.
 */
package com.galronor.android.library.photostudio;

/**
 * Final with only static members, so no instance or subclass adds behaviour to these ids.
 */
public final class R$id
{

    /**
     * Inline constant: usable as a case label and copied into callers at compile time, so editing
     * it requires rebuilding them.
     */
    public static final int action_container = 2131230734;
    public static final int action_divider = 2131230736;
    public static final int action_image = 2131230737;
    public static final int action_text = 2131230743;
    public static final int actions = 2131230745;
    /**
     * address_add_detail through address_state are 15 blank finals. The static block sets them to
     * the consecutive values 2131230748 to 2131230762, in name order.
     */
    public static final int address_add_detail;
    public static final int address_add_layout;
    public static final int address_address;
    public static final int address_city;
    public static final int address_code;
    public static final int address_country;
    public static final int address_detail;
    public static final int address_group_text;
    public static final int address_item_address;
    public static final int address_item_checkbox;
    public static final int address_item_checker;
    public static final int address_item_edit;
    public static final int address_item_eta;
    public static final int address_name;
    public static final int address_state;
    /**
     * Inline constant 2131230763, one above address_state (2131230762) from the static block. The
     * order holds across the two kinds of field.
     */
    public static final int adjust_height = 2131230763;
    public static final int adjust_width = 2131230764;
    public static final int async = 2131230768;
    public static final int auto = 2131230769;
    public static final int blocking = 2131230772;
    public static final int button = 2131230775;
    public static final int cast_notification_id = 2131230781;
    public static final int center = 2131230782;
    public static final int chronometer = 2131230786;
    public static final int dark = 2131230804;
    /**
     * Blank final set to 2131230903, directly below the inline constant forever (2131230904).
     */
    public static final int font_item_preview;
    public static final int forever = 2131230904;
    public static final int icon = 2131230910;
    public static final int icon_group = 2131230911;
    public static final int icon_only = 2131230912;
    public static final int info = 2131230915;
    public static final int italic = 2131230917;
    public static final int light = 2131230925;
    public static final int line1 = 2131230926;
    public static final int line3 = 2131230927;
    /**
     * The four manager fields are blank finals with values 2131230930 to 2131230933. A switch on
     * ids cannot list them as cases.
     */
    public static final int manager_address_empty;
    public static final int manager_address_list;
    public static final int manager_address_new_card;
    public static final int manager_card_list;
    public static final int none = 2131230986;
    public static final int normal = 2131230987;
    public static final int notification_background = 2131230988;
    public static final int notification_main_column = 2131230989;
    public static final int notification_main_column_container = 2131230990;
    /**
     * payment_google, payment_paypal and payment_remember get 2131231012 to 2131231014 from the
     * static block.
     */
    public static final int payment_google;
    public static final int payment_paypal;
    public static final int payment_remember;
    public static final int postcard_contacts;
    public static final int postcard_content;
    public static final int postcard_delete_address;
    public static final int postcard_delete_card;
    public static final int postcard_detail_buy;
    public static final int postcard_detail_create;
    public static final int postcard_detail_error;
    public static final int postcard_detail_id;
    public static final int postcard_detail_paid;
    /**
     * An inline constant sitting between the blank finals postcard_detail_paid (2131231027) and
     * postcard_detail_recipients (2131231029). A switch on ids can use this case label but not
     * those of its neighbours.
     */
    public static final int postcard_detail_preview = 2131231028;
    public static final int postcard_detail_recipients;
    public static final int postcard_detail_status;
    public static final int postcard_discard;
    public static final int postcard_group_text;
    public static final int postcard_item_address;
    public static final int postcard_item_image;
    public static final int postcard_item_layout;
    public static final int postcard_item_state;
    public static final int postcard_item_status;
    public static final int postcard_manager_promo_address;
    /**
     * Inline 2131231039, between postcard_manager_promo_address (2131231038) and
     * postcard_manager_promo_text (2131231040), both of which the static block sets.
     */
    public static final int postcard_manager_promo_background = 2131231039;
    public static final int postcard_manager_promo_text;
    public static final int postcard_new_address;
    public static final int postcard_next;
    public static final int postcard_picture;
    public static final int postcard_picture_fixed_image;
    public static final int postcard_picture_frames;
    public static final int postcard_picture_image;
    public static final int postcard_picture_image_layout;
    public static final int postcard_picture_tap;
    public static final int postcard_prev;
    public static final int postcard_preview_address;
    /**
     * Inline 2131231051, flanked by the blank finals postcard_preview_address and
     * postcard_preview_text (2131231050 and 2131231052).
     */
    public static final int postcard_preview_background = 2131231051;
    public static final int postcard_preview_text;
    public static final int postcard_promo_flipper;
    public static final int postcard_promo_new;
    public static final int postcard_send;
    public static final int postcard_send_buy;
    public static final int postcard_send_count;
    public static final int postcard_send_flipper;
    public static final int postcard_send_frontimage;
    public static final int postcard_send_list;
    public static final int postcard_send_powered;
    public static final int postcard_send_price;
    public static final int postcard_send_price_divider;
    public static final int postcard_send_price_layout;
    public static final int postcard_settings;
    /**
     * postcard_template_item_layout (2131231066) and postcard_templates (2131231067) are inline,
     * between postcard_settings (2131231065) and postcard_text (2131231068), which the static
     * block assigns.
     */
    public static final int postcard_template_item_layout = 2131231066;
    public static final int postcard_templates = 2131231067;
    public static final int postcard_text;
    /**
     * Inline 2131231069, and postcard_text_font_scroll below it is inline 2131231071. They
     * alternate with the blank finals postcard_text_font and postcard_text_message.
     */
    public static final int postcard_text_background = 2131231069;
    public static final int postcard_text_font;
    public static final int postcard_text_font_scroll = 2131231071;
    public static final int postcard_text_message;
    /**
     * Blank final set to 2131231078. simple_dialog_text and template_item_image below follow the
     * same pattern.
     */
    public static final int progress_dialog_text;
    public static final int radio = 2131231081;
    public static final int right_icon = 2131231086;
    public static final int right_side = 2131231087;
    public static final int simple_dialog_text;
    public static final int standard = 2131231115;
    public static final int tag_transition_group = 2131231121;
    /**
     * Blank final set to 2131231122, between the inline tag_transition_group (2131231121) and text
     * (2131231123).
     */
    public static final int template_item_image;
    public static final int text = 2131231123;
    public static final int text2 = 2131231124;
    public static final int time = 2131231127;
    public static final int title = 2131231128;
    public static final int wide = 2131231158;
    public static final int wrap_content = 2131231160;
    /**
     * za_auth_create through za_auth_reg_layout are 22 inline constants with consecutive values
     * 2131231161 to 2131231182.
     */
    public static final int za_auth_create = 2131231161;
    public static final int za_auth_create_back = 2131231162;
    public static final int za_auth_desc = 2131231163;
    public static final int za_auth_desc_layout = 2131231164;
    public static final int za_auth_forgot = 2131231165;
    public static final int za_auth_forgot_back = 2131231166;
    public static final int za_auth_icon_zav = 2131231167;
    public static final int za_auth_icon_znrm = 2131231168;
    public static final int za_auth_icon_zpc = 2131231169;
    public static final int za_auth_icon_zps = 2131231170;
    public static final int za_auth_icon_zpsa = 2131231171;
    public static final int za_auth_layout = 2131231172;
    public static final int za_auth_login = 2131231173;
    public static final int za_auth_login_layout = 2131231174;
    public static final int za_auth_lost = 2131231175;
    public static final int za_auth_lost_email = 2131231176;
    public static final int za_auth_lost_layout = 2131231177;
    public static final int za_auth_name = 2131231178;
    public static final int za_auth_pass = 2131231179;
    public static final int za_auth_reg = 2131231180;
    public static final int za_auth_reg_email = 2131231181;
    /**
     * Largest id value and the last field. It stays below the smallest layout value, 2131427356.
     */
    public static final int za_auth_reg_layout = 2131231182;

    /**
     * Assigns all 73 blank finals once each, on first initialization of the class. Leaving one out
     * or assigning it twice will not compile, and any read of one of these fields runs this block
     * first.
     */
    static
    {
        address_add_detail = 2131230748;
        address_add_layout = 2131230749;
        address_address = 2131230750;
        address_city = 2131230751;
        address_code = 2131230752;
        address_country = 2131230753;
        address_detail = 2131230754;
        address_group_text = 2131230755;
        address_item_address = 2131230756;
        address_item_checkbox = 2131230757;
        address_item_checker = 2131230758;
        address_item_edit = 2131230759;
        address_item_eta = 2131230760;
        address_name = 2131230761;
        address_state = 2131230762;
        font_item_preview = 2131230903;
        manager_address_empty = 2131230930;
        manager_address_list = 2131230931;
        manager_address_new_card = 2131230932;
        manager_card_list = 2131230933;
        payment_google = 2131231012;
        payment_paypal = 2131231013;
        payment_remember = 2131231014;
        postcard_contacts = 2131231019;
        postcard_content = 2131231020;
        postcard_delete_address = 2131231021;
        postcard_delete_card = 2131231022;
        postcard_detail_buy = 2131231023;
        postcard_detail_create = 2131231024;
        postcard_detail_error = 2131231025;
        postcard_detail_id = 2131231026;
        postcard_detail_paid = 2131231027;
        postcard_detail_recipients = 2131231029;
        postcard_detail_status = 2131231030;
        postcard_discard = 2131231031;
        postcard_group_text = 2131231032;
        postcard_item_address = 2131231033;
        postcard_item_image = 2131231034;
        postcard_item_layout = 2131231035;
        postcard_item_state = 2131231036;
        postcard_item_status = 2131231037;
        postcard_manager_promo_address = 2131231038;
        postcard_manager_promo_text = 2131231040;
        postcard_new_address = 2131231041;
        postcard_next = 2131231042;
        postcard_picture = 2131231043;
        postcard_picture_fixed_image = 2131231044;
        postcard_picture_frames = 2131231045;
        postcard_picture_image = 2131231046;
        postcard_picture_image_layout = 2131231047;
        postcard_picture_tap = 2131231048;
        postcard_prev = 2131231049;
        postcard_preview_address = 2131231050;
        postcard_preview_text = 2131231052;
        postcard_promo_flipper = 2131231053;
        postcard_promo_new = 2131231054;
        postcard_send = 2131231055;
        postcard_send_buy = 2131231056;
        postcard_send_count = 2131231057;
        postcard_send_flipper = 2131231058;
        postcard_send_frontimage = 2131231059;
        postcard_send_list = 2131231060;
        postcard_send_powered = 2131231061;
        postcard_send_price = 2131231062;
        postcard_send_price_divider = 2131231063;
        postcard_send_price_layout = 2131231064;
        postcard_settings = 2131231065;
        postcard_text = 2131231068;
        postcard_text_font = 2131231070;
        postcard_text_message = 2131231072;
        progress_dialog_text = 2131231078;
        simple_dialog_text = 2131231108;
        template_item_image = 2131231122;
    }
}
