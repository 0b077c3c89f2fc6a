/*
 * Maps drawable resource names to the integer identifiers that Android resource lookups take. It
 * declares one public static final int per name and has no behavior. Each value is a compile-time
 * constant, so javac copies the number into every class that reads it, and code compiled against
 * an older value keeps that old number until it is rebuilt.
 */
package com.galronor.android.library.account;

public final class R$drawable {
    public static final int cast_ic_notification_0 = 2131165290;
    public static final int cast_ic_notification_1 = 2131165291;
    public static final int cast_ic_notification_2 = 2131165292;
    public static final int cast_ic_notification_connecting = 2131165293;
    public static final int cast_ic_notification_on = 2131165294;
    public static final int common_full_open_on_phone = 2131165323;
    /**
     * The sign-in drawables come in dark and light sets, each with a base, a focused and a normal
     * entry, and the icon and text sets follow the same pattern.
     */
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
    /**
     * Values ascend in declaration order, which is also the alphabetical order of the names; the
     * za_ entries run contiguously from 2131165824 to 2131165832.
     */
    public static final int za_button_bg = 2131165824;
    public static final int za_icon = 2131165825;
    public static final int za_service_bg_normal = 2131165826;
    public static final int za_service_bg_selected = 2131165827;
    public static final int za_service_zav = 2131165828;
    public static final int za_service_znrm = 2131165829;
    public static final int za_service_zpc = 2131165830;
    public static final int za_service_zps = 2131165831;
    public static final int za_service_zpsa = 2131165832;
}
