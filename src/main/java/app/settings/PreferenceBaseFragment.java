/*
 * Subclasses load a preference resource, fetch its controls with the findRequired lookups, and
 * seed each with a bind helper that also attaches a listener: an editing listener when editing is
 * allowed, the shared locked listener otherwise. The editing listeners write the value and summary
 * into the control and set the changed flag, which hosts read through isChanged and reset through
 * clearChanged. connectService and disconnectService bind and unbind the service. The service
 * reference is filled in only by the connection callback, and subclasses hear about it through the
 * two hook methods.
 */
package app.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import de.privemex.mobile.service.PriveMexService;

import java.util.Set;

/**
 * Shared base for settings screens: required-preference lookups, bind helpers that write values
 * and summaries, a changed flag for the host, and a bound PriveMexService.
 */
public abstract class PreferenceBaseFragment extends PreferenceFragmentCompat {

    /**
     * Set by the change listeners and markChanged, cleared only by clearChanged.
     */
    private boolean changed = false;
    private ServiceConnection serviceConnection;
    /**
     * Created on first use and then shared by every locked control of this fragment.
     */
    private LockedChangeListener lockedListener = null;

    protected PriveMexService getService() {
        return service;
    }

    /**
     * Filled in asynchronously by the connection callback, so getService returns null until then.
     */
    private PriveMexService service = null;
    private boolean serviceBound = false;

    /**
     * Builds a comma-separated list of entry labels in the set's iteration order, e.g. values
     * {"a","b"} with labels "Alpha" and "Beta" give "Alpha, Beta"; an empty set returns orValue.
     */
    private static String joinSelectedValues(MultiSelectListPreference preference, String orValue, Set<String> values) {
        if(values.size() > 0) {
            String s = "";
            for (String value : values) {
                if(s.length() > 0)
                    s += ", ";
                int index = preference.findIndexOfValue(value);
                s += preference.getEntries()[index];
            }
            return s;
        }
        return orValue;
    }

    /**
     * Each required lookup throws NullPointerException with the key, so a key missing from the
     * resource fails during setup instead of later.
     */
    protected CheckBoxPreference findRequiredCheckBoxPreference(CharSequence key) {
        CheckBoxPreference preference = findPreference(key);
        if(preference == null)
            throw new NullPointerException("CheckBoxPreference with key "+key+" not found.");
        return preference;
    }

    protected EditTextPreference findRequiredEditTextPreference(CharSequence key) {
        EditTextPreference preference = findPreference(key);
        if(preference == null)
            throw new NullPointerException("EditTextPreference with key "+key+" not found.");
        return preference;
    }

    protected MultiSelectListPreference findRequiredMultiSelectPreference(CharSequence key) {
        MultiSelectListPreference preference = findPreference(key);
        if(preference == null)
            throw new NullPointerException("MultiSelectListPreference with key "+key+" not found.");
        return preference;
    }

    protected ListPreference findRequiredListPreference(CharSequence key) {
        ListPreference preference = findPreference(key);
        if(preference == null)
            throw new NullPointerException("ListPreference with key "+key+" not found.");
        return preference;
    }

    protected Preference findRequiredPreference(CharSequence key) {
        Preference preference = findPreference(key);
        if(preference == null)
            throw new NullPointerException("Preference with key "+key+" not found.");
        return preference;
    }

    /**
     * Hooks called from the connection callbacks; both do nothing here.
     */
    protected void onPriveMexServiceConnected() {}

    protected void onPriveMexServiceDisconnected() {}

    public boolean isChanged() {
        return changed;
    }

    protected LockedChangeListener getLockedListener() {
        if(lockedListener == null)
            lockedListener = new LockedChangeListener();
        return lockedListener;
    }

    public void clearChanged() {
        changed = false;
    }

    public void markChanged() {
        changed = true;
    }

    protected void bindCheckBox(CheckBoxPreference preference, Boolean checked) {
        preference.setChecked(checked);
        preference.setOnPreferenceChangeListener(new CheckBoxChangeListener(preference));
    }

    /**
     * A disabled checkbox gets the locked listener, so a change attempt shows the toast and is
     * refused.
     */
    protected void bindCheckBoxWithDependency(CheckBoxPreference preference, Boolean checked, Boolean enabled) {
        preference.setChecked(checked);
        preference.setEnabled(enabled);
        preference.setOnPreferenceChangeListener(enabled ? new CheckBoxChangeListener(preference) : getLockedListener());
    }

    /**
     * An enabled text field gets an editing listener; otherwise the locked listener refuses
     * changes.
     */
    protected void bindEditText(EditTextPreference preference, String text, Boolean enabled) {
        preference.setEnabled(enabled);
        preference.setText(text);
        preference.setSummary(text);
        preference.setOnPreferenceChangeListener(enabled ? new EditTextChangeListener(preference) : getLockedListener());
    }

