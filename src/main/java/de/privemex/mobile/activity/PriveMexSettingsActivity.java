/*
 * Shows a settings menu fragment and opens one sub-screen for the chosen entry. Each sub-screen is
 * started for a result keyed by its position. When a sub-screen finishes with RESULT_OK, its bit
 * is set in resultFlags. On leaving by the back key or the toolbar up arrow, the combined bits
 * become this activity's result code, so the caller can tell which areas were confirmed.
 */
package de.privemex.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import de.privemex.mobile.AppSettings;
import de.privemex.mobile.R;
import de.privemex.mobile.fragments.OnItemSelectedListener;
import de.privemex.mobile.fragments.SettingsFragment;

public class PriveMexSettingsActivity extends PriveMexToolBarActivity implements
		OnItemSelectedListener {
	/**
	 * Bit flags for resultFlags are distinct but not in menu order: STATISTICS is 8 and ABOUT is
	 * 16. For example, confirming global and access gives 1 | 4 = 5.
	 */
	public static int FLAG_GLOBAL = 1;
	public static int FLAG_CHANNEL = 1 << 1;
	public static int FLAG_ACCESS = 1 << 2;
	public static int FLAG_ABOUT = 1 << 4;
	public static int FLAG_STATISTICS = 1 << 3;
	public static int FLAG_LOG = 1 << 5;

	/**
	 * Collects bits from every sub-screen during this visit and stays 0 if none returned
	 * RESULT_OK, which equals RESULT_CANCELED for the caller.
	 */
	private int resultFlags = 0;

	private SettingsFragment settingsFragment;

	private AppSettings settings;

	private void setupSettings() {

	}

	@Override
	public void onItemSelected(int position) {
		// Request codes equal positions 0 to 4, so onActivityResult can map each reply back to its
		// flag. The channel screen also gets the current channel's id as the extra "channel". The
		// log screen is started without a result and sets no flag.
		switch (position) {
		case 0:
			startActivityForResult(new Intent(this.getBaseContext(),
					PriveMexGlobalSettingsActivity.class), 0);
			break;
		case 1:
			Intent chansettings = new Intent(this.getBaseContext(),
					PriveMexChannelSettingsActivity.class);
			chansettings.putExtra("channel", settings.getCurrentChannel().getId());
			startActivityForResult(chansettings, 1);
			break;
		case 2:
			startActivityForResult(new Intent(this.getBaseContext(),
					PriveMexStatisticsActivity.class), 2);
			break;
		case 3:
			startActivityForResult(new Intent(this.getBaseContext(),
					PriveMexAccessSettingsActivity.class), 3);
			break;
		case 4:
			startActivityForResult(new Intent(this.getBaseContext(),
					PriveMexAboutActivity.class), 4);
			break;
		case 5:
			startActivity(new Intent(this.getBaseContext(),
					PriveMexLogActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resl, Intent data) {
		switch (requestCode) {
		case 0:

			if (resl == Activity.RESULT_OK)
				resultFlags |= FLAG_GLOBAL;
			break;
		case 1:

			if (resl == Activity.RESULT_OK)
				resultFlags |= FLAG_CHANNEL;
			break;
		case 2:

			if (resl == Activity.RESULT_OK)
				resultFlags |= FLAG_STATISTICS;
			break;
		case 3:

			if (resl == Activity.RESULT_OK)
				resultFlags |= FLAG_ACCESS;
			break;
		case 4:

			if (resl == Activity.RESULT_OK)
				resultFlags |= FLAG_ABOUT;
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.settings = AppSettings.getInstance(this);

		// Layout
		setContentView(R.layout.activity_toolbar_fragment);

		// Toolbar
		setupToolbar(R.id.toolbar_actionbar);

		// Einstellungen (Fragment)
		this.settingsFragment = new SettingsFragment();
		setFragment(R.id.fragment, this.settingsFragment);

		setupSettings();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The result must be set before super handles the key, because the back press finishes the
		// activity; the starting intent is returned as data.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(resultFlags, getIntent());
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		switch (id) {

		// The toolbar up arrow is handled like a back press, which skips onKeyDown: the
		// collected flags are set here as there.
		case android.R.id.home:
			setResult(resultFlags, getIntent());
			onBackPressed();
			return true;

		}

		return super.onOptionsItemSelected(item);
	}
	
	
}
