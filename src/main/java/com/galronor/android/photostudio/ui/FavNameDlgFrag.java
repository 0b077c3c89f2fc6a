package com.galronor.android.photostudio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.galronor.android.library.photostudio.ui.ThemeDialogFragment;
import com.galronor.android.photostudio.R;

/** Displays a dialog that prompts user to enter name for favorite. */
public class FavNameDlgFrag extends ThemeDialogFragment {

	private String mInitName = ""; // Name used to init the dialog name editbox
	private int mTitleRes;
	private int mPosRes;
	private int mNegRes;
	private OnChangeNameListener mOnChangeNameListener;

	// UI
	private EditText mNameEdit;

	/**
	 * Interface for callbacks when name dialog is accepted by user.
	 */
	public interface OnChangeNameListener {
		/** Fav name was changed, new name is passed. */
		void onChangeName(String name);
	}

	/**
	 * Fields are set directly rather than through arguments. They survive rotation only because
	 * the instance is retained. initName must be non-null, since its length sets the cursor.
	 */
	public static FavNameDlgFrag create(int titleRes, int posRes, OnChangeNameListener listener,
			int negRes, String initName) {
		FavNameDlgFrag frag = new FavNameDlgFrag();
		frag.mTitleRes = titleRes;
		frag.mPosRes = posRes;
		frag.mOnChangeNameListener = listener;
		frag.mNegRes = negRes;
		frag.mInitName = initName;
		return frag;
	}

	public FavNameDlgFrag() {
		// Required empty public constructor
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Without retaining, the framework would recreate the fragment through the empty
		// constructor and lose every field set in create.
		setRetainInstance(true); // Retain for orientation change

		LayoutInflater inflater = LayoutInflater.from(mThemeCtx);

		// Inflate dialog layout
		View v = inflater.inflate(R.layout.fav_name_dialog, null);

		// Find name editbox
		mNameEdit = (EditText) v.findViewById(R.id.fav_name);
		// Set before the watcher is attached: getDialog() is still null during onCreateDialog, so
		// the watcher must not fire yet.
		mNameEdit.setText(mInitName);
		// Enable/disable change button based on name text length
		mNameEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Computes the length after the edit. For example, "ab" with one character deleted
			// gives 2 - 1 + 0 = 1, so the button stays enabled.
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Change button status
				((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
						s.length() - count + after > 0); // OK/Change enabled if name length > 0
			}

			public void afterTextChanged(Editable s) {
			}
		});
		mNameEdit.setSelection(mInitName.length());

		// Show soft keyboard when edittext gets focus
		mNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					getDialog().getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mThemeCtx);
		dlgBuilder.setView(v);

		// Title
		if (mTitleRes != 0)
			dlgBuilder.setTitle(mTitleRes);

		// Cancel button
		if (mNegRes != 0)
			dlgBuilder.setNegativeButton(mNegRes, null);

		// Change button
		if (mPosRes != 0)
			dlgBuilder.setPositiveButton(mPosRes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String newText = mNameEdit.getText().toString();

					// notify listener
					if (mOnChangeNameListener != null)
						mOnChangeNameListener.onChangeName(newText);
				}
			});

		return dlgBuilder.create();
	}

	@Override
	public void onDestroyView() {
		// Keeps the retained dialog from being dismissed when the view is torn down on rotation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
}
