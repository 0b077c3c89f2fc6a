package com.galronor.android.photostudio.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galronor.android.photostudio.R;

/** This class displays JPEG quality to user together with slider, so he can change the value.
 * Technically, it's DialogPreference, so it's suitable for use in PreferenceFragment.
 */
public class PrefJpegQuality extends DialogPreference {

    private SeekBar mQualitySlider;
    private TextView mQualityText;
    private int mCurQuality;

    public PrefJpegQuality(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrefJpegQuality(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected View onCreateDialogView() {
        View v = super.onCreateDialogView();
        mQualitySlider = (SeekBar) v.findViewById(R.id.pref_quality_slider);
        mQualityText = (TextView) v.findViewById(R.id.pref_quality_text);
        mQualitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Tracks every slider move, but the value is persisted only when OK is pressed.
                mCurQuality = progress;
                mQualityText.setText(mCurQuality + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {/*unused*/}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {/*unused*/}
        });
        // The text is also set directly, because setProgress with an unchanged value does not call
        // the listener.
        mQualitySlider.setProgress(mCurQuality);
        mQualityText.setText(mCurQuality + "%");

        return v;
    }

    private void init() {
        setDialogLayoutResource(R.layout.preference_quality);

        // Following strings are same as for standard OK/Cancel ones, but here it does not
        // hurt to be too explicit
        setPositiveButtonText(R.string.btn_ok);
        setNegativeButtonText(R.string.btn_cancel);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);

        if(restoreValue) {
            // 90 is used when nothing has been persisted yet.
            mCurQuality = getPersistedInt(90);
        } else { // Default value is an Integer, see onGetDefaultValue
            // The default comes from onGetDefaultValue as an Integer and is persisted at once, so
            // later reads find it.
            mCurQuality = (Integer) defaultValue;
            persistInt(mCurQuality);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default attribute gives 90.
        return a.getInteger(index, 90);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The app-wide save quality changes only on OK; Cancel reloads the persisted value, so the
        // next dialog opens at the saved quality.
        if(positiveResult) {
            // Remember in preferences
            persistInt(mCurQuality);

            // Change default JPEG quality in ZPS settings
            ZPS.jpegSaveQuality = mCurQuality;
        } else {
            // If not saved, reset the slider, for the repeat dialog
            mCurQuality = getPersistedInt(90);
        }
    }
}
