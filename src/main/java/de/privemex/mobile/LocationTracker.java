/*
 * Gets a one-shot position fix for PriveMexService and hands it to registered callbacks.
 * requestUpdates registers a listener for each enabled provider and counts the listeners in
 * pendingProviders. Each listener unregisters itself on its first answer and lowers the count, and
 * only the answer that brings the count to zero notifies the callbacks. The location passed on is
 * not the one given to the listener but the better of the GPS and network last known fixes, as
 * chosen by isBetterLocation. Instances come only from create, since the public no-argument
 * constructor throws.
 */
package de.privemex.mobile;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import de.privemex.mobile.service.PriveMexService;

import crashreport.Log2;

import app.support2.ArrayUtils;

public class LocationTracker {
    private LocationManager locationManager;

    /**
     * Number of providers asked in the current round that have not yet answered. While it is above
     * zero, requestUpdates does nothing.
     */
    private int pendingProviders = 0;

    private LocationUpdateListener gpsListener = new LocationUpdateListener();
    private LocationUpdateListener networkListener = new LocationUpdateListener();

    /**
     * Adding, removing and notifying are synchronized on the tracker, so a change to the list
     * waits for a running notification.
     */
    private LocationCallback[] callbacks = new LocationCallback[0];
    private PriveMexService service;
    private Location lastLocation;

    protected LocationTracker(PriveMexService service)
    {
        if (service == null)
            throw new IllegalArgumentException("arguments may not be null");

        this.service = service;

        locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationTracker create(PriveMexService service)
    {
        LocationTracker locationTracker = new LocationTracker(service);
        locationTracker.onStart();
        return locationTracker;
    }

    /**
     * Throws so that callers go through create, which also runs onStart.
     */
    public LocationTracker() throws IllegalAccessException
    {
        throw new IllegalAccessException("don't use default constructor, use create()");
    }

    /**
     * Empty hook that create calls once after construction.
     */
    protected void onStart()
    {

    }


    /**
     * Null-safe equality for provider names: two nulls count as equal.
     */
    private boolean equalsNullable(String first, String second)
    {
        if (first == null)
            return second == null;

        return first.equals(second);
    }

    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long time_diff = location.getTime() - currentBestLocation.getTime();
        // Two minutes in milliseconds is 120000. For example, a fix 150000 ms newer wins at once,
        // and one 150000 ms older loses at once.
        boolean isSignificantlyNewer = time_diff > 2*60 * 1000;
        boolean isSignificantlyOlder = time_diff < -2*60 * 1000;
        boolean isNewer = time_diff > 0;

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;

            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracy_diff = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracy_diff > 0;
        boolean isMoreAccurate = accuracy_diff < 0;
        // Example: a fix 60 s newer from the same provider, with accuracy 250 m against 30 m, has
        // a diff of 220. It is significantly less accurate and loses. At 150 m (diff 120) it would
        // win through the last rule.
        boolean isSignificantlyLessAccurate = accuracy_diff > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = equalsNullable(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    public synchronized void addCallback(LocationCallback callback)
    {
        callbacks = ArrayUtils.append(callbacks, callback);
    }

    public synchronized void removeCallback(LocationCallback callback)
    {
        callbacks = ArrayUtils.remove(callbacks, callback);
    }

    public void requestUpdates()
    {
        // A round whose listeners have not all answered is left to run.
        if (pendingProviders > 0)
            return;

        // Resets the count, which extra decrements may have left below zero.
        pendingProviders = 0;

        try {
            // If neither provider is enabled, nothing is requested and no callback is notified in
            // this round.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                pendingProviders++;
                // Asks for updates at most every 20000 ms with no minimum distance. The listener
                // unregisters after its first answer, so only one answer per provider is used.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 0, gpsListener);
            }

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                pendingProviders++;
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 20000, 0, networkListener);
            }
        }
        catch (SecurityException e) {
            // The refused request was counted but will never answer.
            pendingProviders--;
            Log2.log(Log2.GENERAL, " Could not get GPS position (1): " + e.getMessage());
        }
    }

    public synchronized void notifyCallbacks()
    {
        for (LocationCallback callback: callbacks)
            callback.onLocation(lastLocation);
    }

    class LocationUpdateListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location location)
        {
            // The location argument is not used; the fix is rebuilt below from both providers'
            // last known locations.
            pendingProviders--;

            Location gpsLocation = null;
            Location networkLocation = null;

            try {
                 gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            catch (SecurityException e) {
                Log2.log(Log2.GENERAL, " Could not get GPS position (2): " + e.getMessage());
            }

            try {
                networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            catch (SecurityException e) {
                Log2.log(Log2.GENERAL, " Could not get GPS position (3): " + e.getMessage());
            }

            // With both fixes present, the GPS fix is kept only when isBetterLocation prefers it.
            // Otherwise whichever fix exists is used, and lastLocation becomes null when neither
            // exists.
            if (gpsLocation != null && networkLocation != null) {
                lastLocation = isBetterLocation(gpsLocation, networkLocation) ? gpsLocation : networkLocation;
            }
            else if (networkLocation == null) {
                lastLocation = gpsLocation;
            }
            else {
                lastLocation = networkLocation;
            }

            // Unregisters only this provider's listener, which makes each request one-shot.
            locationManager.removeUpdates(this);

            // Only the answer that brings the count to zero notifies. Status and disable events
            // also lower the count but never notify.
            if (pendingProviders <= 0)
                notifyCallbacks();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            // A status change ends this provider's part of the round without a fix and without
            // notifying callbacks.
            pendingProviders--;
            locationManager.removeUpdates(this);
        }

        @Override
        public void onProviderEnabled(String provider)
        {

        }

        @Override
        public void onProviderDisabled(String provider)
        {
            // A disabled provider drops out of the round the same way.
            pendingProviders--;
            locationManager.removeUpdates(this);
        }
    }
}
