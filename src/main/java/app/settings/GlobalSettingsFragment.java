/*
 * Edits the global settings through seven preferences. onCreatePreferences inflates the screen,
 * finds the preferences, loads the shared AppSettings and binds each one to its stored value and
 * to the access-control lock. onViewCreated then resets the change flag. onPause writes every
 * value back in one pass, but only if a change was recorded after that reset.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;

import de.privemex.mobile.AppSettings;
import de.privemex.mobile.R;

/**
 * Edits the general settings: list length, popup timeout, alarm stream and volume,
 * theme, trace log and wearable notifications. Locked while access control restricts them.
 */
public class GlobalSettingsFragment extends PreferenceBaseFragment {

    /**
     * Set in onCreatePreferences; initPreferences and savePreferences read it, so both must run
     * after that point.
     */
    AppSettings prefs;

    ListPreference numVisiblePref;
    ListPreference popupTimeoutPref;
    ListPreference alarmStreamPref;
    ListPreference alarmsVolumePref;
    ListPreference themePref;
    CheckBoxPreference traceCheck;
    CheckBoxPreference wearableCheck;

    private void initPreferences() {
        // Everything stays editable unless access control is on and also restricts global
        // settings; with access control on and the restriction off, all seven preferences remain
        // enabled.
        boolean enabled = !prefs.isEnableAccessControl() || !prefs.isAccessControlRestrictGlobalSettings();

        bindListWithDependency(numVisiblePref, Integer.toString(prefs.getNumVisibleTelegrams()), enabled);
        bindListWithDependency(popupTimeoutPref, Integer.toString(prefs.getPopupTimeout()), enabled);
        bindListWithDependency(alarmStreamPref, Integer.toString(prefs.getAlarmStream()), enabled);
        bindListWithDependency(alarmsVolumePref, Integer.toString(prefs.getAlarmsVolume()), enabled);
        bindListWithDependency(themePref, Integer.toString(prefs.getTheme()), enabled);
        bindCheckBoxWithDependency(traceCheck, prefs.getTraceEnabled(), enabled);
        bindCheckBoxWithDependency(wearableCheck, prefs.isWearableNotifications(), enabled);
    }

    private void savePreferences() {
        // Integer.parseInt throws NumberFormatException on a null or non-numeric value, so each
        // list's entry values in the resource must be plain integers.
        prefs.setNumVisibleTelegrams(Integer.parseInt(numVisiblePref.getValue()));
        prefs.setPopupTimeout(Integer.parseInt(popupTimeoutPref.getValue()));
        prefs.setAlarmStream(Integer.parseInt(alarmStreamPref.getValue()));
        prefs.setAlarmsVolume(Integer.parseInt(alarmsVolumePref.getValue()));
        prefs.setTheme(Integer.parseInt(themePref.getValue()));
        prefs.setTraceEnabled(traceCheck.isChecked());
        prefs.setWearableNotifications(wearableCheck.isChecked());
        prefs.saveSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        // When no change was recorded, nothing is written, so opening and leaving the screen keeps
        // the stored settings untouched.
        if (isChanged()) {
            savePreferences();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after onCreatePreferences has bound the stored values, so the flag is reset
        // after binding and onPause saves only after a change recorded later.
        clearChanged();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_global_settings, rootKey);
        numVisiblePref = findRequiredListPreference("global_num_visible");
        popupTimeoutPref = findRequiredListPreference("global_popup_timeout");
        alarmStreamPref = findRequiredListPreference("global_alarm_stream");
        alarmsVolumePref = findRequiredListPreference("global_alarm_volume");
        themePref = findRequiredListPreference("global_theme");
        traceCheck = findRequiredCheckBoxPreference("global_trace");
        wearableCheck = findRequiredCheckBoxPreference("global_wearable");
        // Must be loaded before initPreferences, which reads every value from it.
        prefs = AppSettings.getInstance(requireContext());
        initPreferences();
    }
}
