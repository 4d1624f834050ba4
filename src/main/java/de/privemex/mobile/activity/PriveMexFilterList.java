package de.privemex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.privemex.mobile.filter.Filter;
import de.privemex.mobile.filter.FilterList;
import de.privemex.mobile.fragments.FilterListFragment;
import de.privemex.mobile.fragments.FilterListListener;
import de.privemex.mobile.AppState;

/**
 * Filter activity (list of filter)
 */
public class PriveMexFilterList extends PriveMexActionBarActivity implements FilterListListener {
	private static final Filter[] EMPTY_FILTERS = new Filter[ 0 ];

	public static final String TAG = PriveMexFilterList.class.getSimpleName();

	private FilterListFragment filterListFragment;
	private FilterList filterList;

	/**
	 * Our global app state
	 */
	AppState config;

	private void ensureUi3() {
		Log.d( TAG, "--> ensureUi()" );
	}

	/**
	 * Opens the selected filter for editing
	 */
	@Override
	public void onFilterSelected( Filter filter ) {
		Intent intent = new Intent( getBaseContext(), PriveMexFilterItem.class );
		intent.putExtra( "filter", filter );
		startActivityForResult( intent, 1 );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

		// data is null if the child finished without setting a result, and resultF is then
		// dereferenced.
		Filter resultF = (Filter) data.getSerializableExtra( "filter" );

		Filter[] filters = filterList.getFilters();
		// Matches the filter by name and replaces the first match, then writes the array back.
		// With no match the list stays unchanged.
		for ( int i = 0; i < filterList.getCount(); i++ ) {
			if ( filters[ i ].getName().compareTo( resultF.getName() ) == 0 ) {
				filters[ i ] = resultF;
				filterList.setFilters( filters );
				break;
			}
		}

		// Refreshes in all cases so the list matches filterList.
		filterListFragment.refresh();
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		config = AppState.getInstance( this );

		Bundle extras = getIntent().getExtras();

		String filterListName = extras.getString( "filterlist" );
		filterList = config.getFilterList( filterListName );

		filterListFragment = new FilterListFragment();
		filterListFragment.setArguments( extras );
		getSupportFragmentManager().beginTransaction().add( android.R.id.content, filterListFragment ).commit();

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		this.ensureUi3();
	}

}
