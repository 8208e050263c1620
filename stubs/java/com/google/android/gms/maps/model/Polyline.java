package com.google.android.gms.maps.model;

import java.util.List;

/** Stands in for Google Maps' Polyline (play-services-maps): a line on the map until removed. */
public final class Polyline {
    private final List<Polyline> map;
    private final PolylineOptions options;

    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public List<LatLng> getPoints() { return options.getPoints(); }
    public int getColor() { return options.getColor(); }
    public float getWidth() { return options.getWidth(); }

    public void remove() {
        map.remove(this);
    }
}
