/*
 * Builds an alert dialog that shows a text message in a custom layout with up to three optional
 * buttons. A static create overload fills the fields, then the framework calls onCreateDialog,
 * which turns those fields into an AlertDialog; any title or button whose resource id is 0 is left
 * out. The fragment is retained across configuration changes, so the text and listeners held in
 * plain fields outlive activity recreation, and onDestroyView stops the retained dialog from being
 * dismissed. Cancelling the dialog is reported through the optional OnCancelListener.
 */
package com.galronor.android.photostudio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galronor.android.photostudio.R;

public class SimpleDlgFrag extends DialogFragment {
    public static final String TAG = "simple_dialog_fragment";

    /**
     * String resource ids for the title and the positive, neutral and negative buttons; 0 means
     * that element is not added to the dialog.
     */
    protected int mTitleRes;
    protected int mPosRes;
    protected int mNtrRes;
    protected int mNegRes;
    /**
     * Message shown in the layout's text view; set directly or resolved from a string resource in
     * create.
     */
    protected String mText;
    protected DialogInterface.OnClickListener mPosListener;
    protected DialogInterface.OnClickListener mNtrListener;
    protected DialogInterface.OnClickListener mNegListener;
    private TextView mTextView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps this fragment object, and with it the fields set by create, when the activity is
        // recreated; onDestroyView checks this flag.
        setRetainInstance(true);
        Activity act = getActivity();

        LayoutInflater inflater = act.getLayoutInflater();
        // Inflated without a parent because the dialog window hosts the view.
        View layout = inflater.inflate(R.layout.simple_dialog, null);
        mTextView = (TextView) layout.findViewById(R.id.simple_dialog_text);
        mTextView.setText(mText);

        // use the custom view
        AlertDialog.Builder builder = new AlertDialog.Builder(act)
                .setView(layout);

        // Each element is added only when its resource id is non-zero; e.g. the four-argument
        // overloads pass 0 for neutral and negative, which gives a single positive button.
        if (mTitleRes != 0)
            builder.setTitle(mTitleRes);
        if (mPosRes != 0)
            builder.setPositiveButton(mPosRes, mPosListener);
        if (mNtrRes != 0)
            builder.setNeutralButton(mNtrRes, mNtrListener);
        if (mNegRes != 0)
            builder.setNegativeButton(mNegRes, mNegListener);

        return builder.create();
    }

    public static SimpleDlgFrag create(int titleRes, int textRes, int posRes, DialogInterface.OnClickListener posListener) {
        // Delegates with neutral and negative ids set to 0, so at most the title and the positive
        // button can appear.
        return create(titleRes, textRes, posRes, posListener, 0, null, 0, null);
    }

    public static SimpleDlgFrag create(int titleRes, String text, int posRes, DialogInterface.OnClickListener posListener) {
        return create(titleRes, text, posRes, posListener, 0, null, 0, null);
    }

    public static SimpleDlgFrag create(int titleRes, int textRes, int posRes, DialogInterface.OnClickListener posListener, int negRes, DialogInterface.OnClickListener negListener) {
        return create(titleRes, textRes, posRes, posListener, negRes, negListener, 0, null);
    }

    public static SimpleDlgFrag create(int titleRes, String text, int posRes, DialogInterface.OnClickListener posListener, int negRes, DialogInterface.OnClickListener negListener) {
        return create(titleRes, text, posRes, posListener, negRes, negListener, 0, null);
    }

    public static SimpleDlgFrag create(int titleRes, int textRes, int posRes, DialogInterface.OnClickListener posListener, int ntrRes, DialogInterface.OnClickListener ntrListener, int negRes, DialogInterface.OnClickListener negListener) {
        SimpleDlgFrag simpleDlg = new SimpleDlgFrag();
        simpleDlg.mTitleRes = titleRes;
        // The text resource is resolved at creation, so the dialog keeps this string rather than
        // looking it up again in onCreateDialog.
        simpleDlg.mText = ZPS.res.getString(textRes);
        simpleDlg.mPosRes = posRes;
        simpleDlg.mPosListener = posListener;
        simpleDlg.mNtrRes = ntrRes;
        simpleDlg.mNtrListener = ntrListener;
        simpleDlg.mNegRes = negRes;
        simpleDlg.mNegListener = negListener;
        return simpleDlg;
    }

    public static SimpleDlgFrag create(int titleRes, String text, int posRes, DialogInterface.OnClickListener posListener, int ntrRes, DialogInterface.OnClickListener ntrListener, int negRes, DialogInterface.OnClickListener negListener) {
        SimpleDlgFrag simpleDlg = new SimpleDlgFrag();
        simpleDlg.mTitleRes = titleRes;
        simpleDlg.mText = text;
        simpleDlg.mPosRes = posRes;
        simpleDlg.mPosListener = posListener;
        simpleDlg.mNtrRes = ntrRes;
        simpleDlg.mNtrListener = ntrListener;
        simpleDlg.mNegRes = negRes;
        simpleDlg.mNegListener = negListener;
        return simpleDlg;
    }

    @Override
    public void onDestroyView() {
        // keep the retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private OnCancelListener mOnCancelListener;

    public interface OnCancelListener {
        void onCancelled();
    }

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        this.mOnCancelListener = onCancelListener;
    }

    /**
     * Runs when the dialog is cancelled, such as by the back key, after the base class handling;
     * with no listener set nothing more happens.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnCancelListener != null)
            mOnCancelListener.onCancelled();
    }
}
