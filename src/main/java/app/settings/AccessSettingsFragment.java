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
     * Asks for the access password; only an exact match turns access control off and re-enables
     * the restricted options.
     */
    private void showUnlockDialog() {
        final EditText input = new EditText(x());
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        new AlertDialog.Builder(x())
                .setTitle("Entsperren")
                .setMessage("Geben Sie das Zugriffspasswort ein")
                .setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String password = input.getText().toString();
                        String masterPassword = prefs.getAccessPassword();
                        // Password is never null here, so a null stored password never matches.
                        if(password.equals(masterPassword)) {
                            prefs.setEnableAccessControl(false);
                            enableCheck.H0(false);
                            // unlock options!
                            alarmsCheck.l0(true);
                            globalCheck.l0(true);
                            passwordPref.l0(true);
                            Toast.makeText(x(), "Passwortschutz aufgehoben", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(x(), "Sie haben ein falsches Passwort eingegben", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                })
                .show();
    }

    /**
     * Protection can only be turned on once a non-empty password is set; the dependent options are
     * then disabled.
     */
    private void enableProtection() {
        if (passwordPref.Q0().length() == 0) {
            Toast.makeText(x(), "Passwort muss erst gesetzt werden", Toast.LENGTH_SHORT).show();
            return;
        }

        prefs.setEnableAccessControl(true);
        enableCheck.H0(true);
        alarmsCheck.l0(false);
        globalCheck.l0(false);
        passwordPref.l0(false);
    }

    private void initPreferences() {
        enableCheck.H0(prefs.isEnableAccessControl());
        enableCheck.s0(new Preference.c_2() {
            @Override
            public boolean a(Preference preference, Object newValue_) {
                boolean newValue = (Boolean) newValue_;
                if (!newValue) {
                    showUnlockDialog();
                } else {
                    enableProtection();
                }
                // Returning false keeps the checkbox from changing itself; its state is set
                // explicitly only after the dialog or the password check succeeds.
                return false;
            }
        });
        bindCheckBox(globalCheck, prefs.isAccessControlRestrictGlobalSettings());
        bindCheckBox(alarmsCheck, prefs.isAccessControlRestrictAlarms());
        passwordPref.S0(prefs.getAccessPassword());
        // The summary only masks the password and never shows the text itself.
        passwordPref.x0((prefs.getAccessPassword()!=null && prefs.getAccessPassword().length()>0)?"****":"");
        passwordPref.s0(new Preference.c_2() {
            @Override
            public boolean a(Preference preference, Object newValue_) {
                String text_value = newValue_.toString();
                passwordPref.x0((text_value.length()>0)?"****":"");
                passwordPref.S0(text_value);
                markChanged();
                // The value and summary are already set by hand, so false stops the preference
                // from storing the value a second time.
                return false;
            }
        });

        // While protection is on, the restricted options stay disabled until the password is
        // entered.
        globalCheck.l0(!prefs.isEnableAccessControl());
        alarmsCheck.l0(!prefs.isEnableAccessControl());
        passwordPref.l0(!prefs.isEnableAccessControl());
    }

    /**
     * Writes every option on pause, whether or not anything changed.
     */
    private void savePreferences() {
        prefs.setEnableAccessControl(enableCheck.G0());
        prefs.setAccessControlRestrictAlarms(alarmsCheck.G0());
        prefs.setAccessPassword(passwordPref.Q0());
        // the global settings restriction also applies to the channel settings
        prefs.setAccessControlRestrictChannelSettings(globalCheck.G0());
        prefs.setAccessControlRestrictGlobalSettings(globalCheck.G0());
        prefs.saveSettings();
    }

    @Override
    public void T0() {
        super.T0();
        savePreferences();
    }

    @Override
    public void c1(View view, @Nullable Bundle savedInstanceState) {
        super.c1(view, savedInstanceState);
        // Starts each view with no pending changes, so setup done during creation does not count
        // as an edit.
        clearChanged();
    }

    @Override public void k2(Bundle savedInstanceState, String rootKey) {
        s2(R.xml.prefs_access_settings, rootKey);
        enableCheck = findRequiredCheckBoxPreference("access_enable");
        globalCheck = findRequiredCheckBoxPreference("access_global_settings");
        alarmsCheck = findRequiredCheckBoxPreference("access_alarms");
        passwordPref = findRequiredEditTextPreference("access_password");
        prefs = AppSettings.getInstance(x());
        initPreferences();
    }

}
