/*
 * Shows a dialog that the user can't cancel, with a progress layout and a message from a string
 * resource. create sets the text before the dialog is shown. The fragment is retained across
 * configuration changes, and onDestroyView keeps that retained dialog from being dismissed when
 * its view is rebuilt.
 */
package com.galronor.android.library.photostudio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galronor.android.library.photostudio.R;

public class ProgressDlgFrag extends ThemeDialogFragment {
    /**
     * Must be a valid string resource ID, because onCreateDialog passes it to setText.
     */
    protected int mTextRes;
    private TextView mTextView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);
        setCancelable(false);

        View v = LayoutInflater.from(mThemeCtx).inflate(R.layout.progress_dialog, null);
        mTextView = (TextView) v.findViewById(R.id.progress_dialog_text);
        mTextView.setText(mTextRes);

        return new AlertDialog.Builder(mThemeCtx).setView(v).create();
    }

    public static ProgressDlgFrag create(int textRes) {
        ProgressDlgFrag progressDlg = new ProgressDlgFrag();
        progressDlg.mTextRes = textRes;
        return progressDlg;
    }

    @Override
    public void onDestroyView() {
        // keep the retained dialog from being dismissed when its view is destroyed
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }
}
