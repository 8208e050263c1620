package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stands in for Google Maps' BitmapDescriptorFactory (play-services-maps). */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }

    /**
     * The image is discarded, unlike the library.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(0);
    }
}
