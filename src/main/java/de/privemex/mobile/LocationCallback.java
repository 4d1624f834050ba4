/*
 * Callback interface that hands one Android Location to its receiver per call.
 */
package de.privemex.mobile;

import android.location.Location;

public interface LocationCallback {
    void onLocation(Location location);
}
