/*
 * Base activity shared by the app's screens: it wires up the toolbar as action bar, swaps
 * fragments, keeps the saved state bundle non-empty, and lists which runtime permissions are still
 * missing.
 */
package de.privemex.mobile.activity;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.privemex.mobile.R;

public class PriveMexToolBarActivity extends AppCompatActivity {

    private Toolbar toolbar = null;

    /**
     * Replaces whatever fragment the container holds; the commit is carried out later, not
     * immediately.
     */
    protected void replaceFragment( int containerView, Fragment fragment ) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace( containerView, fragment );
        fragmentTransaction.commit();
    }

    /**
     * Call after setContentView, since the toolbar is looked up in the inflated layout.
     */
    protected void setupToolbar( int toolbarId ) {

        /* setup toolbar and show up button */
        toolbar = findViewById( toolbarId );

        setSupportActionBar( toolbar );

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation( 5f );
    }

    /**
     * Finds the default toolbar on first use and installs it as action bar when setupToolbar was
     * never called.
     */
    protected Toolbar getToolbar() {

        if ( toolbar == null ) {
            toolbar = findViewById( R.id.toolbar_actionbar );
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
        // Adds a fixed key and value only when nothing else was saved, so the bundle handed on is
        // never empty.
        if ( outState.isEmpty()) {
            outState.putString( "WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE" );
        }
        super.onSaveInstanceState( outState );
    }

    /**
     * Runtime permissions the screens check for.
     */
    public enum Permission {
        /**
         * Each constant wraps the matching Android manifest permission name.
         */
        ACCESS_COARSE_LOCATION( android.Manifest.permission.ACCESS_COARSE_LOCATION ),
        ACCESS_FINE_LOCATION( android.Manifest.permission.ACCESS_FINE_LOCATION ),
        READ_PHONE_STATE( android.Manifest.permission.READ_PHONE_STATE ),
        READ_PHONE_NUMBERS( android.Manifest.permission.READ_PHONE_NUMBERS );

        public final String permission;

        Permission( String permission ) {
            this.permission = permission;
        }
    }

    /**
     * Returns those of the given permissions that are not granted.
     */
    public static Permission[] filterMissingPermissions( android.content.Context context, Permission[] permissions ) {
        // Keeps the input order and any duplicates; an empty input gives an empty array.
        java.util.List<Permission> missing = new java.util.ArrayList<>();
        for ( Permission p : permissions ) {
            if ( androidx.core.content.ContextCompat.checkSelfPermission( context, p.permission ) != android.content.pm.PackageManager.PERMISSION_GRANTED ) {
                missing.add( p );
            }
        }
        return missing.toArray( new Permission[0] );
    }

}
