package com.google.android.gms.maps.model;

import java.util.List;

/** Stands in for Google Maps' Polyline (play-services-maps): a line on the map. */
public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() { return options.getPoints(); }
    public int getColor() { return options.getColor(); }
}
