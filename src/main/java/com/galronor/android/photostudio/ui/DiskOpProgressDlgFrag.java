/*
 * Shows the progress of a running disk operation with a bar, a "cur/total" count and a Cancel
 * button, titled by an operation code. setProgress may come before or after the dialog view
 * exists: values are always stored, applied at once when views exist, and replayed by
 * onCreateDialog. Cancel keeps the dialog open, switches it to a canceling state and asks the Disk
 * to interrupt its request. The cancelled flag is reapplied when the retained fragment shows a new
 * dialog.
 */
package com.galronor.android.photostudio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.ui.ThemeDialogFragment;
import com.galronor.android.photostudio.R;

public class DiskOpProgressDlgFrag extends ThemeDialogFragment implements DialogInterface.OnShowListener {
  private int mType;
  private ProgressBar mProgressView;
  private TextView mTextView;
  private TextView mCountsView;
  private Button mCancelButton;
  /**
   * Kept with the retained instance so a rebuilt dialog reopens in the canceling state.
   */
  private boolean mCancelled = false;
  private Disk mDisk;
  private int mCur;
  private int mTotal;
  
  public static DiskOpProgressDlgFrag newDialog(int type, Disk d) {
    DiskOpProgressDlgFrag frag = new DiskOpProgressDlgFrag();
    frag.mType = type;
    frag.mDisk = d;
    return frag;
  }
  
  /**
   * Set progress status.
   * 
   * @param cur Currently processed file number.
   * @param total Total files number.
   */
  public void setProgress(int cur, int total) {
    mCur = cur;
    mTotal = total;
    // mCountsView is set only in onCreateDialog, so null means no view yet. E.g. setProgress(3,
    // 10) later gives max 10, progress 3 and the text "3/10".
    if (mCountsView == null) return;
    mProgressView.setIndeterminate(false);
    mProgressView.setMax(total);
    mProgressView.setProgress(cur);
    mCountsView.setText(cur + "/" + total);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    setRetainInstance(true);
    setCancelable(false);

    // build view
    View view = LayoutInflater.from(mThemeCtx).inflate(R.layout.organizer_progress, null);
    mTextView = (TextView) view.findViewById(R.id.progress_text);
    mTextView.setText(getProgressText(mType));
    mCountsView = (TextView) view.findViewById(R.id.progress_count);
    mProgressView = (ProgressBar) view.findViewById(R.id.progress_bar);
    // A total of 0 means no progress has been reported yet, so the bar and count stay as the
    // layout defines them.
    if (mTotal != 0) {
      mProgressView.setIndeterminate(false);
      mProgressView.setMax(mTotal);
      mProgressView.setProgress(mCur);
      mCountsView.setText(mCur + "/" + mTotal);
    }
    
    AlertDialog dlg = new AlertDialog.Builder(mThemeCtx)
      .setTitle(getTitle(mType))
      .setView(view)
      .setNegativeButton(R.string.btn_cancel, null)
      .create();

    dlg.setOnShowListener(this);
    return dlg;
  }

  @Override public void onShow(DialogInterface dialog) {
    // A listener set on the button itself replaces AlertDialog's own click handling, so pressing
    // Cancel does not dismiss the dialog.
    mCancelButton = ((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE);
    // Restores the canceling look when the dialog was rebuilt after a cancel.
    if (mCancelled) cancel();
    mCancelButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mCancelled = true;
        cancel();
        // The views switch first, then the Disk is asked to stop its running request.
        mDisk.interruptRequest();
      }
    });
  }

  /**
   * Needs the views and mCancelButton, so it runs only from onShow or the Cancel handler.
   */
  private void cancel() {
    mCancelButton.setEnabled(false);
    mProgressView.setIndeterminate(true);
    mCountsView.setText(null);
    mTextView.setText(R.string.org_progress_canceling);
  }

  /**
   * Unknown codes throw here, as in getProgressText, which aborts onCreateDialog.
   */
  private int getTitle(int type) {
    switch (type) {
    case 386:
      return R.string.org_progress_copy_title;
    case 387:
      return R.string.org_progress_move_title;
    case 385:
      return R.string.org_progress_delete_title;
    case 389:
      return R.string.org_progress_rename_title;
    case 388:
      return R.string.org_progress_mkdir_title;
    case 390:
      return R.string.org_progress_rotate_title;
    default:
      throw new IllegalArgumentException("Bad progress dialog type: " + type);
    }
  }

  private int getProgressText(int type) {
    switch (type) {
    case 386:
      return R.string.org_progress_copying;
    case 387:
      return R.string.org_progress_moving;
    case 385:
      return R.string.org_progress_deleting;
    case 389:
      return R.string.org_progress_renaming;
    case 388:
      return R.string.org_progress_mkdiring;
    case 390:
      return R.string.org_progress_rotating;
    default:
      throw new IllegalArgumentException("Bad progress dialog type: " + type);
    }
  }

  @Override public void onDestroyView() {
    if (getDialog() != null && getRetainInstance())
      getDialog().setDismissMessage(null);
    super.onDestroyView();
  }
}
