/*
 * Shows the about screen by putting an AboutFragment into the content area under a toolbar with an
 * Up arrow.
 */
package de.privemex.mobile.activity;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;

import app.settings.AboutFragment;

@SuppressWarnings("unused")
public class PriveMexAbout extends PriveMexToolBarActivity {
	public static final String TAG = PriveMexAbout.class.getSimpleName();

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		FragmentManager fm = getSupportFragmentManager();
		// The fragment is found by the tag "about" used in the replace below. This lets a
		// recreated screen reuse the restored fragment instead of building a second one.
		AboutFragment fragment = (AboutFragment) fm.findFragmentByTag( "about" );
		if ( fragment == null ) {
			fragment = new AboutFragment();
		}
		fm.beginTransaction().replace( android.R.id.content, fragment, "about" ).commit();

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		setupUi();
	}

	private void setupUi() {
	}

}
