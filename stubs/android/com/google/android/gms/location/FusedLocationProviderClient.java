// Stand-in for Google Play services' FusedLocationProviderClient: the last known location, taken
// from Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Fails with the SecurityException when location permission is missing; null when no fix. */
    public Task<Location> getLastLocation() {
        try {
            return Task.forResult(LocationServices.lastKnown(context));
        } catch (SecurityException e) {
            return Task.forException(e);
        }
    }
}
