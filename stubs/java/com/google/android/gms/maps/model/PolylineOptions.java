package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stands in for Google Maps' PolylineOptions (play-services-maps). */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xff000000;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) this.points.add(p);
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions startCap(Cap cap) {
        return this;
    }

    public PolylineOptions endCap(Cap cap) {
        return this;
    }

    public List<LatLng> getPoints() { return points; }
    public int getColor() { return color; }
}
