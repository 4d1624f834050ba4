package de.privemex.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import de.privemex.mobile.fragments.ChannelSettingsFragment;

public class PriveMexChannelSettings extends PriveMexActionBarActivity {

	ChannelSettingsFragment channelFragment;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		Bundle extras = getIntent().getExtras();

		channelFragment = new ChannelSettingsFragment();
		channelFragment.setArguments( extras );

		getSupportFragmentManager().beginTransaction().add( android.R.id.content, channelFragment ).commit();

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		setupUi();
	}

	private void setupUi() {
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			// Back reports RESULT_OK only when the channel fragment reports a modification.
			if ( channelFragment.isModified() ) {
				setResult( Activity.RESULT_OK, getIntent() );
			}
			else {
				setResult( Activity.RESULT_CANCELED, getIntent() );
			}
		}
		return super.onKeyDown( keyCode, event );
	}
}
