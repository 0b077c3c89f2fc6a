/*
 * Retained list dialog offering sort choices. The list is one of two string arrays, chosen by the
 * flag given to create. Tapping an entry converts its position into a sort mode code that is
 * passed to the ISort callback.
 */
package com.galronor.android.photostudio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.galronor.android.library.photostudio.ui.ThemeDialogFragment;
import com.galronor.android.photostudio.R;

public class SortDlgFrag extends ThemeDialogFragment
{
    /**
     * Chooses sort_with_orig when true and sort_no_orig when false. Both lists share the same
     * position-to-mode mapping below.
     */
    private boolean mShowOrig;
    private ISort mISort;

    public interface ISort
    {
        void sort(int sortMode);
    }

    public static SortDlgFrag create(boolean showOrig, ISort iSort)
    {
        SortDlgFrag dlg = new SortDlgFrag();
        dlg.mISort = iSort;
        dlg.mShowOrig = showOrig;
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        setRetainInstance(true);
        return new AlertDialog.Builder(mThemeCtx)
                .setTitle(R.string.sort_title)
                .setItems(mShowOrig ? R.array.sort_with_orig : R.array.sort_no_orig,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Map the list position to a sort mode
                                switch (which)
                                {
                                    // Positions 0, 3 and 4 pass plain 1, 2 and 3. Positions 1 and
                                    // 2 pass 1 and 2 with the sign bit set (Integer.MIN_VALUE |
                                    // n), so those codes are negative; position 1, for example,
                                    // gives -2147483647. A position above 4 calls nothing.
                                    case 0:
                                        mISort.sort(1);
                                        break;
                                    case 1:
                                        mISort.sort(Integer.MIN_VALUE | 1);
                                        break;
                                    case 2:
                                        mISort.sort(Integer.MIN_VALUE | 2);
                                        break;
                                    case 3:
                                        mISort.sort(2);
                                        break;
                                    case 4:
                                        mISort.sort(3);
                                        break;
                                }
                            }
                        })
                .create();
    }

    /** See {@link ResizeDlgFrag#onDestroyView()} */
    @Override
    public void onDestroyView()
    {
        // getRetainInstance() is true here because onCreateDialog sets it, so the dismiss message
        // is cleared whenever a dialog exists.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
