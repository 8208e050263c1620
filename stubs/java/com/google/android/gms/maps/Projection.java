package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/** Stands in for Google Maps' Projection (play-services-maps): the region the camera shows on a Web Mercator map of 256 dp tiles. */
public final class Projection {
    private final CameraPosition camera;
    private final float widthDp, heightDp;

    Projection(CameraPosition camera, float widthDp, float heightDp) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    static double mercator(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    /**
     * Tilt and bearing are ignored, so the region is always an upright rectangle; the library's is
     * skewed when the camera tilts or turns.
     */
    public VisibleRegion getVisibleRegion() {
        double world = 256 * Math.pow(2, camera.zoom);
        double halfLng = widthDp / 2 * 360 / world, halfY = heightDp / 2 * 2 * Math.PI / world;
        double y = mercator(camera.target.latitude), lng = camera.target.longitude;
        double north = Math.toDegrees(2 * Math.atan(Math.exp(y + halfY)) - Math.PI / 2);
        double south = Math.toDegrees(2 * Math.atan(Math.exp(y - halfY)) - Math.PI / 2);
        LatLng nearLeft = new LatLng(south, lng - halfLng), nearRight = new LatLng(south, lng + halfLng);
        LatLng farLeft = new LatLng(north, lng - halfLng), farRight = new LatLng(north, lng + halfLng);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight);
    }
}
