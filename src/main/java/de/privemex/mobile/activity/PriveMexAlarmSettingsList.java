/*
 * Lists the alarms in an AlarmSettingsListFragment and opens PriveMexAlarmSettings for the one
 * picked. The toolbar's add item creates an alarm through the fragment. When the user goes back,
 * it reports to the caller whether the list changed.
 */
package de.privemex.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import app.settings.AlarmSettingsListFragment;
import de.privemex.mobile.R;

/**
 * Lists alarms; picking one opens PriveMexAlarmSettings for that alarm name.
 */
public class PriveMexAlarmSettingsList extends PriveMexToolBarActivity implements AlarmSettingsListFragment.OnAlarmSelectedListener {
    public static final String TAG = PriveMexAlarmSettingsList.class.getSimpleName();
    /**
     * Set in onCreate, either freshly created or taken from the restored content area. onResume,
     * onKeyDown and the add menu item all rely on it being set.
     */
    private AlarmSettingsListFragment listFragment = null;

    private void ensureUi() {
        Log.d( TAG, "--> ensureUi()" );
    }

    @Override
    public void onAlarmSelected( String alarm ) {
        // The selected string is forwarded unchanged as the "alarm" extra. PriveMexAlarmSettings
        // uses that extra for its uuid lookup.
        Intent intent = new Intent( this, PriveMexAlarmSettings.class );
        intent.putExtra( "alarm", alarm );
        startActivity( intent );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // A recreated screen keeps the fragment that the fragment manager restored.
        if ( savedInstanceState == null ) {
            listFragment = new AlarmSettingsListFragment();
            getSupportFragmentManager().beginTransaction().add( android.R.id.content, listFragment ).commit();
        }
        else {
            listFragment = (AlarmSettingsListFragment) getSupportFragmentManager().findFragmentById( android.R.id.content );
        }
        // Registered after both branches, so a new fragment and a restored one both report
        // selections to this activity.
        listFragment.setOnAlarmSelectedListener( this );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        this.ensureUi();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            // A changed list gives RESULT_OK, and anything else gives RESULT_CANCELED.
            if ( listFragment.isChanged() ) {
                setResult( Activity.RESULT_OK, getIntent() );
            }
            else {
                setResult( Activity.RESULT_CANCELED, getIntent() );
            }
        }
        return super.onKeyDown( keyCode, event );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume so edits made in PriveMexAlarmSettings show when returning.
        listFragment.refreshAlarmPreferences();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflates the single add action. Returning true makes the menu show.
        getMenuInflater().inflate( R.menu.privemex_add_menu, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if ( item.getItemId() == R.id.add ) {
            // The fragment creates the new alarm. The item counts as handled, so it does not reach
            // the superclass.
            listFragment.addAlarm();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }
}
