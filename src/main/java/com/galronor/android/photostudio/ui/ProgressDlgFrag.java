/*
 * Shows a retained, non-cancelable progress dialog whose message comes from a string resource set
 * by create, or by a subclass, before onCreateDialog runs. onDestroyView clears the dismiss
 * message, so the retained dialog outlives rotation instead of being dismissed with its view.
 */
package com.galronor.android.photostudio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galronor.android.photostudio.R;

public class ProgressDlgFrag extends DialogFragment	{
	private TextView mTextView;
	/**
	 * String resource for the message; it must be set before the dialog is built, since setText
	 * reads it there.
	 */
	protected int mTextRes;
	public static final String TAG = "progress_dialog_fragment";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setRetainInstance(true);
		setCancelable(false);
    	
		final Activity act = getActivity();				
		final View layout = act.getLayoutInflater().inflate(R.layout.progress_dialog, null);
		mTextView = (TextView) layout.findViewById(R.id.progress_dialog_text);
		mTextView.setText(mTextRes);

		return new AlertDialog.Builder(act).setView(layout).create();
	}
	
    public static ProgressDlgFrag create(int textRes) {
    	final ProgressDlgFrag progressDlg = new ProgressDlgFrag();
        progressDlg.mTextRes = textRes;
        return progressDlg;
    }

    @Override
	public void onDestroyView() {
	    if (getDialog() != null && getRetainInstance())
	        getDialog().setDismissMessage(null);
	    super.onDestroyView();
	}	
}
