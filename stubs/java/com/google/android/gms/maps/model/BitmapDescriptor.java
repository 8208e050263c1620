package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stands in for Google Maps' BitmapDescriptor (play-services-maps): a marker image, by resource id or bitmap (readable by the host). */
public final class BitmapDescriptor {
    public final int resourceId;
    public final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
