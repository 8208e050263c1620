/*
 * Wraps a one-time LocationManager request in a callback; the object keeps no state, so each call
 * registers its own listener.
 */
package com.cyvazo.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat

object SingleShotLocationProvider {

    /**
     * Latitude and longitude in degrees, copied from the Location.
     */
    class GPSCoordinates(val latitude: Double, val longitude: Double)

    /**
     * Asks for one location fix, from the network provider when it is on, otherwise from GPS, and
     * passes it to callback on the main thread. Without a context, a location permission or an
     * enabled provider, callback gets null at once.
     */
    @SuppressLint("MissingPermission")
    fun requestSingleUpdate(context: Context?, callback: (GPSCoordinates?) -> Unit) {
        /**
         * With a null context the safe call yields null, so locationManager is null rather than
         * the cast throwing.
         */
        val locationManager =
            context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        val hasPermission = context != null && (
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        val provider = when {
            locationManager == null || !hasPermission -> null
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            else -> null
        }
        /**
         * Checking locationManager again lets Kotlin smart-cast it to non-null for the request
         * below.
         */
        if (locationManager == null || provider == null) {
            callback(null)
            return
        }
        /**
         * This call has been deprecated since API 30; it delivers one onLocationChanged and then
         * drops the listener, and if no fix arrives, callback is never called.
         */
        locationManager.requestSingleUpdate(provider, object : LocationListener {
            override fun onLocationChanged(location: Location) {
                callback(GPSCoordinates(location.latitude, location.longitude))
            }

            // Abstract before API 30.
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            }

            // Empty overrides: provider changes after the request do not reach callback.
            override fun onProviderEnabled(provider: String) {
            }

            override fun onProviderDisabled(provider: String) {
            }
        }, Looper.getMainLooper())
    }
}
