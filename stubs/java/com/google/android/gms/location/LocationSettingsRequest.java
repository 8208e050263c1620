package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** Stands in for Play services' LocationSettingsRequest (play-services-location). */
public final class LocationSettingsRequest {
    private final List<LocationRequest> requests;
    private final boolean alwaysShow;

    private LocationSettingsRequest(List<LocationRequest> requests, boolean alwaysShow) {
        this.requests = requests;
        this.alwaysShow = alwaysShow;
    }

    /**
     * The library has no such method: true when any added request asks PRIORITY_HIGH_ACCURACY;
     * LocationServices.check uses it.
     */
    boolean needsGps() {
        for (LocationRequest r : requests) if (r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) return true;
        return false;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();
        private boolean alwaysShow;

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            alwaysShow = show;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(requests), alwaysShow);
        }
    }
}
