/*
 * Runs the telegram list screen: it starts and binds the background service, listens to its
 * events, and shows the connection state as the toolbar title plus a mode spinner. The binding
 * callback stores the service reference and attachService registers this activity as listener;
 * detachService removes it again on disconnect or unbind. A navigation drawer built in
 * onPostCreate maps item positions to a reconnect action and to screens opened for result, and the
 * channel settings result clears the stored telegrams and reconnects. Title, toast and spinner
 * changes made from callbacks go through runOnUiThread. The EULA check in onCreate decides whether
 * the service is started and bound at all.
 */
package de.privemex.mobile.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.privemex.mobile.AppSettings;
import de.privemex.mobile.EulaDialogs;
import de.privemex.mobile.PriveMexChannel;
import de.privemex.mobile.TelegramEvent;
import de.privemex.mobile.R;
import de.privemex.mobile.TelegramListener;
import de.privemex.mobile.fragments.TelegramsFragment;
import de.privemex.mobile.service.PriveMexService;
import de.privemex.widget.ScrimInsetsScrollView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Main activity showing the list of received telegrams.
 */
public class PriveMexTelegramsActivity
    extends PriveMexToolBarActivity
    implements EulaDialogs.EulaCallback, TelegramListener {

    // --- CONSTANTS ----------------------------------------------------------------------------------------------------

    public static final String TAG = PriveMexTelegramsActivity.class.getSimpleName();


    /**
     * Indexed by drawer position 0 to 6; must stay parallel to navIcons and to the position cases
     * in onNavDrawerItemSelected, whose request codes come back in onActivityResult.
     */
    private static final int[] navTitles = {
        R.string.navdrawer_item_reconnect      ,
        R.string.navdrawer_item_statistics     ,
        R.string.navdrawer_item_alarms         ,
        R.string.navdrawer_item_global_settings,
        R.string.navdrawer_item_channel_settings,
        R.string.navdrawer_item_security       ,
        R.string.navdrawer_item_about
    };

    /**
     * Parallel to navTitles; a position outside this range yields icon 0, which createDrawerItem
     * hides.
     */
    private static final int[] navIcons = {
        R.drawable.ic_action_refresh      ,
        R.drawable.ic_action_view_as_list ,
        R.drawable.ic_action_alarms       ,
        R.drawable.ic_action_settings     ,
        R.drawable.ic_action_chat         ,
        R.drawable.ic_action_accounts     ,
        R.drawable.ic_action_about
    };


    /**
     * Receives the bindService callbacks and keeps the service field, which every helper below
     * checks for null before use.
     */
    private class PriveMexServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected( ComponentName componentName, IBinder iBinder ) {

            /* cast the IBinder and get the PriveMexService instance */
            PriveMexService.LocalBinder binder = (PriveMexService.LocalBinder) iBinder;

            // Must be set before attachService, which does its listener and mode work only for a
            // non-null service.
            service = binder.getService();

            attachService();
        }

        @Override
        public void onServiceDisconnected( ComponentName componentName ) {

            /* clean up the service reference */
            detachService();

            // Cleared only after detachService, which still needs the reference to remove the
            // listener.
            service = null;
        }
    };

    /**
     * Carries one title text to the UI thread; created by postSubtitle.
     */
    private class SubtitleUpdater implements Runnable {

        private final String text;

        public SubtitleUpdater( String text ) {

            this.text = text;
        }

        @Override
        public void run() {

            // Goes through setSubtitle so the text is also stored for onDrawerClosed to restore.
            setSubtitle( text );
        }
    };

    /**
     * Carries one toast to the UI thread; created by showToast.
     */
    private class ToastMessage implements Runnable {

        private final String message;
        private final int duration;

        public ToastMessage( String message, int duration ) {

            this.message  = message;
            this.duration = duration;
        }

        @Override
        public void run() {

            Toast.makeText( getApplicationContext(), message, duration ).show();
        }
    }

    // --- MEMBERS --------------------------------------------------------------------------------------------------------

    protected        PriveMexService service               = null;
    /**
     * Set as soon as binding is requested, not when the connection arrives; it lets
     * unbindFromService unbind at most once per bind.
     */
    protected        boolean       bound                 = false;

    private          AppSettings          settings        = null;
    private          Context              context         = this;

    private          ServiceConnection    serviceConnection   = new PriveMexServiceConnection();

    /**
     * True between onResume and onPause; onTelegram shows toasts only while it is set.
     */
    private          boolean              resumed             = false;

    PriveMexChannel.ChannelType currentMode = PriveMexChannel.ChannelType.MOBILEEVENT;

    private          TelegramsFragment    telegramsFragment   = null;
    private          DrawerLayout         drawerLayout        = null;
    private          ScrimInsetsScrollView navDrawer          = null;
    private          ActionBarDrawerToggle drawerToggle       = null;
    private          boolean               started            = false;
    private          ModeSpinnerAdapter    spinnerAdapter     = null;
    private          Spinner               modeSpinner        = null;

    /**
     * Title text shown while the drawer is closed (the connection status); title is shown while it
     * is open. Both start as the activity title in onCreate.
     */
    private          CharSequence         subtitle            = null;
    private          CharSequence         title               = null;

    /**
     * Drawer entries in display order; -2 marks a separator, any other value indexes navTitles and
     * navIcons.
     */
    private          ArrayList<Integer>   menuPositions       = new ArrayList<Integer>();
    /**
     * One view per entry of menuPositions, separators included, in the same order.
     */
    private          View [ ]             menuViews           = null;

    // --- METHODS --------------------------------------------------------------------------------------------------------

    private void bindToService( ) {
        // BIND_AUTO_CREATE creates the service if needed; ensureServiceStarted keeps it alive
        // after unbinding.
        bindService( new Intent( getApplicationContext(), PriveMexService.class ), serviceConnection, Context.BIND_AUTO_CREATE );
        bound = true;
    }

    private void unbindFromService( ) {
        if ( bound ) {
            unbindService( serviceConnection );
            bound = false;

            // Called here because onServiceDisconnected is not delivered for an explicit unbind,
            // so the listener would otherwise stay registered.
            detachService();
        }
    }

    /**
     * Starts the service so it outlives this binding. BIND_AUTO_CREATE alone would stop it once
     * the last client unbinds. A running instance may only be bound (the list binds it too), so
     * the start is sent anyway; the service ignores a repeated one.
     */
    private void ensureServiceStarted( ) {

        PriveMexService.start( getApplicationContext() );
    }

    /**
     * Hooks this activity to a connected service: registers it as listener, syncs the title to the
     * current transport status and restores the saved show mode.
     */
    protected void attachService() {

        if ( service != null ) {
            service.addListener( this );
            // Feeds the current status through the same handler as events, so the title is right
            // without waiting for the next event.
            onConnectionStateChanged( service.getTransport().getStatusCode() );
            // The spinner listener drops its first selection callback, so an initial selection
            // does not write the setting back.
            selectMode( settings.getShowMode() );
        }

        // Runs even when the service is null, so the warning step below still happens. The
        // telegram list is loaded by the fragment itself.
        warnIfNoChannel();
    }

    protected void detachService() {

        if ( service != null ) {
            service.removeListener( this );
        }

        // Blanks the title text once the service is gone.
        postSubtitle( "" );
    }

    private void onSetupFinished() {
    }

    /**
     * Warns only when the transport status is 3, which onConnectionStateChanged labels as not
     * connected, and the service reports no active channel.
     */
    private void warnIfNoChannel() {

        /* if service is disconnected and has no channel settings, warn user about it */
        if ( service != null && service.getTransport().getStatusCode() == 3 ) {

            if ( !service.hasActiveChannel() )
                Toast.makeText( getApplicationContext(), "Konnte nicht mit Server verbinden. (Noch) keine gültigen Kanaleinstellungen hinterlegt.", Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Does nothing while no service is bound; the same holds for the other service helpers below.
     */
    private void connectService() {

        if ( service != null )
            service.connect();
    }

    private void disconnectService() {
        if ( service != null )
            service.getConnection().disconnect();
    }

    private void shutdownService() {
        if ( service != null )
            PriveMexService.stop( getApplicationContext() );
    }

    /**
     * Persists the telegram store and connection stats; an IOException from flush is swallowed so
     * the stats are still saved.
     */
    private void releaseTelegrams() {
        if ( service != null ) {
            try { service.getTelegramStore().flush(); } catch ( IOException ex ) {}
            service.getConnectionStats().save();
        }
    }

    /**
     * Empties the telegram store and sets the stored telegram timestamp to 0; callers also clear
     * the fragment's list.
     */
    private void resetTelegrams() {
        if ( service != null ) {
            service.getTelegramStore().clear();
            service.getConnectionStats().setTelegramTimestamp( 0 );
        }
    }

    /*
     * Populate the navigation drawer with the menu options.
     */
    private void setupDrawerItems() {

        /* general menu options */
        menuPositions.add( 0 );           // RECONNECT menu option
        menuPositions.add( 1 );           // STATISTICS menu option
        // Separator; -2 becomes a separator view in createDrawerItem and has no click handler.
        menuPositions.add( -2 );          // separator

        /* settings menu options */
        menuPositions.add( 2 );           // ALARMS menu option
        menuPositions.add( 3 );           // SETTINGS menu option
        menuPositions.add( 4 );           // CHANNELS menu option
        menuPositions.add( 5 );           // SECURITY menu option
        menuPositions.add( -2 );          // separator

        /* general menu options */
        menuPositions.add( 6 );           // ABOUT menu option

        // Runs from onPostCreate and appends to menuPositions, so the list holds these nine
        // entries for a fresh activity instance.
        populateDrawer( menuPositions );
    }

    /*
     * Adds the drawer options as childviews to the ViewGroup in the layout.
     */
    private void populateDrawer( ArrayList<Integer> positions ) {

        // If the layout has no such container, nothing is built and menuViews stays null.
        ViewGroup container = findViewById( R.id.ld_items_list );

        if ( container != null ) {
            // Sized to every entry, so menuViews[i] belongs to positions.get(i).
            menuViews    = new View[ positions.size() ];
            int position = 0;

            for ( int index : positions ) {
                menuViews[ position ] = createDrawerItem( index, container );
                container.addView( menuViews[ position ] );
                position++;
            }
        }
    }

    private void setupDrawerToggle() {

        // Links the drawer to the toolbar's home button; the overrides swap the toolbar text
        // between title and subtitle as the drawer opens and closes.
        drawerToggle = new ActionBarDrawerToggle( this, drawerLayout, getToolbar(),
                R.string.open, /* "open drawer" description for accessibility */
                R.string.close  /* "close drawer" description for accessibility */)
        {


            @Override
            public void onDrawerClosed( View drawerView ) {
                // Restores the connection status text once the drawer is closed.
                getSupportActionBar().setTitle( subtitle );
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened( View drawerView ) {
                getSupportActionBar().setTitle( title );
                supportInvalidateOptionsMenu();
            }
        };



        drawerLayout.setDrawerShadow( R.drawable.drawer_shadow, GravityCompat.START );
        // Registers the toggle so the open and close callbacks above run.
        drawerLayout.setDrawerListener( drawerToggle );
    }

    /*
     * Creates the view of a drawer option; -2 and -3 are separators.
     */
    private View createDrawerItem( final int position, ViewGroup container ) {

        int layoutToInflate = 0;

        // Same test as isSeparator; both -2 and -3 inflate the separator layout.
        if ( position == -2 || position == -3 ) {
            layoutToInflate = R.layout.navdrawer_separator;
        } else {
            layoutToInflate = R.layout.navdrawer_item;
        }

        // Not attached here; populateDrawer adds the view to the container itself.
        View view = getLayoutInflater().inflate( layoutToInflate, container, false );

        if ( isSeparator( position ) ) {
            // not interactive
            setAccessibilityIgnore( view );
            return view;
        }

        ImageView iconView = view.findViewById( R.id.icon );
        TextView titleView = view.findViewById( R.id.title );

        // Positions outside the arrays give 0; for icons that hides the image view.
        int iconRes = position >= 0 && position < navIcons.length ? navIcons[ position ] : 0;
        int titleRes = position >= 0 && position < navTitles.length ? navTitles[ position ] : 0;

        // set icon and text
        iconView.setVisibility( iconRes > 0 ? View.VISIBLE : View.GONE );
        if ( iconRes > 0 ) {
            iconView.setImageResource( iconRes );
        }
        titleView.setText( getString( titleRes ) );

        // The final position is captured, so each item reports its own index to
        // onNavigationClicked.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                onNavigationClicked( position );
            }
        });

        return view;
    }

    /*
     * Drawer handler.
     * Handle selection after displaying the drawer some time ;-)
     */
    private void onNavigationClicked( final int position ) {

        // defer the navigation open operation
        new Handler( ).postDelayed( new Runnable( ) {

            @Override
            public void run() {
                // Runs 250 ms after the click on the Handler's looper, while closeDrawer below
                // starts closing the drawer right away.
                onNavDrawerItemSelected( position );
            }

        }, 250 );

        // close navigation drawers
        drawerLayout.closeDrawer( GravityCompat.START );
    }

    /*
     * Drawer handler.
     */
    private void onNavDrawerItemSelected( int position ) {

        // The position doubles as request code, so onActivityResult sees 2 for alarms and 4 for
        // channel settings; other results are ignored there.
        switch ( position ) {
            case 0:

                // Expects at least one configured channel; for a first channel other than
                // MOBILEEVENT the stored telegrams and the list are cleared before reconnecting,
                // for MOBILEEVENT they are kept.
                if ( settings.getChannels()[ 0 ].getType() != PriveMexChannel.ChannelType.MOBILEEVENT ) {

                    resetTelegrams();
                    telegramsFragment.clearItems();
                }

                // Handing the channel over again makes the connection loop close the open socket
                // and connect once; a disconnect first would wake it with no channel.
                connectService();

                // Connecting is asynchronous; this check reads the status as it stands right after
                // the request.
                warnIfNoChannel();
                break;

            case 2:   startActivityForResult( new Intent( getBaseContext(), PriveMexAlarmSettingsList.class      ), position ); break;
            case 1:   startActivityForResult( new Intent( getBaseContext(), PriveMexStats.class ), position ); break;
            case 3:   startActivityForResult( new Intent( getBaseContext(), PriveMexGlobalSettings.class       ), position ); break;
            case 5:   startActivityForResult( new Intent( getBaseContext(), PriveMexAccessSettings.class       ), position ); break;
            case 6:   startActivityForResult( new Intent( getBaseContext(), PriveMexAbout.class               ), position ); break;

            case 4:
                Intent intent = new Intent( getBaseContext(), PriveMexChannelSettings.class );
                // The channel settings screen gets the first channel's uuid under the key
                // "channel".
                intent.putExtra( "channel", settings.getFirstChannel().getUuid() );
                startActivityForResult( intent, position ); break;
        }
    }

    /*
     * Drawer handler.
     */
    private boolean isSeparator( int position ) {
        return position == -2 || position == -3;
    }

    protected boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen( GravityCompat.START );
    }

    protected void closeDrawer() {
        if ( drawerLayout != null )
            drawerLayout.closeDrawer( GravityCompat.START );
    }

    /**
     * Fed both transport status codes and event kinds; values without a case, such as 100 or 110,
     * leave the title unchanged.
     */
    private void onConnectionStateChanged( int state ) {

        switch ( state ) {
            case 1:         postSubtitle( "verbinde"        );              break;
            case 3:         postSubtitle( "nicht verbunden" );              break;
            case 2:
                postSubtitle( "verbunden" );

                if ( service != null ) {
                    // Re-reads the live transport status instead of trusting the argument, since
                    // event kind 2 also arrives here; the spinner shows only if the status is 2
                    // too.
                    if ( service.getTransport().getStatusCode() == 2 )
                        showSpinnerAsync();
                    else
                        hideSpinnerAsync();
                }
                break;
            case 10:        postSubtitle( "überprüfe Lizenz"        );      break;
            case 11:        postSubtitle( "rufe Seriennummer ab"    );      break;
        }
    }

    private void postSubtitle( String text ) {
        this.runOnUiThread( new SubtitleUpdater( text ) );
    }

    private void showToast( String message, int duration ) {
        this.runOnUiThread( new ToastMessage( message, duration ) );
    }

    /**
     * Sets the action bar title itself, not its subtitle, and stores the text for onDrawerClosed.
     */
    private void setSubtitle( String subtitle ) {

        this.subtitle = subtitle;

        getSupportActionBar().setTitle( this.subtitle );
    }

    /**
     * Show modes 1 to 3 map to spinner positions 0 to 2. Other modes leave the selection
     * unchanged. This method must be the inverse of onModeSelected.
     */
    private void selectMode( int mode ) {

        // Example: show mode 2 selects position 1, and onModeSelected turns position 1 back into
        // mode 2.
        switch( mode ) {

            case 1 : modeSpinner.setSelection( 0 ); break;
            case 2 : modeSpinner.setSelection( 1 ); break;
            case 3 : modeSpinner.setSelection( 2 ); break;
        }
    }

    /**
     * Maps spinner positions 0 to 2 to show modes 1 to 3; any other position saves the settings
     * unchanged.
     */
    private void onModeSelected( int position ) {

        switch( position ) {

            case 0 : settings.setShowMode( 1 );      break;
            case 1 : settings.setShowMode( 2 );      break;
            case 2 : settings.setShowMode( 3 );      break;
        }
        settings.saveSettings();
        // The rows read the show mode when they are bound.
        RecyclerView list = findViewById( R.id.recycler_view );
        // Rebinds all rows so each picks up the new show mode.
        if ( list != null && list.getAdapter() != null )
            list.getAdapter().notifyDataSetChanged();
    }

    private void setupSpinner() {

        Toolbar toolbar = getToolbar();

        // Inflated with the toolbar only for layout params; it is added to the toolbar further
        // down.
        modeSpinner     = (Spinner) LayoutInflater.from( this ).inflate( R.layout.actionbar_spinner, toolbar, false );
        spinnerAdapter  = new ModeSpinnerAdapter( this );

        modeSpinner.setAdapter( spinnerAdapter );
        modeSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener( ) {

            // Per-listener flag: the first selection callback is dropped, so building the spinner
            // does not overwrite the saved mode.
            private boolean initialized = false;

            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {

                if ( !initialized ) {
                    initialized = true;
                    return;
                }

                onModeSelected( position );
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent ) {

            }
        } );

        getToolbar().addView( modeSpinner );

        // Stays hidden until onConnectionStateChanged sees a live transport status of 2.
        modeSpinner.setVisibility( View.GONE );
    }

    private void showSpinner() {
        modeSpinner.setVisibility( View.VISIBLE );
    }

    private void hideSpinner() {
        modeSpinner.setVisibility( View.GONE );
    }

    /**
     * Takes a non-interactive view, here a drawer separator, out of clicks, focus and
     * accessibility.
     */
    @SuppressLint("NewApi")
    public static void setAccessibilityIgnore( View view ) {

        view.setClickable( false );
        view.setFocusable( false );
        view.setContentDescription( "" );

        // only available from API 16 on:
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
            view.setImportantForAccessibility( View.IMPORTANT_FOR_ACCESSIBILITY_NO );
    }

    /**
     * Posts showSpinner to the UI thread; hideSpinnerAsync below does the same for hiding.
     */
    private void showSpinnerAsync() {
        runOnUiThread( new Runnable( ) {

            @Override
            public void run() {
                showSpinner();
            }
        } );
    }

    private void hideSpinnerAsync() {
        runOnUiThread( new Runnable( ) {

            @Override
            public void run() {
                hideSpinner();
            }
        } );
    }

    // --- CALLBACKS ---------------------------------------------------------------------------------------------------

    @Override
    public void onTelegram( TelegramEvent event ) {

        // Every event kind passes through the status handler first, so kinds 1, 2, 3, 10 and 11
        // also update the title.
        onConnectionStateChanged( event.getKind() );

        switch ( event.getKind() ) {
            // Code 100 carries a telegram payload; the fragment adds it to the list.
            // Toasts only appear while the activity is resumed, so no toast pops up over other
            // screens.
            case 110:                       if ( event.getMessage() != null && resumed ) showToast( "Lizenzüberprüfung: " + event.getMessage(), Toast.LENGTH_SHORT ); break;
            // Kind 3 has already set the title above; with a message and a resumed screen it also
            // shows the failure text.
            case 3:                         if ( event.getMessage() != null && resumed ) showToast( "Verbindung fehlgeschlagen: " + event.getMessage(), Toast.LENGTH_SHORT );   break;
            default :                                                       break;
        }
    }

    /** The EULA was declined: the app does not run without it. */
    @Override
    public void onDeclined() {
        // Closing the activity here leads to onDestroy, which stops the service while the EULA is
        // still unaccepted.
        finish();
    }

    /** The EULA was accepted: the first-run setup is done. */
    @Override
    public void onAccepted() {

        // Same start-then-bind order as the accepted branch of onCreate.
        ensureServiceStarted();
        bindToService();
    }

    // --- OVERRIDES  --------------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        // Request codes are the drawer positions passed to startActivityForResult in
        // onNavDrawerItemSelected.
        switch ( requestCode ) {

            case 2 :

                if ( resultCode == Activity.RESULT_OK ) {
                    connectService();
                    onSetupFinished();
                }
                break;

            /* return from channel settings */
            case 4 :

                if ( resultCode == Activity.RESULT_OK ) {

                    // Order on a changed channel: disconnect, clear the store and the list,
                    // reconnect, then check whether the new channel can connect.
                    disconnectService();
                    resetTelegrams();
                    telegramsFragment.clearItems();

                    if ( settings.getChannels()[ 0 ].getType() == PriveMexChannel.ChannelType.MOBILEEVENT ) {
                    }
                    connectService();

                    warnIfNoChannel();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {

        if ( isDrawerOpen() )
            closeDrawer();
        else
            super.onBackPressed( );
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {

        super.onConfigurationChanged( newConfig );

        /* pass any configuration change to the drawer toggles */
        drawerToggle.onConfigurationChanged( newConfig );

    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        // Loaded first because the EULA check and every later helper read it.
        settings = AppSettings.getInstance( this );

        setContentView( R.layout.activity_telegrams );

        drawerLayout = findViewById( R.id.drawer_layout );
        navDrawer    = findViewById( R.id.left_drawer );

        drawerLayout.setStatusBarBackgroundColor( getResources().getColor( R.color.green_theme_primary_dark ) );

        FragmentManager fm = getSupportFragmentManager();

        // The telegram fragment comes from the layout; onNavDrawerItemSelected and
        // onActivityResult clear its items.
        telegramsFragment = (TelegramsFragment) fm.findFragmentById( R.id.fragment );
        // Both the open-drawer and closed-drawer texts start as the activity title.
        title             = subtitle = getTitle();

        // The toolbar has to exist before setupSpinner and setupDrawerToggle, which both use it.
        this.setupToolbar( R.id.toolbar_actionbar );
        this.setupSpinner();

        setupDrawerToggle();

        /* call first setup if it is needed */
        if ( !settings.isEulaAccepted() )
            EulaDialogs.showEulaAcceptDialog( this, this );
        else {
            // The service is started and bound only after the EULA was accepted; otherwise
            // onAccepted does it.
            ensureServiceStarted();
            bindToService();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Only unbinds; a started service keeps running after this.
        unbindFromService();

        // With the EULA still unaccepted the service is stopped as well, if a reference is still
        // held.
        if ( !settings.isEulaAccepted() ) {
            shutdownService();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        // Lets the toggle handle the home button first, which opens or closes the drawer.
        if ( drawerToggle.onOptionsItemSelected( item ) )
            return true;

        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onPause() {

        resumed = false;

        // Telegrams and stats are flushed on every pause and also on every resume.
        releaseTelegrams();

        super.onPause();
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {

        // The drawer items are built here, once per activity instance, after the toggle state is
        // synced.
        super.onPostCreate( savedInstanceState );
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
        // setup drawerviews
        setupDrawerItems();
    }

    @Override
    protected void onResume() {

        // From here until onPause, onTelegram may show toasts.
        resumed = true;

        releaseTelegrams();

        super.onResume();
    }
}
