/*
 * Edits one TelegramFilter that arrives as the "filter" argument, with a type list (FMS, POCSAG,
 * ZVEI) that decides which type-specific fields can be used. bindFilterItem turns the filter's
 * numeric type and fields into text and list values, and applyFilterType enables the fields for
 * the chosen type. Text and list edits only update the controls and the changed flag.
 * saveFilterItem, which the host must call, writes the control values back into the filter and
 * replaces the filter with a new object when the type changed. Empty text is stored as null.
 */
package app.settings;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.filter.FmsFilter;
import app.filter.PocsagFilter;
import app.filter.TelegramFilter;
import app.filter.ZveiFilterItem;
import de.privemex.mobile.AppSettings;
import de.privemex.mobile.R;
import de.privemex.mobile.activity.PriveMexFilterItem;

public class FilterSettingsFragment extends PreferenceBaseFragment {

    public static final String TAG = PriveMexFilterItem.class.getSimpleName();

    private ListPreference filterTypePreference;
    private CheckBoxPreference negatePreference;
    private EditTextPreference addressPreference;
    private EditTextPreference locationPreference;
    private EditTextPreference descriptionPreference;
    private EditTextPreference messagePreference;
    private EditTextPreference fmsStatusPreference;
    private ListPreference fmsDirectionPreference;
    private ListPreference pocsagFunctionPreference;
    private ListPreference zveiSirenePreference;

    /**
     * May be replaced by saveFilterItem when the type changes, so callers should read it through
     * getFilterItem after saving.
     */
    private TelegramFilter filterItem = null;

    private AppSettings settings = null;

