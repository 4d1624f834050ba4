package de.privemex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.filter.TelegramFilter;
import app.filter.TelegramFilterList;
import de.privemex.mobile.fragments.FilterListFragment;
import de.privemex.mobile.AppSettings;

/**
 * Filter activity (list of filter)
 */
public class PriveMexFilterList extends PriveMexToolBarActivity implements FilterListFragment.OnFilterSelectedListener {
	private static final TelegramFilter[] EMPTY_FILTERS = new TelegramFilter[ 0 ];

	public static final String TAG = PriveMexFilterList.class.getSimpleName();

	private FilterListFragment filterListFragment;
	private TelegramFilterList filterList;

	/**
	 * Our global app state
	 */
	AppSettings config;

	private void ensureUi() {
		Log.d( TAG, "--> ensureUi()" );
	}

	/**
	 * Opens the selected filter for editing
	 */
	@Override
	public void onFilterSelected( TelegramFilter filter ) {
		Intent intent = new Intent( getBaseContext(), PriveMexFilterItem.class );
		intent.putExtra( "filter", filter );
		startActivityForResult( intent, 1 );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

		// data is null if the child finished without setting a result, and resultFilter is then
		// dereferenced.
		TelegramFilter resultFilter = (TelegramFilter) data.getSerializableExtra( "filter" );

		TelegramFilter[] filters = filterList.getFilters();
		// Matches the filter by key and replaces the first match, then writes the array back and saves it.
		// With no match the list stays unchanged.
		for ( int i = 0; i < filterList.size(); i++ ) {
			if ( filters[ i ].getKey().compareTo( resultFilter.getKey() ) == 0 ) {
				filters[ i ] = resultFilter;
				filterList.setFilters( filters );
				filterList.saveFilters( config );
				break;
			}
		}

		// Refreshes in all cases so the list matches filterList.
		filterListFragment.refresh();
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		config = AppSettings.getInstance( this );

		Bundle extras = getIntent().getExtras();

		String filterListName = extras.getString( "filterlist" );
		filterList = config.findFilterByUuid( filterListName );

		// A recreated screen keeps the fragment that the fragment manager restored.
		if ( savedInstanceState == null ) {
			filterListFragment = new FilterListFragment();
			filterListFragment.setArguments( extras );
			getSupportFragmentManager().beginTransaction().add( android.R.id.content, filterListFragment ).commit();
		}
		else {
			filterListFragment = (FilterListFragment) getSupportFragmentManager().findFragmentById( android.R.id.content );
		}
		filterListFragment.setOnFilterSelectedListener( this );

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		this.ensureUi();
	}

}
