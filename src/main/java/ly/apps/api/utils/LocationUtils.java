/*
 * Tracks device location for the app-wide singleton. requestLocationUpdates picks a provider when
 * none is given (GPS, then network, then the best enabled one), registers the shared listener, and
 * one second later falls back to that provider's last known fix if no update has arrived. Each new
 * location is stored and forwarded to the single registered OnLocationListener; removeUpdates
 * unregisters. Distance helpers measure from the stored location and format metres or kilometres.
 */
package ly.apps.api.utils;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class LocationUtils {
    @Inject
    private LocationManager locationManager;
    private Location lastKnownLocation;
    private OnLocationListener onLocationListener;

    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            lastKnownLocation = location;
            callListener();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {}

        public void onProviderDisabled(String provider) {}
    };

    public void setOnLocationListener(OnLocationListener onLocationListener) {
        this.onLocationListener = onLocationListener;
    }

    public void requestLocationUpdates(String provider) {
        if (locationManager != null) {
            try {
                if (provider == null) {
                    provider = getLocationProvider();
                }
                if (provider != null) {
                    // Minimum interval 0 ms, minimum movement 20 metres between updates.
                    locationManager.requestLocationUpdates(provider, 0, 20, locationListener);
                    final String p = provider;
                    // new Handler() binds to the calling thread's Looper, so this method must be
                    // called from a thread that has one, such as the main thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Fills in only when no live update arrived; getLastKnownLocation may
                            // return null, and then callListener does nothing.
                            if (lastKnownLocation == null && p != null) {
                                lastKnownLocation = locationManager.getLastKnownLocation(p);
                                callListener();
                            }
                        }
                    }, 1000);
                }
            } catch (IllegalArgumentException e) {}
        }
    }

    public void removeUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    private void callListener() {
        if (onLocationListener != null && lastKnownLocation != null) {
            onLocationListener.onLocationChanged(lastKnownLocation);
        }
    }

    private String getLocationProvider() {
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        //First, try with GPS, then with network
        String provider = null;
        if (isGPSEnabled) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (isNetworkEnabled) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        if (provider == null) {
            //Second, use getBestProvider
            Criteria locationCriteria = new Criteria();
            // enabledOnly is true; a null result means no update request is made at all.
            provider = locationManager.getBestProvider(locationCriteria, true);
        }
        return provider;
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    /**
     * Returns -1 when no location is known yet; otherwise metres from the stored location.
     */
    public float getDistanceTo(Location dest2) {
        float distance = -1f;
        if (lastKnownLocation != null) {
            distance = lastKnownLocation.distanceTo(dest2);
        }
        return distance;
    }


    /**
     * Rounds with no decimals and locale grouping; for example 999.6 gives "1,000 m" in an English
     * locale, and 12345 gives "12 km".
     */
    public String getDistanceFriendlyFormat(float dist) {
        String res;
        if (dist < (float) 1000) {
            res = String.format("%1$,.0f m", dist);
        } else {
            res = String.format("%1$,.0f km", dist / 1000);
        }
        return res;
    }


    public interface OnLocationListener {
        public void onLocationChanged(Location location);
    }


}
