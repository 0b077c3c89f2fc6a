package com.galronor.android.photostudio.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.ui.ProgressDlgFrag;
import com.galronor.android.photostudio.R;

/** This class which offers user to clear local data. Technically, it's DialogPreference,
 * so it's suitable for use in PreferenceFragment.
 * It also contains definition of ProgressDialog which is shown during the operation itself
 */
public class PrefClearLocalData extends DialogPreference {

    /** Progress dialog, which writes waiting text to screen, until it gets notification from
     * all disks that all their data is cleared
     */
    public static class ClearLocalDataProgressDlg extends ProgressDlgFrag implements Handler.Callback {

        private int mReqCount;
        private Handler mHandler = new Handler(this);

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The retained dialog is created again on rotation; the disks are asked the first time only.
            if (savedInstanceState != null) return super.onCreateDialog(savedInstanceState);
            // Counts only disks that accepted the request; each is expected to post message 256
            // when it finishes.
            mReqCount = 0;

            for(Disk disk : ZPS.diskArray.allDisks)
                if(disk.clearLocalData(mHandler))
                    ++mReqCount;

            // With no accepting disk, no message would arrive, so post one to close the dialog.
            if(mReqCount == 0)
                mHandler.sendEmptyMessage(256);

            return super.onCreateDialog(savedInstanceState);
        }

        public static ClearLocalDataProgressDlg create(int textRes) {
            ClearLocalDataProgressDlg dlg = new ClearLocalDataProgressDlg();
            dlg.mTextRes = textRes;
            return dlg;
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // A disk finished clearing its data
                case 256:
                    --mReqCount;
                    // Compared with <= 0 so extra messages do not leave the dialog open.
                    if(mReqCount <= 0)
                        dismiss();
                    return true;
                default:
                    // This handler is private to the dialog, so any other code is a bug and fails
                    // loudly.
                    throw new IllegalArgumentException("bad message for ClearLocalDataProgressDlg " + msg.what);
            }
        }
    }

    public PrefClearLocalData(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrefClearLocalData(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setDialogLayoutResource(R.layout.preference_clear_local_data);
        setPositiveButtonText(R.string.btn_yes);
        setNegativeButtonText(R.string.btn_no);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Choosing No starts nothing.
        if(!positiveResult) return;
        // The preference must be hosted in an Activity context, or this cast throws.
        ClearLocalDataProgressDlg.create(R.string.pref_clear_local_data_progress)
                .show(((Activity)getContext()).getFragmentManager(), "progress_dialog_fragment");
    }
}
