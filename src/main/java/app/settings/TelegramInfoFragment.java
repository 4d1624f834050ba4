/*
 * Builds a two-tab host in the child fragment manager, and both tabs show a MapFragment. The item
 * is read from the "telegram" argument. The "map" tab gets the location's coordinates under
 * "coordinates" when there is a location, while the "route" tab is added with no arguments.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import de.privemex.mobile.R;
import de.privemex.mobile.fragments.MapFragment;
import de.privemex.mobile.models.PriveMexLocation;
import de.privemex.mobile.models.PriveMexTelegram;

public class TelegramInfoFragment extends Fragment {

	private FragmentTabHost tabHost;
    private PriveMexTelegram telegram;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        // The arguments are dereferenced directly, so this fragment must be created with an
        // arguments bundle.
        telegram = bundle.getParcelable("telegram");

        View view = inflater.inflate(R.layout.fragment_extended_telegram_details,
                container, false);

        tabHost = view.findViewById(android.R.id.tabhost);

        // setup must come before any addTab, and the tabs' fragments are placed in
        // R.id.tabcontent.
        tabHost.setup(getActivity(), getChildFragmentManager(),
                R.id.tabcontent);

		// route tab
		TabHost.TabSpec spec = tabHost.newTabSpec("route");
		spec.setIndicator("", getResources().getDrawable(
                R.drawable.ic_action_directions));
		tabHost.addTab(spec, MapFragment.class, null);

		// With no location, the map tab still gets this bundle, just without coordinates.
		Bundle bundleMap = new Bundle();
        if (telegram != null) {
            PriveMexLocation loc = telegram.getLocation();
            if (loc != null) {
                bundleMap.putParcelable("coordinates", loc.getLatLng());
            }
        }

        // map tab
        spec = tabHost.newTabSpec("map");
        spec.setIndicator("", getResources().getDrawable(
                R.drawable.ic_action_map));
        tabHost.addTab(spec, MapFragment.class, bundleMap);

        return view;
    }

}
