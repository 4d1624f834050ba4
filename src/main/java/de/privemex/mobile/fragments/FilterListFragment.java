/*
 * Preference screen that lists the filters of one filter list, one long-clickable row per filter.
 * refresh builds the rows from filterList and fills filtersByPreference, which maps each row back
 * to its filter. Taps, the context menu and the add item all find their filter through that map.
 * Opening a filter is left to the OnFilterSelectedListener the host sets, so with no listener set
 * a tap does nothing. Adding and removing change the list, mark it changed and then rebuild the
 * rows.
 */
package de.privemex.mobile.fragments;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.filter.TelegramFilter;
import app.filter.TelegramFilterList;
import app.settings.PreferenceBaseFragment;
import de.privemex.mobile.AppSettings;
import de.privemex.mobile.R;
import de.privemex.mobile.utils.LongClickPreference;

import java.util.HashMap;
import java.util.Map;

/**
 * The filters of one filter list (argument "filterlist", the list's key): one row per filter,
 * a tap or "edit" opens it, "delete" removes it, the add menu item appends a new FMS filter.
 */
public class FilterListFragment extends PreferenceBaseFragment {

    /**
     * Maps each row to its filter, looked up by the row object itself. Every refresh clears and
     * refills it, so it only holds the rows now on screen.
     */
    private final Map filtersByPreference = new HashMap();
    private TelegramFilterList filterList;
    private AppSettings settings;
    /**
     * The row whose long press built the last context menu; onContextItemSelected acts on that
     * row's filter.
     */
    private Preference selectedPreference;
    private OnFilterSelectedListener onFilterSelectedListener;

    public interface OnFilterSelectedListener {
        void onFilterSelected(TelegramFilter filter);
    }

    /**
     * One listener is shared by all rows; it finds the tapped row's filter through the map.
     */
    private final Preference.OnPreferenceClickListener filterClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            openFilter((TelegramFilter) filtersByPreference.get(preference));
            return true;
        }
    };

    /**
     * Stores the pressed row before the menu is inflated, because onContextItemSelected is given
     * only the menu item and not the row.
     */
    private final LongClickPreference.LongClickListener filterLongClickListener = new LongClickPreference.LongClickListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, LongClickPreference source) {
            selectedPreference = source;
            getActivity().getMenuInflater().inflate(R.menu.privemex_filters_context_menu, menu);
        }
    };

    public void setOnFilterSelectedListener(OnFilterSelectedListener listener) {
        onFilterSelectedListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        settings = AppSettings.getInstance(getContext());
        // The "filterlist" argument is the key handed to findFilterByUuid.
        filterList = settings.findFilterByUuid(getArguments().getString("filterlist"));
        // The screen is built in code rather than from XML and starts empty; refresh fills it.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getContext()));
        refresh();
    }

    /**
     * Rebuilds the rows from the filter list.
     */
    public void refresh() {
        PreferenceScreen screen = getPreferenceScreen();
        // Old rows and their map entries are removed first, so a rebuilt screen has no stale rows
        // or mappings.
        screen.removeAll();
        filtersByPreference.clear();
        for (TelegramFilter filter : filterList.getFilters()) {
            LongClickPreference preference = new LongClickPreference(screen.getContext());
            preference.setTitle(filter.getTypeName());
            preference.setSummary(filter.toDisplayString());
            preference.setOnPreferenceClickListener(filterClickListener);
            preference.setLongClickListener(filterLongClickListener);
            screen.addPreference(preference);
            filtersByPreference.put(preference, filter);
        }
    }

    /**
     * Appends an FMS filter (the type can be changed in the editor) and opens it.
     */
    private void addFilter() {
        // The new filter is saved before the rows are rebuilt, so the row that refresh creates for
        // it is already in storage.
        TelegramFilter filter = filterList.addFilter(settings, 2);
        filterList.saveFilters(settings);
        markChanged();
        refresh();
        openFilter(filter);
    }

    private void removeFilter(TelegramFilter filter) {
        filterList.removeFilter(settings, filter);
        markChanged();
        refresh();
    }

    private void openFilter(TelegramFilter filter) {
        if (onFilterSelectedListener != null) {
            onFilterSelectedListener.onFilterSelected(filter);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.privemex_add_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add) {
            addFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The filter is looked up before the item is checked; for items other than edit and delete
        // it goes unused and the call falls through to the superclass.
        TelegramFilter filter = (TelegramFilter) filtersByPreference.get(selectedPreference);
        if (item.getItemId() == R.id.edit) {
            openFilter(filter);
            return true;
        }
        if (item.getItemId() == R.id.delete) {
            removeFilter(filter);
            return true;
        }
        return super.onContextItemSelected(item);
    }
}
