/*
 * Gives each dimension entry a fixed int value as a static final field. Six fields are blank
 * finals that the static initializer sets: the three crop_reticle fields, postcard_item_height,
 * postcard_preview_height and touch_padding. The others are compile-time constants that other
 * classes copy in when they compile.
 */
package com.galronor.android.library.photostudio;

public final class R$dimen
{

    public static final int address_item_height = 2131099723;
    public static final int compat_button_inset_horizontal_material = 2131099743;
    public static final int compat_button_inset_vertical_material = 2131099744;
    public static final int compat_button_padding_horizontal_material = 2131099745;
    public static final int compat_button_padding_vertical_material = 2131099746;
    public static final int compat_control_corner_material = 2131099747;
    /**
     * Not a constant expression, because its value arrives in the static block. It cannot be a
     * case label, and callers read it from this class at runtime instead of holding their own
     * copy.
     */
    public static final int crop_reticle_markerlength;
    public static final int crop_reticle_markerwidth;
    public static final int crop_reticle_padding;
    public static final int drawer_group_size = 2131099753;
    public static final int drawer_item_size = 2131099754;
    public static final int drawer_level_shift = 2131099755;
    public static final int drawer_width = 2131099756;
    public static final int drop_tolerance = 2131099757;
    public static final int notification_action_icon_size = 2131099771;
    public static final int notification_action_text_size = 2131099772;
    public static final int notification_big_circle_margin = 2131099773;
    public static final int notification_content_margin_start = 2131099774;
    public static final int notification_large_icon_height = 2131099775;
    public static final int notification_large_icon_width = 2131099776;
    public static final int notification_main_column_padding_top = 2131099777;
    public static final int notification_media_narrow_margin = 2131099778;
    public static final int notification_right_icon_size = 2131099779;
    public static final int notification_right_side_padding_top = 2131099780;
    public static final int notification_small_icon_background_padding = 2131099781;
    public static final int notification_small_icon_size_as_large = 2131099782;
    public static final int notification_subtext_size = 2131099783;
    public static final int notification_top_pad = 2131099784;
    public static final int notification_top_pad_large_text = 2131099785;
    public static final int popup_width = 2131099786;
    public static final int postcard_item_height;
    /**
     * A constant, unlike postcard_item_height just above and postcard_preview_height just below.
     * After editing this number, the classes that use it must be rebuilt. After editing theirs in
     * the static block, they need no rebuild.
     */
    public static final int postcard_item_width = 2131099788;
    public static final int postcard_preview_height;
    public static final int thumb_min_size = 2131099790;
    public static final int touch_padding;
    public static final int up_pull_min = 2131099800;
    /**
     * Largest dimen value, 2131099801, which is still below the smallest drawable value,
     * 2131165267.
     */
    public static final int up_pull_threshold = 2131099801;

    /**
     * Assigns each blank final exactly once, as the compiler requires. The values keep the name
     * order, for example 2131099748, 2131099749 and 2131099750 for the three crop_reticle fields.
     */
    static
    {
        crop_reticle_markerlength = 2131099748;
        crop_reticle_markerwidth = 2131099749;
        crop_reticle_padding = 2131099750;
        postcard_item_height = 2131099787;
        postcard_preview_height = 2131099789;
        touch_padding = 2131099799;
    }
}
