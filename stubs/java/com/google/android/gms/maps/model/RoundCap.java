package com.google.android.gms.maps.model;

/** Stands in for Google Maps' RoundCap (play-services-maps). */
public final class RoundCap extends Cap {
}
