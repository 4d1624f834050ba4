/*
 * Shows a telegram in a small popup. It takes the telegram from the "telegram" parcelable extra
 * and fills four text views with its time, callsign, a title and a subtitle.
 */
package de.privemex.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import de.privemex.mobile.PriveMexTelegram;
import de.privemex.mobile.R;

import java.text.SimpleDateFormat;

public class PriveMexTelegramPopup extends Activity {
    public static final String TAG = PriveMexTelegramPopup.class.getSimpleName();
    private TextView timeView;
    private TextView textView;
    private TextView titleView;
    private TextView subtitleView;
    private PriveMexTelegram telegram = null;

    /**
     * Binds the four views and, when a telegram is present, picks the text for each one. With no
     * telegram the views keep their layout text.
     */
    private void populateViews() {
        // A timestamp of 5 March 14:07 shows as "05.03. 14:07", with no year.
        SimpleDateFormat dateFormatter = new SimpleDateFormat( "dd.MM. HH:mm" );

        timeView = (TextView) findViewById( R.id.text1 );
        textView = (TextView) findViewById( R.id.text2 );
        titleView = (TextView) findViewById( R.id.text3 );
        subtitleView = (TextView) findViewById( R.id.text4 );

        if ( telegram != null ) {
            timeView.setText( dateFormatter.format( telegram.getTimestamp() ) );
            // For type 3 the callsign and sub address are joined with nothing between them. The
            // leading "" makes + mean string concatenation whatever their types.
            if ( telegram
                    .getType() == 3 ) {
                textView.setText( "" + telegram.getCallsign() + telegram.getSubAddress() );
            }
            else {
                textView.setText( telegram.getCallsign() );
            }

            String title = telegram.getTitle();
            // Title order: the telegram's own non-empty title, then "callsign - location" if
            // location is non-empty, otherwise the callsign alone.
            if ( title != null
                    && title.length() > 0 ) {
                titleView.setText( title );
            }
            else
            if ( telegram.getLocation() != null
                    && telegram.getLocation().length() > 0 ) {
                titleView.setText( telegram.getCallsign() + " - " + telegram.getLocation() );
            }
            else {
                titleView.setText( telegram.getCallsign() );
            }

            // A null subtitle leaves the view's layout text in place.
            if ( telegram.getSubtitle() != null )
                subtitleView.setText( telegram.getSubtitle() );
        }
    }

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.popup_telegram );

        Bundle extras = getIntent().getExtras();
        // Without extras the telegram stays null, and populateViews only binds the views.
        if ( extras != null ) {
            telegram = (PriveMexTelegram) extras.getParcelable( "telegram" );
        }

        populateViews();
    }
}
