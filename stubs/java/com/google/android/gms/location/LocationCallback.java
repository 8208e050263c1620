package com.google.android.gms.location;

/** Stands in for Play services' LocationCallback (play-services-location). */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
