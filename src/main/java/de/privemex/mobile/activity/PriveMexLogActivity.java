/*
 * Screen that shows the in-memory text of Log2 under a toolbar with an up arrow; the text is read
 * again on every resume, so coming back to the screen shows newer entries.
 */
package de.privemex.mobile.activity;

import android.os.Bundle;
import android.widget.TextView;

import crashreport.Log2;
import de.privemex.mobile.R;

/**
 * Shows the in-memory log kept by Log2.
 */
public class PriveMexLogActivity extends PriveMexToolBarActivity {

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_log );

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
	}

	@Override
	protected void onResume() {
		super.onResume();
		( (TextView) findViewById( R.id.log_text ) ).setText( Log2.read() );
	}
}
