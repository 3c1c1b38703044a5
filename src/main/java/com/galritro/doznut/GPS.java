/*
 * Looks up the device location through LocationManager and reports it through a
 * LocationScriptResult callback. getLocation tries the GPS provider first, then the network
 * provider, and the first enabled one decides the outcome. It either delivers that provider's last
 * known fix at once or waits for one update. (-1, -1) is reported when no provider is enabled or
 * when permission is refused.
 */
package com.galritro.doznut;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Google Play services 가 없을 때의 위치 조회 ( LocationManager )
 * - 마지막 위치가 있으면 바로, 없으면 다음 위치 갱신 한 번을 결과로 넘긴다.
 */
public class GPS {
    private LocationManager locationManager;

    public GPS(Context con) {
        locationManager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);
    }

    public void getLocation(final LocationScriptResult result) {
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Disabled providers are skipped; if both are disabled, the loop ends and the
                // fallback result is sent.
                if (!locationManager.isProviderEnabled(provider)) continue;

                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    result.locationResult(location.getLatitude(), location.getLongitude());
                } else {
                    // With zero interval and zero distance, the first available fix is delivered.
                    // Updates arrive on the main looper, so the callback runs on the UI thread.
                    locationManager.requestLocationUpdates(provider, 0, 0, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // Unregistering on the first fix makes this a single-shot request.
                            locationManager.removeUpdates(this);
                            result.locationResult(location.getLatitude(), location.getLongitude());
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) { }

                        @Override
                        public void onProviderEnabled(String provider) { }

                        @Override
                        public void onProviderDisabled(String provider) { }
                    }, Looper.getMainLooper());
                }
                // Returning here means the network provider is not tried once GPS is enabled, even
                // when GPS has no fix yet.
                return;
            }
        } catch (SecurityException e) {
            // A missing location permission lands here and also ends with (-1, -1).
            e.printStackTrace();
        }
        result.locationResult(-1, -1);
    }
}
