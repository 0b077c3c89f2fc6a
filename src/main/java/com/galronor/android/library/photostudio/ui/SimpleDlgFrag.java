/*
 * Shows a single-message alert dialog with an optional title and up to three buttons. The static
 * create overloads fill the fields before the fragment is shown, and onCreateDialog reads them
 * later. It inflates the message layout with the theme context set in the parent's onAttach, then
 * adds each button whose label resource is nonzero. The instance is retained across configuration
 * changes, so onDestroyView clears the dismiss message, and a cancel is forwarded to an optional
 * listener.
 */
package com.galronor.android.library.photostudio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;

public class SimpleDlgFrag extends ThemeDialogFragment {
    /**
     * Called after the dialog is cancelled by the back key or an outside touch; a button click
     * dismisses the dialog instead and does not reach this.
     */
    public interface OnCancelListener {
        public void onCancelled();
    }

    private TextView mTextView;

    /**
     * For every *Res field, 0 means that part of the dialog is left out.
     */
    protected int mTitleRes;
    protected int mPosRes;
    protected DialogInterface.OnClickListener mPosListener;
    protected int mNegRes;
    protected DialogInterface.OnClickListener mNegListener;
    protected int mNtrRes;
    protected DialogInterface.OnClickListener mNtrListener;
    /**
     * Already-resolved message text; the int-resource create overloads look it up at creation
     * time.
     */
    protected String mText;
    private OnCancelListener mOnCancelListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fields are plain instance fields and are not saved in arguments, so keeping the
        // instance is what preserves the text and listeners when the activity is recreated.
        setRetainInstance(true);

        // mThemeCtx is set in onAttach, which runs before onCreateDialog, so the layout picks up
        // the light device-default theme.
        View v = LayoutInflater.from(mThemeCtx).inflate(R.layout.simple_dialog, null);
        mTextView = (TextView)v.findViewById(R.id.simple_dialog_text);
        mTextView.setText(mText);

        AlertDialog.Builder db = new AlertDialog.Builder(mThemeCtx)
                .setView(v);
        if (mTitleRes != 0) {
            db.setTitle(mTitleRes);
        }
        // A null listener is allowed; the button then only closes the dialog.
        if (mPosRes != 0) {
            db.setPositiveButton(mPosRes, mPosListener);
        }
        if(mNtrRes != 0) {
            db.setNeutralButton(mNtrRes, mNtrListener);
        }
        if (mNegRes != 0) {
            db.setNegativeButton(mNegRes, mNegListener);
        }

        return db.create();
    }

    /**
     * The shorter overloads pass 0 and null for the missing buttons, so those buttons are omitted
     * from the dialog.
     */
    public static SimpleDlgFrag create(int titleRes, int textRes,
                                       int posRes, DialogInterface.OnClickListener posListener) {
        return create(titleRes, textRes, posRes, posListener, 0, null, 0, null);
    }

    public static SimpleDlgFrag create(int titleRes, String text,
                                       int posRes, DialogInterface.OnClickListener posListener) {
        return create(titleRes, text, posRes, posListener, 0, null, 0, null);
    }


    public static SimpleDlgFrag create(int titleRes, int textRes,
                                       int posRes, DialogInterface.OnClickListener posListener,
                                       int ntrRes, DialogInterface.OnClickListener ntrListener) {
    	return create(titleRes, textRes, posRes, posListener, ntrRes, ntrListener, 0, null);
    }

    public static SimpleDlgFrag create(int titleRes, String text,
                                       int posRes, DialogInterface.OnClickListener posListener,
                                       int ntrRes, DialogInterface.OnClickListener ntrListener) {
    	return create(titleRes, text, posRes, posListener, ntrRes, ntrListener, 0, null);
    }


    public static SimpleDlgFrag create(int titleRes, int textRes,
                                       int posRes, DialogInterface.OnClickListener posListener,
                                       int ntrRes, DialogInterface.OnClickListener
                                               ntrListener, int negRes,
                                       DialogInterface.OnClickListener negListener) {
        SimpleDlgFrag dlg = new SimpleDlgFrag();

        dlg.mTitleRes = titleRes;

        // Resolves the text immediately through Globals.res, which must be set up before any
        // int-text create overload is called.
        dlg.mText = Globals.res.getString(textRes);

        dlg.mPosRes = posRes;
        dlg.mPosListener = posListener;

        dlg.mNtrRes = ntrRes;
        dlg.mNtrListener = ntrListener;

        dlg.mNegRes = negRes;
        dlg.mNegListener = negListener;

        return dlg;
    }

    /**
     * Same as the int-text variant, except the string is stored as given, so it may be built at
     * runtime.
     */
    public static SimpleDlgFrag create(int titleRes, String text,
            int posRes, DialogInterface.OnClickListener posListener,
            int ntrRes, DialogInterface.OnClickListener
                    ntrListener, int negRes,
            DialogInterface.OnClickListener negListener) {
        SimpleDlgFrag dlg = new SimpleDlgFrag();

        dlg.mTitleRes = titleRes;

        dlg.mText = text;

        dlg.mPosRes = posRes;
        dlg.mPosListener = posListener;

        dlg.mNtrRes = ntrRes;
        dlg.mNtrListener = ntrListener;

        dlg.mNegRes = negRes;
        dlg.mNegListener = negListener;

        return dlg;
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message means tearing down the view does
        // not post a dismiss back to the fragment, which would remove it.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public void setOnCancelListener(OnCancelListener listener)
    {
        this.mOnCancelListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // The base handling runs first, then the optional listener; with no listener set, a cancel
        // only closes the dialog.
        super.onCancel(dialog);
        if (this.mOnCancelListener != null)
            this.mOnCancelListener.onCancelled();
    }
}
