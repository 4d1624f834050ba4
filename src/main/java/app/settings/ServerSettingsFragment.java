/*
 * Edits the settings of one stored channel, chosen by the UUID in the "channel" argument.
 * onCreatePreferences decides whether the channel uses serial authentication. Such channels load a
 * layout with only the keep-alive list, while other channels also get type, name, server data,
 * SSL, authentication and credentials. Access-control settings can disable every control. Values
 * are copied back into the channel and saved on each onPause, and unlock runs first when a
 * non-serial channel was changed.
 */
package app.settings;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import de.privemex.mobile.AppSettings;
import de.privemex.mobile.PriveMexChannel;
import de.privemex.mobile.PriveMexChannel.AuthType;
import de.privemex.mobile.PriveMexChannel.ChannelType;
import de.privemex.mobile.R;

public class ServerSettingsFragment extends UnlockablePreferenceFragment {
    private EditTextPreference channelNamePref;
    private ListPreference channelTypePref;
    private ListPreference keepAlivePref;
    private EditTextPreference serverDataPref;
    private CheckBoxPreference sslPref;
    private CheckBoxPreference authPref;
    private EditTextPreference usernamePref;
    private EditTextPreference passwordPref;

    AppSettings channelStore;
    private PriveMexChannel channel;
    /**
     * True for SERIAL authentication; every non-keep-alive preference field stays null then and
     * must not be touched.
     */
    private boolean serialChannel;
    /**
     * When false, the controls are shown but cannot be edited.
     */
    private boolean prefsEnabled;

