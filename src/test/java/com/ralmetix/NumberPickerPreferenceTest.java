/*
 * Checks a number-picker preference on a Robolectric activity: once it is attached under a key,
 * its dialog's picker spans 10 to 120 and starts at 10. A confirmed pick is saved to the shared
 * preferences as an int, and a cancelled pick leaves the value unchanged.
 */
package com.ralmetix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;

import com.ralmetix.util.NumberPickerPreference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NumberPickerPreferenceTest extends AppTestCase {

    @Test
    public void pickerRangesFromTenTo120AndPersistsThePick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager manager = new PreferenceManager(activity, 0);
        NumberPickerPreference preference = new NumberPickerPreference(activity, null);
        preference.setKey("retry_time");
        // Adding it to a screen built by this manager links the preference to the manager's shared
        // preferences, where the later getInt reads.
        manager.createPreferenceScreen(activity).addPreference(preference);
        // true asks to restore a saved value, but nothing is stored under this key yet, so the
        // picker is expected at 10.
        preference.onSetInitialValue(true, null);

        preference.onBindDialogView(preference.onCreateDialogView());
        NumberPicker picker = preference.picker;
        assertEquals(10, picker.getMinValue());
        assertEquals(120, picker.getMaxValue());
        assertEquals(10, picker.getValue());

        picker.setValue(45);
        preference.onDialogClosed(true);
        assertEquals(45, manager.getSharedPreferences().getInt("retry_time", 0));
        picker.setValue(90);
        // false is a cancelled dialog, so the 90 on the picker is dropped and 45 stays.
        preference.onDialogClosed(false);
        assertEquals(45, preference.getValue());
    }
}
