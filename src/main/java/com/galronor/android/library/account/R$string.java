/*
 * Maps string resource names to the integer identifiers passed to Android string lookups such as
 * getString, which return the text for the current locale. The names fall into groups prefixed
 * cast_, common_, za_ and ze_, along with a few standalone entries. Like the other resource
 * classes in this package, it is final and stateless and contains only compile-time constants.
 */
package com.galronor.android.library.account;

public final class R$string {
    /**
     * Names and values ascend together throughout this class, from 2131623966 here to 2131624545
     * at the end.
     */
    public static final int app_name = 2131623966;
    public static final int cast_notification_connected_message = 2131623980;
    public static final int cast_notification_connecting_message = 2131623981;
    public static final int cast_notification_disconnect = 2131623983;
    public static final int common_google_play_services_enable_button = 2131624007;
    public static final int common_google_play_services_enable_text = 2131624008;
    public static final int common_google_play_services_enable_title = 2131624009;
    public static final int common_google_play_services_install_button = 2131624010;
    public static final int common_google_play_services_install_text = 2131624011;
    public static final int common_google_play_services_install_title = 2131624012;
    public static final int common_google_play_services_notification_ticker = 2131624014;
    public static final int common_google_play_services_unknown_issue = 2131624015;
    public static final int common_google_play_services_unsupported_text = 2131624016;
    public static final int common_google_play_services_update_button = 2131624017;
    public static final int common_google_play_services_update_text = 2131624018;
    public static final int common_google_play_services_update_title = 2131624019;
    public static final int common_google_play_services_updating_text = 2131624020;
    public static final int common_google_play_services_wear_update_text = 2131624021;
    public static final int common_open_on_phone = 2131624022;
    public static final int common_signin_button_text = 2131624023;
    public static final int common_signin_button_text_long = 2131624024;
    public static final int gcm_sender_id = 2131624158;
    /**
     * The channel name and its description are separate identifiers, and each is resolved on its
     * own.
     */
    public static final int notif_channel_zcm = 2131624190;
    public static final int notif_channel_zcm_desc = 2131624191;
    /**
     * The za_ strings run contiguously from 2131624455 to 2131624500, one per name in alphabetical
     * order, and za_acc_badpass sorts before za_accadd because an underscore precedes a lowercase
     * letter in code-point order.
     */
    public static final int za_acc_badpass = 2131624455;
    public static final int za_acc_invalid = 2131624456;
    public static final int za_accadd = 2131624457;
    public static final int za_accauth = 2131624458;
    public static final int za_acclogin = 2131624459;
    public static final int za_accname = 2131624460;
    public static final int za_act_title = 2131624461;
    public static final int za_auth_button = 2131624462;
    public static final int za_auth_create_back = 2131624463;
    public static final int za_auth_create_button = 2131624464;
    public static final int za_auth_create_hint = 2131624465;
    public static final int za_auth_create_solution = 2131624466;
    public static final int za_auth_create_text = 2131624467;
    /**
     * The five za_auth_desc_ strings share their suffixes (zav, znrm, zpc, zps, zpsa) with the
     * za_service_ drawables and the za_auth_icon_ IDs, but each class numbers them independently:
     * za_auth_desc_zav is 2131624468 here, while za_auth_icon_zav is 2131231167.
     */
    public static final int za_auth_desc_zav = 2131624468;
    public static final int za_auth_desc_znrm = 2131624469;
    public static final int za_auth_desc_zpc = 2131624470;
    public static final int za_auth_desc_zps = 2131624471;
    public static final int za_auth_desc_zpsa = 2131624472;
    /**
     * The dialog titles come in new and reset pairs, each with separate fail and ok forms.
     */
    public static final int za_auth_dlg_new_fail_title = 2131624473;
    public static final int za_auth_dlg_new_ok_title = 2131624474;
    public static final int za_auth_dlg_ok_text = 2131624475;
    public static final int za_auth_dlg_reset_fail_title = 2131624476;
    public static final int za_auth_dlg_reset_ok_title = 2131624477;
    public static final int za_auth_forgot = 2131624478;
    public static final int za_auth_forgot_back = 2131624479;
    public static final int za_auth_forgot_button = 2131624480;
    public static final int za_auth_forgot_hint = 2131624481;
    public static final int za_auth_forgot_solution = 2131624482;
    public static final int za_auth_forgot_text = 2131624483;
    public static final int za_auth_hint_email = 2131624484;
    public static final int za_auth_hint_password = 2131624485;
    public static final int za_auth_motto = 2131624486;
    public static final int za_auth_progress = 2131624487;
    public static final int za_auth_question = 2131624488;
    public static final int za_auth_requesting = 2131624489;
    public static final int za_auth_solution = 2131624490;
    public static final int za_btn_ok = 2131624491;
    public static final int za_cancelled = 2131624492;
    public static final int za_int_sax = 2131624493;
    public static final int za_purchase_bad_args = 2131624494;
    public static final int za_purchase_bad_count = 2131624495;
    public static final int za_purchase_error = 2131624496;
    public static final int za_purchase_exists = 2131624497;
    public static final int za_purchase_invalid = 2131624498;
    public static final int za_syntax = 2131624499;
    public static final int za_xml = 2131624500;
    /**
     * After a gap from 2131624500 to 2131624526, the ze_ strings are not contiguous: ze_http_post
     * is 2131624536 but ze_io is 2131624542, so a value cannot be worked out from its position.
     */
    public static final int ze_db = 2131624526;
    public static final int ze_gcm_msgdeleted = 2131624527;
    public static final int ze_gcm_msgempty = 2131624528;
    public static final int ze_gcm_msgerror = 2131624529;
    public static final int ze_gcm_msgunknown = 2131624530;
    public static final int ze_http_code = 2131624531;
    public static final int ze_http_enc = 2131624532;
    public static final int ze_http_get = 2131624533;
    public static final int ze_http_gzip = 2131624534;
    public static final int ze_http_open = 2131624535;
    public static final int ze_http_post = 2131624536;
    public static final int ze_io = 2131624542;
    public static final int ze_network = 2131624544;
    /**
     * ze_oom closes the class with 2131624545, the highest string identifier declared here.
     */
    public static final int ze_oom = 2131624545;
}
