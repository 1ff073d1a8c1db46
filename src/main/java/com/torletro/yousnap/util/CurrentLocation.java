/*
 * Looks up the device location once. It registers a listener with both the GPS and network
 * providers, hands the first fix to the LocationResult and unregisters both listeners. A delayed
 * task gives up after SEARCH_TIME milliseconds and reports null if nothing has been reported. The
 * bLocationChanged flag, set on every report, tells that timeout to stay quiet.
 */
package com.torletro.yousnap.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

public class CurrentLocation {
    // constants
    private static final int SEARCH_TIME = 7000; // milliseconds to wait for a location before giving up
    private LocationManager mLocationManager;
    private LocationResult mLocationResult;
    private boolean bLocationChanged = false;
    /**
     * Created on the constructing thread, which must have a Looper; the timeout runs on that
     * thread.
     */
    private Handler mHandler = new Handler();

    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            onGotLocation(location);
            // Both listeners are removed on the first fix, so a later fix from the other provider
            // is not reported.
            mLocationManager.removeUpdates(this);
            mLocationManager.removeUpdates(locationListenerNetwork);
        }

        public void onProviderDisabled(String provider) {
            // A disabled provider reports null and sets the flag, so the timeout will not report
            // again.
            onGotLocation(null);
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            onGotLocation(location);
            mLocationManager.removeUpdates(this);
            mLocationManager.removeUpdates(locationListenerGps);
        }

        public void onProviderDisabled(String provider) {
            onGotLocation(null);
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public abstract static class LocationResult {
        public abstract void onGotLocation(Location location);
    }

    public CurrentLocation(LocationManager locationManager, LocationResult locationResult) {
        this.mLocationManager = locationManager;
        this.mLocationResult = locationResult;
    }

    private void onGotLocation(Location location) {
        mLocationResult.onGotLocation(location);
        // Set after every report and never cleared, so a later getLocation on the same object gets
        // no timeout report.
        bLocationChanged = true;
    }

    public void getLocation() {
        // exceptions will be thrown if provider is not permitted.
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // If the provider check throws, both flags stay false and null is reported at once.
        try {
            gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // report no location if providers are not enabled
        if (!gps_enabled && !network_enabled) {
            onGotLocation(null);
        } else {
            if (gps_enabled) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
            }

            if (network_enabled) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
            }

            // trigger timeout
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // Runs 7000 ms after the request. If nothing has been reported yet, null goes
                    // out and both listeners are removed.
                    if (!bLocationChanged) {
                        onGotLocation(null);
                        mLocationManager.removeUpdates(locationListenerGps);
                        mLocationManager.removeUpdates(locationListenerNetwork);
                    }
                }
            }, SEARCH_TIME);
        }
    }

}
