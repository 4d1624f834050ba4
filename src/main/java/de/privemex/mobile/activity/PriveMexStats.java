/*
 * Hosts a StatsFragment full screen. When the user goes back, it reports to the caller whether the
 * fragment changed anything.
 */
package de.privemex.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import app.settings.StatsFragment;

public class PriveMexStats extends PriveMexToolBarActivity {

	/**
	 * Assigned in onCreate, new or restored. onKeyDown dereferences it.
	 */
	StatsFragment statsFragment = null;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// A recreated screen keeps the fragment that the fragment manager restored.
		if ( savedInstanceState == null ) {
			statsFragment = new StatsFragment();
			getSupportFragmentManager().beginTransaction().add( android.R.id.content, statsFragment ).commit();
		}
		else {
			statsFragment = (StatsFragment) getSupportFragmentManager().findFragmentById( android.R.id.content );
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		setupUi();
	}

	private void setupUi() {
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			// OK here becomes FLAG_STATS in PriveMexSettings (request 2). An unchanged fragment
			// gives RESULT_CANCELED.
			if ( statsFragment.isChanged() ) {
				setResult( Activity.RESULT_OK, getIntent() );
			}
			else {
				setResult( Activity.RESULT_CANCELED, getIntent() );
			}
		}
		return super.onKeyDown( keyCode, event );
	}

}
