// Stand-in for Google Play services' LocationServices. There is no fused location provider on
// these machines: locations come from Android's own LocationManager (which Robolectric's
// ShadowLocationManager can feed), and the settings check looks at its providers.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Object API = "LocationServices.API";
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final LocationSettingsApi SettingsApi = new LocationSettingsApi();

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location of all providers, or null. */
    static Location lastKnown(Context context) {
        LocationManager manager = manager(context);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }

    public static class FusedLocationProviderApi {
        public Location getLastLocation(GoogleApiClient client) {
            return lastKnown(client.getContext());
        }

        private final Map<LocationListener, android.location.LocationListener> subscribed = new HashMap<>();

        /** Updates arrive on the main thread from the request's provider; a listener's new request
         * replaces its old one. */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener updates = listener::onLocationChanged;
            subscribed.put(listener, updates);
            manager(client.getContext()).requestLocationUpdates(request.provider(), request.interval, 0f,
                    updates, Looper.getMainLooper());
        }

        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener updates = subscribed.remove(listener);
            if (updates != null) manager(client.getContext()).removeUpdates(updates);
            return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
        }
    }

    public static class LocationSettingsApi {
        /** SUCCESS when every request's provider is on; else the user is sent to the location settings. */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager manager = manager(client.getContext());
            Status status = new Status(LocationSettingsStatusCodes.SUCCESS);
            for (LocationRequest locationRequest : request.requests) {
                if (!manager.isProviderEnabled(locationRequest.provider())) {
                    status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }
            return new PendingResult<>(new LocationSettingsResult(status));
        }
    }
}
