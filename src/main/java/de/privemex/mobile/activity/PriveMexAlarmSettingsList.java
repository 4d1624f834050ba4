package de.privemex.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import de.privemex.mobile.fragments.AlarmSettingsListListener;
import de.privemex.mobile.fragments.AlarmSettingsListFragment;

/**
 * Lists alarms; picking one opens PriveMexAlarmSettings for that alarm name.
 */
public class PriveMexAlarmSettingsList extends PriveMexActionBarActivity implements AlarmSettingsListListener {
    public static final String TAG = PriveMexAlarmSettingsList.class.getSimpleName();
    private AlarmSettingsListFragment listFragment = null;

    private void ensureUi2() {
        Log.d( TAG, "--> ensureUi()" );
    }

    @Override
    public void onAlarmSelected( String alarm ) {
        Intent intent = new Intent( this, PriveMexAlarmSettings.class );
        intent.putExtra( "alarm", alarm );
        startActivity( intent );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        listFragment = new AlarmSettingsListFragment();
        getSupportFragmentManager().beginTransaction().add( android.R.id.content, listFragment ).commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        this.ensureUi2();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            // RESULT_OK on back only if the list fragment reports a change.
            if ( listFragment.isModified() ) {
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
        listFragment.refresh();
    }
}
