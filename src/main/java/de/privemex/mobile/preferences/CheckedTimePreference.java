/*
 * A dialog preference that keeps a time of day as minutes since midnight, together with an on/off
 * flag, and shows both in its summary. Every constructor sets the same checkbox-and-time-picker
 * dialog layout and German button labels. Each setter first asks callChangeListener; only when the
 * listener accepts does it store the value and rebuild the summary text.
 */
package de.privemex.mobile.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import de.privemex.mobile.R;

public class CheckedTimePreference extends DialogPreference {

    /**
     * Minutes after midnight; updateSummary splits the value into hours and minutes.
     */
    private int minutes;
    private boolean timeEnabled;
    private int dialogLayout = R.layout.checkbox_time_picker_dialog;

    public CheckedTimePreference(Context context) {
        super(context);
        setDialogLayoutResource(R.layout.checkbox_time_picker_dialog);
        setPositiveButtonText("OK");
        setNegativeButtonText("Abbrechen");
    }

    public CheckedTimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.checkbox_time_picker_dialog);
        setPositiveButtonText("OK");
        setNegativeButtonText("Abbrechen");
    }

    public CheckedTimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDialogLayoutResource(R.layout.checkbox_time_picker_dialog);
        setPositiveButtonText("OK");
        setNegativeButtonText("Abbrechen");
    }

    public CheckedTimePreference(Context context, AttributeSet attrs, int defStyleAttr,
                                 int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setDialogLayoutResource(R.layout.checkbox_time_picker_dialog);
        setPositiveButtonText("OK");
        setNegativeButtonText("Abbrechen");
    }

    /**
     * Example: minutes = 545 gives 545 / 60 = 9 and 545 % 60 = 5, shown as "09:05 Uhr". When
     * timeEnabled is false, the summary reads "deaktiviert" whatever the minutes hold.
     */
    private void updateSummary() {
        setSummary(!timeEnabled ? "deaktiviert"
                : "zu folgender Uhrzeit ausführen: " + String.format("%02d", minutes / 60) + ":" + String.format("%02d", minutes % 60) + " Uhr");
    }

    public int getMinutes() {
        return minutes;
    }

    public boolean isTimeEnabled() {
        return (this.timeEnabled);
    }

    public void setTimeEnabled(boolean enabled) {
        // A rejecting change listener leaves both the flag and the summary unchanged.
        if (callChangeListener(enabled)) {
            this.timeEnabled = enabled;
            updateSummary();
        }
    }

    public void setMinutes(int minutes) {
        if (callChangeListener(minutes)) {
            this.minutes = minutes;
            updateSummary();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an integer, and 0 is used when it is undefined.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        super.onSetInitialValue(defaultValue);
    }
}
