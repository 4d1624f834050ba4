package de.privemex.mobile.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import de.privemex.mobile.R;

/**
 * Base activity that uses a Toolbar as the support action bar.
 */
public class PriveMexToolBarActivity extends ActionBarActivity {

    private Toolbar toolbar = null;

    protected void replaceFragment( int containerView, Fragment fragment ) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace( containerView, fragment );
        fragmentTransaction.commit();
    }

    protected void setupToolbar( int toolbarId ) {

        /* setup toolbar and show up button */
        toolbar = (Toolbar) findViewById( toolbarId );

        setSupportActionBar( toolbar );

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation( 5f );
    }

    protected Toolbar getToolbar() {

        // Looks up the default toolbar id lazily if setupToolbar was not called. The result may
        // still be null.
        if ( toolbar == null ) {
            toolbar = (Toolbar) findViewById( R.id.toolbar_actionbar );
            if ( toolbar != null ) {
                setSupportActionBar( toolbar );
            }
        }

        return toolbar;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        // An empty outState gets a dummy entry so the saved Bundle is never empty when it is
        // passed on to the superclass.
        if ( outState.isEmpty()) {
            outState.putString( "WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE" );
        }
        super.onSaveInstanceState( outState );
    }

}
