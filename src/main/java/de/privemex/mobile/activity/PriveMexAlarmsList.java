/*
 * Lists the alarms held by the shared AlarmRepository and lets the user edit, delete or test them
 * from a context menu. onCreate connects the list view to an AlarmListAdapter and hands the
 * repository's settings to an AlarmPreferences object. onResume refills the adapter from the
 * repository each time the screen returns, so alarms added or changed in PriveMexAlarmSettings
 * appear. onPause writes the settings back.
 */
package de.privemex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.privemex.mobile.Alarm;
import de.privemex.mobile.AlarmRepository;
import de.privemex.mobile.PriveMexTelegram;
import de.privemex.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class PriveMexAlarmsList extends PriveMexListActivity {
	public static final String tag = PriveMexAlarmsList.class.getSimpleName();

	AlarmRepository repository;
	AlarmPreferences preferences = null;
	AlarmListAdapter adapter = null;

	Alarm[] alarms = null;
	Alarm selectedAlarm = null;

	private void reloadAlarms() {
		// Change notifications are off while clearing and re-adding, so the list redraws once at
		// the explicit notifyDataSetChanged rather than after every add.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		for (Alarm a : repository.getAlarms()) {
			adapter.add(a);

		}

		adapter.setNotifyOnChange(true);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Creates a new alarm named "unbenannt" and opens its settings.
	 */
	static void addAlarm(PriveMexAlarmsList list) {
		// The alarm is stored in the repository before the settings screen opens, because that
		// screen looks it up by the key passed in the "alarm" extra.
		Alarm alarm = list.repository.createAlarm();
		alarm.setName("unbenannt");
		Intent intent = new Intent(list.getBaseContext(), PriveMexAlarmSettings.class);
		intent.putExtra("alarm", alarm.getKey());
		list.startActivity(intent);
	}

	final void openAlarmSettings(Alarm alarm) {
		Intent intent = new Intent(getBaseContext(), PriveMexAlarmSettings.class);
		intent.putExtra("alarm", alarm.getKey());
		startActivity(intent);

	}

	/**
	 * Handles the context menu actions: edit, delete or test the selected alarm.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.edit:
			// Each row view carries an AlarmViewHolder as its tag, so the alarm is read from it
			// rather than looked up by position.
			openAlarmSettings(((AlarmViewHolder) info.targetView.getTag()).alarm);
			break;
		case R.id.delete:
			Alarm a = ((AlarmViewHolder) info.targetView.getTag()).alarm;
			repository.deleteAlarm(a);
			reloadAlarms();
			break;
		case R.id.test:
			Alarm test = ((AlarmViewHolder) info.targetView.getTag()).alarm;

			// A telegram stamped with the current time and fixed sample values lets the alarm be
			// triggered as if a real message had arrived.
			PriveMexTelegram testTelegram = new PriveMexTelegram(new Date()
					.getTime(), "0000000", 3, 0, 'a', '0', 0, "Testalarm");
			testTelegram.setTexts(
					"Testalarm Ort",
					"Testalarm Kurzbeschreibung",
					"Testalarm Beschreibung");
			test.trigger(testTelegram);
			break;
		}
		// Returns true for any item id, including ones not handled above.
		return true;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		repository = AlarmRepository.getInstance(this);
		alarms = repository.getAlarms();
		setContentView(R.layout.bosmonalarmsettingslist);
		ArrayList<Alarm> alLevels = new ArrayList<Alarm>();
		Collections.addAll(alLevels, alarms);
		adapter = new AlarmListAdapter(this, this);
		preferences = new AlarmPreferences(this);

		// The preferences share the repository's settings object, which onPause saves back.
		preferences.settings = repository.getSettings();

		ListView alarmsList = getListView();
		alarmsList.setAdapter(adapter);
		alarmsList.setSmoothScrollbarEnabled(true);
		registerForContextMenu(alarmsList);
		alarmsList.setOnItemClickListener(new AlarmItemClickListener(this));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == getListView().getId()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Only rows from index 4 up to, but not including, the last row get the menu; with 8
			// rows, positions 4 to 6 qualify.
			if ((info.position >= 4) && info.position < adapter.getCount() - 1) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.privemex_alarms_context_menu, menu);
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back reports RESULT_OK to the caller before the default handling closes the
			// activity.
			this.setResult(RESULT_OK);

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		repository.saveSettings(preferences.settings);
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadAlarms();
	}

}
