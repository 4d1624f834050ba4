/*
 * A PreferenceActivity base that adds nothing to creation. It puts one placeholder string into any
 * saved-state bundle that would otherwise be empty.
 */
package de.privemex.mobile.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

@SuppressWarnings("unused")
public class PriveMexPreferencesActivity extends PreferenceActivity {
    protected boolean initialized = false;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        // Same placeholder entry as PriveMexListActivity: the saved state bundle is never left
        // empty.
        if ( outState.isEmpty() ) {
            outState.putString( "WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE" );
        }
        super.onSaveInstanceState( outState );
    }

}
