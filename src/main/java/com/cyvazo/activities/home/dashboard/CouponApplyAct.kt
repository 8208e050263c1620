/*
 * Shows the coupons offered for the device's city and postal code and lets the user check a typed
 * or tapped code. On create it reads the session flag, wires pull-to-refresh and the list adapter,
 * then looks up the last known location. The first list request waits for that lookup, or goes out
 * at once when location permission is missing or the lookup fails. city and postalCode stay empty
 * unless geocoding fills them, and both go with every list and validation request. A
 * VALIDATE_COUPON response whose code is VALID_COUPON delivers the remembered appliedCouponCode
 * and closes the screen.
 */
package com.cyvazo.activities.home.dashboard

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.location.LocationServices
import com.google.android.material.card.MaterialCardView
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.dialogfragment.ScannerBNDrawerFragment
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.base.BaseActivity
import com.cyvazo.models.Coupon
import com.cyvazo.retrofit.APICall
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.ToastUtil
import com.cyvazo.utils.changeDatePattern
import com.cyvazo.utils.getCouponList
import com.cyvazo.utils.getjsonString
import com.cyvazo.utils.isNetworkAvailable
import java.io.IOException
import java.util.Locale

class CouponApplyAct : BaseActivity(), OnApiResponseListener<JsonElement> {

