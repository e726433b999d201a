/*
 * Registers one LocationListener for the GPS provider, with callbacks delivered on the context's
 * main looper and throttled by a 2000 ms minimum interval and a 5 m minimum distance. Start and
 * stop set and clear the shared listener field. The determined flag is reset on each start and
 * splits fixes into the first one and the rest.
 */
package com.evtelix.mobile.stream.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Follows the GPS position. After startLocationManager the first fix goes to
 * onLocationDetermined and every later one to onLocationUpdate, on the main thread, until
 * stopLocationManager.
 */
public class GeoLocationManager {

    private static final long MIN_UPDATE_TIME_MILLIS = 2000;
    private static final float MIN_UPDATE_DISTANCE_METERS = 5;

    private final LocationManager mLocationManager;
    private GeoManagerLister mListener;
    private boolean mLocationDetermined;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Copied to a local so the null check and the call use the same listener, even if
            // stopLocationManager clears the field in between.
            GeoManagerLister listener = mListener;
            if (listener == null) {
                return;
            }
            if (!mLocationDetermined) {
                mLocationDetermined = true;
                listener.onLocationDetermined(location);
            } else {
                listener.onLocationUpdate(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public GeoLocationManager(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Checks only the GPS provider, the one startLocationManager subscribes to; other enabled
     * providers don't count.
     */
    public boolean isLocationEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The location permission must have been granted.
     */
    @SuppressLint("MissingPermission")
    public void startLocationManager(Context context, GeoManagerLister listener) {
        mListener = listener;
        // Reset so a restarted session reports its first fix through onLocationDetermined again.
        mLocationDetermined = false;
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                MIN_UPDATE_TIME_MILLIS, MIN_UPDATE_DISTANCE_METERS, mLocationListener, context.getMainLooper());
    }

    public void stopLocationManager() {
        // Cleared before removeUpdates, so a callback still queued on the looper finds no listener
        // and returns.
        mListener = null;
        mLocationManager.removeUpdates(mLocationListener);
    }

    public interface GeoManagerLister {
        void onLocationDetermined(Location location);

        void onLocationUpdate(Location location);
    }
}
