/*
 * Reads, once in its constructor, the last known fix of every enabled provider and keeps the one
 * with the newest timestamp; it never asks for updates. Both getters return 0 when no fix was
 * found or location permission is missing.
 */
package com.evtetia.simaad.IRT_App.serviceS;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The newest last known location of the enabled providers; 0, 0 when there is none or it is not permitted. */
public class GPSTracker {
    private Location location;

    public GPSTracker(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                // A fix with an equal time does not replace the one kept, so the earlier provider
                // in the list wins ties.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        } catch (SecurityException notPermitted) {
            location = null;
        }
    }

    public double getLatitude() {
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }
}
