/*
 * Lists the five settings sections as plain text rows and hands row clicks to a
 * SettingsItemClickListener built with this fragment. The hosting activity must implement
 * OnItemSelectedListener, which is checked when the fragment attaches.
 */
package de.privemex.mobile.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.privemex.mobile.R;

public class SettingsFragment extends ListFragment {

	public static final String TAG = SettingsFragment.class.getSimpleName();

	private final String[] menuItems = { "Globale Einstellungen",
			"Kanaleinstellungen", "Statistiken", "Passwortschutz", "Über" };

	private android.app.Activity activity;

	OnItemSelectedListener listener;

	
	private void setupList() {
		// Liste holen
		final ListView lv = this.getListView();
		
		lv.setOnItemClickListener(new SettingsItemClickListener(this));
		
		lv.setAdapter(new ArrayAdapter(this.activity,
				android.R.layout.simple_list_item_1, menuItems));
		
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_settings, container, false);
	}
	
	@Override
	public void onAttach(android.app.Activity activity) {
		super.onAttach(activity);
		// Failing here with a ClassCastException exposes a host that cannot receive selections at
		// attach time rather than on the first click.
		if (!(activity instanceof OnItemSelectedListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implement " + TAG + ".OnItemSelectedListener");
		} else {
			this.listener = (OnItemSelectedListener) activity;
			this.activity = activity;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// The list is set up here rather than in onAttach, since getListView needs the view
		// inflated by onCreateView, and the activity kept in onAttach serves as the adapter's
		// context.
		setupList();

	}

}