    /** ListPreference runs String.format over the summary that code sets, so an entry's '%' is doubled. */
    private static String listSummary(CharSequence entry) {
        return entry == null ? null : entry.toString().replace("%", "%%");
    }

    /**
     * The value is set first so getEntry returns its label for the summary; a value not in the
     * list yields a null entry and thus a null summary.
     */
    protected void bindList(ListPreference preference, String value) {
        preference.setValue(value);
        preference.setSummary(listSummary(preference.getEntry()));
        preference.setOnPreferenceChangeListener(new ListChangeListener(preference));
    }

    protected void bindListWithDependency(ListPreference preference, String value, Boolean enabled) {
        preference.setEnabled(enabled);
        preference.setValue(value);
        preference.setSummary(listSummary(preference.getEntry()));
        preference.setOnPreferenceChangeListener(enabled ? new ListChangeListener(preference) : getLockedListener());
    }

    /**
     * The value string is the summary shown when no item is selected.
     */
    protected void bindMultiSelect(MultiSelectListPreference preference, String value, Set<String> values) {
        preference.setValues(values);
        preference.setSummary(joinSelectedValues(preference, value, values));
        preference.setOnPreferenceChangeListener(new MultiSelectChangeListener(preference, value));
    }

    protected void showLockedMessage() {
        Toast.makeText(getActivity(), "Einstellungen sind gesperrt", Toast.LENGTH_SHORT).show();
    }

    /**
     * Refuses every change by returning false after showing the toast.
     */
    protected class LockedChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            showLockedMessage();
            return false;
        }
    }

    /**
     * Sets the checkbox itself and returns false, so the library does not store the value a second
     * time.
     */
    protected class CheckBoxChangeListener implements Preference.OnPreferenceChangeListener {
        private CheckBoxPreference preference;
        public CheckBoxChangeListener(CheckBoxPreference preference) {
            this.preference = preference;
        }
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            this.preference.setChecked((Boolean)newValue);
            changed = true;
            return false;
        }
    }

    /**
     * Looks up the label by the new value's index for the summary, then sets the value itself and
     * returns false.
     */
    protected class ListChangeListener implements Preference.OnPreferenceChangeListener {
        private ListPreference preference;
        public ListChangeListener(ListPreference preference) {
            this.preference = preference;
        }
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String value = newValue.toString();
            int index = this.preference.findIndexOfValue(value);
            this.preference.setSummary(listSummary(this.preference.getEntries()[index]));
            this.preference.setValue(value);
            changed = true;
            return false;
        }
    }

    /**
     * The only listener that returns true: it updates the summary and leaves storing the new set
     * to the library.
     */
    protected class MultiSelectChangeListener implements Preference.OnPreferenceChangeListener {
        private MultiSelectListPreference preference;
        private String defaultValue;
        public MultiSelectChangeListener(MultiSelectListPreference preference, String defaultValue) {
            this.preference = preference;
            this.defaultValue = defaultValue;
        }
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Set<String> values = (Set<String>)newValue;
            String value = joinSelectedValues((MultiSelectListPreference)preference, defaultValue, values);
            this.preference.setSummary(value);
            changed = true;
            return true;
        }
    }

    /**
     * Stores the text and summary itself and returns false.
     */
    protected class EditTextChangeListener implements Preference.OnPreferenceChangeListener {
        private EditTextPreference preference;
        public EditTextChangeListener(EditTextPreference preference) {
            this.preference = preference;
        }
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String value = newValue.toString();
            this.preference.setSummary(value);
            this.preference.setText(value);
            changed = true;
            return false;
        }
    }

    /**
     * The connection object is created once and reused, so disconnectService unbinds the same
     * object that was bound. The bound flag is set right after the bindService call.
     */
    protected void connectService(Context context) {
        if (serviceConnection == null) {
            serviceConnection = new PriveMexServiceConnection();
        }
        Intent serviceIntent = new Intent(context, PriveMexService.class);
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * Calling it again, or without a prior connect, does nothing because of the bound flag.
     */
    protected void disconnectService(Context context) {
        if (serviceBound) {
            context.unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private class PriveMexServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Casting to LocalBinder requires the service to hand back its local binder, as
            // happens when it runs in the same process.
            PreferenceBaseFragment.this.service = ((PriveMexService.LocalBinder) service).getService();
            PreferenceBaseFragment.this.onPriveMexServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The hook runs before the reference is cleared, so subclasses can still reach the
            // service there.
            PreferenceBaseFragment.this.onPriveMexServiceDisconnected();
            service = null;
        }
    }

}
