/*
 * Shows coupons fetched from the server, optionally narrowed by the city and postal code geocoded
 * from the device's last known location. On activity creation, the swipe control and the adapter
 * are set up before the location lookup starts, and each path out of that lookup ends in a single
 * getCouponListAPI call. The fragment is its own response listener. onResponseComplete appends
 * parsed coupons to couponList, which the adapter was built on, and switches between the list and
 * the empty-state views. Both callbacks hide the progress overlay and the refresh spinner. A swipe
 * clears the list and repeats the request with whatever city and postal code are stored.
 */
package com.cyvazo.activities.home.settings

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.location.LocationServices
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.models.Coupon
import com.cyvazo.retrofit.APICall
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.changeDatePattern
import com.cyvazo.utils.getCouponList
import com.cyvazo.utils.isNetworkAvailable
import java.io.IOException
import java.util.Locale

class CouponFragment : HomeBaseFragment(), OnApiResponseListener<JsonElement> {

    /**
     * The only list the adapter is built on in setList; it is cleared and appended to but never
     * replaced, so the adapter and this field stay in step.
     */
    private val couponList = mutableListOf<Coupon>()
    private var currentlocation: Location? = null
    /**
     * Both start empty and change only when geocoding finds a value, so a refresh sends the same
     * city and postal code as the first load.
     */
    private var city = ""
    private var postalCode = ""
    /**
     * Setting isRefreshing inside post defers it to the layout's message queue, so the spinner
     * state is applied on the UI thread after the current pass.
     */
    private val onRefreshListener = SwipeRefreshLayout.OnRefreshListener {
        requireView().findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)?.post {
            requireView().findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)?.isRefreshing = true
        }
        // The response handler appends with addAll, so the list must be emptied before each
        // refetch or coupons would appear twice. The adapter is told at once, as the list shows.
        couponList.clear()
        requireView().findViewById<RecyclerView>(R.id.coupon_list).adapter?.notifyDataSetChanged()
        getCouponListAPI()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frg_more_coupons, container, false)
    }

    /**
     * The view from onCreateView must already exist for the findViewById calls, and the adapter
     * must be attached before any response arrives and notifies it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpSwipeListener()
        setList()
        getLastLocation()
    }

    /**
     * A detached fragment returns without requesting anything. On API 23 and up, missing either
     * the coarse or the fine permission falls back to an unfiltered request. For example, coarse
     * granted and fine denied takes the second branch. Below API 23 the checks are skipped and the
     * fused client is asked directly.
     */
    private fun getLastLocation() {
        if (context == null)
            return
        // Without location permission, coupons are loaded without a city or postal code
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(requireContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                getCouponListAPI()
                return
            } else if (ContextCompat.checkSelfPermission(requireContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                getCouponListAPI()
                return
            }
        }
        try {
            // lastLocation can succeed with a null location when no fix is cached; the thread then
            // skips geocoding but still requests the list. If the fragment is not visible when the
            // result arrives, no request is made at all. A failure or a thrown exception both fall
            // back to an unfiltered request.
            LocationServices.getFusedLocationProviderClient(activity as Activity).lastLocation
                    .addOnSuccessListener { location: Location? ->
                        if (isVisible) {
                            // The geocoder may look the address up over the network, so it runs
                            // off the main thread, and the list is requested back on it.
                            Thread {
                                location?.let {
                                    currentlocation = it
                                    getLocation(it)
                                }
                                activity?.runOnUiThread { if (isVisible) getCouponListAPI() }
                            }.start()
                        }
                    }.addOnFailureListener {
                        getCouponListAPI()
                    }
        } catch (e: Exception) {
            e.printStackTrace()
            getCouponListAPI()
        }
    }

    /**
     * Asks for at most one address and fills city from its locality. When locality is null or
     * empty, it uses address line index 1 instead, for example the second line when locality is
     * missing. The postal code is taken only if non-empty, and earlier values survive when nothing
     * is found. Only IOException is caught here.
     */
    private fun getLocation(location: Location?) {
        try {
            location?.run {
                if (context != null) {
                    val addresses: List<Address>? = Geocoder(requireContext(), Locale.getDefault()).getFromLocation(
                            location.latitude,
                            location.longitude, 1
                    )
                    if (!addresses.isNullOrEmpty()) {
                        if (!addresses[0].locality.isNullOrEmpty()) {
                            city = addresses[0].locality
                        } else {
                            addresses[0].getAddressLine(1)?.let {
                                if (it.isNotEmpty()) city = it
                            }
                        }
                        addresses[0].postalCode?.let {
                            if (it.isNotEmpty()) postalCode = it
                        }
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun setUpSwipeListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout).setOnRefreshListener(onRefreshListener)
        // Draws a white spinner arrow on a button_enable coloured disc.
        requireView().findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout).setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.white))
        requireView().findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout).setProgressBackgroundColorSchemeColor(ContextCompat.getColor(requireContext(), R.color.button_enable))
    }

    /**
     * Offline, no request is sent and so no callback will come; the overlay and the spinner are
     * stopped here instead, and a toast is shown.
     */
    private fun getCouponListAPI() {
        if(isNetworkAvailable(context)){
            // Through getApiClass, so the call is cancelled when the screen is destroyed.
            getApiClass(this).getCouponList(city, postalCode, this, javaClass)
        }else{
            requireView().findViewById<RelativeLayout>(R.id.progress)?.run {
                visibility = View.GONE
            }
            requireView().findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)?.post {
                requireView().findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)?.isRefreshing = false
            }
            errorToast(getString(R.string.no_internet_connection))
        }
    }

    /**
     * A non-empty list shows the RecyclerView and notifies the adapter. An empty one hides it and
     * shows the no-coupon text and image. The progress overlay is hidden in both cases.
     */
    private fun setCouponListVisibility() {
        if (couponList.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.no_text).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.no_coupon_image).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.coupon_list).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.coupon_list).adapter?.notifyDataSetChanged()

        } else {
            requireView().findViewById<TextView>(R.id.no_text).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.no_coupon_image).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.coupon_list).visibility = View.GONE
        }
        requireView().findViewById<RelativeLayout>(R.id.progress)?.run {
            visibility = View.GONE
        }
    }

    /**
     * Each row always shows the name and code. Description, expiry and remaining duration are
     * hidden when empty or not positive, so a recycled row never keeps an old value visible.
     */
    private fun setList() {
        requireView().findViewById<RecyclerView>(R.id.coupon_list).adapter =
                BaseAdapter(R.layout.row_coupon, couponList) { holder, itemData ->
                    holder.itemView.run {
                        findViewById<TextView>(R.id.title).text = itemData.name
                        if (itemData.description.isNotEmpty()) {
                            findViewById<TextView>(R.id.desc).text = itemData.description
                            findViewById<TextView>(R.id.desc).visibility = View.VISIBLE
                        } else findViewById<TextView>(R.id.desc).visibility = View.GONE
                        findViewById<TextView>(R.id.couponCode).text = itemData.code
                        if (itemData.expiredDate.isNotEmpty()) {
                            findViewById<LinearLayout>(R.id.ll_expires).visibility = View.VISIBLE
                            // Rewrites the server's yyyy-MM-dd expiry into the dd MMM, yyyy form
                            // shown on the card.
                            findViewById<TextView>(R.id.tv_validity).text = changeDatePattern(itemData.expiredDate, "yyyy-MM-dd", "dd MMM, yyyy")
                        } else findViewById<LinearLayout>(R.id.ll_expires).visibility = View.GONE
                        // Zero or negative durations hide the row; positive ones are shown as the
                        // plain number.
                        if (itemData.availableDuration > 0) {
                            findViewById<LinearLayout>(R.id.ll_remaining_hr).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_remaining_hr_title).text = itemData.availableDuration.toString()
                        } else findViewById<LinearLayout>(R.id.ll_remaining_hr).visibility = View.GONE
                    }
                }
    }

    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
        // Only coupon list responses fill the list; spinners are hidden for every response.
        if (clsGson != null && requestCode == APICall.GET_COUPON_LIST) {
            couponList.addAll(clsGson.getCouponList())
            // The view toggle runs only here, so a null body leaves the previous list or empty
            // state on screen while the spinners still stop below.
            setCouponListVisibility()
        }
        requireView().findViewById<RelativeLayout>(R.id.progress)?.run {
            visibility = View.GONE
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)?.post {
            requireView().findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)?.isRefreshing = false
        }
    }

    /**
     * The server's message is shown as a toast and the spinners stop; couponList and the list and
     * empty-state views are left as they were.
     */
    override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
        errorToast(errorMessage)
        requireView().findViewById<RelativeLayout>(R.id.progress)?.run {
            visibility = View.GONE
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)?.post {
            requireView().findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)?.isRefreshing = false
        }
    }
}
