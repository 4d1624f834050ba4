/*
 * Shows an incident location on a Google map held in a child SupportMapFragment, with a bar of
 * buttons for switching the map type, starting navigation and locating the user. The target comes
 * from the "coordinates" argument or from setLocation. It gets a marker and is centered at zoom 16
 * once onMapReady hands over the map; until then, calls only store their values, and mapReady or a
 * null check guards each map access. While the service is bound, the fragment listens to its
 * LocationTracker and pans to each reported position. The host's padding, plus the bar's height
 * once it is laid out, goes to the map through applyPadding.
 */
package de.privemex.mobile.fragments;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.privemex.mobile.LocationCallback;
import de.privemex.mobile.LocationTracker;
import de.privemex.mobile.R;
import de.privemex.mobile.models.PriveMexLocation;

/**
 * Acts as its own map-ready, location and layout listener, so each registration must be undone in
 * the matching teardown callback.
 */
public class MapFragment extends PriveMexServiceFragment implements LocationCallback, OnMapReadyCallback, ViewTreeObserver.OnGlobalLayoutListener {

    private GoogleMap googleMap;
    private SupportMapFragment mapFragment = null;
    /**
     * Incident position the camera centers on; null until set by the arguments or setLocation, and
     * kept when a new location has no coordinates.
     */
    private LatLng target;

    private LocationTracker locationTracker;

    /**
     * Static, so the type picked in the menu is shared by every instance and survives recreation
     * of the fragment.
     */
    private static int mapType = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * Set only by setupMap with a non-null map; guards the camera, padding and map-type code that
     * uses googleMap.
     */
    private boolean mapReady = false;

    private PriveMexLocation location;

    private View mapBar;
    private ImageView modeButton;
    private ImageView routeButton;
    private ImageView locationButton;

    private PopupMenu mapMenu;

    /**
     * Remembered so onMapReady can apply it to a map that did not exist when setMapBarVisible was
     * called.
     */
    private boolean mapBarVisible = false;

    /**
     * Host-supplied insets; the bottom one is widened by the bar's height while the bar is
     * visible.
     */
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;

