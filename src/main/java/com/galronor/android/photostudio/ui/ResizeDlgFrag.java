/*
 * Dialog for entering a new width and height, prefilled with initial values and limited by given
 * maxima. Only the focused field has a SizeTextWatcher. It replaces empty or zero input with 1 and
 * values over the maximum with the maximum, otherwise rewriting the other field to keep the aspect
 * ratio of Globals.mZoomWorker.getSize(). OK parses both fields and passes them to the IResize
 * callback, and Cancel does nothing. The fragment is retained and clears its dismiss message when
 * the view is destroyed, so it survives rotation.
 */
package com.galronor.android.photostudio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.ui.ThemeDialogFragment;
import com.galronor.android.photostudio.R;

public class ResizeDlgFrag extends ThemeDialogFragment
{
    // Types of SizeTextWatcher
    private static final int TYPE_WIDTH = 119;
    private static final int TYPE_HEIGHT = 104;

    private int mInitWidth;
    private int mInitHeight;
    private int mMaxWidth;
    private int mMaxHeight;
    private IResize mIResize;
    private EditText mWidthView;
    private EditText mHeightView;
    private SizeTextWatcher mWidthTextWatcher;
    private SizeTextWatcher mHeightTextWatcher;

    public interface IResize
    {
        void resize(int newWidth, int newHeight);
    }

    /**
     * Values go into fields rather than fragment arguments. The setRetainInstance(true) call in
     * onCreateDialog keeps this same instance, and so these fields, across configuration changes.
     */
    public static ResizeDlgFrag create(int initWidth, int initHeight, int maxWidth, int maxHeight, IResize iResize)
    {
        ResizeDlgFrag dlg = new ResizeDlgFrag();
        dlg.mInitWidth = initWidth;
        dlg.mInitHeight = initHeight;
        dlg.mMaxWidth = maxWidth;
        dlg.mMaxHeight = maxHeight;
        dlg.mIResize = iResize;
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        setRetainInstance(true);
        View custom = LayoutInflater.from(mThemeCtx).inflate(R.layout.resize_dialog, null);
        mWidthView = (EditText) custom.findViewById(R.id.resize_width);
        mHeightView = (EditText) custom.findViewById(R.id.resize_height);
        ImageView xicon = (ImageView) custom.findViewById(R.id.resize_x);
        xicon.setColorFilter(Globals.res.getColor(R.color.drawer_fg), PorterDuff.Mode.MULTIPLY);
        // This text is set before any focus listener adds a watcher, so the initial values are
        // neither clamped nor used to recompute the partner.
        mWidthView.setText("" + mInitWidth);
        mHeightView.setText("" + mInitHeight);

        AlertDialog.Builder builder = new AlertDialog.Builder(mThemeCtx)
                .setView(custom);
        builder.setTitle(R.string.resize_custom);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Reads whatever the fields hold when OK is pressed. The watchers have already
                // adjusted the focused field's last edit.
                mIResize.resize(Integer.parseInt(mWidthView.getText().toString()),
                        Integer.parseInt(mHeightView.getText().toString()));
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, null);

        // Kept in a final local so the focus listeners can change its window's soft-input mode
        // when a field gains focus.
        final AlertDialog dlg = builder.create();

        mWidthTextWatcher = new SizeTextWatcher(TYPE_WIDTH, mHeightView);
        // Each watcher writes into the other dimension's field: the width watcher targets the
        // height view and the height watcher targets the width view.
        mHeightTextWatcher = new SizeTextWatcher(TYPE_HEIGHT, mWidthView);

        // Text watcher is attached only to the focused field, so updating the partner field doesn't trigger it back
        mWidthView.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    mWidthView.addTextChangedListener(mWidthTextWatcher);
                    dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                else
                {
                    mWidthView.removeTextChangedListener(mWidthTextWatcher);
                }
            }
        });
        mHeightView.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    mHeightView.addTextChangedListener(mHeightTextWatcher);
                    dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                else
                {
                    mHeightView.removeTextChangedListener(mHeightTextWatcher);
                }
            }
        });

        return dlg;
    }

    /**
     * Clear the dismiss message of a retained dialog before its view is destroyed, so the
     * dialog isn't dismissed on rotation.
     */
    @Override
    public void onDestroyView()
    {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private class SizeTextWatcher implements TextWatcher
    {
        private int type;
        private EditText partner;

        /**
         * Create new text watcher.
         *
         * @param type    TYPE_WIDTH or TYPE_HEIGHT
         * @param partner field with the other dimension, updated to keep the aspect ratio
         */
        SizeTextWatcher(int type, EditText partner)
        {
            this.type = type;
            this.partner = partner;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable text)
        {
            int newVal = text.length() > 0 ? Integer.parseInt(text.toString()) : 0;
            // Replacing the text inside afterTextChanged runs this watcher again on the new value.
            // An emptied field becomes 1 and then updates the partner through the ratio branch. A
            // too-large value, such as 5000 with a maximum of 4000, becomes 4000 and likewise
            // updates the partner.
            if (newVal == 0)
            {
                // ensure there will be always at least one char in
                text.replace(0, text.length(), Integer.toString(1));
            }
            else if (type == TYPE_WIDTH && newVal > mMaxWidth || type == TYPE_HEIGHT
                    && newVal > mMaxHeight)
            {
                // resized image can't be larger than the maximum
                text.replace(0, text.length(), Integer.toString(type == TYPE_WIDTH ? mMaxWidth : mMaxHeight));
            }
            else
            {
                // The ratio comes from the bitmap size reported by the zoom worker, not from the
                // initial values passed to create.
                Pair<Integer, Integer> bitmapSize = Globals.mZoomWorker.getSize();
                float ratio;
                int perpendicular;
                if (type == TYPE_WIDTH)
                {
                    ratio = newVal / (float) bitmapSize.first;
                    perpendicular = bitmapSize.second;
                }
                else
                {
                    ratio = newVal / (float) bitmapSize.second;
                    perpendicular = bitmapSize.first;
                }
                // Adding 0.5 before truncating rounds to the nearest integer. For a 4000x3000
                // bitmap, width 2000 gives 0.5 * 3000 = 1500, and height 1000 gives 1333.33 + 0.5,
                // truncated to 1333.
                int partnerValue = (int) (ratio * perpendicular + 0.5f); // +0.5f for better rounding
                partner.setText(Integer.toString(partnerValue));
            }
        }
    }
}
