/*
 * Maps ID resource names to integer identifiers, the kind that Android views carry and that
 * lookups such as findViewById take. The class is final and holds only static constants, so it has
 * no state and needs no instance.
 */
package com.galronor.android.library.account;

public final class R$id {
    public static final int adjust_height = 2131230763;
    public static final int adjust_width = 2131230764;
    public static final int auto = 2131230769;
    public static final int button = 2131230775;
    public static final int cast_notification_id = 2131230781;
    public static final int center = 2131230782;
    public static final int dark = 2131230804;
    public static final int icon_only = 2131230912;
    public static final int light = 2131230925;
    public static final int none = 2131230986;
    public static final int normal = 2131230987;
    public static final int radio = 2131231081;
    public static final int standard = 2131231115;
    public static final int text = 2131231123;
    public static final int text2 = 2131231124;
    public static final int wide = 2131231158;
    public static final int wrap_content = 2131231160;
    /**
     * The name za_auth_create_back on the next line also exists in R$string, with the value
     * 2131624463 there instead of 2131231162 here, so each lookup must take the constant from the
     * class that matches the resource type.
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
    /**
     * From za_auth_create to the end of the class, each za_auth_ ID is exactly one higher than the
     * one before, running from 2131231161 to 2131231182 in name order.
     */
    public static final int za_auth_lost_email = 2131231176;
    public static final int za_auth_lost_layout = 2131231177;
    public static final int za_auth_name = 2131231178;
    public static final int za_auth_pass = 2131231179;
    public static final int za_auth_reg = 2131231180;
    public static final int za_auth_reg_email = 2131231181;
    public static final int za_auth_reg_layout = 2131231182;
}
