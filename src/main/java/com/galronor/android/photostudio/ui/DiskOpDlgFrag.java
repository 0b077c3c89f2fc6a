/*
 * Builds one of three confirmation dialogs: create a folder, rename one entry, or delete the
 * selected entries. The id passed to newDlg picks which one. On the positive button the dialog
 * asks the DiskOpInterface host for its Disk, shows a progress dialog for an operation code, then
 * starts the matching Disk call with the host's Handler. newDlg must supply a non-zero id and a
 * host, and rename and delete also need a selection. In the two text dialogs the positive button
 * is enabled only while the field is non-empty, and the typed text is kept in a private Bundle so
 * it reappears when the retained fragment rebuilds its dialog.
 */
package com.galronor.android.photostudio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.ui.ThemeDialogFragment;
import com.galronor.android.photostudio.R;

public class DiskOpDlgFrag extends ThemeDialogFragment implements DialogInterface.OnShowListener {
  private int mDlgId;
  private DiskOpInterface mDiskOpInterface;
  private Button mPositiveBtn;
  private Disk.FileList mSelectedItems;
  /**
   * Holds typed names between dialog rebuilds; it lives as long as the fragment instance, which
   * setRetainInstance keeps across recreation, instead of passing through the framework's outState
   * bundle.
   */
  private Bundle mSavedState = new Bundle();
  
  public static DiskOpDlgFrag newDlg(int id, DiskOpInterface clilsnr) {
    return newDlg(id, clilsnr, null);
  }

  public static DiskOpDlgFrag newDlg(int id, DiskOpInterface clilsnr, Disk.FileList selected) {
    DiskOpDlgFrag frag = new DiskOpDlgFrag();
    frag.mDlgId = id;
    frag.mDiskOpInterface = clilsnr;
    frag.mSelectedItems = selected;
    return frag;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // These fields are set only by newDlg, so a fragment built any other way fails here instead of
    // showing an empty dialog.
    if (mDlgId == 0 || mDiskOpInterface == null)
      throw new RuntimeException("FragDisk.Dlg - Unknown members!");

    // Retaining the instance keeps mDlgId, the host and mSelectedItems, which are plain fields
    // never written to a Bundle.
    setRetainInstance(true);

    AlertDialog.Builder builder = new AlertDialog.Builder(mThemeCtx);
    AlertDialog dlg;
    switch (mDlgId) {
    case 1: {
      final EditText mEditNewDir = new EditText(mThemeCtx);
      // A fixed id lets onShow and onSaveInstanceState find this field through getDialog() without
      // keeping a reference to it.
      mEditNewDir.setId(android.R.id.edit);
            
      // Uses a previously saved name when there is one, else the default folder name; the text is
      // set before the watcher is added, so it does not touch the button.
      mEditNewDir.setText(mSavedState.getString("newdir_name",
          mThemeCtx.getString(R.string.dlg_newdir_default)));
      mEditNewDir.addTextChangedListener(new TextWatcher() {
        @Override public void afterTextChanged(Editable s) {}

        @Override public void beforeTextChanged(CharSequence s,
            int start, int count, int after) {}

        @Override public void onTextChanged(CharSequence s,
            int start, int before, int count) {
          // mPositiveBtn is known only after onShow, so edits before that are ignored here and
          // onShow sets the starting state instead.
          if (mPositiveBtn != null)
            mPositiveBtn.setEnabled(s.length() != 0);
        }
      });
            
      dlg = builder
        .setTitle(R.string.dlg_newdir_title)
        .setMessage(R.string.dlg_newdir_text)
        .setView(mEditNewDir)
        .setPositiveButton(R.string.btn_create, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            String name = mEditNewDir.getText().toString();
            Disk d = mDiskOpInterface.getDisk();
            // Code 388 is the one DiskOpProgressDlgFrag maps to its mkdir title and text; the
            // progress dialog is requested before mkdir starts, and results go to the host's
            // Handler.
            mDiskOpInterface.showProgressDialog(388, d);
            d.mkdir(name, mDiskOpInterface.getCurrentDir(), mDiskOpInterface.getHandler());
          }
        })
        .setNegativeButton(R.string.btn_cancel, null)
        .create();

      // Selecting all on focus lets the user replace the suggested name just by typing.
      mEditNewDir.setSelectAllOnFocus(true);
      final AlertDialog dlgNewDir = (AlertDialog) dlg;
      mEditNewDir.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override public void onFocusChange(View v, boolean hasFocus) {
          // Forces the soft keyboard up each time the field gains focus.
          if (hasFocus) dlgNewDir.getWindow()
              .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      });
            
