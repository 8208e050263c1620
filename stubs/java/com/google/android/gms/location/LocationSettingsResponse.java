package com.google.android.gms.location;

/** Stands in for Play services' LocationSettingsResponse (play-services-location). */
public class LocationSettingsResponse {
    private final LocationSettingsResult result;

    public LocationSettingsResponse(LocationSettingsResult result) {
        this.result = result;
    }
}
