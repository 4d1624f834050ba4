/*
 * Hosts a ServerManageFragment that gets the launching intent's extras, including the "channel"
 * name from PriveMexSettings. Further screens it asks for replace it with a back-stack entry. When
 * the user goes back, it reports whether anything changed.
 */
package de.privemex.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import app.settings.ServerManageFragment;

public class PriveMexChannelSettings extends PriveMexToolBarActivity implements ServerManageFragment.ServerRegisterDialogListener {

	ServerManageFragment channelFragment;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		Bundle extras = getIntent().getExtras();

		// A recreated screen keeps the fragment that the fragment manager restored (under the
		// server settings, if they are shown).
		if ( savedInstanceState == null ) {
			channelFragment = new ServerManageFragment();
			channelFragment.setArguments( extras );

			// The tag "channel" is what the restore branch looks up. A lookup by container id
			// could return whichever fragment showFragment put on top.
			getSupportFragmentManager().beginTransaction().add( android.R.id.content, channelFragment, "channel" ).commit();
		}
		else {
			channelFragment = (ServerManageFragment) getSupportFragmentManager().findFragmentByTag( "channel" );
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		setupUi();
	}

	private void setupUi() {
	}

	@Override
	public void showFragment( Fragment fragment ) {
		// Adding to the back stack means back pops the shown fragment and brings the channel
		// fragment back.
		getSupportFragmentManager().beginTransaction().replace( android.R.id.content, fragment ).addToBackStack( null ).commit();
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			// OK here becomes FLAG_CHANNEL in PriveMexSettings (request 1).
			if ( channelFragment.isChanged() ) {
				setResult( Activity.RESULT_OK, getIntent() );
			}
			else {
				setResult( Activity.RESULT_CANCELED, getIntent() );
			}
		}
		return super.onKeyDown( keyCode, event );
	}
}