      break;
    }

    case 2: {
      final EditText mEditRename = new EditText(mThemeCtx);
      mEditRename.setId(android.R.id.edit);

      // Rename acts only on the first selected entry, so the selection must hold at least one
      // item.
      mEditRename.setText(mSavedState.getString("rename_name",
          mSelectedItems.get(0).name));
      mEditRename.addTextChangedListener(new TextWatcher() {
        @Override public void afterTextChanged(Editable s) {}

        @Override public void beforeTextChanged(CharSequence s,
            int start, int count, int after) {}

        @Override public void onTextChanged(CharSequence s,
            int start, int before, int count) {
          if (mPositiveBtn != null)
            mPositiveBtn.setEnabled(s.length() != 0);
        }
      });
            
      dlg = builder
        .setTitle(R.string.dlg_rename_title)
        .setMessage(R.string.dlg_rename_text)
        .setView(mEditRename)
        .setPositiveButton(R.string.btn_rename, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            String name = mEditRename.getText().toString();
            Disk d = mDiskOpInterface.getDisk();
            mDiskOpInterface.showProgressDialog(389, d);
            // Code 389 matches the rename texts in the progress and error dialogs.
            d.rename(mSelectedItems.get(0), name,
                mDiskOpInterface.getHandler());
          }
        })
        .setNegativeButton(R.string.btn_cancel, null)
        .create();

      mEditRename.setSelectAllOnFocus(true);
      final AlertDialog dlgRename = (AlertDialog) dlg;
      mEditRename.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override public void onFocusChange(View v, boolean hasFocus) {
          if (hasFocus) dlgRename.getWindow()
              .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      });

      break;
    }

    case 3: {
      // count both picks the plural form and fills the message, e.g. 1 gives the singular wording
      // and 3 the plural wording containing "3".
      int count = mSelectedItems.size();
      dlg = builder
        .setTitle(R.string.dlg_delete_title)
        .setMessage(getResources().getQuantityString(R.plurals.dlg_delete_text,
            count, count))
        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            Disk d = mDiskOpInterface.getDisk();
            mDiskOpInterface.showProgressDialog(385, d);
            // All selected entries go to one rm request; code 385 maps to the delete texts.
            d.rm(mSelectedItems, mDiskOpInterface.getHandler());
          }
        })
        .setNegativeButton(R.string.btn_no, null)
        .create();
      break;
    }
        
    default:
      // Any other id yields no dialog at all.
      return null;
    }

    // onShow needs the positive button, which exists only once the dialog is shown.
    dlg.setOnShowListener(this);
    return dlg;
  }

  @Override public void onShow(DialogInterface dialog) {
    mPositiveBtn = (Button) ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
    if (mDlgId == 1 || mDlgId == 2) {
      // Sets the starting state from the restored or default text, e.g. an empty saved name
      // disables the button at once; the delete dialog keeps its button enabled.
      boolean empty = ((EditText) getDialog()
          .findViewById(android.R.id.edit)).getText().length() == 0;
      mPositiveBtn.setEnabled(!empty);
    }
  }
  
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    EditText textEdit;
    String text;

    switch (mDlgId) {
      case 1:
        // The field is found by the fixed id given in onCreateDialog.
        textEdit = (EditText) getDialog().findViewById(android.R.id.edit);
        text = textEdit.getText().toString();
        mSavedState.putString("newdir_name", text);
        break;
        
      case 2:
        textEdit = (EditText) getDialog().findViewById(android.R.id.edit);
        text = textEdit.getText().toString();
        mSavedState.putString("rename_name", text);

      // Delete and unknown ids have no text to keep.
      default:
        // do nothing
        break;
    }
  }
  
  @Override public void onDestroyView() {
    // Clearing the dismiss message on a retained instance keeps the dialog's teardown with the
    // view from being reported as a dismissal, so the fragment outlives recreation.
    if (getDialog() != null && getRetainInstance())
      getDialog().setDismissMessage(null);
    super.onDestroyView();
  }

  /**
   * Host callbacks: the Disk to act on, the Handler that receives its results, the folder new
   * directories go into, and a hook that shows progress for an operation code.
   */
  public interface DiskOpInterface {
    Disk getDisk();
    
    Handler getHandler();
    
    FileData getCurrentDir();
    
    void showProgressDialog(int op, Disk d);
  }
}
