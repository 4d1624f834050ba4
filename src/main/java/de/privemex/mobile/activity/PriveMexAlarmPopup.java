package de.privemex.mobile.activity;

import android.app.Activity;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListView;

import de.privemex.mobile.PriveMexTelegram;
import de.privemex.mobile.ClearAllReceiver;
import de.privemex.mobile.R;
import de.privemex.mobile.ServiceEvent;
import de.privemex.mobile.ServiceBoundListener;
import de.privemex.mobile.TelegramNotifier;
import de.privemex.mobile.TelegramExtras;
import de.privemex.mobile.service.PriveMexService;
import de.privemex.mobile.telegram.TelegramCallback;
import de.privemex.mobile.telegram.TelegramConnection;

import java.text.SimpleDateFormat;

/**
 * Popup listing the alarm telegrams from the notifier's connection; it can show over the lock
 * screen and picks up telegrams that arrive while it is visible.
 */
public class PriveMexAlarmPopup extends Activity implements ServiceBoundListener, TelegramCallback {
    private static final PriveMexTelegram[] EMPTY_TELEGRAMS = new PriveMexTelegram[0];
    public static final String TAG = PriveMexAlarmPopup.class.getSimpleName();
    boolean serviceBound = false;
    ServiceConnection serviceConnection = new AlarmPopupConnection( this );
    PriveMexService service = null;
    private long lastShown = 0L;
    PowerManager.WakeLock wakeLock = null;
    ListView listView = null;
    AlarmPopupAdapter adapter = null;
    TelegramNotifier notifier;
    SimpleDateFormat dateFormat = new SimpleDateFormat( "dd.MM.yy HH:mm" );
    private boolean cleanedUp = false;
    private boolean hasFocus = false;
    TelegramConnection telegramSession;
    private boolean dismissed = false;

    /**
     * Build an AlarmPopupItem from a PriveMexTelegram
     *
     * @param telegram The telegram to build item form
     * @return The built item
     */
    final AlarmPopupItem buildPopupItem( PriveMexTelegram telegram ) {
        AlarmPopupItem item = new AlarmPopupItem( this );
        String callsign = telegram.getCallsign();

        item.channel = telegram.getChannel();
        item.time = dateFormat.format( telegram.getTimestamp() );

        String title = telegram.getTitle();
        if ( title != null
                && title.length() > 0 ) {
            item.title = title;
        }
        else {
            String location = telegram.getLocation();
            if ( location != null
                    && location.length() > 0 ) {
                item.title = callsign + " - " + location;
            }
            else {
                item.title = callsign;
            }
        }

        String subTitle = telegram.getSubtitle();
        if ( subTitle != null
                && subTitle.length() > 0 ) {
            item.subtitle = subTitle;
        }
        else
        // check for status
        if ( telegram.getType() == 2 ) {
            String status = telegram.getStatus();
            // For type 2 the status and location strings are read without null checks, unlike
            // title and subtitle above.
            if ( status.length() > 0 ) {
                item.subtitle = "Status " + status;
            }
            else {
                String location = telegram.getLocation();

                if ( location.length() > 0 ) {
                    item.subtitle = "Status " + location;
                }
                else {
                    item.subtitle = "Status " + telegram.getStatusCode();
                }
            }
        }

        /* add extra data if flagged */
        TelegramExtras extras = telegram.getExtras();
        // Extra data is copied only when the extras carry flag 1024.
        if ( extras != null
                && extras.hasFlag( 1024 ) ) {
            item.data = extras.getData();
        }

        return item;
    }

    /**
     * Setup UI elements according to current state
     */
    private void setupViews() {
    }

    /**
     * Centralized exit routine
     */
    private void cleanup2() {
        if ( !cleanedUp ) {
            cleanedUp = true;

            Log.d( TAG, "--- cleanup() cleaning up" );

            ClearAllReceiver.init( getApplicationContext() );
            // The first argument is true unless the popup was dismissed.
            ClearAllReceiver.clear( !dismissed, true );

            if ( telegramSession != null ) {
                // Clears the shared session's telegrams and then removes this activity as a
                // callback, so it gets no later results.
                telegramSession.clear();
            }

            if ( telegramSession != null ) {
                telegramSession.removeCallback( this );
            }

        }
        else {
            Log.d( TAG, "--- cleanup() already cleaned up" );
        }
    }

    protected void onServiceBound2() {
        Log.d( TAG, "--> onServiceBound() " );
        service.registerListener( (ServiceBoundListener) this );
    }

    /**
     * Insert a telegram into app
     *
     * @param telegram Telegram to insert
     */
    public void showTelegram( PriveMexTelegram telegram ) {
        // Callbacks may come in off the UI thread, so the adapter update is posted to the UI
        // thread.
        runOnUiThread( new AlarmPopupTelegramTask( this, telegram ) );
    }

    /**
     * ServiceEvent callback
     */
    @Override
    public void onTelegramEvent( ServiceEvent event ) {
    }

    public void onTelegramResult( TelegramConnection connection, int result, PriveMexTelegram telegram ) {
        // Only result 1 adds the telegram to the list; other results are ignored.
        if ( result == 1 ) {
            showTelegram( telegram );
        }
    }

    @Override
    public void onTelegramCallback( TelegramConnection connection, int result, Object extra ) {
        onTelegramResult( (TelegramConnection) connection, result, (PriveMexTelegram) extra );
    }

    /**
     * Insert multiple telegrams into app
     *
     * @param telegrams Telegrams to insert
     */
    public void showTelegrams( PriveMexTelegram[] telegrams ) {
        runOnUiThread( new AlarmPopupTelegramsTask( this, telegrams ) );
    }

    protected void onServiceUnbound() {
        service.unregisterListener( this );
    }

    private void initListView() {
        listView = (ListView) findViewById( R.id.listview );
        adapter = new AlarmPopupAdapter( this, this, R.layout.popup_window_item );
        listView.setAdapter( adapter );
        listView.setScrollBarStyle( 0 );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Lets the popup show above the lock screen and dismiss the keyguard.
        getWindow().addFlags(   WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        setContentView( R.layout.popup_window );

        initListView();

        notifier = TelegramNotifier.getInstance();

        /* and populate views */
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d( TAG, "--> onDestroy()" );
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            cleanup2();
        }
        return super.onKeyDown( keyCode, event );
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d( TAG, "--> onPause(), isFinishing(): " + isFinishing() );

        // Unregisters from the notifier while paused; onStart registers it again.
        notifier.setPopup( (PriveMexAlarmPopup) null );

        if ( isFinishing() )
            cleanup2();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d( TAG, "--> onStart()" );

        telegramSession = notifier.getConnection();
        if ( telegramSession != null ) {
            // Snapshot and callback registration happen under the session lock, so a telegram
            // arriving in between is neither lost nor shown twice.
            telegramSession.lock();
            try {
                // The empty array only supplies the element type; toArray allocates one of the
                // right size.
                PriveMexTelegram[] telegrams = (PriveMexTelegram[]) telegramSession.toArray( EMPTY_TELEGRAMS );

                showTelegrams( telegrams );

                telegramSession.addCallback( this );
            }
            finally {
                telegramSession.unlock();
            }
        }

        notifier.setPopup( this );
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d( TAG, "--> onStop()" );
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );
        Log.d( TAG, "--> onWindowFocusChanged(" + hasFocus + ")" );
        /*
         * remember that the window has had focus
         */
        if ( hasFocus )
            this.hasFocus = true;
    }
}
