/*
 * Shows a non-cancelable error dialog after a disk operation fails, naming the operation, the
 * failed file and a reason text. The operation code passed to newDialog picks both the title and
 * the message. OK is the only way out, and it calls resolveIOResult on the Disk that failed, so
 * the Disk hears back only after the user has seen the error.
 */
package com.galronor.android.photostudio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.ui.ThemeDialogFragment;
import com.galronor.android.photostudio.R;

public class DiskOpErrorDlgFrag extends ThemeDialogFragment {
  private int mType;
  private TextView mTextView;
  private TextView mFileView;
  private TextView mReasonView;
  private String mReasonText;
  private FileData mFailedFile;
  private Disk mDisk;
  
  public static DiskOpErrorDlgFrag newDialog(int type, FileData failedFile, String reason, Disk d) {
    DiskOpErrorDlgFrag frag = new DiskOpErrorDlgFrag();
    frag.mType = type;
    frag.mReasonText = reason;
    frag.mFailedFile = failedFile;
    frag.mDisk = d;
    return frag;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Retained so the type, file, reason and Disk, kept only in fields, survive recreation; not
    // cancelable so back or an outside touch cannot skip the OK handler.
    setRetainInstance(true);
    setCancelable(false);

    // build view
    View view = LayoutInflater.from(mThemeCtx).inflate(R.layout.organizer_error, null);
    mTextView = (TextView) view.findViewById(R.id.org_error_text);
    mFileView = (TextView) view.findViewById(R.id.org_error_file);
    mReasonView = (TextView) view.findViewById(R.id.org_error_reason);
    
    mTextView.setText(getErrorText(mType));
    // mFailedFile must be non-null; only its name is shown.
    mFileView.setText(mFailedFile.name);
    mReasonView.setText(mReasonText);
    
    return new AlertDialog.Builder(mThemeCtx)
      .setTitle(getTitle(mType))
      .setView(view)
      .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          mDisk.resolveIOResult();
        }
      })
      .create();
  }
  
  /**
   * Accepts only the six codes 385 to 390, e.g. 387 gives the move title; any other code throws
   * and aborts onCreateDialog.
   */
  private int getTitle(int type) {
    switch (type) {
    case 386:
      return R.string.org_error_copy_title;
    case 387:
      return R.string.org_error_move_title;
    case 385:
      return R.string.org_error_delete_title;
    case 389:
      return R.string.org_error_rename_title;
    case 388:
      return R.string.org_error_mkdir_title;
    case 390:
      return R.string.org_error_rotate_title;
    default:
      throw new IllegalArgumentException("Bad progress dialog type: " + type);
    }
  }
  
  /**
   * Uses the same six codes as getTitle, so both always agree on which operation failed.
   */
  private int getErrorText(int type) {
    switch (type) {
    case 386:
      return R.string.org_error_copy;
    case 387:
      return R.string.org_error_move;
    case 385:
      return R.string.org_error_delete;
    case 389:
      return R.string.org_error_rename;
    case 388:
      return R.string.org_error_mkdir;
    case 390:
      return R.string.org_error_rotate;
    default:
      throw new IllegalArgumentException("Bad progress dialog type: " + type);
    }
  }

  @Override public void onDestroyView() {
    // Same retained-dialog handling as the other disk dialogs: no dismissal is reported when the
    // view is torn down.
    if (getDialog() != null && getRetainInstance())
      getDialog().setDismissMessage(null);
    super.onDestroyView();
  }
}