    /**
     * Looks up the bar and its buttons through getView(), so it must run after the view exists; it
     * is called from onViewCreated.
     */
    private void setupMapBar() {
        View view = getView();
        mapBar = view.findViewById(R.id.mapBar);

        modeButton = view.findViewById(R.id.mapMode);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapMenu.show();
            }
        });
        routeButton = view.findViewById(R.id.mapRoute);
        routeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a location there is nothing to route to, so the tap is ignored.
                if (location == null) {
                    return;
                }
                LatLng latlng = location.getLatLng();
                // Passes the coordinates as a google.navigation query, e.g. 48.1 and 11.5 give
                // "google.navigation:q=48.1,11.5", to whichever app handles the view intent.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latlng.latitude + "," + latlng.longitude));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        locationButton = view.findViewById(R.id.mapLocation);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Lokalisiere aktuelle Position...", Toast.LENGTH_SHORT).show();
                // The tracker exists only while the service is bound; the position arrives later
                // through onLocation.
                if (locationTracker != null) {
                    locationTracker.requestUpdates();
                }
            }
        });

        // Anchored to the mode button; each item id equals its order, 0 for the normal map and 1
        // for satellite.
        mapMenu = new PopupMenu(getActivity(), modeButton);
        mapMenu.getMenu().add(0, 0, 0, "Karte").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // Returning false lets the menu's default handling continue after the type change.
                return false;
            }
        });
        mapMenu.getMenu().add(0, 1, 1, "Satellit").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                return false;
            }
        });
    }

    /**
     * Applies the stored map type, then the target camera and marker, and only then marks the map
     * ready; a null map leaves mapReady false and returns false.
     */
    private boolean setupMap(GoogleMap map) {
        if (map != null) {
            map.setMapType(mapType);
            if (target != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 16f));

                MarkerOptions options = new MarkerOptions();
                options.position(target);
                options.title("Einsatzort");
                map.addMarker(options);
            }
            mapReady = true;
            return true;
        }
        return false;
    }

    /**
     * Does nothing before the map is ready; earlier calls from setPadding or setMapBarVisible take
     * effect when onMapReady calls setMapBarVisible again. Example: bottom padding 24 with a
     * visible bar 120 pixels high gives 144.
     */
    private void applyPadding(GoogleMap map) {
        if (mapReady) {
            // Keep the map content clear of the map bar while it is shown
            map.setPadding(paddingLeft, paddingTop, paddingRight, mapBarVisible ? paddingBottom + mapBar.getHeight() : paddingBottom);

            // Padding shifts the visible center, so the target is re-centered over 300 ms to stay
            // in the middle of the uncovered area.
            if (target != null) {
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(target, 16);
                map.animateCamera(update, 300, null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        // The map is created in code and placed into the R.id.map container; onMapReady delivers
        // it asynchronously, possibly after onViewCreated.
        mapFragment = SupportMapFragment.newInstance();
        mapFragment.getMapAsync(this);
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both removals ensure no callback outlives the fragment; the layout listener is still
        // registered if no layout pass ever ran.
        if (locationTracker != null) {
            locationTracker.removeCallback(this);
        }
        if (mapBar != null) {
            mapBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binding follows the started state; tracker registration happens in onServiceBound and is
        // undone in onServiceUnbound.
        bindToService(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        unbindFromService(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments target stays null, so no marker is drawn and the camera is not
            // moved.
            target = args.getParcelable("coordinates");
        }

        setupMapBar();

        if (location != null && location.isSiren()) {
            Toast.makeText(getActivity(), "Adresse kann ungenau sein.", Toast.LENGTH_SHORT).show();
        }

        // The bar's height is zero until it is laid out, so padding is applied again on the first
        // layout pass.
        mapBar.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stored before setupMap so that applyPadding, reached through setMapBarVisible, finds a
        // non-null map once mapReady is true.
        googleMap = map;

        setupMap(map);
        // Reapplies the stored bar state, whose UI settings and padding could not be set before
        // the map existed.
        setMapBarVisible(mapBarVisible);
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();

        locationTracker = getService().getLocationTracker();
        if (locationTracker != null) {
            // From here on, this fragment's onLocation receives each position the tracker reports.
            locationTracker.addCallback(this);
        }
    }

    @Override
    protected void onServiceUnbound() {
        super.onServiceUnbound();

        if (locationTracker != null) {
            locationTracker.removeCallback(this);
            // Cleared so the location button no longer calls the tracker of an unbound service.
            locationTracker = null;
        }
    }

    @Override
    public void onLocation(Location location) {
        // Shows the user's position; target stays the incident's
        if (mapReady) {
            // Updates that arrive before the map is ready are dropped, not queued; zoom 16 matches
            // the target view.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16f));
        }
    }

    /**
     * Shows or hides the bar and the map's zoom, my-location and compass controls together, then
     * recomputes padding; it may be called before the view or map exists, and each part is skipped
     * until its object is there.
     */
    public void setMapBarVisible(boolean visible) {
        mapBarVisible = visible;

        if (mapBar != null) {
            mapBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (googleMap != null) {
            UiSettings uiSettings = googleMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(visible);
            uiSettings.setMyLocationButtonEnabled(visible);
            uiSettings.setCompassEnabled(visible);
        }

        applyPadding(googleMap);
    }

    /**
     * info must not be null, since its coordinates are read at once. A location without
     * coordinates keeps the previous target; the camera jumps without animation, and no marker is
     * added here.
     */
    public void setLocation(PriveMexLocation info) {
        this.location = info;
        if (location.getLatLng() != null) {
            target = location.getLatLng();
        }

        if (mapReady && (target != null)) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 16f));
        }
    }

    /**
     * Stores the host's insets; they reach the map only once it is ready.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;

        applyPadding(googleMap);
    }

    /**
     * Stored in the static field even before the map is ready, so setupMap applies it later.
     */
    public void setMapType(int type) {
        mapType = type;
        if (mapReady) {
            googleMap.setMapType(type);
        }
    }

    @Override
    public void onGlobalLayout() {
        // Removed at once, so padding and the re-centering animation run after the first layout
        // only, not after every later one.
        mapBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        applyPadding(googleMap);
    }
}
