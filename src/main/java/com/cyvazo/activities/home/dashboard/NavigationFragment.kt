/*
 * Shows a map route from the device's current position to a destination passed in the "lat" and
 * "lng" string arguments. Creating the view requests the map and checks GPS. Once the map has
 * finished loading, location permissions are requested; if granted, showRouteFromCurrentLocation
 * takes a last known or live fix from the network or GPS provider. With a fix, updateCoordinates
 * frames both points and getDirectionsUrl marks the destination and hands both points to
 * ParserTask, whose listener draws either the returned polyline or a straight grey line. mMap,
 * currentlocation and locationManager are shared across these callbacks, and a refused permission
 * or the close button leaves the screen.
 */
package com.cyvazo.activities.home.dashboard

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.cyvazo.R
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.base.BaseFragment
import com.cyvazo.utils.isNetworkAvailable
import com.cyvazo.utils.logd
import com.quarivio.utillib.permissionutils.PermissionEverywhere
import com.quarivio.utillib.permissionutils.PermissionResponse

import java.util.ArrayList

/**
 * Implements the map callbacks and LocationListener itself, so map readiness, map loading and
 * location fixes all come back to this instance.
 */
class NavigationFragment : HomeBaseFragment(), GoogleMap.OnMapLoadedCallback, OnMapReadyCallback, LocationListener {

    /**
     * Null until onMapReady; showRouteFromCurrentLocation uses this to choose between requesting
     * the map and drawing on it.
     */
    private var mMap: GoogleMap? = null
    /**
     * Decoded once in onViewCreated and used by getDirectionsUrl as the destination marker icon.
     */
    private lateinit var icCyvaZoMarker: Bitmap
    private var locationManager: LocationManager? = null
    /**
     * Built on the first enableLoc call and reused on later calls.
     */
    var googleApiClient: GoogleApiClient? = null
    private var isLocationInit: Boolean = false
    /**
     * Request code given to startResolutionForResult for the location settings dialog.
     */
    private var REQUEST_LOCATION = 199
    /**
     * Start point of the route, null until a last known location or the first fix arrives; once
     * set, onLocationChanged does not replace it.
     */
    private var currentlocation: Location? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frg_navigation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        icCyvaZoMarker = BitmapFactory.decodeResource(context!!.resources, R.drawable.ic_pin_selected)
        // Asynchronous: the map arrives later in onMapReady, so the location checks below usually
        // run while mMap is still null.
        getMapAsync()
        // Must be set before checkGpsAndLocate, which dereferences it without a null check.
        locationManager = (activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?)!!
        checkGpsAndLocate()
        requireView().findViewById<ImageView>(R.id.navigation).setOnClickListener {
            // Both arguments must be present, or the !! throws when the button is tapped.
            val lat: String = arguments!!.getString("lat")!!
            val lng: String = arguments!!.getString("lng")!!
            openMap(lat, lng)
        }
        requireView().findViewById<TextView>(R.id.close).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun openMap(lat: String, lng: String) {
        // Only the destination goes in daddr, so the external app chooses the start point.
        val uri: String = "http://maps.google.com/maps?daddr=" + lat + "," + lng
        val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        activity!!.startActivity(intent)
    }

    private fun getMapAsync() {
        // Without a network connection the map is never requested, so onMapReady and the route
        // never run unless getMapAsync is called again.
        if (isNetworkAvailable(context))
            (childFragmentManager.findFragmentById(R.id.frg_home_map) as SupportMapFragment).getMapAsync(this)
        else
            errorToast(getString(R.string.no_internet_connection))
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.mMap = googleMap
        // Turns off the built-in toolbar, zoom buttons, my-location button and compass.
        mMap!!.uiSettings.isMapToolbarEnabled = false
        mMap!!.uiSettings.isZoomControlsEnabled = false
        mMap!!.uiSettings.isMyLocationButtonEnabled = false
        mMap!!.uiSettings.isCompassEnabled = false
        // The permission request waits until the map has finished loading, not just until the map
        // object exists.
        mMap!!.setOnMapLoadedCallback(this)
    }

