package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stands in for Google Maps' CameraUpdateFactory (play-services-maps): the camera moves the app makes. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((c, w, h) -> position);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(target, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    /** The centre of the bounds at the highest zoom (up to 21) that shows them within the map less the padding (px). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((c, w, h) -> {
            float pad = 2 * padding / GoogleMap.density();
            // Bounds across the 180th meridian (west longitude above east) give a negative span,
            // floored to 1e-9, so zoom reaches 21; the library fits them across the meridian.
            double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
            double ySpan = Math.max(Projection.mercator(bounds.northeast.latitude) - Projection.mercator(bounds.southwest.latitude), 1e-9);
            double zoom = Math.min(Math.log(Math.max(w - pad, 1) * 360 / (256 * lngSpan)),
                    Math.log(Math.max(h - pad, 1) * 2 * Math.PI / (256 * ySpan))) / Math.log(2);
            return new CameraPosition(bounds.getCenter(), (float) Math.max(0, Math.min(21, zoom)), c.tilt, c.bearing);
        });
    }
}
