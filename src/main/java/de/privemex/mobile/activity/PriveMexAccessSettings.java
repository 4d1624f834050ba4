/*
 * Hosts an AccessSettingsFragment full screen. When the user goes back, it reports to the caller
 * whether anything was changed.
 */
package de.privemex.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import app.settings.AccessSettingsFragment;

public class PriveMexAccessSettings extends PriveMexToolBarActivity {

	AccessSettingsFragment accessFragment;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		if ( savedInstanceState == null ) {
			accessFragment = new AccessSettingsFragment();
			getSupportFragmentManager().beginTransaction().add( android.R.id.content, accessFragment ).commit();
		}
		else {
			// After recreation, this takes the fragment already restored into the content area, so
			// onKeyDown asks the live fragment about changes.
			accessFragment = (AccessSettingsFragment) getSupportFragmentManager().findFragmentById( android.R.id.content );
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		setupUi();
	}

	private void setupUi() {
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// A changed fragment gives RESULT_OK, and anything else gives RESULT_CANCELED.
		// PriveMexSettings turns an OK for its request 3 into FLAG_ACCESS.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			if ( accessFragment.isChanged() ) {
				setResult( Activity.RESULT_OK, getIntent() );
			}
			else {
				setResult( Activity.RESULT_CANCELED, getIntent() );
			}
		}
		return super.onKeyDown( keyCode, event );
	}

}