    private void bindPreferences() {
        setupKeepAlive(keepAlivePref, channel.getKeepAlive(), prefsEnabled);
        // Serial layouts lack these keys, so all of this binding is skipped for them.
        if(!serialChannel) {
            channelTypePref.setValue(channel.getType().name());
            channelTypePref.setSummary(channelTypePref.getEntry());
            channelTypePref.setEnabled(prefsEnabled);
            channelTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String id = newValue.toString().trim();
                    int index = channelTypePref.findIndexOfValue(id);
                    // The summary shows the readable entry that belongs to the chosen value, found
                    // by its index.
                    channelTypePref.setSummary(channelTypePref.getEntries()[index]);
                    channelTypePref.setValue(id);
                    markChanged();
                    // Mobile-event channels get no editable name; the same rule is applied when
                    // binding, at the initial state.
                    channelNamePref.setEnabled(ChannelType.valueOf(id) != ChannelType.MOBILEEVENT);
                    // Returning false stops the library from storing the value, which is why the
                    // listener has already set it itself.
                    return false;
                }
            });
            bindEditText(channelNamePref, channel.getName(), prefsEnabled);
            channelNamePref.setEnabled(channel.getType() != ChannelType.MOBILEEVENT);
            bindEditText(serverDataPref, channel.getServerData(), prefsEnabled);
            serverDataPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String data = newValue.toString().trim();
                    if(!PriveMexChannel.isValidServerData(data)) {
                        // An invalid server name only raises a short toast; the text is still
                        // taken and saved.
                        Toast.makeText(getContext(), "Servername ungültig: " + data, Toast.LENGTH_SHORT).show();
                    }
                    serverDataPref.setSummary(data);
                    serverDataPref.setText(data);
                    markChanged();
                    return false;
                }
            });
            bindCheckBoxWithDependency(sslPref, channel.isUseSsl(), prefsEnabled);
            authPref.setChecked(channel.getAuthType() == AuthType.USERNAME);
            authPref.setEnabled(prefsEnabled);
            authPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(Boolean.parseBoolean(newValue.toString())) {
                        usernamePref.setEnabled(true);
                        passwordPref.setEnabled(true);
                    } else {
                        usernamePref.setEnabled(false);
                        passwordPref.setEnabled(false);
                    }
                    markChanged();
                    // Returning true lets the library update the checkbox state itself, unlike the
                    // text listeners.
                    return true;
                }
            });
            bindEditText(usernamePref, channel.getUsername(), prefsEnabled);
            passwordPref.setText(channel.getPassword());
            // The stored password is never shown; a non-empty one appears as four asterisks, an
            // empty or null one as blank.
            passwordPref.setSummary(channel.getPassword() != null && channel.getPassword().length() > 0 ? "****" : "");
            passwordPref.setEnabled(prefsEnabled);
            passwordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String password = newValue.toString();

                    passwordPref.setSummary(password.length() > 0 ? "****" : "");
                    passwordPref.setText(password);

                    markChanged();
                    return false;
                }
            });
            passwordPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    // The password flag makes the edit dialog mask typed characters.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            });
        }
    }

    private void saveChannel() {
        try {
            // A non-numeric list value leaves the channel's previous keep-alive in place, because
            // the exception is swallowed.
            int seconds = Integer.parseInt(keepAlivePref.getValue());
            channel.setKeepAlive(seconds);
        } catch(NumberFormatException e) {
        }

        if(!serialChannel) {
            channel.setType(ChannelType.valueOf(channelTypePref.getValue()));
            channel.setName(channelNamePref.getText());
            channel.setServerData(serverDataPref.getText());
            channel.setUseSsl(sslPref.isChecked());
            // The checkbox maps only to USERNAME or NONE, so SERIAL is set here for no channel.
            channel.setAuthType(authPref.isChecked() ? AuthType.USERNAME : AuthType.NONE);
            channel.setUsername(usernamePref.getText());
            channel.setPassword(passwordPref.getText());
        }
        // The channel is written into the store and then saveSettings runs; both steps are needed
        // to keep the edit.
        channel.saveTo(channelStore);
        channelStore.saveSettings();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Bundle bundle = getArguments();
        channelStore = AppSettings.getInstance(getContext());

        String uuid = bundle.getString("channel");
        channel = channelStore.findChannelByUuid(uuid);

        serialChannel = channel.getAuthType() == AuthType.SERIAL;
        // Editing is blocked only when access control is on and it restricts channel settings.
        // Example: on and restricting gives false; on but not restricting gives true.
        prefsEnabled = !channelStore.isEnableAccessControl() ||
                !channelStore.isAccessControlRestrictChannelSettings();

        // The layout choice must agree with serialChannel, since the lookups below require their
        // keys to exist.
        setPreferencesFromResource(serialChannel ? R.xml.prefs_server_extended_settings :
                R.xml.prefs_server_all_settings, rootKey);

        keepAlivePref = findRequiredListPreference("server_ext_chan_keepalive");

        if(!serialChannel) {
            channelNamePref = findRequiredEditTextPreference("conn_channame");
            channelTypePref = findRequiredListPreference("server_ext_chan_type");
            serverDataPref = findRequiredEditTextPreference("conn_serverdata");
            sslPref = findRequiredCheckBoxPreference("conn_usessl");
            authPref = findRequiredCheckBoxPreference("conn_useauthentication");
            usernamePref = findRequiredEditTextPreference("conn_username");
            passwordPref = findRequiredEditTextPreference("conn_password");
        }
        bindPreferences();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resets the change flag after the initial binding, so isChanged in onPause reflects only
        // the user's edits.
        clearChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(!serialChannel && isChanged()) {
            // unlock runs before the save and only for changed non-serial channels; saving itself
            // happens on every pause.
            unlock();
        }
        saveChannel();
    }

    private void setupKeepAlive(ListPreference pref, int value, boolean enabled) {
        String stringValue = Integer.toString(value);
        // falls back to the last entry when the value is not listed
        int index = pref.getEntryValues().length - 1;
        // Matches by exact string. Example: entries "30","60","120" with value 60 give index 1,
        // while 45 matches nothing and selects "120".
        for(int i = 0; i < pref.getEntryValues().length; ++i) {
            String entry = pref.getEntryValues()[i].toString();
            if(entry.compareTo(stringValue) == 0) {
                index = i;
                break;
            }
        }
        pref.setValueIndex(index);
        pref.setSummary(pref.getEntry());
        pref.setEnabled(enabled);
        pref.setOnPreferenceChangeListener(new ListChangeListener(pref));
    }
}
