package com.google.android.gms.maps;

/** Stands in for Google Maps' OnMapReadyCallback (play-services-maps); see SupportMapFragment. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
