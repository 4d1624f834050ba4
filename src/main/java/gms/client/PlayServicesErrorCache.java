package gms.client;

import android.content.Context;
import android.util.SparseIntArray;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Preconditions;

/**
 * Caches availability results, keyed by the minimum version a client requires, so that repeated lookups
 * don't have to run the availability check again.
 */
public final class PlayServicesErrorCache {

    private final SparseIntArray errorCodes = new SparseIntArray();

    private GoogleApiAvailabilityLight availability;

    /**
     * Creates a new instance that uses the default availability instance.
     * See {@link PlayServicesErrorCache#PlayServicesErrorCache(GoogleApiAvailabilityLight)}
     */
    public PlayServicesErrorCache() {
        this(GoogleApiAvailability.getInstance());
    }

    /**
     * Creates a new instance, the given {@link GoogleApiAvailabilityLight} instance is used for checking
     * versions that are not cached yet.
     */
    public PlayServicesErrorCache(GoogleApiAvailabilityLight availability) {
        Preconditions.checkNotNull(availability);
        this.availability = availability;
    }

    /**
     * Gets a value from the internal cache
     *
     * @param context not used
     * @param version the version that serves as key of the internal cache
     * @return returns the cached result if the key could be found, otherwise -1 is returned
     */
    public final int getCachedErrorCode(Context context, int version) {
        return errorCodes.get(version, -1);
    }

    /**
     * Looks up the result for the minimum version the client requires and stores it in the internal cache.
     * If the same version is requested again, the cached result is returned.
     *
     * @param context
     * @param client
     * @return returns 0 if the client doesn't require Play Services or a higher version is already known to be
     * available, otherwise the cached or freshly checked result
     */
    public final int resolveErrorCode(Context context, Api.Client client) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(client);
        if (!client.requiresGooglePlayServices()) {
            return 0; // nothing to do
        }
        int minVersion = client.getMinApkVersion();
        int cachedError = getCachedErrorCode(context, minVersion);
        if (cachedError == -1) {
            // check if there is already a potentially better resolution for the provided error
            boolean hasResolution = false;
            // Scans every cached key; a zero result for any higher minimum version means this
            // lower version is satisfied too, so no fresh check is needed.
            for (int i = 0; i < errorCodes.size(); i++) {
                int cachedVersion = errorCodes.keyAt(i);
                // Only a result of 0 counts here; a failure cached for a higher version says
                // nothing about a lower one.
                if (cachedVersion > minVersion && errorCodes.get(cachedVersion) == 0) {
                    hasResolution = true; // already handled at a higher level
                    break;
                }
            }

            int resolution;
            if (hasResolution) {
                resolution = 0;
            } else {
                // Runs only on a cache miss with no higher passing version, so each distinct
                // minimum version is checked once until clear is called.
                resolution = availability.isGooglePlayServicesAvailable(context, minVersion);
            }

            cachedError = resolution;
            // Derived zero results are cached as well, e.g. with 9000000 cached as 0, a request
            // for 8000000 stores 0 without calling availability.
            errorCodes.put(minVersion, resolution);
        }
        return cachedError;
    }

    public final void clear() {
        // Empties the cache so every version is checked again on its next lookup.
        errorCodes.clear();
    }
}
