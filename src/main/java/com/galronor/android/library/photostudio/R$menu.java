/*
 * Three inline int constants, 2131492870 to 2131492872, one per menu entry.
 */
package com.galronor.android.library.photostudio;

public final class R$menu
{

    public static final int postcard_contacts = 2131492870;
    public static final int postcard_manager = 2131492871;
    public static final int postcard_manager_ctx = 2131492872;
}