    /**
     * Values left unset by the switch keep their defaults, "FMS" and "ignore", e.g. a type code
     * the switch does not handle opens as an FMS filter with every list on ignore.
     */
    private void bindFilterItem () {
        String type="FMS";
        String message = "";
        String direction = "ignore";
        String function = "ignore";
        String siren = "ignore";
        String status = "";

        switch (filterItem.getType()) {
            // Codes 1 and 5 are both shown as ZVEI. Siren enabled and on gives "yes", enabled and
            // off gives "no", disabled keeps "ignore".
            case 1:
            case 5:
                final ZveiFilterItem zveiFilterItem = (ZveiFilterItem) filterItem;
                if (zveiFilterItem.isSirenEnabled()) {
                    if (zveiFilterItem.isSirenOn()) {
                        siren = "yes";
                    } else {
                        siren = "no";
                    }
                }
                type = "ZVEI";
                break;
            case 3:
                final PocsagFilter pocsagFilter = (PocsagFilter)filterItem;
                message = pocsagFilter.getMessage();
                if (pocsagFilter.isFunctionEnabled()) {
                    String letter = pocsagFilter.getFunction();
                    // Only a to d are accepted, in either case; any other letter keeps "ignore".
                    if ( (letter.equalsIgnoreCase("a")) ||
                            (letter.equalsIgnoreCase("b")) ||
                            (letter.equalsIgnoreCase("c")) ||
                            (letter.equalsIgnoreCase("d")) ) {
                        function = letter;
                    }
                }
                type = "POCSAG";
                break;
            case 2:
                final FmsFilter fmsFilter = (FmsFilter) filterItem;
                status = fmsFilter.getStatus();
                message = fmsFilter.getMessage();
                if (fmsFilter.isDirectionEnabled()) {
                    // Direction 0 maps to "fromvehicle" and any other value to "tovehicle".
                    if (fmsFilter.getDirection() == 0) {
                        direction = "fromvehicle";
                    } else {
                        direction = "tovehicle";
                    }
                }
                type = "FMS";
                break;
        }

        // Every text field gets the whitespace warning listener through bindTextPreference.
        bindTextPreference(addressPreference, filterItem.getAddress());
        bindTextPreference(locationPreference, filterItem.getLocation());
        bindTextPreference(descriptionPreference, filterItem.getDescription());
        bindTextPreference(messagePreference, message);
        bindTextPreference(fmsStatusPreference, status);

        negatePreference.setChecked(filterItem.isNegated());

        bindList(zveiSirenePreference, siren);
        bindList(fmsDirectionPreference, direction);
        bindList(pocsagFunctionPreference, function);

        // Returning false tells the library not to store the value; applyFilterType stores it and
        // sets the summary to the matching entry label.
        filterTypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = newValue.toString();
                int index = filterTypePreference.findIndexOfValue(value);
                applyFilterType(newValue.toString(), filterTypePreference.getEntries()[index].toString());
                return false;
            }
        });

        // The initial type must be one of the list's values, since its index is used to look up
        // the summary label.
        applyFilterType(type, filterTypePreference.getEntries()[filterTypePreference.findIndexOfValue(type)].toString());
    }

    /**
     * For "POCSAG", message and function are enabled and status, direction and siren are disabled;
     * "FMS" enables message, status and direction instead. ZVEI enables the siren and returns
     * before the shared siren-disabling steps, and an unknown value returns without changing any
     * field.
     */
    private void applyFilterType(String value, String summary) {
        filterTypePreference.setSummary(summary);
        filterTypePreference.setValue(value);

        if (value.compareTo("FMS")==0) {
            messagePreference.setEnabled(true);
            pocsagFunctionPreference.setEnabled(false);
            fmsStatusPreference.setEnabled(true);
            fmsDirectionPreference.setEnabled(true);
        } else if (value.compareTo("POCSAG")==0) {
            messagePreference.setEnabled(true);
            pocsagFunctionPreference.setEnabled(true);
            fmsStatusPreference.setEnabled(false);
            fmsDirectionPreference.setEnabled(false);
        } else if (value.compareTo("ZVEI")==0) {
            messagePreference.setEnabled(false);
            pocsagFunctionPreference.setEnabled(false);
            fmsStatusPreference.setEnabled(false);
            fmsDirectionPreference.setEnabled(false);
            zveiSirenePreference.setEnabled(true);
            zveiSirenePreference.setSelectable(true);
            return;
        } else {
            return;
        }
        zveiSirenePreference.setEnabled(false);
        zveiSirenePreference.setSelectable(false);
        zveiSirenePreference.setShouldDisableView(true);
    }

    public TelegramFilter getFilterItem() {
        return filterItem;
    }

    /**
     * Maps the chosen list value to a type code (FMS 2, POCSAG 3, ZVEI 1); with any other value
     * nothing is saved.
     */
    public void saveFilterItem() {
        int type;

        if (filterTypePreference.getValue().compareTo("FMS")==0)
            type = 2;
        else if (filterTypePreference.getValue().compareTo("POCSAG")==0)
            type = 3;
        else if (filterTypePreference.getValue().compareTo("ZVEI")==0)
            type = 1;
        else
            return;

        // A filter loaded with code 5 is shown as ZVEI but saved with code 1, so it also goes
        // through this replacement.
        if (type!=filterItem.getType()) {
            // The key is kept so the new filter of the other type takes over the same key after
            // the old preferences are deleted.
            String key = filterItem.getKey();
            filterItem.deletePreferences(settings);
            filterItem = TelegramFilter.createOfType(type, settings, key);
        }

        String address = addressPreference.getText();
        // An empty field becomes null, e.g. "" is stored as null while " " is kept as it is.
        filterItem.setAddress((address==null) ? null : ((address.length()==0) ? null : address));
        String description = descriptionPreference.getText();
        filterItem.setDescription((description==null) ? null : ((description.length()==0) ? null : description));
        String location = locationPreference.getText();
        filterItem.setLocation((location==null) ? null : ((location.length()==0) ? null : location));

        filterItem.setNegated(negatePreference.isChecked());

        switch(type) {
            case 1:
                ZveiFilterItem item = (ZveiFilterItem)filterItem;
                // "ignore" turns the siren check off; "yes" checks for siren on, and any other
                // value checks for siren off.
                if (zveiSirenePreference.getValue().compareTo("ignore")==0) {
                    item.setSirenEnabled(false);
                } else {
                    item.setSirenEnabled(true);
                    if (zveiSirenePreference.getValue().compareTo("yes")==0) {
                        item.setSirenOn(true);
                    } else
                        item.setSirenOn(false);
                }
                break;
            case 3:
                PocsagFilter pocsagFilter = (PocsagFilter)filterItem;
                String text = messagePreference.getText();
                pocsagFilter.setMessage((text==null) ? null : ((text.length()==0) ? null : text));

                // "ignore" stores a null function; any other list value is stored as the function
                // letter.
                if (pocsagFunctionPreference.getValue().compareTo("ignore")==0)
                    pocsagFilter.setFunction(null);
                else
                    pocsagFilter.setFunction(pocsagFunctionPreference.getValue());

                break;
            case 2:
                FmsFilter fmsFilter = (FmsFilter)filterItem;
                String status = fmsStatusPreference.getText();
                fmsFilter.setStatus((status==null) ? null : ((status.length()==0) ? null : status));

                String message = messagePreference.getText();
                fmsFilter.setMessage((message==null) ? null : ((message.length()==0) ? null : message));

                // The reverse of the loading step: "fromvehicle" gives 0 and any other non-ignore
                // value gives 1.
                if (fmsDirectionPreference.getValue().compareTo("ignore")==0) {
                    fmsFilter.setDirectionEnabled(false);
                } else {
                    fmsFilter.setDirectionEnabled(true);
                    if (fmsDirectionPreference.getValue().compareTo("fromvehicle")==0) {
                        fmsFilter.setDirection(0);
                    } else {
                        fmsFilter.setDirection(1);
                    }
                }
                break;
        }

    }

    /**
     * Writes the text and summary itself and marks the screen changed, then warns when the text
     * starts or ends with a space.
     */
    protected class WhitespaceWarningListener implements Preference.OnPreferenceChangeListener {
        private EditTextPreference preference;

        public WhitespaceWarningListener(final EditTextPreference preference) {
            this.preference = preference;
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            String value = newValue.toString();
            this.preference.setSummary(value);
            this.preference.setText(value);
            markChanged();

            // Only the space character is checked, so e.g. " abc" gets the starts-with warning
            // while a leading tab gets none.
            boolean startsWithWhitespace = value.startsWith(" ");
            boolean endsWithWhitespace = value.endsWith(" ");
            String message = "";
            if (startsWithWhitespace && endsWithWhitespace) {
                message = "Achtung: Text beginnt und endet mit Leerzeichen !";
            } else if (startsWithWhitespace) {
                message = "Achtung: Text beginnt mit Leerzeichen !";
            } else if (endsWithWhitespace) {
                message = "Achtung: Text endet mit Leerzeichen !";
            } else
                return false;

            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            // Returns false with or without a warning, because setText has already stored the
            // value.
            return false;
        }
    }

    protected void bindTextPreference(EditTextPreference preference, String text) {
        preference.setText(text);
        preference.setSummary(text);
        preference.setOnPreferenceChangeListener(new WhitespaceWarningListener(preference));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_filter_settings, rootKey);

        filterTypePreference = findRequiredListPreference("filter_type");
        negatePreference = findRequiredCheckBoxPreference("filter_negate");
        addressPreference = findRequiredEditTextPreference("filter_address");
        locationPreference = findRequiredEditTextPreference("filter_location");
        descriptionPreference = findRequiredEditTextPreference("filter_description");
        messagePreference = findRequiredEditTextPreference("filter_message");
        fmsStatusPreference = findRequiredEditTextPreference("filter_fmsstatus");
        fmsDirectionPreference = findRequiredListPreference("filter_fmsdirection");
        pocsagFunctionPreference = findRequiredListPreference("filter_pocsagfunction");
        zveiSirenePreference = findRequiredListPreference("filter_zveisirene");

        // The filter must have been put into the arguments as a Serializable under "filter"; a
        // null value is only logged before binding goes on.
        filterItem = (TelegramFilter) getArguments().getSerializable("filter");
        settings = AppSettings.getInstance(getActivity());

        if(filterItem == null) {
            Log.e(TAG, "--- onCreate(): item is empty");
        }

        bindFilterItem();
    }

}
