/*
 * Edits the access-control settings: an on/off switch, restrictions for global and alarm settings,
 * and the access password. Turning protection on needs a non-empty password and disables the other
 * three options. Turning it off asks for the stored password in a dialog and re-enables them on a
 * match. The enable checkbox is changed only by that code, not by the framework, and all values
 * are written back to the settings on every pause.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import de.privemex.mobile.AppSettings;
import de.privemex.mobile.R;

public class AccessSettingsFragment extends PreferenceBaseFragment {

    AppSettings prefs;

    CheckBoxPreference enableCheck;
    CheckBoxPreference globalCheck;
    CheckBoxPreference alarmsCheck;
    EditTextPreference passwordPref;

    /**
     * The entered text is compared exactly with the stored access password. On a match, protection
     * is switched off in the settings right away, before the pause-time save, and the three
     * options become editable again. A wrong entry only shows a toast and leaves everything
     * locked, and Cancel does nothing.
     */
    private void showUnlockDialog() {
        final EditText input = new EditText(getActivity());
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        new AlertDialog.Builder(getActivity())
                .setTitle("Entsperren")
                .setMessage("Geben Sie das Zugriffspasswort ein")
                .setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String password = input.getText().toString();
                        String masterPassword = prefs.getAccessPassword();
                        if(password.equals(masterPassword)) {
                            prefs.setEnableAccessControl(false);
                            enableCheck.setChecked(false);
                            // unlock options!
                            alarmsCheck.setEnabled(true);
                            globalCheck.setEnabled(true);
                            passwordPref.setEnabled(true);
                            Toast.makeText(getActivity(), "Passwortschutz aufgehoben", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "Sie haben ein falsches Passwort eingegben", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                })
                .show();
    }

    private void enableProtection() {
        // With no password set, the method returns before touching the settings. Because the
        // change listener returned false, the checkbox stays unchecked.
        if (passwordPref.getText().length() == 0) {
            Toast.makeText(getActivity(), "Passwort muss erst gesetzt werden", Toast.LENGTH_SHORT).show();
            return;
        }

        // Mirrors the unlock branch of the dialog: persist the flag, tick the box by hand, and
        // disable the options that protection guards.
        prefs.setEnableAccessControl(true);
        enableCheck.setChecked(true);
        alarmsCheck.setEnabled(false);
        globalCheck.setEnabled(false);
        passwordPref.setEnabled(false);
    }

    private void initPreferences() {
        enableCheck.setChecked(prefs.isEnableAccessControl());
        enableCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean enable = (Boolean) newValue;
                if (!enable) {
                    showUnlockDialog();
                } else {
                    enableProtection();
                }
                // Returning false blocks the framework's own toggle, so the checkbox changes only
                // through showUnlockDialog or enableProtection.
                return false;
            }
        });
        bindCheckBox(globalCheck, prefs.isAccessControlRestrictGlobalSettings());
        bindCheckBox(alarmsCheck, prefs.isAccessControlRestrictAlarms());
        passwordPref.setText(prefs.getAccessPassword());
        // The summary masks any non-empty password as four asterisks and is blank otherwise.
        passwordPref.setSummary((prefs.getAccessPassword()!=null && prefs.getAccessPassword().length()>0)?"****":"");
        passwordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String password = newValue.toString();
                passwordPref.setSummary((password.length()>0)?"****":"");
                passwordPref.setText(password);
                // The text and summary are applied here because the listener returns false, which
                // stops the default update. markChanged records the edit for the base class's
                // change tracking.
                markChanged();
                return false;
            }
        });

        // While protection is on, the guarded options start disabled, matching the state
        // enableProtection leaves behind.
        globalCheck.setEnabled(!prefs.isEnableAccessControl());
        alarmsCheck.setEnabled(!prefs.isEnableAccessControl());
        passwordPref.setEnabled(!prefs.isEnableAccessControl());
    }

    private void savePreferences() {
        // Runs on every pause regardless of the change flag, copying the on-screen states into the
        // settings. saveSettings then persists them.
        prefs.setEnableAccessControl(enableCheck.isChecked());
        prefs.setAccessControlRestrictAlarms(alarmsCheck.isChecked());
        prefs.setAccessPassword(passwordPref.getText());
        // the global settings restriction also applies to the channel settings
        prefs.setAccessControlRestrictChannelSettings(globalCheck.isChecked());
        prefs.setAccessControlRestrictGlobalSettings(globalCheck.isChecked());
        prefs.saveSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        savePreferences();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreatePreferences has already bound the values by this point, so the change flag is
        // reset to start this view unchanged.
        clearChanged();
    }

    @Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_access_settings, rootKey);
        enableCheck = findRequiredCheckBoxPreference("access_enable");
        globalCheck = findRequiredCheckBoxPreference("access_global_settings");
        alarmsCheck = findRequiredCheckBoxPreference("access_alarms");
        passwordPref = findRequiredEditTextPreference("access_password");
        prefs = AppSettings.getInstance(getActivity());
        initPreferences();
    }

}
