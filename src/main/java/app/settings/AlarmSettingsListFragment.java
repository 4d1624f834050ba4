/*
 * Shows the master alarm switch, the timed enable and disable settings, and one row per configured
 * alarm, and writes every change into the shared AppSettings. Rows are built from
 * settings.getAlarms() and recorded in alarmsByPreference, the map that the click, long-press and
 * context menu handlers use to find the alarm behind a row. Choosing or creating an alarm reports
 * its uuid to an OnAlarmSelectedListener. Adding, editing and deleting only act when access
 * control allows it. The service is bound from onStart to onStop, and on stop a reload broadcast
 * is sent if anything was marked changed.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import de.privemex.mobile.AlarmSettings;
import de.privemex.mobile.AppSettings;
import de.privemex.mobile.BroadcastIntents;
import de.privemex.mobile.R;
import de.privemex.mobile.models.PriveMexLocation;
import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.models.Description;
import de.privemex.mobile.preferences.CheckedTimePreference;
import de.privemex.mobile.utils.LongClickPreference;
import app.support2.StringUtils;
import app.tls.TimePreferenceDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AlarmSettingsListFragment extends PreferenceBaseFragment {

    public static final String TAG = PreferenceBaseFragment.class.getSimpleName();

    /**
     * Stays false until onCreatePreferences computes it from the access control settings.
     */
    private boolean editable = false;

    private CheckBoxPreference enabledPreference;
    private PreferenceCategory alarmsCategory;
    private CheckedTimePreference enableTimePreference;
    private CheckedTimePreference disableTimePreference;

    /**
     * Row-to-alarm lookup: filled by bindPreferences and addAlarm, and an entry is removed by
     * deleteAlarm along with its row.
     */
    private final Map<Preference, AlarmSettings> alarmsByPreference = new HashMap<>();
    AlarmSettings selectedAlarm = null;
    /**
     * Set by the long-press handler before the context menu opens.
     */
    private Preference selectedPreference;

    AppSettings settings;

    private OnAlarmSelectedListener onAlarmSelectedListener;

    /**
     * A short click passes the row's alarm uuid to the listener and returns true to mark the click
     * handled; with no listener it returns false, so the library's default handling runs.
     */
    private Preference.OnPreferenceClickListener alarmClickListener = new Preference.OnPreferenceClickListener(){
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            if(onAlarmSelectedListener != null) {
                // A click on a row with no entry in the map throws here.
                onAlarmSelectedListener.onAlarmSelected(alarmsByPreference.get(preference).getUuid());
                return true;
            }
            return false;
        }
    };

    private LongClickPreference.LongClickListener alarmLongClickListener
            = new LongClickPreference.LongClickListener() {

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View v,
                                        final ContextMenu.ContextMenuInfo menuInfo, final LongClickPreference source) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The menu is inflated with the host activity's inflater, so the fragment must be
            // attached when the long press happens.
            final MenuInflater inflater = getActivity().getMenuInflater();
            // Remembers which row was long-pressed; the context menu handler onContextItemSelected reads it to find
            // the alarm it acts on.
            selectedPreference = source;
            inflater.inflate(R.menu.privemex_alarms_context_menu, menu);
        };

    };

    /**
     * Time preferences get a custom dialog created for that preference's key; the target fragment
     * is set so the dialog can report back to this fragment, and every other preference type uses
     * the library's dialog.
     */
    @Override
    public void onDisplayPreferenceDialog(final Preference preference) {
        if (preference instanceof CheckedTimePreference) {
            // Time dialog for the key of the related preference
            final TimePreferenceDialog dialogFragment = TimePreferenceDialog.createForKey(preference.getKey());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), null);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * When locked, only the toast appears and nothing changes; otherwise a new alarm is created in
     * the settings, named "unbenannt", given a row, and opened at once through the listener.
     */
    public void addAlarm() {
        if (!editable) {
            Toast.makeText(getActivity(), "Einstellungen sind gesperrt", Toast.LENGTH_SHORT).show();
        } else {
            markChanged();
            AlarmSettings alarm = settings.addAlarm();
            alarm.setDescription("unbenannt");
            // createAlarmPreference attaches the row to the category and returns it, and only then
            // is it mapped to the alarm.
            alarmsByPreference.put(createAlarmPreference(alarmsCategory.getContext(), alarmsCategory, alarm), alarm);
            if(onAlarmSelectedListener != null)
                onAlarmSelectedListener.onAlarmSelected(alarm.getUuid());
        }
    }

    /**
     * Every row shares the same click and long-press listeners; they tell rows apart only through
     * alarmsByPreference.
     */
    protected Preference createAlarmPreference(final Context context,
                                               final PreferenceCategory category, final AlarmSettings alarm) {
        final LongClickPreference preference = new LongClickPreference(context);
        updatePreferenceTitle(alarm, preference);
        preference.setOnPreferenceClickListener(alarmClickListener);
        preference.setLongClickListener(alarmLongClickListener);
        category.addPreference(preference);
        return preference;
    }

    /**
     * The alarm is removed from the settings first, then its row from the category, then the map
     * entry, so no map entry is left pointing at a row that is gone.
     */
    public void deleteAlarm(AlarmSettings alarm, Preference preference) {
        if (!editable) {
            Toast.makeText(getActivity(), "Einstellungen sind gesperrt", Toast.LENGTH_SHORT).show();
        } else {
            markChanged();
            settings.removeAlarm(alarm);
            removePreference(alarmsCategory, preference);
            alarmsByPreference.remove(preference);
        }
    }

    public void setOnAlarmSelectedListener(OnAlarmSelectedListener listener) {
        onAlarmSelectedListener = listener;
    }

    /**
     * Marks the screen changed before opening, so onStop sends the reload broadcast even if the
     * alarm is left as it was.
     */
    public void editAlarm(AlarmSettings alarm, Preference preference) {
        if (!editable) {
            Toast.makeText(getActivity(), "Einstellungen sind gesperrt", Toast.LENGTH_SHORT).show();
        } else {
            markChanged();
            if(onAlarmSelectedListener != null)
                onAlarmSelectedListener.onAlarmSelected(alarm.getUuid());
        }
    }

    /**
     * Builds a telegram stamped with the current time, with fixed test texts and a fixed location,
     * and hands it to the alarm. getService() is null until the connection callback has run.
     */
    private void sendTestAlarm(AlarmSettings alarm) {
        PriveMexTelegram telegram = new PriveMexTelegram(
                new Date().getTime(), "0000000", 3, 0,'a',"0",  0, "Testalarm");
        telegram.setDescription(new Description("Testalarm Ort", "Testalarm Kurzbeschreibung", "Testalarm Beschreibung"));
        telegram.setLocation(new PriveMexLocation(51.163375, 10.447683));
        alarm.notifyTelegram(getService(),telegram);
    }

    /**
     * Needs the preferences and settings that onCreatePreferences sets up. It copies the current
     * values into the three controls and attaches listeners that save at once, then builds one row
     * per existing alarm in the order getAlarms returns them.
     */
    private void bindPreferences() {
        enabledPreference.setChecked(settings.isAlarmsEnabled());
        enabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A checkbox reports its new state as a Boolean.
                boolean checked = ((Boolean)newValue).booleanValue();
                settings.setAlarmsEnabled(checked);
                settings.saveSettings();
                // The change is saved at once and marked changed, so onStop also sends the reload
                // broadcast; the notification is refreshed only while the service is bound.
                markChanged();
                if(getService() != null)
                    getService().refreshNotification();
                return true;
            }
        });

        enableTimePreference.setMinutes(settings.getAlarmsEnableTime());
        enableTimePreference.setTimeEnabled(settings.isAlarmsEnableTimeEnabled());
        // The time preference reports either an Integer (the time in minutes, as setMinutes takes
        // it, e.g. 480) or a Boolean for its on/off switch. Any other type stores nothing new but
        // still saves and marks changed.
        enableTimePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(newValue instanceof Integer) {
                    settings.setAlarmsEnableTime((Integer)newValue);
                } else
                if(newValue instanceof Boolean) {
                    settings.setAlarmsEnableTimeEnabled((Boolean)newValue);
                }
                settings.saveSettings();
                markChanged();
                // Returning true lets the preference keep the new value itself.
                return true;
            }
        });

        disableTimePreference.setMinutes(settings.getAlarmsDisableTime());
        disableTimePreference.setTimeEnabled(settings.isAlarmsDisableTimeEnabled());
        disableTimePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(newValue instanceof Integer) {
                    settings.setAlarmsDisableTime((Integer)newValue);
                } else
                if(newValue instanceof Boolean) {
                    settings.setAlarmsDisableTimeEnabled((Boolean)newValue);
                }
                settings.saveSettings();
                markChanged();
                return true;
            }
        });

        final AlarmSettings[] alarms = settings.getAlarms();

        for(int index = 0; index < alarms.length; index++) {
            alarmsByPreference.put(createAlarmPreference(alarmsCategory.getContext(), alarmsCategory, alarms[index]), alarms[index]);
        }
    }

    /**
     * Matches direct children by key; returns null when no category
     * has that key, and a child with a null key would throw here.
     */
    private PreferenceCategory findCategory(PreferenceGroup group, String key) {
        int count = group.getPreferenceCount();
        for (int index = 0; index < count; index++) {
            Preference preference = group.getPreference(index);
            if (preference instanceof PreferenceCategory && preference.getKey().equals(key)) {
                return (PreferenceCategory) preference;
            }
        }
        return null;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The resource must define the three keyed preferences and a top-level category keyed
        // alarms_list; the required lookups throw when a key is missing.
        setPreferencesFromResource(R.xml.prefs_alarm_settings_list, rootKey);

        enabledPreference = findRequiredCheckBoxPreference("alarms_enabled");
        alarmsCategory = findCategory(getPreferenceScreen(), "alarms_list");
        enableTimePreference = (CheckedTimePreference)findRequiredPreference("alarms_enable_time");
        disableTimePreference = (CheckedTimePreference)findRequiredPreference("alarms_disable_time");

        settings = AppSettings.getInstance(getContext());

        // editable is true when access control is off or does not restrict alarms, and the
        // add, edit and delete methods only act while it is true; with both enabled they show the
        // locked toast instead.
        editable = !(settings.isEnableAccessControl() && settings.isAccessControlRestrictAlarms());

        bindPreferences();
    }

    /**
     * Acts on the alarm behind the last long-pressed row and returns true for any item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                editAlarm(alarmsByPreference.get(selectedPreference), selectedPreference);
                return true;
            case R.id.delete:
                deleteAlarm(alarmsByPreference.get(selectedPreference), selectedPreference);
                return true;
            case R.id.test:
                sendTestAlarm(alarmsByPreference.get(selectedPreference));
                return true;
        }
        return true;
    }

    protected void removePreference(PreferenceCategory category, Preference preference) {
        category.removePreference(preference);
    }

    /**
     * Copies each alarm's current description into its row title, so names changed on another
     * screen show up when this one starts again.
     */
    public void refreshAlarmPreferences() {
        Set<Map.Entry<Preference, AlarmSettings>> set = alarmsByPreference.entrySet();

        for (Map.Entry<Preference, AlarmSettings> preferenceEntry : set) {
            final Preference preference = preferenceEntry.getKey();
            final AlarmSettings alarm = preferenceEntry.getValue();
            updatePreferenceTitle(alarm, preference);
        }
    }

    /**
     * When StringUtils.isEmpty reports the description empty, the row shows the same default name
     * that addAlarm assigns.
     */
    protected void updatePreferenceTitle(AlarmSettings alarm, Preference preference) {
        String description = alarm.getDescription();
        preference.setTitle(StringUtils.isEmpty(description) ? "unbenannt" : description);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Titles are refreshed before the service is bound; the refresh does not use the service.
        refreshAlarmPreferences();

        // The service is bound on start and unbound in onStop, so getService() can be null outside
        // that window.
        connectService(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        // The service reloads the alarm list and reschedules the timed on and off after changes
        // made here.
        if (isChanged())
            BroadcastIntents.sendReloadAlarms(getActivity());

        // Unbinding comes after the broadcast and only unbinds if connectService had set the bound
        // flag.
        disconnectService(getActivity());
    }

    /**
     * Receives the uuid of the alarm that was clicked, chosen for editing or just created.
     */
    public interface OnAlarmSelectedListener {
        void onAlarmSelected(String uuid);
    }
}
