/*
 * Keeps an ordered in-memory list of filters for one owner key and mirrors it in SharedPreferences
 * as a comma-separated list of filter keys under key.alarmUuids. The constructor rebuilds the list
 * by loading each listed filter. addFilter and removeFilter update both the list and the stored
 * key string immediately. setFilters changes only memory until saveFilters writes every filter and
 * the key string. findMatching returns the first filter in list order whose matches accepts the
 * telegram, or null.
 */
package app.filter;

import android.content.SharedPreferences;
import android.util.Log;

import de.privemex.mobile.AppSettings;
import de.privemex.mobile.models.PriveMexTelegram;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class TelegramFilterList implements Serializable {
	public static final String TAG = "b";
	private static final TelegramFilter[] EMPTY = new TelegramFilter[0];
	private ArrayList filterList;
	private final String key;

	private void loadFilters(AppSettings settings) {
		String uuidString = settings.getPreferences().getString(key + ".alarmUuids", null);

		// A missing or empty value gives an empty list; splitting an empty string would instead
		// yield one empty key.
		if ((uuidString == null) || (uuidString.length() == 0)) filterList = new ArrayList();
		else {
			String[] uuids = uuidString.split(",");
			filterList = new ArrayList(uuids.length);

			int length = uuids.length;

			for (int i = 0; i < length; ++i) {
				try {
					filterList.add(TelegramFilter.load(settings, uuids[i]));
				}
				catch (InvalidParameterException e) {
					Log.e(TAG, "Error loading filterList: " + e.getMessage());
				}
			}
		}
	}

	public TelegramFilter addFilter(AppSettings settings, int type) {
		SharedPreferences preferences = settings.getPreferences();
		String uuid = UUID.randomUUID().toString();
		// Each filter gets a fresh random UUID as its own preference prefix; createOfType persists
		// the type before the key is appended here.
		TelegramFilter telegramFilter = TelegramFilter.createOfType(type, settings, uuid);
		String uuids = preferences.getString(key + ".alarmUuids", "");

		if (uuids.length() > 0) uuids += "," + uuid;
		else uuids = uuid;

		SharedPreferences.Editor edit = settings.getPreferences().edit();
		edit.putString(key + ".alarmUuids", uuids);
		edit.commit();
		filterList.add(telegramFilter);
		return telegramFilter;
	}

	public void clearFilters(AppSettings settings) {
		for (Object f : filterList)
			((TelegramFilter) f).deletePreferences(settings);

		filterList.clear();
		SharedPreferences.Editor edit = settings.getPreferences().edit();
		edit.remove(key + ".alarmUuids");
		edit.commit();
	}

	public void removeFilter(AppSettings settings, TelegramFilter filter) {
		SharedPreferences prefs = settings.getPreferences();
		filterList.remove(filter);
		StringBuilder sb = new StringBuilder();

		for (Object f : filterList) {
			if (sb.length() > 0) sb.append(',');
			sb.append(((TelegramFilter) f).getKey());

		}

		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key + ".alarmUuids", sb.toString());
		edit.commit();
		filter.deletePreferences(settings);
	}

	public TelegramFilter[] getFilters() {
		// Passing an empty array makes toArray allocate a new one of the right size, so callers
		// get a copy they can alter without touching the list.
		return (TelegramFilter[]) filterList.toArray(EMPTY);
	}

	public TelegramFilter findMatching(PriveMexTelegram telegram) {
		for (Object f : filterList) {
			if (((TelegramFilter) f).matches(telegram)) {
				return (TelegramFilter) f;
			}
		}

		return null;
	}

	public String getKey() {
		return key;
	}

	public synchronized void saveFilters(AppSettings settings) {
		StringBuffer sb = new StringBuffer();

		for (Object f : filterList) {
			if (sb.length() > 0) {
				sb.append(",");
			}

			sb.append(((TelegramFilter) f).getKey());
			((TelegramFilter) f).saveSettings(settings);
		}

		SharedPreferences.Editor edit = settings.getPreferences().edit();
		edit.putString(key + ".alarmUuids", sb.toString());
		edit.commit();
	}

	public void setFilters(TelegramFilter[] filters) {
		filterList.clear();
		filterList.addAll(Arrays.asList(filters));
	}

	public int size() {
		return filterList.size();
	}

	public TelegramFilterList(AppSettings settings, String key) {
		this.key = key;
		loadFilters(settings);
	}
}
