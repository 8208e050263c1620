package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

/** Stands in for Play services' LocationSettingsStatusCodes (play-services-location). */
public class LocationSettingsStatusCodes extends CommonStatusCodes {
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
