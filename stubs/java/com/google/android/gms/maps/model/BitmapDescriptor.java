package com.google.android.gms.maps.model;

/** Stands in for Google Maps' BitmapDescriptor (play-services-maps): a marker image; its resource id (0 for a bitmap) is readable by the host. */
public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
