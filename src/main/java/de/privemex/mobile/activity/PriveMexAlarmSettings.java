package de.privemex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;

import de.privemex.mobile.fragments.AlarmSettingsFragment;
import de.privemex.mobile.fragments.AlarmSettingsListener;
import de.privemex.mobile.Alarm;
import de.privemex.mobile.AppState;

public class PriveMexAlarmSettings extends PriveMexActionBarActivity implements AlarmSettingsListener {
    private Alarm alarm;

    @Override
    public void onFilterListRequested( String action) {
        Intent intent = new Intent( getBaseContext(), PriveMexFilterList.class );
        // Passes the alarm's filter list by name; PriveMexFilterList looks it up again in AppState.
        intent.putExtra( "filterlist", alarm.getFilterList().getName() );
        startActivity( intent );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Bundle extras = getIntent().getExtras();
        // Expects the "alarm" extra; if the intent has no extras, getString fails with a null
        // pointer.
        alarm = AppState.getInstance( this ).getAlarm( extras.getString( "alarm" ) );

        AlarmSettingsFragment settingsFragment = new AlarmSettingsFragment();
        settingsFragment.setArguments( extras );
        getSupportFragmentManager().beginTransaction().add( android.R.id.content, settingsFragment ).commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        setupUi();
    }

    private void setupUi() {
    }
}