    /**
     * Set only from the launching intent; it decides how a valid code is delivered when validation
     * succeeds.
     */
    private var isFromOngoingSession = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.frg_more_coupons)

        getIntentData()

        findViewById<LinearLayout>(R.id.ll_header).visibility = View.VISIBLE
        findViewById<MaterialCardView>(R.id.cv_enter_coupon).visibility = View.VISIBLE

        setUpSwipeListener()
        // The adapter is bound before any response arrives, so the first list response only has to
        // fill couponList and notify.
        setList()

        // No other step in onCreate requests the list; every path through getLastLocation ends in
        // exactly one getCouponListAPI call.
        getLastLocation()

        clickListeners()
    }

    private fun getIntentData(){

        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                // Key BundleCode.IS_FROM_ONGOING_SESSION must match the caller's extra; when it is absent the result goes to
                // ScannerBNDrawerFragment instead of back to the caller.
                isFromOngoingSession = bundle.getBoolean(BundleCode.IS_FROM_ONGOING_SESSION, false)

            }
        }
    }

    private fun clickListeners() {

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }

        findViewById<EditText>(R.id.edt_enter_coupon).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // Both follow the trimmed text, so text of only spaces hides the clear icon
                    // and disables Apply.
                    findViewById<ImageView>(R.id.iv_close_clear_data).visibility = if (s.toString().trim().isNotEmpty()) View.VISIBLE else View.GONE
                    findViewById<TextView>(R.id.tv_apply_coupon).isEnabled = s.toString().trim().isNotEmpty()

                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        findViewById<TextView>(R.id.tv_apply_coupon).setOnClickListener {

            hideKeyboard()
            // Trimmed as in the watcher, so " ABC " is sent as "ABC".
            val couponCode = findViewById<EditText>(R.id.edt_enter_coupon).text.toString().trim()
            validateCoupon(couponCode)
        }

        // Setting empty text fires afterTextChanged, which hides this icon and disables Apply.
        findViewById<ImageView>(R.id.iv_close_clear_data).setOnClickListener { findViewById<EditText>(R.id.edt_enter_coupon).setText("") }

    }

    /**
     * Holds the last known fix when the provider returns one; the requests themselves use city and
     * postalCode.
     */
    private var currentlocation: Location? = null
    private fun getLastLocation() {
        // Runtime permissions apply from API 23 on, so the check is made only there; if either
        // coarse or fine location is missing, the list is requested with city and postalCode still
        // empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            getCouponListAPI()
        } else {
            try {
                // lastLocation can deliver null when no fix is cached; then city and postalCode
                // stay unchanged and the list is still requested.
                LocationServices.getFusedLocationProviderClient(this@CouponApplyAct).lastLocation.addOnSuccessListener { location: Location? ->
                    // The geocoder may look the address up over the network, so it runs off the
                    // main thread, and the list is requested back on it.
                    Thread {
                        if (location != null) {
                            currentlocation = location
                            getLocation(location)
                        }
                        // Posted to the UI thread because getCouponListAPI touches views.
                        runOnUiThread { getCouponListAPI() }
                    }.start()
                }.addOnFailureListener { getCouponListAPI() }
            } catch (e: Exception) {
                e.printStackTrace()
                // An exception while setting up the location request still leads to one list
                // request.
                getCouponListAPI()
            }
        }
    }

    private var city = ""
    private var postalCode = ""
    private fun getLocation(location: Location?) {

        try {
            val geocoder = Geocoder(this@CouponApplyAct, Locale.getDefault())
            // Runs on the worker thread started in getLastLocation and asks for at most one
            // address.
            val addresses = geocoder.getFromLocation(location!!.latitude, location.longitude, 1)
            if (addresses != null && addresses.isNotEmpty()) {

                if (addresses[0].locality != null && addresses[0].locality.isNotEmpty()) {
                    city = addresses[0].locality
                } else if (addresses[0].getAddressLine(1) != null && addresses[0].getAddressLine(1).isNotEmpty()) {
                    city = addresses[0].getAddressLine(1)
                }

                if (addresses[0].postalCode != null && addresses[0].postalCode.isNotEmpty()) {
                    postalCode = addresses[0].postalCode
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private val couponList = arrayListOf<Coupon>()
    /**
     * Pull-to-refresh reloads with the city and postalCode already held, without a new location
     * lookup.
     */
    private val onRefreshListener = SwipeRefreshLayout.OnRefreshListener {

        findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)?.post {
            findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)?.isRefreshing = true
        }

        // Responses append with addAll, so without clearing, a refresh would duplicate every
        // coupon. The adapter is told at once, so no row of the old list stays to be tapped.
        couponList.clear()
        findViewById<RecyclerView>(R.id.coupon_list).adapter?.notifyDataSetChanged()
        getCouponListAPI()
    }

    private fun setUpSwipeListener() {
        findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout).setOnRefreshListener(onRefreshListener)
        findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout).setColorSchemeColors(ContextCompat.getColor(this, R.color.white))
        findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout).setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.button_enable))

    }

    /**
     * Every list request passes through here.
     */
    private fun getCouponListAPI() {
        if (isNetworkAvailable(this@CouponApplyAct)) {
            api.getCouponList(city, postalCode, this, javaClass)
        } else {
            // No request is made offline, so no response callback follows: the refresh spinner is
            // stopped here.
            findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)?.post {
                findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)?.isRefreshing = false
            }
            toast(getString(R.string.no_internet_connection))
        }
    }

    /**
     * Runs after each list response: a non-empty list is shown and redrawn, while an empty one
     * shows the no-coupon text and image instead. Either way the progress overlay is hidden.
     */
    private fun setCouponListVisibility() {
        if (couponList.isNotEmpty()) {
            findViewById<TextView>(R.id.no_text).visibility = View.GONE
            findViewById<ImageView>(R.id.no_coupon_image).visibility = View.GONE
            findViewById<RecyclerView>(R.id.coupon_list).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.coupon_list).adapter?.notifyDataSetChanged()
        } else {
            findViewById<TextView>(R.id.no_text).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.no_coupon_image).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.coupon_list).visibility = View.GONE
        }
        findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
    }

    private fun setList() {
        // Each row shows name and code, plus description, expiry and remaining duration only when
        // present; a tap on row_coupon_main validates that row's code, just as the Apply button
        // does.
        findViewById<RecyclerView>(R.id.coupon_list).adapter = BaseAdapter(R.layout.row_coupon, couponList, { holder, item ->

            holder.itemView.findViewById<TextView>(R.id.title).text = item.name
            holder.itemView.findViewById<TextView>(R.id.couponCode).text = item.code
            // Rows are reused by the RecyclerView, so each optional view is set visible or gone in
            // both branches; otherwise a row could keep the visibility left by an earlier coupon.
            if (item.description.isNotEmpty()){

                holder.itemView.findViewById<TextView>(R.id.desc).text = item.description
                holder.itemView.findViewById<TextView>(R.id.desc).visibility = View.VISIBLE
            }else{

                holder.itemView.findViewById<TextView>(R.id.desc).visibility = View.GONE
            }

            if (item.expiredDate.isEmpty()){
                holder.itemView.findViewById<LinearLayout>(R.id.ll_expires).visibility = View.GONE
            }else{

                holder.itemView.findViewById<LinearLayout>(R.id.ll_expires).visibility = View.VISIBLE
                // The expiry arrives as yyyy-MM-dd and is shown as dd MMM, yyyy.
                holder.itemView.findViewById<TextView>(R.id.tv_validity).text = changeDatePattern(item.expiredDate, "yyyy-MM-dd", "dd MMM, yyyy")
            }

            // A duration of 0 or less hides the remaining-hours row; a positive value is shown as
            // its plain number.
            if (item.availableDuration > 0){

                holder.itemView.findViewById<LinearLayout>(R.id.ll_remaining_hr).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_remaining_hr_title).text = item.availableDuration.toString()
            }else{

                holder.itemView.findViewById<LinearLayout>(R.id.ll_remaining_hr).visibility = View.GONE
            }

        }, R.id.row_coupon_main, { _: View, pos: Int -> validateCoupon(couponList[pos].code) })
    }

    private var appliedCouponCode = ""
    /**
     * Shows the progress overlay, remembers the code and sends it with city and postalCode. The
     * response handler delivers whatever appliedCouponCode holds when the answer arrives, not a
     * code taken from the response.
     */
    private fun validateCoupon(code: String?) {

        findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
        appliedCouponCode = code!!
        api.validateCoupon(city, postalCode, code, this, javaClass)
    }

    /**
     * Handles both request types; whatever the body, even null, the refresh spinner and progress
     * overlay are hidden at the end.
     */
    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
        if (clsGson != null) {
            when (requestCode) {
                // coupon list
                APICall.GET_COUPON_LIST -> {
                    couponList.addAll(clsGson.getCouponList())
                    setCouponListVisibility()
                }

                // coupon validation
                APICall.VALIDATE_COUPON -> {

                    // A response with no "code" field closes nothing and shows no message, only
                    // hiding the progress overlay.
                    if (clsGson.getjsonString("code") != null) {

                        // Compared without regard to case, so "valid_coupon" is accepted too.
                        if (clsGson.getjsonString("code")?.equals("VALID_COUPON", ignoreCase = true) == true) {

                            // Opened from an ongoing session, the code goes back to the caller as
                            // result extra BundleCode.COUPON_CODE. Otherwise it is stored on
                            // ScannerBNDrawerFragment.
                            if (isFromOngoingSession){

                                val bundle = Bundle()
                                bundle.putString(BundleCode.COUPON_CODE, appliedCouponCode)
                                // The result is set before onBackPressed so it is in place when
                                // the activity finishes.
                                setResult(Activity.RESULT_OK, Intent().putExtras(bundle))
                                onBackPressed()
                            }else{

                                ScannerBNDrawerFragment.appliedCouponCode = appliedCouponCode

                                onBackPressed()
                            }

                        } else {

                            // Any other code value gets the same generic invalid-coupon message.
                            toast(getString(R.string.invalid_coupon))
                        }
                    }
                }
            }
        }
        findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)?.post {
            findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)?.isRefreshing = false
        }
        findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
    }

    /**
     * The list is left as it was, so a failed refresh leaves the list that the refresh listener
     * already cleared.
     */
    override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
        toast(errorMessage!!)
        findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE

        findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)?.post {
            findViewById<SwipeRefreshLayout>(R.id.coupon_list_sl_layout)?.isRefreshing = false
        }
    }

    /**
     * Used for every message here, errors and the offline notice alike, shown as an error snackbar
     * on layout_main.
     */
    fun toast(msg: String) {
        ToastUtil.errorSnackbar(msg, findViewById<RelativeLayout>(R.id.layout_main))
    }

}
