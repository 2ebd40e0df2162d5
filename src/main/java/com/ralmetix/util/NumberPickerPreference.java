/*
 * Stores an integer preference chosen in a dialog holding one NumberPicker. onCreateDialogView
 * builds the view, and binding sets the range 10 to 120 and the current value. On a confirmed
 * close, the picked value goes to the change listener and is then persisted.
 */
package com.ralmetix.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

/**
 * A {@link android.preference.Preference} that displays a number picker as a dialog.
 */
public class NumberPickerPreference extends DialogPreference {

    /**
     * Created in onCreateDialogView, so it is null until the dialog view exists.
     */
    public NumberPicker picker;
    public int value;

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
        // Each call updates the field and also writes it through persistInt.
        persistInt(this.value);
    }

    @Override
    public void onBindDialogView(View v) {
        super.onBindDialogView(v);
        picker.setMinValue(10);
        picker.setMaxValue(120);
        // Wrapping means scrolling past 120 returns to 10.
        picker.setWrapSelectorWheel(true);
        picker.setValue(getValue());
    }

    @Override
    public View onCreateDialogView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // When the user selects "OK", persist the new value
        if (positiveResult) {
            // Clearing focus lets a number still being typed be taken up before getValue reads it.
            picker.clearFocus();
            int newValue = picker.getValue();
            // The change listener can veto the value, and then nothing is stored.
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 10);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restoring falls back to 10 when nothing is persisted; otherwise defaultValue is unboxed,
        // so it must be a non-null Integer.
        setValue(restoreValue ? this.getPersistedInt(10) : (Integer) defaultValue);
    }
}
