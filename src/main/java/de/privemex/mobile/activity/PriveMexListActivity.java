package de.privemex.mobile.activity;

import android.app.ListActivity;
import android.os.Bundle;

import de.privemex.mobile.AppUtils;

/**
 * PriveMexListActivity. List Activity that applies the app theme and never saves an empty instance state bundle.
 */
@SuppressWarnings("unused")
public class PriveMexListActivity extends ListActivity {
    /**
     * Our OnCreate.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // Change the theme
        setTheme( AppUtils.getThemeId() );

        super.onCreate( savedInstanceState );
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        // Keeps the saved bundle from ever being empty by adding a placeholder entry, as the class
        // comment says.
        if ( outState.isEmpty() ) {
            outState.putString( "WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE" );
        }
        super.onSaveInstanceState( outState );
    }
}
