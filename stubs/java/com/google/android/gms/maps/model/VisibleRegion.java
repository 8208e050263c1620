package com.google.android.gms.maps.model;

/** Stands in for Google Maps' VisibleRegion (play-services-maps). */
public final class VisibleRegion {
    public final LatLng nearLeft, nearRight, farLeft, farRight;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
    }
}
