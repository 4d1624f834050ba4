/*
 * Shows one telegram in a TelegramDetailsFragment built from the launching extras. It offers a
 * menu item for the server's web form when the service's state lists one. Picking that item swaps
 * the details for a WebFragment on the back stack. Back first lets the details fragment collapse
 * an expanded map before the screen closes.
 */
package de.privemex.mobile.activity;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import de.privemex.mobile.R;
import de.privemex.mobile.StateObservable;
import de.privemex.mobile.fragments.WebFragment;
import de.privemex.mobile.models.FormSettings;
import de.privemex.mobile.service.PriveMexService;
import app.settings.TelegramDetailsFragment;
import app.settings.TelegramInfoFragment;

/**
 * Shows the details of a telegram.
 */
public class PriveMexTelegramDetails extends PriveMexToolBarActivity {
    /**
     * The id of the single menu item added here. onOptionsItemSelected matches on it.
     */
    private static final int MENU_FORM = 1;
    TelegramDetailsFragment detailsFragment = null;
    /**
     * Refreshed each time the options menu is built, and read when its item is picked. If no form
     * was found, the item is absent and the field is null.
     */
    private FormSettings webForm = null;

    /**
     * The first web form (type 2) the server offers on the current channel, or null.
     */
    private FormSettings findWebForm() {
        // Each link, the service, its observable, the state and the forms list, may be null. Any
        // null one means no form.
        PriveMexService service = PriveMexService.getInstance();
        StateObservable forms = service == null ? null : service.getStateObservable();
        if ( forms != null && forms.getState() != null && forms.getState().getForms() != null ) {
            for ( FormSettings form : forms.getState().getForms() ) {
                // Forms are scanned in list order, and only type 2 qualifies. For example, with
                // types 1, 2, 2 the second form is returned.
                if ( form.getFormType() == 2 )
                    return form;
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // If collapseMapIfExpanded returns true, the back press was used up. Otherwise, or with no
        // fragment, the normal back handling closes the screen.
        if ( detailsFragment == null
                || !detailsFragment.collapseMapIfExpanded() )
            super.onBackPressed();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_telegram_details );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        Bundle extras = getIntent().getExtras();

        // A recreated screen, e.g. after a rotation, keeps the details fragment that the fragment
        // manager restored with its state (under the web form, if one is shown).
        if ( savedInstanceState != null ) {
            // The tag "details" matches the add below.
            detailsFragment = (TelegramDetailsFragment) getSupportFragmentManager().findFragmentByTag( "details" );
            return;
        }

        // The launching extras become the details fragment's arguments.
        detailsFragment = new TelegramDetailsFragment();
        detailsFragment.setArguments( extras );

        TelegramInfoFragment telegramInfoFragment = new TelegramInfoFragment();
        telegramInfoFragment.setArguments( extras );

        /* populate fragments */
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.add( R.id.details_fragment, detailsFragment, "details" );

        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Looked up again on every menu build, so the item follows the service's current forms.
        webForm = findWebForm();
        if ( webForm != null ) {
            menu.add( Menu.NONE, MENU_FORM, Menu.NONE, webForm.getDescription() )
                    .setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
        }
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // The null check keeps a stale item from opening a WebFragment without settings.
        if ( item.getItemId() == MENU_FORM && webForm != null ) {
            // The server's web form replaces the details; back returns to them.
            WebFragment webFragment = new WebFragment();
            webFragment.setFormSettings( webForm );
            getSupportFragmentManager().beginTransaction()
                    .replace( R.id.details_fragment, webFragment )
                    .addToBackStack( null )
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

}
