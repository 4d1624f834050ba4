package de.privemex.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.privemex.mobile.ClearAllReceiver;
import de.privemex.mobile.R;
import de.privemex.mobile.fragments.AlarmPopupFragment;
import de.privemex.mobile.service.PriveMexService;

/**
 * Popup listing the alarm telegrams from the alarm player's popup queue; it can show over the lock
 * screen and picks up telegrams that arrive while it is visible (through its AlarmPopupFragment).
 */
public class PriveMexAlarmPopup extends AppCompatActivity {
    public static final String TAG = PriveMexAlarmPopup.class.getSimpleName();
    public static final String ACTION_CANCEL_FOREGROUND = "de.privemex.mobile.CANCEL_FOREGROUND";
    boolean serviceBound = false;
    PriveMexService service = null;
    private long lastShown = 0L;
    PowerManager.WakeLock wakeLock = null;
    AlarmPopupFragment popupFragment = null;
    private boolean cleanedUp = false;
    private boolean hasFocus = false;
    private boolean dismissed = false;

    /**
     * Closes the popup when the alarm player ends the alarm.
     */
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            finish();
        }
    };

    /**
     * Asks a showing popup to close.
     */
    public static void sendCancelForeground( Context context ) {
        LocalBroadcastManager.getInstance( context ).sendBroadcast( new Intent( ACTION_CANCEL_FOREGROUND ) );
    }

    /**
     * Setup UI elements according to current state
     */
    private void setupViews() {
    }

    /**
     * Centralized exit routine
     */
    private void cleanup() {
        if ( !cleanedUp ) {
            cleanedUp = true;

            Log.d( TAG, "--- cleanup() cleaning up" );

            // A popup closed by a choice in the fragment counts as dismissed.
            dismissed = popupFragment != null && popupFragment.isFinished();
            // The first argument is true unless the popup was dismissed.
            ClearAllReceiver.clear( !dismissed, true );

            PriveMexService service = PriveMexService.getInstance();
            if ( service != null ) {
                // Clears the shared popup queue, so the next popup starts empty.
                service.getAlarmPlayer().getPopupQueue().clear();
            }
        }
        else {
            Log.d( TAG, "--- cleanup() already cleaned up" );
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Lets the popup show above the lock screen and dismiss the keyguard.
        getWindow().addFlags(   WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        setContentView( R.layout.popup_window );

        if ( savedInstanceState == null ) {
            popupFragment = new AlarmPopupFragment();
            getSupportFragmentManager().beginTransaction().add( R.id.popup_fragment, popupFragment ).commit();
        }
        else {
            popupFragment = (AlarmPopupFragment) getSupportFragmentManager().findFragmentById( R.id.popup_fragment );
        }

        LocalBroadcastManager.getInstance( this ).registerReceiver( cancelReceiver, new IntentFilter( ACTION_CANCEL_FOREGROUND ) );

        /* and populate views */
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d( TAG, "--> onDestroy()" );
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( cancelReceiver );
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            cleanup();
        }
        return super.onKeyDown( keyCode, event );
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d( TAG, "--> onPause(), isFinishing(): " + isFinishing() );

        if ( isFinishing() )
            cleanup();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d( TAG, "--> onStart()" );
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
