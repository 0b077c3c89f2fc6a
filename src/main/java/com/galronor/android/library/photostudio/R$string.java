/*
 * Gives each string entry a fixed int value as a static final field. Eight fields are blank finals
 * set in the static initializer: btn_cancel, btn_done, btn_no, btn_ok, btn_yes, de_cpmv, de_paypal
 * and de_play. All others are compile-time constants that callers copy in when they compile. The
 * values rise with the name order from 2131623966 to 2131624583, the highest number in these
 * classes.
 */
package com.galronor.android.library.photostudio;

/**
 * Final and all-static, so these values are reached only as class fields.
 */
public final class R$string
{

    /**
     * Smallest string value. It is still above the largest plurals value, 2131558403, so string
     * and plurals constants do not overlap.
     */
    public static final int app_name = 2131623966;
    /**
     * Blank final. btn_cancel, btn_done, btn_no, btn_ok and btn_yes are set in the static block,
     * while btn_create, btn_rename and btn_save carry inline numbers. A switch can list only those
     * three as cases.
     */
    public static final int btn_cancel;
    public static final int btn_create = 2131623973;
    public static final int btn_done;
    public static final int btn_no;
    public static final int btn_ok;
    public static final int btn_rename = 2131623977;
    public static final int btn_save = 2131623978;
    public static final int btn_yes;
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
    public static final int de_accadd = 2131624032;
    public static final int de_acclogin = 2131624033;
    public static final int de_canonical = 2131624034;
    public static final int de_connect = 2131624035;
    public static final int de_cpdirdir = 2131624036;
    public static final int de_cpdirrootonly = 2131624037;
    public static final int de_cpfilenoroot = 2131624038;
    /**
     * Blank final set to 2131624039, between the inline de_cpfilenoroot (2131624038) and
     * de_cpmvself (2131624040).
     */
    public static final int de_cpmv;
    public static final int de_cpmvself = 2131624040;
    public static final int de_dlformat = 2131624041;
    public static final int de_dlnaready = 2131624042;
    public static final int de_dlnaremote = 2131624043;
    public static final int de_dlnastate = 2131624044;
    public static final int de_download = 2131624045;
    public static final int de_internal = 2131624046;
    public static final int de_irq = 2131624047;
    public static final int de_load = 2131624048;
    public static final int de_login = 2131624049;
    public static final int de_mkdir = 2131624050;
    public static final int de_nodir = 2131624051;
    public static final int de_nomnt = 2131624052;
    public static final int de_noznrm = 2131624053;
    /**
     * de_paypal (2131624054) and de_play (2131624057) are blank finals. de_read, next, is inline
     * at 2131624058.
     */
    public static final int de_paypal;
    public static final int de_play;
    public static final int de_read = 2131624058;
    public static final int de_rmfile = 2131624059;
    public static final int de_rotate = 2131624060;
    public static final int de_save = 2131624061;
    public static final int de_write = 2131624062;
    public static final int editor_applying = 2131624078;
    public static final int filter_crop = 2131624116;
    public static final int gcm_sender_id = 2131624158;
    public static final int menu_settings = 2131624159;
    /**
     * Each of the four notif_channel names is followed by its _desc entry at the next value, for
     * example 2131624184 and 2131624185 for notif_channel_notifier.
     */
    public static final int notif_channel_notifier = 2131624184;
    public static final int notif_channel_notifier_desc = 2131624185;
    public static final int notif_channel_sender = 2131624186;
    public static final int notif_channel_sender_desc = 2131624187;
    public static final int notif_channel_specials = 2131624188;
    public static final int notif_channel_specials_desc = 2131624189;
    public static final int notif_channel_zcm = 2131624190;
    public static final int notif_channel_zcm_desc = 2131624191;
    /**
     * postcard_address_add through postcard_xmas_title are 97 inline constants with consecutive
     * values 2131624278 to 2131624374, each one more than the field before.
     */
    public static final int postcard_address_add = 2131624278;
    public static final int postcard_address_address = 2131624279;
    public static final int postcard_address_city = 2131624280;
    public static final int postcard_address_code = 2131624281;
    public static final int postcard_address_detail = 2131624282;
    public static final int postcard_address_hinting = 2131624283;
    public static final int postcard_address_name = 2131624284;
    public static final int postcard_address_none = 2131624285;
    public static final int postcard_address_save = 2131624286;
    public static final int postcard_address_state = 2131624287;
    public static final int postcard_address_title_edit = 2131624288;
    public static final int postcard_address_title_new = 2131624289;
    public static final int postcard_address_to = 2131624290;
    public static final int postcard_detail_address_title = 2131624291;
    public static final int postcard_detail_create = 2131624292;
    public static final int postcard_detail_error = 2131624293;
    public static final int postcard_detail_error_mailto = 2131624294;
    public static final int postcard_detail_error_support = 2131624295;
    public static final int postcard_detail_method_paypal = 2131624296;
    public static final int postcard_detail_method_wallet = 2131624297;
    public static final int postcard_detail_paid = 2131624298;
    public static final int postcard_detail_paid_free = 2131624299;
    public static final int postcard_detail_resend = 2131624300;
    public static final int postcard_detail_title = 2131624301;
    public static final int postcard_discard = 2131624302;
    public static final int postcard_discard_discard = 2131624303;
    public static final int postcard_discard_save = 2131624304;
    public static final int postcard_discard_text = 2131624305;
    public static final int postcard_discard_title = 2131624306;
    public static final int postcard_error_cardpicture = 2131624307;
    public static final int postcard_error_cardstorage = 2131624308;
    public static final int postcard_error_cardtext = 2131624309;
    public static final int postcard_error_deleteaddress = 2131624310;
    public static final int postcard_error_deletecard = 2131624311;
    public static final int postcard_error_no_account = 2131624312;
    public static final int postcard_error_paypal = 2131624313;
    public static final int postcard_error_paypal_cancel = 2131624314;
    public static final int postcard_error_play = 2131624315;
    public static final int postcard_error_play_init = 2131624316;
    public static final int postcard_error_play_prices = 2131624317;
    public static final int postcard_error_purchase_info_btn = 2131624318;
    public static final int postcard_error_purchase_info_free_text = 2131624319;
    public static final int postcard_error_purchase_info_text = 2131624320;
    public static final int postcard_error_purchase_info_title = 2131624321;
    public static final int postcard_error_recipients = 2131624322;
    public static final int postcard_error_saveaddress = 2131624323;
    public static final int postcard_free_dlg_text = 2131624324;
    public static final int postcard_free_dlg_title = 2131624325;
    public static final int postcard_manager_address_empty = 2131624326;
    public static final int postcard_manager_addresses = 2131624327;
    public static final int postcard_manager_delete_address = 2131624328;
    public static final int postcard_manager_delete_address_text = 2131624329;
    public static final int postcard_manager_delete_address_title = 2131624330;
    public static final int postcard_manager_delete_card = 2131624331;
    public static final int postcard_manager_delete_card_text = 2131624332;
    public static final int postcard_manager_drawer_item = 2131624333;
    public static final int postcard_manager_history_eta = 2131624334;
    public static final int postcard_manager_history_id = 2131624335;
    public static final int postcard_manager_history_notpaid = 2131624336;
    public static final int postcard_manager_history_paid = 2131624337;
    public static final int postcard_manager_history_saved = 2131624338;
    public static final int postcard_manager_history_sending = 2131624339;
    public static final int postcard_manager_history_sent = 2131624340;
    public static final int postcard_manager_new_address = 2131624341;
    public static final int postcard_manager_new_postcard = 2131624342;
    public static final int postcard_manager_postcards = 2131624343;
    public static final int postcard_manager_resend = 2131624344;
    public static final int postcard_manager_sent = 2131624345;
    public static final int postcard_manager_title = 2131624346;
    public static final int postcard_manager_unfinished = 2131624347;
    public static final int postcard_manager_unsent = 2131624348;
    public static final int postcard_next = 2131624349;
    public static final int postcard_notif_error_title = 2131624350;
    public static final int postcard_notif_sending_text = 2131624351;
    public static final int postcard_notif_sending_title = 2131624352;
    public static final int postcard_notif_sent_title = 2131624353;
    public static final int postcard_notif_unfinished_text = 2131624354;
    public static final int postcard_notif_unfinished_title = 2131624355;
    public static final int postcard_pay_ask = 2131624356;
    public static final int postcard_pay_google = 2131624357;
    public static final int postcard_pay_paypal = 2131624358;
    public static final int postcard_pay_remember = 2131624359;
    public static final int postcard_pay_title = 2131624360;
    public static final int postcard_pay_unavailable = 2131624361;
    public static final int postcard_picture_tap = 2131624362;
    public static final int postcard_prev = 2131624363;
    public static final int postcard_promo_text = 2131624364;
    public static final int postcard_send_bundle = 2131624365;
    public static final int postcard_send_confirm = 2131624366;
    /**
     * A different field from postcard_send_count in R$plurals: 2131624367 here against 2131558403
     * there, so the two never compare equal.
     */
    public static final int postcard_send_count_zero = 2131624367;
    public static final int postcard_send_init = 2131624368;
    public static final int postcard_send_total = 2131624369;
    public static final int postcard_share = 2131624370;
    public static final int postcard_text_message = 2131624371;
    public static final int postcard_text_toolong = 2131624372;
    public static final int postcard_xmas_subtitle = 2131624373;
    public static final int postcard_xmas_title = 2131624374;
    public static final int pref_pay_method = 2131624398;
    public static final int pref_pay_method_sum = 2131624399;
    public static final int pref_terms = 2131624400;
    public static final int pref_terms_link = 2131624401;
    public static final int pref_title = 2131624402;
    public static final int status_bar_notification_info_overflow = 2131624423;
    /**
     * The valentine fields take 2131624433 to 2131624438. The _1 and _2 names sort before _last
     * because digits precede letters, so the numbered texts come first.
     */
    public static final int valentine_notif_text_1 = 2131624433;
    public static final int valentine_notif_text_2 = 2131624434;
    public static final int valentine_notif_text_last = 2131624435;
    public static final int valentine_notif_title_1 = 2131624436;
    public static final int valentine_notif_title_2 = 2131624437;
    public static final int valentine_notif_title_last = 2131624438;
    /**
     * za_acc_badpass through za_xml are 46 inline constants running without a break from
     * 2131624455 to 2131624500.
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
    public static final int za_auth_desc_zav = 2131624468;
    public static final int za_auth_desc_znrm = 2131624469;
    public static final int za_auth_desc_zpc = 2131624470;
    public static final int za_auth_desc_zps = 2131624471;
    public static final int za_auth_desc_zpsa = 2131624472;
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
     * The ze fields start at 2131624518. Like all inline constants here, editing one means
     * rebuilding every class that reads it.
     */
    public static final int ze_accblocked = 2131624518;
    public static final int ze_accexists = 2131624519;
    public static final int ze_accinactive = 2131624520;
    public static final int ze_accnotfound = 2131624521;
    public static final int ze_activeurl = 2131624522;
    public static final int ze_cpfiletab = 2131624523;
    public static final int ze_cproot = 2131624524;
    public static final int ze_credentials = 2131624525;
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
    public static final int ze_http_select = 2131624537;
    public static final int ze_int_sax = 2131624538;
    public static final int ze_int_sha = 2131624539;
    public static final int ze_io = 2131624542;
    public static final int ze_mailinvalid = 2131624543;
    public static final int ze_network = 2131624544;
    public static final int ze_oom = 2131624545;
    public static final int ze_pass = 2131624546;
    public static final int ze_servererr = 2131624547;
    public static final int ze_syntax = 2131624548;
    public static final int ze_unknown_album = 2131624549;
    public static final int ze_unknown_photo = 2131624550;
    public static final int ze_unknown_tab = 2131624551;
    public static final int ze_upload_file = 2131624552;
    public static final int ze_user = 2131624553;
    public static final int ze_xml = 2131624554;
    /**
     * The six zx fields hold consecutive values, 2131624578 to 2131624583.
     */
    public static final int zx_filealreadyexists = 2131624578;
    public static final int zx_filenotfound = 2131624579;
    public static final int zx_illegalstate = 2131624580;
    public static final int zx_imageformatnotsupported = 2131624581;
    public static final int zx_invalidargument = 2131624582;
    /**
     * Largest value in this class and in all the classes here.
     */
    public static final int zx_outofbounds = 2131624583;

    /**
     * Gives each of the eight blank finals its single value when the class first initializes. The
     * compiler rejects a missing or repeated assignment, and reading any of them triggers this
     * block before the value is returned.
     */
    static
    {
        btn_cancel = 2131623972;
        btn_done = 2131623974;
        btn_no = 2131623975;
        btn_ok = 2131623976;
        btn_yes = 2131623979;
        de_cpmv = 2131624039;
        de_paypal = 2131624054;
        de_play = 2131624057;
    }
}
