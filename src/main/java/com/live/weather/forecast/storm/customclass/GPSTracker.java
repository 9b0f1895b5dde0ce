/*
 * Takes a one-time snapshot of the position in the constructor and nothing updates it afterwards,
 * so a fresh position needs a new instance; the getters only return the stored fields.
 */
package com.live.weather.forecast.storm.customclass;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The last known location, from the GPS provider first, else from the network provider. Without
 * an enabled provider that has a fix, canGetLocation() is false.
 */
public class GPSTracker {
    private boolean canGetLocation = false;
    /**
     * Both stay 0.0 when canGetLocation is false, so callers must check it before using them.
     */
    private double latitude;
    private double longitude;

    public GPSTracker(Context context, Context activity) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER}) {
            // A disabled provider is skipped without being asked; getLastKnownLocation gives null
            // when the provider has no fix yet, and then the next provider is tried.
            Location location = locationManager.isProviderEnabled(provider)
                    ? locationManager.getLastKnownLocation(provider) : null;
            if (location != null) {
                canGetLocation = true;
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                return;
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
