/*
 * Checkbox preference that becomes checked with one tap. When it is already checked, it shows a
 * Yes/No dialog that can't be cancelled and unchecks itself only if Yes is pressed. The dialog is
 * shown through the fragment manager of the context given to the constructor, so that context has
 * to be an Activity.
 */
package com.galronor.android.photostudio.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.galronor.android.library.photostudio.ui.SimpleDlgFrag;
import com.galronor.android.photostudio.R;

/**
 * Checkbox preference that asks for confirmation before it gets unchecked.
 */
public class PrefLocalInternal extends CheckBoxPreference
{
    Context mCtx;

    public PrefLocalInternal(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mCtx = context;
    }

    public PrefLocalInternal(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mCtx = context;
    }

    @Override
    protected void onClick()
    {
        // Going from checked to unchecked is the guarded direction. The inherited toggle is
        // deferred to the Yes callback, and No has a null listener, so it leaves the state
        // unchanged.
        if (isChecked())
        {
            // Don't toggle immediately, show dialog before
            DialogFragment dlg = SimpleDlgFrag.create(
                    R.string.pref_local_internal_dlg_title,
                    R.string.pref_local_internal_text,
                    R.string.btn_yes,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Toggle the checkbox
                            PrefLocalInternal.super.onClick();
                        }
                    },
                    R.string.btn_no,
                    null
            );
            dlg.setCancelable(false);
            // The cast throws ClassCastException if the preference was inflated with a context
            // that is not an Activity.
            dlg.show(((Activity) mCtx).getFragmentManager(), "simple_dialog_fragment");
        }
        else
        {
            super.onClick();
        }
    }
}
