/*
 * Edits a CheckedTimePreference, which holds a time of day as a count of minutes plus an enabled
 * flag. The dialog view is filled from the preference when it is bound, and the values are written
 * back only when the dialog closes with a positive result.
 */
package app.tls;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import de.privemex.mobile.R;
import de.privemex.mobile.preferences.CheckedTimePreference;

/**
 * Implements a preference dialog using a time-picker.
 */
public class TimePreferenceDialog extends PreferenceDialogFragmentCompat {

    private TimePicker timePicker;
    private CheckBox checkBox;

    public static TimePreferenceDialog createForKey(String key) {
        TimePreferenceDialog fragment = new TimePreferenceDialog();
        Bundle args = new Bundle(1);
        // The base dialog fragment reads this argument to find the preference it edits.
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        timePicker = view.findViewById(R.id.timePicker);
        if (timePicker == null) {
            // Both widgets must be in the supplied layout. A layout missing either one fails here,
            // at bind time, rather than later in onDialogClosed.
            throw new IllegalStateException("Dialog view must contain a TimePicker ID");
        }

        checkBox = view.findViewById(R.id.checkBox);
        if (checkBox == null) {
            throw new IllegalStateException("Dialog view must contain a CheckBox ID");
        }

        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));

        if (getPreference() instanceof CheckedTimePreference) {
            CheckedTimePreference timePreference = (CheckedTimePreference) getPreference();

            int minutes = timePreference.getMinutes();
            // Splits the stored minutes into the picker's fields; for example, 450 gives hour 7
            // and minute 30.
            int hour = minutes / 60;
            int minute = minutes % 60;

            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
            checkBox.setChecked(timePreference.isTimeEnabled());
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult && (getPreference() instanceof CheckedTimePreference)) {
            CheckedTimePreference timePreference = (CheckedTimePreference) getPreference();
            // Reverses the split made in onBindDialogView, so 7 and 30 give 450 again. Cancelling
            // the dialog, or a preference of another type, leaves the preference unchanged.
            timePreference.setMinutes(timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute());
            timePreference.setTimeEnabled(checkBox.isChecked());
        }
    }
}
