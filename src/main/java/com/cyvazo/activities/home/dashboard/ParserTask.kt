package com.cyvazo.activities.home.dashboard

import android.graphics.Color
import android.os.AsyncTask

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.cyvazo.utils.jsonArray
import com.cyvazo.utils.jsonString

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Fetches a route from the Google Directions API off the main thread and turns it into a
 * polyline. The listener is called on the main thread with either the polyline or an error text.
 */
class ParserTask : AsyncTask<Void, Void, PolylineOptions?>() {

    interface MapPathListener {
        fun onError(errorText: String)
        fun addPolyline(options: PolylineOptions)
    }

    private var sourceLat = ""
    private var sourceLng = ""
    private var apiKey = ""
    private var destinationLat = ""
    private var destinationLng = ""
    private var mapPathListener: MapPathListener? = null
    private var errorText = ""

    fun setSourceLocation(lat: String, lng: String, apiKey: String) {
        this.sourceLat = lat
        this.sourceLng = lng
        this.apiKey = apiKey
    }

    fun setDestinationLocation(lat: String, lng: String) {
        this.destinationLat = lat
        this.destinationLng = lng
    }

    fun setMapPathListener(mapPathListener: MapPathListener) {
        this.mapPathListener = mapPathListener
    }

    override fun doInBackground(vararg params: Void?): PolylineOptions? {
        try {
            val url = URL(
                "https://maps.googleapis.com/maps/api/directions/json?origin=$sourceLat,$sourceLng" +
                        "&destination=$destinationLat,$destinationLng&mode=driving&key=" +
                        URLEncoder.encode(apiKey, "UTF-8")
            )
            val connection = url.openConnection() as HttpURLConnection
            val body = try {
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
            val json = Gson().fromJson(body, JsonElement::class.java)
            // Any status other than OK (ZERO_RESULTS, REQUEST_DENIED, ...) is an error, with the
            // API's own message when it sends one.
            if (json.jsonString("status") != "OK") {
                errorText = json.jsonString("error_message").ifEmpty { json.jsonString("status") }
                return null
            }
            // The first route is drawn step by step, which follows the roads more closely than
            // the overview polyline.
            val points = ArrayList<LatLng>()
            json.jsonArray("routes").firstOrNull()?.jsonArray("legs")?.forEach { leg ->
                leg.jsonArray("steps").forEach { step ->
                    if (step.isJsonObject && step.asJsonObject.get("polyline") != null)
                        points.addAll(decodePolyline(step.asJsonObject.get("polyline").jsonString("points")))
                }
            }
            if (points.isEmpty()) {
                errorText = json.jsonString("status")
                return null
            }
            return PolylineOptions()
                .addAll(points)
                .width(13f)
                .startCap(RoundCap())
                .endCap(RoundCap())
                .color(Color.BLACK)
        } catch (e: Exception) {
            e.printStackTrace()
            errorText = e.message ?: e.toString()
            return null
        }
    }

    override fun onPostExecute(result: PolylineOptions?) {
        super.onPostExecute(result)
        if (result != null) mapPathListener?.addPolyline(result)
        else mapPathListener?.onError(errorText)
    }

    /**
     * Decodes Google's encoded polyline format: each coordinate is a zig-zag encoded delta in
     * 1e-5 degrees, written as 5-bit chunks offset by 63.
     */
    private fun decodePolyline(encoded: String): List<LatLng> {
        val poly = ArrayList<LatLng>()
        var index = 0
        // One zig-zag encoded delta: 5-bit chunks, the 0x20 bit set on every chunk but the last.
        fun delta(): Int {
            var shift = 0
            var result = 0
            var b: Int
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            return if (result and 1 != 0) (result shr 1).inv() else result shr 1
        }
        var lat = 0
        var lng = 0
        while (index < encoded.length) {
            lat += delta()
            lng += delta()
            poly.add(LatLng(lat / 1E5, lng / 1E5))
        }
        return poly
    }
}
