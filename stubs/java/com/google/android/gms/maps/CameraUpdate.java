package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Stands in for Google Maps' CameraUpdate (play-services-maps): the camera a move leads to, from the current one and the map's size in dp. */
public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, float widthDp, float heightDp);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
