/*
 * Edits one telegram filter in a FilterSettingsFragment built from the launching extras. It saves
 * the filter and returns it in the "filter" extra whenever the user leaves by Up or back.
 */
package de.privemex.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import app.filter.TelegramFilter;
import app.settings.FilterSettingsFragment;

public class PriveMexFilterItem extends PriveMexToolBarActivity {
	public static final String TAG = PriveMexFilterItem.class.getSimpleName();

	private FilterSettingsFragment filterFragment = null;
	private TelegramFilter currentFilter = null;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		Bundle extras = getIntent().getExtras();

		// A recreated screen keeps the fragment that the fragment manager restored.
		if ( savedInstanceState == null ) {
			filterFragment = new FilterSettingsFragment();
			// The extras hold the "filter" put there by PriveMexFilterList, which the fragment
			// gets as its arguments.
			filterFragment.setArguments( extras );
			getSupportFragmentManager().beginTransaction().add( android.R.id.content, filterFragment ).commit();
		}
		else {
			filterFragment = (FilterSettingsFragment) getSupportFragmentManager().findFragmentById( android.R.id.content );
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		setupUi();
	}

	private void setupUi() {
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled;
		switch ( item.getItemId() ) {
		case android.R.id.home:
			// The fragment saves first, so getFilterItem returns the edited filter.
			filterFragment.saveFilterItem();
			// The result goes back in the "filter" extra, which PriveMexFilterList.onActivityResult
			// reads.
			setResult( Activity.RESULT_OK, getIntent().putExtra( "filter", filterFragment.getFilterItem() ) );
			finish();
			// After finish() the superclass still sees the item and decides the handled value.
			handled = super.onOptionsItemSelected( item );
			break;

		default:
			handled = super.onOptionsItemSelected( item );
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			// Back saves the same way as Up, but leaves closing to the superclass instead of
			// calling finish(). putExtra overwrites the launch intent's "filter" with the edited
			// one.
			filterFragment.saveFilterItem();
			setResult( Activity.RESULT_OK, getIntent().putExtra( "filter", filterFragment.getFilterItem() ) );
		}
		return super.onKeyDown( keyCode, event );
	}

}
