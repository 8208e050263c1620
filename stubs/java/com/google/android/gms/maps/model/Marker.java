package com.google.android.gms.maps.model;

import java.util.List;

/** Stands in for Google Maps' Marker (play-services-maps): a pin on the map until removed; icon() is for the host. */
public final class Marker {
    private final List<Marker> map;
    private final LatLng position;
    private final BitmapDescriptor icon;

    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() { return position; }
    public BitmapDescriptor icon() { return icon; }

    public void remove() {
        map.remove(this);
    }
}
