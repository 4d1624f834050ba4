package de.privemex.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import de.privemex.mobile.R;
import de.privemex.mobile.fragments.SettingsListener;
import de.privemex.mobile.AppState;

/**
 * Settings menu that opens one sub-screen per setting index and records which ones came back with
 * RESULT_OK as bits in resultFlags. On leaving, by back or Up, it returns those bits as its own
 * result code. AppState must be loaded in onCreate before a selection can read the channel name.
 */
public class PriveMexSettings extends PriveMexActionBarActivity implements SettingsListener {
    /**
     * Bit flags ORed into resultFlags, one bit each.
     */
    public static int FLAG_GLOBAL   = 0x01;
    /**
     * The bits are distinct powers of two: 1, 2, 4, 8, 0x10 and 0x20. ORing any mix of them loses
     * nothing.
     */
    public static int FLAG_CHANNEL  = 0x02;
    public static int FLAG_ABOUT    = 0x10;
    public static int FLAG_ACCESS   = 0x04;
    public static int FLAG_RESERVED = 0x20;
    public static int FLAG_STATS    = 0x08;
    /**
     * Loaded in onCreate; it supplies the channel name for setting 1.
     */
    private AppState config;

    /**
     * Starts at 0 and only grows by OR while the screen lives. With no changed sub-screen it stays
     * 0, which equals Activity.RESULT_CANCELED.
     */
    private int resultFlags = 0;

    private void setupUi() {

    }

    @Override
    public void onSettingSelected( int setting ) {
        // Index to screen: 0 global, 1 channel, 2 stats, 3 access, 4 about, 5 log. Indexes 0 to 4
        // use themselves as request code, which onActivityResult maps back to a flag. Any other
        // index does nothing.
        switch ( setting ) {
        case 0: {
            Intent intent = new Intent( getBaseContext(), PriveMexGlobalSettings.class );
            startActivityForResult( intent, 0 );
            break;
        }
        case 1: {
            Intent intent = new Intent( getBaseContext(), PriveMexChannelSettings.class );
            intent.putExtra( "channel", config.getChannelSettings().getName() );
            startActivityForResult( intent, 1 );
            break;
        }
        case 2: {
            Intent intent = new Intent( getBaseContext(), PriveMexStats.class );
            startActivityForResult( intent, 2 );
            break;
        }
        case 3: {
            Intent intent = new Intent( getBaseContext(), PriveMexAccessSettings.class );
            startActivityForResult( intent, 3 );
            break;
        }
        case 4: {
            Intent intent = new Intent( getBaseContext(), PriveMexAbout.class );
            startActivityForResult( intent, 4 );
            break;
        }
        case 5: {
            // The log screen is started without a result, so it never sets a flag.
            Intent intent = new Intent( getBaseContext(), PriveMexLogActivity.class );
            startActivity( intent );
            break;
        }
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Each request code matches the index that started it. For example, OK from global (0) and
        // access (3) gives 0x01 | 0x04 = 5. Cancelled results and unknown codes leave the flags as
        // they are.
        switch ( requestCode ) {
        case 0: {
            if ( resultCode == Activity.RESULT_OK ) {
                resultFlags |= FLAG_GLOBAL;
            }
            break;
        }
        case 1: {
            if ( resultCode == Activity.RESULT_OK ) {
                resultFlags |= FLAG_CHANNEL;
            }
            break;
        }
        case 2:
            if ( resultCode == Activity.RESULT_OK ) {
                resultFlags |= FLAG_STATS;
            }
            break;
        case 3:
            if ( resultCode == Activity.RESULT_OK ) {
                resultFlags |= FLAG_ACCESS;
            }
            break;
        case 4:
            if ( resultCode == Activity.RESULT_OK ) {
                resultFlags |= FLAG_ABOUT;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        config = AppState.getInstance( this );

        setContentView( R.layout.activity_settings );

        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        setupUi();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            // The result code carries the flag bits, not RESULT_OK. The caller must test bits, for
            // example 5 & FLAG_ACCESS != 0.
            setResult( resultFlags, getIntent() );
        }
        return super.onKeyDown( keyCode, event );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean b;
        switch ( item.getItemId() ) {
        case android.R.id.home:
            // Up goes through onBackPressed, the same exit path as the hardware back key, which
            // skips onKeyDown: the flags are set here as there.
            setResult( resultFlags, getIntent() );
            onBackPressed();
            b = true;
            break;

        default:
            b = super.onOptionsItemSelected( item );
            break;
        }
        return b;
    }
}
