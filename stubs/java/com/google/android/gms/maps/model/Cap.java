package com.google.android.gms.maps.model;

/** Stands in for Google Maps' Cap (play-services-maps): how a polyline ends. */
public class Cap {
}
