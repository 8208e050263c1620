package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stands in for Play services' SettingsClient (play-services-location); see LocationServices. */
public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /**
     * The task is already complete when returned; the library's completes later.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        Status status = LocationServices.check(context, request);
        if (status.isSuccess()) return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(status)));
        return Tasks.forException(new ResolvableApiException(status));
    }
}
