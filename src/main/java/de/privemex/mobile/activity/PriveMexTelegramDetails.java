package de.privemex.mobile.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import de.privemex.mobile.R;
import de.privemex.mobile.fragments.TelegramDetailsFragment;
import de.privemex.mobile.fragments.TelegramInfoFragment;

/**
 * Shows the details of a telegram.
 */
public class PriveMexTelegramDetails extends PriveMexActionBarActivity {
    TelegramDetailsFragment detailsFragment = null;

    @Override
    public void onBackPressed() {
        // The fragment can consume back first; the activity closes only when the fragment is
        // missing or does not handle it.
        if ( detailsFragment == null
                || !detailsFragment.handleBackPressed() )
            super.onBackPressed();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_telegram_details );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        Bundle extras = getIntent().getExtras();

        detailsFragment = new TelegramDetailsFragment();
        detailsFragment.setArguments( extras );

        // The info fragment gets the same arguments, but only the details fragment is added to the
        // transaction.
        TelegramInfoFragment telegramInfoFragment = new TelegramInfoFragment();
        telegramInfoFragment.setArguments( extras );

        /* populate fragments */
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.add( R.id.details_fragment, detailsFragment );

        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        return super.onCreateOptionsMenu( menu );
    }

}
