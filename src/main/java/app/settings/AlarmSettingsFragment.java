/*
 * Edits one alarm's configuration, chosen by the uuid in the fragment arguments: description,
 * popup types, vibration, LED, text-to-speech mode, ringer handling, sound file and a filter link.
 * When access control restricts alarms, editable is false. The filter and sound entries then only
 * show a locked message, and the flag is passed on to the description and TTS bindings. The host
 * context must implement OnFilterSelectedListener, which receives the alarm uuid on a filter
 * click. Changing the vibration count or mode plays a preview through the bound service's alarm
 * player. On pause, values are written back and saved only if an edit was marked.
 */
package app.settings;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import de.privemex.mobile.AlarmSettings;
import de.privemex.mobile.AppSettings;
import de.privemex.mobile.R;
import de.privemex.mobile.service.PriveMexService;
import ringtone.RingtoneChangeListener;
import ringtone.RingtonePicker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class AlarmSettingsFragment extends PreferenceBaseFragment {

    /**
     * Used only in the text of the exception thrown by onAttach.
     */
    public static final String LISTENER_PREFIX = "c";

    private AlarmSettings alarmConfig;
    private EditTextPreference descriptionPref;
    private MultiSelectListPreference popupTypePref;
    private CheckBoxPreference vibratePref;
    private CheckBoxPreference ledPref;
    private Preference soundfilePref;
    private EditTextPreference vibrationTimesPref;
    private ListPreference vibrationModePref;
    private ListPreference ttsModePref;
    private CheckBoxPreference ignoreRingerPref;
    private Preference filterPref;
    /**
     * Maps each bundled sound name to its URI. It feeds the picker and the reverse title lookup in
     * getRingtoneTitle.
     */
    private HashMap soundMap;
    private Uri ringtoneUri;
    /**
     * False when access control restricts alarms. It is set in onCreatePreferences before
     * initPreferences reads it.
     */
    private boolean editable;
    private OnFilterSelectedListener filterListener;


    public interface OnFilterSelectedListener {
        void onFilterSelected(String filterUuid);
    }

    private HashMap createSoundMap() {
        // LinkedHashMap keeps insertion order, so iteration yields sound1 to sound10 in this
        // order. Each URI points to a raw resource in the app package.
        HashMap<String, Uri> soundMap = new LinkedHashMap<String, Uri>();
        soundMap.put("sound1", Uri.parse("android.resource://de.privemex.mobile/raw/sound1"));
        soundMap.put("sound2", Uri.parse("android.resource://de.privemex.mobile/raw/sound2"));
        soundMap.put("sound3", Uri.parse("android.resource://de.privemex.mobile/raw/sound3"));
        soundMap.put("sound4", Uri.parse("android.resource://de.privemex.mobile/raw/sound4"));
        soundMap.put("sound5", Uri.parse("android.resource://de.privemex.mobile/raw/sound5"));
        soundMap.put("sound6", Uri.parse("android.resource://de.privemex.mobile/raw/sound6"));
        soundMap.put("sound7", Uri.parse("android.resource://de.privemex.mobile/raw/sound7"));
        soundMap.put("sound8", Uri.parse("android.resource://de.privemex.mobile/raw/sound8"));
        soundMap.put("sound9", Uri.parse("android.resource://de.privemex.mobile/raw/sound9"));
        soundMap.put("sound10", Uri.parse("android.resource://de.privemex.mobile/raw/sound10"));
        return soundMap;
    }

    private void initPreferences() {
        bindEditText(descriptionPref, alarmConfig.getDescription(), editable);
        filterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (editable==false) {
                    showLockedMessage();
                } else {
                    filterListener.onFilterSelected(alarmConfig.getUuid());
                }

                // Returning true marks the click as handled, unlike the sound entry below, which
                // returns false after opening the picker.
                return true;
            }
        });
        // A missing file name becomes a null URI, which getRingtoneTitle shows as the no-sound
        // label.
        ringtoneUri = alarmConfig.getPlaySoundFileName()==null?null:Uri.parse(alarmConfig.getPlaySoundFileName());
        soundfilePref.setSummary(getRingtoneTitle(ringtoneUri, soundMap));
        soundfilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (editable==false) {
                    showLockedMessage();
                    return true;
                }
                RingtonePicker.Builder builder = createRingtonePicker();

                builder.setListener(new RingtoneChangeListener() {
                    @Override
                    public void onRingtoneChanged(String title, Uri uri) {
                        // The chosen title and URI are kept only in the fragment until
                        // savePreferences writes the URI to the alarm.
                        soundfilePref.setSummary(title);
                        ringtoneUri = uri;
                        markChanged();
                    }
                });
                builder.show();

                return false;
            }
        });
        // The stored popup type is a bitmask split into strings of its set bits: for example, 3
        // becomes {"1","2"}. sumBitmask reverses this on save.
        bindMultiSelect(popupTypePref, "Keine", bitmaskToSet(alarmConfig.getPopupType(), 2));
        bindCheckBox(vibratePref, alarmConfig.isDoVibrate());
        bindListWithDependency(ttsModePref, Integer.toString(alarmConfig.getTtsMode()), editable);
        vibrationTimesPref.setText(Integer.toString(alarmConfig.getVibrateTimes()));
        vibrationTimesPref.setSummary(Integer.toString(alarmConfig.getVibrateTimes()));
        vibrationTimesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object val) {
                String vibrationTimes = val.toString();
                // Values outside 1 to 50, or non-numbers, are rejected. Returning false leaves the
                // stored text unchanged.
                if(validateRange(vibrationTimes, 1, 50) == false) return false;

                int value = 1;
                try { value = Integer.parseInt(vibrationTimes); }
                catch(NumberFormatException ex) { }

                vibrationTimesPref.setSummary(vibrationTimes);
                vibrationTimesPref.setText(vibrationTimes);
                markChanged();

                // The preview runs only while the service is bound. It combines the mode currently
                // selected with the new count.
                PriveMexService service = getService();
                if(service != null) {
                    service.getAlarmPlayer().vibrate(
                            AlarmSettings.buildVibratePattern(
                                    Integer.parseInt(vibrationModePref.getValue()),
                                    value
                            )
                    );
                }

                return false;
            }
        });
        vibrationModePref.setValue(Integer.toString(alarmConfig.getVibrateMode()));
        vibrationModePref.setSummary(vibrationModePref.getEntry());
        vibrationModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object val) {
                String vibrationMode = val.toString();

                // The new value's index selects the matching entry text for the summary.
                int index = vibrationModePref.findIndexOfValue(vibrationMode);
                vibrationModePref.setSummary(vibrationModePref.getEntries()[index]);
                vibrationModePref.setValue(vibrationMode);
                markChanged();

                PriveMexService service = getService();
                if(service != null) {
                    // The preview uses the new mode and the count currently held in the times
                    // field.
                    service.getAlarmPlayer().vibrate(
                            AlarmSettings.buildVibratePattern(
                                    Integer.parseInt(vibrationModePref.getValue()),
                                    Integer.parseInt(vibrationTimesPref.getText())
                            )
                    );
                }

                return false;
            }
        });
        // The checkbox shows the inverse of the stored flag, so ticked means the ringer mode is
        // not checked. savePreferences inverts it back.
        bindCheckBox(ignoreRingerPref, !alarmConfig.isCheckRingerMode());
        bindCheckBox(ledPref, alarmConfig.isDoLed());
    }

    private String getRingtoneTitle(Uri uri, HashMap soundMap) {
        // Resolution order: no URI gives the no-sound label, then a non-empty system ringtone
        // title, then the key of a matching bundled sound such as sound3, and otherwise the
        // unknown label.
        if(uri == null || uri.equals(Uri.EMPTY)) return "Keine";

        // built-in ringtone
        Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
        if(ringtone != null) {
            String title = ringtone.getTitle(getContext());
            if(title.length() != 0) return title;
        }

        // custom ringtone
        Set<HashMap.Entry> entries = soundMap.entrySet();
        for(HashMap.Entry entry : entries) {
            if(((Uri) entry.getValue()).equals(uri)) return (String) entry.getKey();
        }

        return "unbekannt";
    }

    /**
     * Bounds are inclusive. With 1 and 50, "50" passes, "0" shows the out-of-range toast and "x"
     * shows the invalid-number toast, and both failures return false.
     */
    private boolean validateRange(String value, int min, int max) {
        try {
            int number = Integer.parseInt(value);
            if(number < min || number > max) {
                Toast.makeText(
                        getContext(),
                        value + " " + getResources().getString(R.string.is_invalid_numberrange),
                        Toast.LENGTH_SHORT
                ).show();
                return false;
            }
        } catch (NumberFormatException ex) {
            Toast.makeText(
                    getContext(),
                    value + " " + getResources().getString(R.string.is_an_invalid_number),
                    Toast.LENGTH_SHORT
            ).show();
            return false;
        }

        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement the listener, otherwise attaching fails with ClassCastException.
        // This gives filter clicks a receiver.
        if (!(context instanceof OnFilterSelectedListener)) {
            throw new ClassCastException(context.toString() + " must implement " + LISTENER_PREFIX + ".OnFilterSelectedListener");
        }
        filterListener = (OnFilterSelectedListener) context;
    }

    @Override
    protected void onPriveMexServiceConnected() {
        super.onPriveMexServiceConnected();
        // Only a warning toast is shown; the fragment's controls are not changed.
        if(!getService().getAlarmPlayer().isTtsAvailable()) {
            Toast.makeText(
                    getContext(),
                    "Deutsche Sprachausgabe nicht verfügbar. Sprachausgabe nicht möglich.",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        savePreferences();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding follows the visible lifetime, and the vibration previews check getService for
        // null before using it.
        connectService(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        disconnectService(getActivity());
    }

    /**
     * Builds the picker but does not show it: it adds the bundled sounds, then the system
     * notification, ringtone and alarm types. No current URI is passed, and the default button is
     * hidden.
     */
    protected RingtonePicker.Builder createRingtonePicker() {
        String title = "Alarmton auswählen";
        String positiveButtonText = "OK";
        String negativeButtonText = "Abbrechen";
        boolean setDefaultButtonShow = false;
        boolean setDefaultButtonPositiveVisibility = true;
        boolean setDefaultButtonNegativeVisibility = true;
        int initialValue = RingtoneManager.TYPE_NOTIFICATION;
        RingtonePicker.Builder builder = new RingtonePicker.Builder(getContext(), getFragmentManager())
                .setTitle(title)
                .setCurrentRingtoneUri(null)
                .setShowDefaultButton(setDefaultButtonShow)
                .setDefaultButtonPositiveVisibility(setDefaultButtonPositiveVisibility)
                .setCancelButtonText(negativeButtonText)
                .setPositiveButtonText(positiveButtonText)
                .setDefaultButtonNegativeVisibility(setDefaultButtonNegativeVisibility);
        builder.addCustomSounds(soundMap); // adds the bundled sounds
        builder.addRingtoneType(initialValue);
        builder.addRingtoneType(RingtoneManager.TYPE_RINGTONE);
        builder.addRingtoneType(RingtoneManager.TYPE_ALARM);
        return builder;
    }

    /**
     * Adds the numeric strings, so a set of distinct powers of two gives back their bitmask:
     * {"1","2"} sums to 3. Each string must parse as an int.
     */
    public int sumBitmask(Set<String> values) {
        int sum = 0;
        for (String s:values) {
            sum += Integer.parseInt(s);
        }
        return sum;
    }

    /**
     * Only the lowest bits are examined. With bits 2, mask 5 yields {"1"} because bit 2 is
     * ignored, and mask 0 yields an empty set.
     */
    public Set<String> bitmaskToSet(int mask, int bits) {
        Set values = new HashSet<String>();
        for (int k=0; k<bits; k++) {
            int v = 1 << k;
            if ((mask & v) > 0) values.add(Integer.toString(v));
        }
        return values;
    }

    public void savePreferences() {
        // only save if there were any changes
        if(isChanged() == true) {
            alarmConfig.setDescription(descriptionPref.getText());
            alarmConfig.setDoVibrate(vibratePref.isChecked());
            alarmConfig.setVibrateMode(Integer.parseInt(vibrationModePref.getValue()));
            alarmConfig.setVibrateTimes(Integer.parseInt(vibrationTimesPref.getText()));
            alarmConfig.setTtsMode(Integer.parseInt(ttsModePref.getValue()));
            alarmConfig.setCheckRingerMode(!ignoreRingerPref.isChecked());
            alarmConfig.setDoLed(ledPref.isChecked());
            alarmConfig.setPopupType(sumBitmask(popupTypePref.getValues()));
            // A null or empty URI is stored as null, meaning no sound.
            alarmConfig.setPlaySoundFileName(ringtoneUri==null || ringtoneUri.equals(Uri.EMPTY)?null:ringtoneUri.toString());

            // The edited alarm is saved through the shared settings instance.
            alarmConfig.save(AppSettings.getInstance(getContext()));

            clearChanged();
        }
    }

    @Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_alarm_settings, rootKey);

        descriptionPref = findRequiredEditTextPreference("alarm_description");
        popupTypePref = findRequiredMultiSelectPreference("alarm_popup_type1");
        vibratePref = findRequiredCheckBoxPreference("alarm_dovibrate");
        ledPref = findRequiredCheckBoxPreference("alarm_doled");
        vibrationTimesPref = findRequiredEditTextPreference("alarm_vibration_times");
        vibrationModePref = findRequiredListPreference("alarm_vibration_mode");
        ttsModePref = findRequiredListPreference("alarm_tts_mode");
        ignoreRingerPref = findRequiredCheckBoxPreference("ignore_ringer_mode");
        filterPref = findRequiredPreference("alarm_filter");
        soundfilePref = findRequiredPreference("alarm_soundfile");

        // The alarm uuid must come from the arguments, so creation fails immediately without a
        // bundle.
        Bundle bundle = getArguments();
        if(bundle == null) throw new NullPointerException("Bundle is null");
        String alarmUuid = bundle.getString("alarm");
        AppSettings preferences = AppSettings.getInstance(getContext());
        if(preferences == null) throw new NullPointerException("preferences is null");

        // alarms are locked while access control restricts them
        editable = true;
        if(preferences.isEnableAccessControl() && preferences.isAccessControlRestrictAlarms()) {
            editable = false;
        }

        alarmConfig = preferences.findAlarmByUuid(alarmUuid);
        // The sound map and editable must exist before initPreferences, which uses both for titles
        // and click handling.
        soundMap = createSoundMap();
        initPreferences();
    }

}