    override fun onMapLoaded() {
        isLocationInit = true
        // Coarse and fine location are requested together with request code 12; refusing either
        // one clicks the close button, which goes back.
        PermissionEverywhere.getPermission(activity as Context, arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        ), 12)
                .enqueue { result: PermissionResponse ->
                    if (result.isAllGranted)
                        showRouteFromCurrentLocation()
                    else {
                        requireView().findViewById<TextView>(R.id.close).performClick()
                    }
                }
    }

    /**
     * Can run twice on one path: showRouteFromCurrentLocation calls back here when neither
     * provider is on. With GPS already on, showRouteFromCurrentLocation runs before the map may
     * exist, which only triggers another map request.
     */
    private fun checkGpsAndLocate() {
        // Both the provider and the hardware must be present before the route is tried here.
        if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                hasGPSDevice()) {
            "Gps already enabled".logd()
            showRouteFromCurrentLocation()
        }

        // If the device has GPS hardware but GPS is off, enableLoc asks the user to turn it on;
        // without GPS hardware only a toast is shown.
        if (!hasGPSDevice()) {
            errorToast(getString(R.string.gps_not_supported))
        } else if (!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            enableLoc()
        }
    }

    private fun hasGPSDevice(): Boolean {
        // A GPS device counts as present when GPS is in the provider list, whether it is enabled
        // or not.
        val providers: List<String>? = locationManager!!.getAllProviders()
        return providers != null && providers.contains(LocationManager.GPS_PROVIDER)
    }

    private fun enableLoc() {
        if (googleApiClient == null) {
            googleApiClient = GoogleApiClient.Builder(activity!!)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                        override fun onConnected(bundle: Bundle?) {
                            "Connected".logd()
                        }

                        override fun onConnectionSuspended(i: Int) {
                            // A suspended connection is reconnected at once.
                            googleApiClient!!.connect()
                        }
                    })
                    .addOnConnectionFailedListener { connectionResult ->
                        BaseFragment.Log.d("Location error " + connectionResult.errorCode)
                    }.build()
        }
        googleApiClient!!.connect()
        // High accuracy, a 30000 ms interval and a 5000 ms fastest interval, used only to build
        // the settings check.
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = (30 * 1000).toLong()
        locationRequest.fastestInterval = (5 * 1000).toLong()
        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)

        // always show the dialog asking to turn on location
        builder.setAlwaysShow(true)

        val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback { result: LocationSettingsResult ->
            val status = result.status
            // Only RESOLUTION_REQUIRED is handled; success and every other status code fall
            // through without action.
            when (status.statusCode) {
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                    try {
                        // Shows the system dialog to turn on location; its result is returned to
                        // the activity with code 199.
                        status.startResolutionForResult(activity!!, REQUEST_LOCATION)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
            }
        }
    }

    private fun showRouteFromCurrentLocation() {
        // Below M there are no runtime permissions, so the permission and network checks are
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return
            if (!isNetworkAvailable(context)) {
                return
            }
        }
        if (mMap == null) {
            getMapAsync()
        } else {
            // Allowed here because both location permissions were checked above on M and later.
            mMap!!.isMyLocationEnabled = true
            try {
                val isGPSLocation: Boolean = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val isNetworkLocation: Boolean = locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                // Neither provider is on, so control goes back to checkGpsAndLocate to prompt for
                // GPS.
                if (!isNetworkLocation && !isGPSLocation)
                    checkGpsAndLocate()
                else {
                    if (isNetworkLocation) {
                        // A 0 ms, 0 m request accepts the very next update; onLocationChanged
                        // removes the listener after its first callback.
                        locationManager?.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                0,
                                0F,
                                this
                        )
                        if (locationManager != null) currentlocation =
                                locationManager!!.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    }
                    if (isGPSLocation) {
                        locationManager!!.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                0,
                                0F,
                                this
                        )
                        // The GPS value is assigned after the network one, so when both providers
                        // are on, GPS's last known location replaces the network's, even when it
                        // is null.
                        if (locationManager != null) currentlocation =
                                locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    }
                    // With no last known location, drawing waits for the first onLocationChanged.
                    if (currentlocation != null)
                        updateCoordinates()
                }
            } catch (ex: Exception) {
            }
        }
    }


    private fun updateCoordinates() {
        // Example: destination (10.0, 20.0) and current (10.5, 19.0) give bounds from southwest
        // (10.0, 19.0) to northeast (10.5, 20.0).
        val builder = LatLngBounds.Builder()
        builder.include(LatLng(arguments!!.getString("lat")!!.toDouble(), arguments!!.getString("lng")!!.toDouble()))
        builder.include(LatLng(currentlocation!!.latitude, currentlocation!!.longitude))
        val bounds = builder.build()
        // 250 pixels of padding keep both points away from the map edges.
        mMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 250))
        // Passes the raw argument strings; getDirectionsUrl checks them for null itself.
        getDirectionsUrl(arguments!!.getString("lat"), arguments!!.getString("lng"))
    }

    private fun getDirectionsUrl(latitude: String?, longitude: String?) {

        // With either argument missing, no marker or route is drawn.
        if (latitude != null && longitude != null) {
            mMap!!.addMarker(MarkerOptions().position(LatLng(latitude!!.toDouble(), longitude!!.toDouble())).icon(BitmapDescriptorFactory.fromBitmap(icCyvaZoMarker)))

            // The source is given as the current coordinates in text form, together with the
            // map_api_key string resource; the listener gets either polyline options or error text
            // back.
            val parserTask = ParserTask()
            parserTask.setSourceLocation(currentlocation?.latitude.toString(), currentlocation?.longitude.toString(), getString(R.string.map_api_key))
            parserTask.setDestinationLocation(latitude, longitude)
            parserTask.setMapPathListener(object : ParserTask.MapPathListener {
                override fun onError(errorText: String) {
                    // Both callbacks hide the progress view before drawing, so it disappears on
                    // success and on failure; once the user has left the screen there is none.
                    view?.findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    // fall back to a straight grey line between the two points
                    val options: PolylineOptions = PolylineOptions()
                    val points: ArrayList<LatLng?> = ArrayList()
                    points.add(LatLng(arguments!!.getString("lat")!!.toDouble(), arguments!!.getString("lng")!!.toDouble()))
                    points.add(LatLng(currentlocation!!.latitude, currentlocation!!.longitude))
                    options.addAll(points)
                    // A 13-pixel line with rounded ends, drawn from destination to current
                    // position.
                    options.width(13f)
                    options.startCap(RoundCap())
                    options.endCap(RoundCap())
                    options.color(Color.GRAY)
                    mMap?.addPolyline(options)
                    errorToast(errorText)
                }

                // Success path: the options from ParserTask are drawn exactly as received.
                override fun addPolyline(options: PolylineOptions) {
                    view?.findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    mMap?.addPolyline(options)
                }
            })
            parserTask.execute()
        }
    }

    override fun onLocationChanged(location: Location) {
        "onLocationChanged".logd()
        // Example: if showRouteFromCurrentLocation already found a last known location, this fix
        // is ignored and the route is not drawn a second time.
        if (currentlocation == null) {
            currentlocation = location
            updateCoordinates()
        }
        try {
            // Runs after every callback, so at most one fix is handled per request.
            locationManager?.removeUpdates(this)
        } catch (ex: Exception) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Left before the first fix: the updates showRouteFromCurrentLocation asked for stop with
        // the screen.
        locationManager?.removeUpdates(this)
    }

    /**
     * The provider callbacks only log; the route does not react to providers being turned on or
     * off.
     */
    override fun onStatusChanged(p0: String?, p1: Int, p2: Bundle?) {
        "onStatusChanged".logd()
    }

    override fun onProviderEnabled(p0: String) {
        "onProviderEnabled".logd()
    }

    override fun onProviderDisabled(p0: String) {
        "onProviderDisabled".logd()
    }
}
