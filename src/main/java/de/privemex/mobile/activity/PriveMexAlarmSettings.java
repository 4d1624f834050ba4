/*
 * Edits one alarm in an AlarmSettingsFragment, using the "alarm" extra from the intent. When a
 * filter is picked, it opens PriveMexFilterList for that alarm's filter list.
 */
package de.privemex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;

import app.settings.AlarmSettingsFragment;
import de.privemex.mobile.AlarmSettings;
import de.privemex.mobile.AppSettings;

public class PriveMexAlarmSettings extends PriveMexToolBarActivity implements AlarmSettingsFragment.OnFilterSelectedListener {
    /**
     * Looked up once in onCreate from the "alarm" extra. It may be null if no alarm has that uuid.
     */
    private AlarmSettings alarm;

    @Override
    public void onFilterSelected( String alarmUuid ) {
        // The alarmUuid argument is not read; the filter list always comes from the alarm found in
        // onCreate.
        Intent intent = new Intent( getBaseContext(), PriveMexFilterList.class );
        // Passes the alarm's filter list by key; PriveMexFilterList looks it up again in AppSettings.
        intent.putExtra( "filterlist", alarm.getFilterList().getKey() );
        startActivity( intent );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras with an "alarm" key. The same extras also become the
        // fragment's arguments below.
        alarm = AppSettings.getInstance( this ).findAlarmByUuid( extras.getString( "alarm" ) );

        // A recreated screen keeps the fragment that the fragment manager restored.
        if ( savedInstanceState == null ) {
            AlarmSettingsFragment settingsFragment = new AlarmSettingsFragment();
            settingsFragment.setArguments( extras );
            getSupportFragmentManager().beginTransaction().add( android.R.id.content, settingsFragment ).commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        setupUi();
    }

    private void setupUi() {
    }
}
