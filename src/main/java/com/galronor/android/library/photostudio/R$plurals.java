/*
 * Three inline int constants, 2131558401 to 2131558403, one per plurals entry.
 */
package com.galronor.android.library.photostudio;

public final class R$plurals
{

    public static final int postcard_manager_history_eta_days = 2131558401;
    public static final int postcard_manager_recipients = 2131558402;
    public static final int postcard_send_count = 2131558403;
}
