/*
 * Runs the home map screen. It loads a map and fills it with store pins fetched for the visible
 * area, shows a card for the tapped store, shows a swipeable strip of stores near the user's
 * position, and shows a banner for the reserved or rented store. Location comes from
 * LocationManager last fixes and updates plus a fused-location path, gated by a GPS settings check
 * and the fine-location permission; the first fix centres the camera and fetches nearby stores.
 * Scanning a code branches into cable activation, a deposit or wallet prompt, or a rent request,
 * and reserving goes through the same deposit and wallet checks. Fields such as storedetail,
 * markerList, nearbyStoreList and the pending scan and reserve values carry state between
 * callbacks, and onActivityResult reads them to resume a flow after a payment or settings screen
 * returns.
 */
package com.cyvazo.activities.home.dashboard

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.card.MaterialCardView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.cyvazo.R
import com.cyvazo.activities.act_update_alert.UpdateAlertAct
import com.cyvazo.activities.PaymentActivity
import com.cyvazo.activities.ask_permission.AskPermissionAct
import com.cyvazo.activities.dialogfragment.GetLocationDialogFragment
import com.cyvazo.activities.dialogfragment.GetPowerBankDialogFragment
import com.cyvazo.activities.dialogfragment.CyvazoBoxNotAvailableBNDrawerFragment
import com.cyvazo.activities.dialogfragment.ReportIssueDialogFragment
import com.cyvazo.activities.dialogfragment.ScanManuallyDialogFragment
import com.cyvazo.activities.dialogfragment.ScannerBNDrawerFragment
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.activities.home.dashboard.sharedcable.ActivationCodeCableFrag
import com.cyvazo.activities.home.dashboard.sharedcable.PaymentAfterScanFrag
import com.cyvazo.activities.home.dashboard.store.StoreDetailFragment
import com.cyvazo.activities.home.notification.NotificationFragment
import com.cyvazo.activities.home.settings.ReferFragment
import com.cyvazo.activities.home.tariff.plans.FirstTimeUserPlanAct
import com.cyvazo.activities.home.wallet.RechargeFragment
import com.cyvazo.activities.home.wallet.securitydeposit.CyvazoGoodiesServiceAct
import com.cyvazo.activities.powercable.PowerCableAct
import com.cyvazo.activities.splash.SplashActivity
import com.cyvazo.activities.splash.entry.SplashFragment
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.base.BaseFragment
import com.cyvazo.models.response.CablePassCodeResModel
import com.cyvazo.models.response.CheckIsActiveCableResModel
import com.cyvazo.models.response.CheckOfferResModel
import com.cyvazo.models.response.SharedCablePlansResModel
import com.cyvazo.models.response.alert.ResAlertMessage
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.RequestCode
import com.cyvazo.utils.SECURITY_DEPOSIT_AMOUNT
import com.cyvazo.utils.SingleShotLocationProvider
import com.cyvazo.utils.ToastUtil
import com.cyvazo.utils.UNAUTHORIZE_RESULT_CODE
import com.cyvazo.utils.checkSelfPermissions
import com.cyvazo.utils.convert
import com.cyvazo.utils.format2Dec
import com.cyvazo.utils.getCyvazoBoxIDFromString
import com.cyvazo.utils.getCyvazoDeviceIdFromString
import com.cyvazo.utils.getStoreStatus
import com.cyvazo.utils.isNetworkAvailable
import com.cyvazo.utils.isCyvazoBox
import com.cyvazo.utils.isValidCyvazoCable
import com.cyvazo.utils.jsonInt
import com.cyvazo.utils.jsonString
import com.cyvazo.utils.loadImage
import com.cyvazo.utils.logd
import com.cyvazo.utils.openCurrentAppSettingsPage
import com.cyvazo.utils.custom_alert.CustomCommonAlertDialog
import com.cyvazo.utils.custom_alert.CustomProgressUtil
import com.quarivio.utillib.UtilLib
import kotlin.math.pow

/**
 * The fragment is its own listener for many sources: onMapReady registers it for the map's click,
 * marker, camera and load callbacks; it is the scanner listener, the LocationManager listener in
 * gotoCurrentLocation, and homeActivity.locationListener from clickListeners until onDestroy
 * clears it.
 */
class DashboardFragment : HomeBaseFragment(), GoogleMap.OnMapLoadedCallback, GoogleMap.OnMarkerClickListener,
    GoogleMap.OnCameraMoveListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraIdleListener,
    OnMapReadyCallback, View.OnClickListener, ScannerBNDrawerFragment.OnScanListener, LocationListener,
    HomeActivity.DashboardLocationListener {
    /**
     * Holds the first plan returned by getSharedCablePlans. Its id, actualAmount, interval and
     * period feed either the passcode request or the payment screen, so it is only read after that
     * response has arrived.
     */
    private var cablePlan: SharedCablePlansResModel? = null
    /**
     * Built on the first call to enableLoc and reused after that. The connection callback
     * reconnects it when it is suspended.
     */
    var googleApiClient: GoogleApiClient? = null
    /**
     * Pin of the store whose card is open. After a pin refresh, addPin finds the matching new pin
     * and stores it here, so getNearByStores can reopen the card on it. onMapClick and
     * onMarkerClick reset it to null.
     */
    var lastmarker: Marker? = null
    /**
     * Extra highlighted pin drawn on top of the tapped store's normal pin. It is removed on the
     * next tap, on a map click, or when the camera goes idle with no card open.
     */
    private var clickmarker: Marker? = null
    /**
     * Null until onMapReady runs. getMapAsync only asks for the map while this is null, and
     * gotoCurrentLocation falls back to getMapAsync when it is still null.
     */
    private var mMap: GoogleMap? = null
    /**
     * Latest device fix known to the fragment. onLocationChanged acts only on a fix that arrives
     * while this is still null. onMarkerClick leaves the distance blank when it is null.
     */
    private var currentlocation: Location? = null
    /**
     * Set true by onMapLoaded. Before that, onCameraIdle skips the store fetch, so the first
     * camera moves do not trigger extra requests.
     */
    private var isLocationInit = false
    private var locationManager: LocationManager? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null
    lateinit var resAlertMessage: ResAlertMessage
    /**
     * Request code for the fine-location runtime prompt in permissionWithGotToLocationTask;
     * onRequestPermissionsResult only handles this code.
     */
    private val PERMISSION_REQUEST_CODE = 200
    private var nearbyLattitude: String = ""
    private var nearbyLongitude: String = ""
    /**
     * Maps each pin on the map, normal or highlighted, to the store JSON it was drawn from. This
     * lets onMarkerClick read the store of the tapped pin.
     */
    private val markerList = HashMap<Marker, JsonObject>()
    /**
     * JSON text of the store whose card is open, or empty when none is open.
     * setTotalAvailableCount rewrites its counts. The card's reserve, details and navigation
     * actions read it.
     */
    private var storedetail = ""
    /**
     * Request code for the location-settings resolution started by enableLoc; onResult turns
     * RESULT_OK for it into a locate attempt.
     */
    private val REQUEST_LOCATION = 199
    /**
     * Fallback camera centre, kept as text, used by onMapReady when no stored map position exists.
     */
    private val defaultLocLat = "12.971599"
    private val defaultLocLong = "77.594566"
    /**
     * Target request code given to GetLocationDialogFragment; its latitude and longitude extras
     * are read in onActivityResult.
     */
    private val GET_LOCATION_FRAG = 1005

    /**
     * Filled in onActivityCreated. Its widthPixels is how far the nearby-store strip slides off
     * screen when it is toggled.
     */
    private var displayMetrics : DisplayMetrics? = null
    /**
     * Store JSON kept while the deposit screen is open, so that a RESULT_OK for
     * CYVAZO_SERVICES_RESERVE can retry the reservation. It is cleared after any result for that
     * code.
     */
    private var storeReserveObj = ""
    /**
     * Zoom 14 is used for the first camera and for default locating. Zoom 16 is used after a
     * search, the my-location button or a map click that drops a highlighted pin. Zoom 20 is used
     * when a pin is selected.
     */
    private var initialZoomLevel = 14f
    private var searchZoomLevel = 16f
    private var markerSelectedZoomLevel = 20f
    /**
     * Fused location requests ask for an update every 3000 ms and accept updates as often as every
     * 1500 ms (half of that).
     */
    private val LOCATION_UPDATE_INTERVAL: Long = 3000
    private val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = LOCATION_UPDATE_INTERVAL / 2
    /**
     * The scanned code and coupon are held while the deposit screen is open, and onScan replays
     * them when CYVAZO_SERVICES_RENT returns RESULT_OK. onScan clears both first, so an abandoned
     * flow does not replay later.
     */
    private var currentScannerId = ""
    private var currentCouponCode = ""
    /**
     * The same list instance is handed to the strip's BaseAdapter. Clearing and refilling it,
     * followed by notifyDataSetChanged, is how the rows get updated.
     */
    private var nearbyStoreList = ArrayList<JsonElement>()

    /**
     * A pull to refresh re-queries stores around the current camera centre using the visible
     * radius. Without network or a map it only stops the spinner.
     */
    var onRefreshListener: SwipeRefreshLayout.OnRefreshListener =
        SwipeRefreshLayout.OnRefreshListener {
            if (isNetworkAvailable(context) && mMap != null) {
                getNearByStores(
                    mMap?.cameraPosition?.target?.latitude.toString(),
                    mMap?.cameraPosition?.target?.longitude.toString(),
                    mapVisibleRadius.toString()
                )
            } else {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isRefreshing = false
            }
        }

    /**
     * Forwards fused location results to onLocationChanged, which keeps only the first fix while
     * currentlocation is null.
     */
    private var mLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)
            // lastLocation is force-unwrapped, so a result carrying no location would throw here.
            onLocationChanged(locationResult.lastLocation!!)
        }
    }


    /**
     * Each time the screen resumes, the keyboard is kept hidden and HomeActivity refreshes its
     * data. The cast requires this fragment to be hosted by HomeActivity.
     */
    override fun onResume() {
        super.onResume()
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )

        (requireActivity() as HomeActivity).refreshData()
    }

    /**
     * Only inflates the layout. All view wiring waits for onActivityCreated, where requireView is
     * available.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frg_home, container, false)
    }

    /**
     * Fetches an alert banner. A JSON object response is converted into resAlertMessage, then the
     * overlay and its image are shown. Any other shape leaves the overlay as it was, and an error
     * hides it. The image's click handler relies on resAlertMessage having been set here.
     */
    private fun getNewAppUpdateMessage() {
        getApiClass(this).getAppNewMessages(
            object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(response: JsonElement, requestCode: Int) {
                    if (response.isJsonObject) {
                        resAlertMessage =
                            response.convert(ResAlertMessage::class.java)

                        requireView()?.findViewById<ConstraintLayout>(R.id.home_dialog)?.visibility =
                            View.VISIBLE
                        requireView()?.findViewById<AppCompatImageView>(R.id.iv_home_dialog)?.visibility =
                            View.VISIBLE
                        loadImage(
                            resAlertMessage.imgUrl, requireView().findViewById(
                                R.id.iv_home_dialog
                            ), requireContext()
                        )
                    }
                }

                override fun onResponseError(
                    errorMessage: String,
                    requestCode: Int,
                    errorCode: Int
                ) {
                    requireView()?.findViewById<ConstraintLayout>(R.id.home_dialog)?.visibility =
                        View.GONE
                    requireView()?.findViewById<AppCompatImageView>(R.id.iv_home_dialog)?.visibility =
                        View.GONE
                }
            },
            javaClass
        )

    }

    /**
     * init runs first because it assigns locationManager and prepares the views that the later
     * steps and location calls depend on.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        init()

        // The banner is fetched once per session. The flag is set before the request, so a failed
        // fetch is not retried in the same session.
        val isAlreadyShown = myPrefs.getBoolean(MyPrefs.Key.IS_BANNER_ALREADY_SHOWN_FOR_THIS_SESSION)
        if (isAlreadyShown.not()) {
            myPrefs[MyPrefs.Key.IS_BANNER_ALREADY_SHOWN_FOR_THIS_SESSION] = true
            getNewAppUpdateMessage()
        }

        setUpSwipeListener()

        clickListeners()

        // Scanning stays disabled while RENTPOWERBANKID holds an id, meaning a power bank is
        // already out.
        requireView().findViewById<TextView>(R.id.frg_home_scan_ll).isEnabled =
            myPrefs[MyPrefs.Key.RENTPOWERBANKID]!!.isEmpty()

        // The metrics object has to exist before getMetrics fills it a few steps later. The strip
        // animation reads its width.
        displayMetrics = DisplayMetrics()

        checkOffers()

        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

        arguments?.let {
            // The showScanner argument opens the scanner directly, but a user with wallet at or
            // below 0, not subscribed and deposit at or below 0 is first sent to the plan screen
            // with request 66. In onActivityResult, resultCode 49 from that screen opens the
            // scanner.
            if (it.getBoolean("showScanner")) {
                if (myPrefs.getFloat(MyPrefs.Key.WALLET) <= 0 && !myPrefs.getBoolean(
                        MyPrefs.Key.IS_SUBSCRIBED_USER
                    ) && myPrefs.getInt(MyPrefs.Key.SECURITYDEPOSIT) <= 0
                ) {
                    startActivityForResult(
                        Intent(requireContext(), FirstTimeUserPlanAct::class.java),
                        66
                    )
                    return@let
                }
                var floatMoney = myPrefs.getFloat(MyPrefs.Key.WALLET)
                // For example, wallet -5 shows the low-balance alert, while wallet 0 (for a user
                // who passed the check above) opens the scanner.
                if (floatMoney < 0) {
                    balanceAlert(MyPrefs.Key.WALLET)
                } else
                    openScannerDialog()
            }
        }

    }

    /**
     * Asks whether offers exist for USER_ID and shows the offers icon only when haveOffer is true.
     * Null or false hides it, and an error is only logged.
     */
    private fun checkOffers() {
        getApiClass(this).checkOffers(
            myPrefs[MyPrefs.Key.USER_ID].toString(),
            object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(response: JsonElement?, requestCode: Int) {
                    val responseBody: CheckOfferResModel = response!!.asJsonObject
                        .get("data")
                        .convert(CheckOfferResModel::class.java)
                    if (responseBody.haveOffer == true) {
                        requireView().findViewById<ImageView>(R.id.iv_search_offers).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<ImageView>(R.id.iv_search_offers).visibility =
                            View.GONE
                    }
                }

                override fun onResponseError(
                    errorMessage: String?,
                    requestCode: Int,
                    errorCode: Int
                ) {
                    BaseFragment.Log.e("response $errorMessage")
                }
            },
            javaClass
        )
    }

    /**
     * Connects the pull-to-refresh gesture to onRefreshListener and sets its spinner colours
     * (white arrow on the button_enable background).
     */
    private fun setUpSwipeListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
            .setOnRefreshListener(onRefreshListener)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setColorSchemeColors(
            ContextCompat.getColor(context!!, R.color.white)
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
            .setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.button_enable
                )
            )
    }

    /**
     * Registers this fragment as HomeActivity's location listener and wires every button on the
     * map screen. onDestroy sets the listener back to null.
     */
    private fun clickListeners() {
        homeActivity.locationListener = this
        requireView().findViewById<TextView>(R.id.frg_home_scan_ll).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.store_reserve).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.map_store_layout).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_reserved_address).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.navigation).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.iv_home_dialog)
            .setOnClickListener {
                // The banner image can be tapped before the banner fetch finishes. isInitialized
                // guards against reading an unset resAlertMessage. After UpdateAlertAct opens, the
                // close button is clicked to hide the banner.
                if (this::resAlertMessage.isInitialized) {
                    val intent = Intent(requireContext(), UpdateAlertAct::class.java)
                    intent.putExtra(BundleCode.RES_ALERT, resAlertMessage)
                    startActivity(intent)
                    requireView().findViewById<ImageView>(R.id.iv_close).callOnClick()
                }
            }
        requireView().findViewById<ImageView>(R.id.iv_close)
            .setOnClickListener {
                requireView().findViewById<ConstraintLayout>(R.id.home_dialog)?.visibility = View.GONE
            }
        // Opening notifications also swaps the bell to the plain icon, so any unread badge
        // disappears locally.
        requireView().findViewById<ImageView>(R.id.notification).setOnClickListener {
            homeActivity.setFragment(NotificationFragment(), getString(R.string.notification), true, true)
            requireView().findViewById<ImageView>(R.id.notification)
                .setImageResource(R.drawable.ic_notification)
        }
        requireView().findViewById<CardView>(R.id.report_issue)
            .setOnClickListener {
                // The report dialog targets this fragment with its own REQUEST_CODE, so any result
                // it sends comes back through onActivityResult.
                val reportIssueDialogFragment = ReportIssueDialogFragment()
                reportIssueDialogFragment.setStyle(
                    DialogFragment.STYLE_NORMAL,
                    R.style.CustomDialogActivityTheme
                )
                reportIssueDialogFragment.setTargetFragment(
                    this,
                    reportIssueDialogFragment.REQUEST_CODE
                )

                val ft = fragmentManager?.beginTransaction()
                reportIssueDialogFragment.show(ft!!, getString(R.string.dialog))
            }
        // Setting isMyLocationEnable lets the next updateCoordinates animate to the fix, once, at
        // search zoom 16. updateCoordinates clears the flag after use.
        requireView().findViewById<CardView>(R.id.my_location)
            .setOnClickListener {
                homeActivity.isMyLocationEnable = true
                checkGpsAndLocate(searchZoomLevel)
            }
        requireView().findViewById<ImageView>(R.id.referral).setOnClickListener {
            homeActivity.setFragment(ReferFragment(), "", true, true)
        }

        // The search dialog targets this fragment with GET_LOCATION_FRAG. Its latitude and
        // longitude extras move the camera in onActivityResult.
        requireView().findViewById<ImageView>(R.id.iv_search_location).setOnClickListener {
            val fm = activity?.supportFragmentManager
            if (fm != null) {
                val getLocationDialogFragment = GetLocationDialogFragment()
                getLocationDialogFragment.setTargetFragment(this, GET_LOCATION_FRAG)
                getLocationDialogFragment.setStyle(
                    DialogFragment.STYLE_NORMAL,
                    R.style.CustomDialogActivityTheme
                )
                var fragmentTransaction = fm.beginTransaction()
                getLocationDialogFragment.show(fragmentTransaction, getString(R.string.dialog))
            }
        }

        requireView().findViewById<ImageView>(R.id.iv_search_offers).setOnClickListener {
            homeActivity.setFragment(OffersListFragment(), "Offers", true, true)
        }

        // iv_nearby's selected state records whether the strip is open. Selected slides the strip
        // out to the right over 250 ms and hides it at the end. Unselected makes it visible and
        // slides it in from the right edge. Either branch then flips the state.
        requireView().findViewById<MaterialCardView>(R.id.cv_nearby).setOnClickListener {
            if (requireView().findViewById<ImageView>(R.id.iv_nearby).isSelected) {
                val animator = ObjectAnimator.ofFloat(
                    requireView().findViewById<ViewPager2>(R.id.rv_nearby_stores),
                    "translationX",
                    0f,
                    displayMetrics?.widthPixels?.toFloat() ?: 0f
                )
                animator.duration = 250
                animator.addUpdateListener {
                    // The strip is hidden only once the slide reaches its end value, the screen
                    // width. This keeps it visible while it moves.
                    if (displayMetrics?.widthPixels?.toFloat() == it.animatedValue) {
                        requireView().findViewById<ViewPager2>(R.id.rv_nearby_stores)?.visibility =
                            View.GONE
                    }
                }
                animator.start()

                requireView().findViewById<ImageView>(R.id.iv_nearby).isSelected =
                    !requireView().findViewById<ImageView>(R.id.iv_nearby).isSelected
            } else {
                val animator = ObjectAnimator.ofFloat(
                    requireView().findViewById<ViewPager2>(R.id.rv_nearby_stores),
                    "translationX",
                    displayMetrics?.widthPixels?.toFloat() ?: 0f,
                    0F
                )
                animator.duration = 250
                animator.start()

                requireView().findViewById<ViewPager2>(R.id.rv_nearby_stores)?.visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.iv_nearby).isSelected =
                    !requireView().findViewById<ImageView>(R.id.iv_nearby).isSelected
            }
        }
    }

    /**
     * Hides the banner overlay, refreshes the wallet and requests the map before any locating. The
     * map may still be null when checkGpsAndLocate runs.
     */
    private fun init() {
        requireView().findViewById<ConstraintLayout>(R.id.home_dialog)?.visibility = View.GONE
        homeActivity.getWallet()
        getMapAsync()
        // checkGpsAndLocate and the location methods force-unwrap locationManager, so it has to be
        // set before they run.
        locationManager = activity?.getSystemService(
            Context.LOCATION_SERVICE
        ) as LocationManager

        // On the first open of a new user who must pay a deposit and still has deposit 0, the plan
        // screen opens instead of locating. The first-open flag is cleared beforehand, so this
        // happens only once. All other paths locate straight away.
        if (myPrefs.getBoolean(MyPrefs.Key.IS_OPEN_FIRST_TIME) && myPrefs.getBoolean(MyPrefs.Key.IS_NEW_USER)) {
            myPrefs[MyPrefs.Key.IS_OPEN_FIRST_TIME] = false
            if (myPrefs.getBoolean(MyPrefs.Key.IS_DEPOSIT_REQUIRED)) {
                val securitydeposit = myPrefs.getInt(MyPrefs.Key.SECURITYDEPOSIT);
                if (securitydeposit == 0) {
                    startActivity(Intent(requireActivity(), FirstTimeUserPlanAct::class.java))
                } else {
                    checkGpsAndLocate()
                }
            } else {
                checkGpsAndLocate()
            }
        } else {
            checkGpsAndLocate()
        }

        // Button and banner states are set from preferences before any network answer arrives, and
        // are refreshed again as responses come in.
        setUpViewVisibility()

        setNearbyStoreList()

        // When fine location is already granted, the nearby strip is filled from a single fix.
        // Otherwise gotoCurrentLocation or onLocationChanged fills it once a fix exists.
        if (checkSelfPermissions(context!!, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))) {
            checkForNearbyStores()
        }
    }

    /**
     * Records the query point so that the strip's rows measure distance from it. The list is
     * cleared and refilled from the response array only on success. On error the previous list
     * stays, and only the button visibility is recomputed.
     */
    private fun getNearbyStoreByLocation(lattitude: String, longitude: String) {
        nearbyLattitude = lattitude
        nearbyLongitude = longitude
        getApiClass(this).getNearbyStoreFromCoordinates(lattitude,
            longitude, object : OnApiResponseListener<JsonElement?> {
                override fun onResponseComplete(response: JsonElement?, requestCode: Int) {
                    nearbyStoreList.clear()
                    response?.let {
                        it.asJsonArray?.forEach {
                            nearbyStoreList.add(it)
                        }
                        // Home may have been left before the answer; its view is then gone.
                        view?.findViewById<ViewPager2>(R.id.rv_nearby_stores)?.adapter?.notifyDataSetChanged()

                        setNearbyIconVisiblity()
                    }
                }

                override fun onResponseError(
                    errorMessage: String,
                    requestCode: Int,
                    errorCode: Int
                ) {
                    setNearbyIconVisiblity()
                }
            }, null
        )
    }

    /**
     * An empty list hides both the strip and its toggle button. Otherwise the button is shown and
     * marked not selected.
     */
    private fun setNearbyIconVisiblity() {
        if (nearbyStoreList.isEmpty()) {
            view?.findViewById<ViewPager2>(R.id.rv_nearby_stores)?.visibility = View.GONE
            view?.findViewById<MaterialCardView>(R.id.cv_nearby)?.visibility = View.GONE
        } else {
            view?.findViewById<MaterialCardView>(R.id.cv_nearby)?.visibility = View.VISIBLE
            view?.findViewById<MaterialCardView>(R.id.cv_nearby)?.isSelected = false
        }
    }

    /**
     * Pages are not clipped, and three are kept off screen, so neighbouring store cards show
     * beside the current one.
     */
    private fun setNearbyStoreList() {
        with(requireView().findViewById<ViewPager2>(R.id.rv_nearby_stores)) {
            this.clipToPadding = false
            this.clipChildren = false
            this.offscreenPageLimit = 3
        }
        requireView().findViewById<ViewPager2>(R.id.rv_nearby_stores).orientation =
            ViewPager2.ORIENTATION_HORIZONTAL
        val baseAdapter = BaseAdapter(
            R.layout.row_nearby_store, nearbyStoreList,
            { viewHolder: RecyclerView.ViewHolder, clsJson: JsonElement ->
                viewHolder.itemView.findViewById<TextView>(R.id.tv_store_name).text =
                    clsJson.jsonString("name")
                // Distance is measured from the point of the last nearby query, not from
                // currentlocation. Before any query the text is blank.
                if (nearbyLattitude.isNotEmpty() && nearbyLongitude.isNotEmpty()) {
                    val radius = distance(
                        nearbyLattitude.toDouble(),
                        nearbyLongitude.toDouble(),
                        clsJson.asJsonObject.get("lat").asDouble,
                        clsJson.asJsonObject.get("lng").asDouble
                    )
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_distance_store).text =
                        format2Dec(radius.toFloat()) + "km"
                } else {
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_distance_store).text =
                        ""
                }

                viewHolder.itemView.findViewById<TextView>(R.id.tv_store_reserve)
                    .apply {
                        // Reserve is enabled only with no rental, no reservation, at least one
                        // available power bank and getStoreStatus true. The same rule is used for
                        // the map card in setUpViewVisibility and onMarkerClick.
                        isEnabled = myPrefs[MyPrefs.Key.RENTPOWERBANKID]!!
                            .isEmpty() && myPrefs[MyPrefs.Key.RESERVED_ID]!!.isEmpty() &&
                                clsJson.jsonInt("totalAvailablePowerbanks") > 0 && clsJson.asJsonObject.getStoreStatus()
                    }
                // While renting (RENTSTARTTIME set) the row shows empty slots, where a power bank
                // could go back. Otherwise it shows how many power banks are left.
                if (myPrefs[MyPrefs.Key.RENTSTARTTIME]!!.isNotEmpty()) {
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_availablePowerbank)
                        .apply {
                            text = java.lang.String.format(
                                getString(R.string.empty_store_colon),
                                clsJson.jsonString("totalEmptySlots")?.toInt()
                            )
                        }
                } else {
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_availablePowerbank)
                        .apply {
                            text = java.lang.String.format(
                                getString(R.string.power_bank_left_colon),
                                clsJson.jsonString("totalAvailablePowerbanks")?.toInt()
                            )
                        }
                }
            }, listOf(R.id.tv_store_reserve, R.id.navigation, R.id.cv_main_layout),
            { view, pos ->
                logd("btn clicked")
                // pos indexes nearbyStoreList, the list the adapter shows, so the row's store is
                // read back from there. The card click recomputes the row's distance text before
                // opening details. Navigation and reserve pass the raw JSON.
                val clsGson = nearbyStoreList[pos].asJsonObject
                when (view.id) {
                    R.id.cv_main_layout -> {
                        var radius = ""
                        if (nearbyLattitude.isNotEmpty() && nearbyLongitude.isNotEmpty()) {
                            radius = format2Dec(
                                distance(
                                    nearbyLattitude.toDouble(),
                                    nearbyLongitude.toDouble(),
                                    clsGson.get("lat").asDouble,
                                    clsGson.get("lng").asDouble
                                ).toFloat()
                            ) + "km"
                        }
                        openStoreDetails(clsGson.toString(), radius)
                    }
                    R.id.navigation -> openNavigationFragment(clsGson.toString())
                    R.id.tv_store_reserve -> storeReserveClick(clsGson.toString())
                }
                hideKeyboard()
            }
        )
        requireView().findViewById<ViewPager2>(R.id.rv_nearby_stores).adapter = baseAdapter

        // Each page is shifted by position times -(2 * offset + pageMargin). For example, an
        // offset of 20 px and a margin of 10 px give -50 px for the page at position 1 and +50 px
        // at position -1. This pulls both neighbours in so their edges peek in. RTL flips the
        // sign, and a vertical pager uses translationY instead.
        val pageMarginPx = resources.getDimensionPixelOffset(R.dimen.pageMargin)
        val offsetPx = resources.getDimensionPixelOffset(R.dimen.offset)
        requireView().findViewById<ViewPager2>(R.id.rv_nearby_stores).setPageTransformer({ page, position ->
            val viewPager = page.parent.parent as ViewPager2
            val offset = position * -(2 * offsetPx + pageMarginPx)
            if (viewPager.orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
                if (ViewCompat.getLayoutDirection(viewPager) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    page.translationX = -offset
                } else {
                    page.translationX = offset
                }
            } else {
                page.translationY = offset
            }
        })
    }

    /**
     * Opens the explanation screen for a denied location permission. IS_RATIONALIZE is true when
     * the system would no longer show its own rationale. A RESULT_OK from that screen leads to the
     * app settings page in onActivityResult.
     */
    private fun openAskPermissionAct() {
        val intent = Intent(context, AskPermissionAct::class.java)
        val bundle = Bundle()
        bundle.putBoolean(BundleCode.IS_RATIONALIZE, !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
        intent.putExtras(bundle)
        startActivityForResult(intent, RequestCode.ALLOW_PERMISISON_ACT)
        activity?.overridePendingTransition(R.anim.bottom_in, R.anim.abc_fade_out)
    }

    /**
     * On API 23 and above it returns early unless both coarse and fine location are granted. When
     * GPS is enabled, its last fix replaces the network one, even when that fix is null. A fix
     * flagged as mock raises the close-app alert. Exceptions from the provider calls are ignored,
     * so currentlocation keeps whatever was last assigned.
     */
    private fun getCurrentLocation() {
        if (activity == null || context == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }
        try {
            val isGPS: Boolean = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
            var lastLocation: Location?
            val isNetwork: Boolean =
                locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (isNetwork || isGPS) {
                lastLocation = if (isNetwork) {
                    locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                } else {
                    null
                }
                if (isGPS) {
                    lastLocation = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                }
                currentlocation = lastLocation
                if (currentlocation != null && (isMockLocation(
                        activity!!,
                        currentlocation!!
                    ))
                ) showAlert()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Requests the map only once; onMapReady gets called when it is ready.
     */
    private fun getMapAsync() {
        // Without network the map is not requested. gotoCurrentLocation calls this again whenever
        // it finds mMap still null.
        if (isNetworkAvailable(context) && mMap == null) (childFragmentManager.findFragmentById(
            R.id.frg_home_map
        ) as SupportMapFragment).getMapAsync(this)
    }

    /**
     * Runs after the view is destroyed, so nothing here touches views.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The listeners are unregistered so neither the activity nor the location updates (left
        // before the first fix) call back into a destroyed fragment.
        homeActivity.locationListener = null
        locationManager?.removeUpdates(this)
    }

    /**
     * Each branch resumes the flow that started the screen or dialog for its request code. The
     * keyboard is hidden before any branch, and the soft input mode is reset to hidden after every
     * branch.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        hideKeyboard()
        hideSoftKeyboard(requireView().findViewById(R.id.swiperefresh))

        // Code 123 comes from StoreDetailFragment. RESULT_OK there must carry a store_id extra,
        // which is reserved straight away.
        if (requestCode == 123) {
            if (resultCode == Activity.RESULT_OK) {
                var storeID: String? = null
                if (data != null) {
                    storeID = data.getStringExtra("store_id")
                }
                reservePowerBank(storeID!!)
            }
        } else if (requestCode == 66) {
            (requireActivity() as HomeActivity).refreshData()
            // Code 66 is the plan screen. Data is refreshed whatever the result, and resultCode 49
            // additionally opens the scanner.
            if (resultCode == 49) {
                openScannerDialog()
            }
        } else if (requestCode == GET_LOCATION_FRAG) {
            // A search result needs both coordinates. The camera moves at zoom 16, and stores are
            // fetched with a not-found message, which turns a 404 into the not-available drawer.
            if (resultCode == Activity.RESULT_OK && data != null) {
                val latitude: String? = data.extras?.getString("latitude")
                val longitude: String? = data.extras?.getString("longitude")
                if (latitude != null && longitude != null) {
                    moveGMapCamera(latitude, longitude)
                }
            }
        } else if (requestCode == RequestCode.POWER_ACT) {
            // Nothing to do when returning from the power cable screen
        } else if (requestCode == RequestCode.ALLOW_PERMISISON_ACT) {
            // AskPermissionAct returning RESULT_OK opens this app's system settings page, where
            // the location permission can be granted by hand.
            if (resultCode == Activity.RESULT_OK) {
                openCurrentAppSettingsPage(context)
            }
        } else if (requestCode == PaymentActivity.REQUEST_CODE) {
            // A successful payment sets SECURITYDEPOSIT to SECURITY_DEPOSIT_AMOUNT locally and
            // refreshes the wallet. paymentId is only logged.
            if (resultCode == Activity.RESULT_OK) {
                myPrefs?.set(MyPrefs.Key.SECURITYDEPOSIT, SECURITY_DEPOSIT_AMOUNT)
                if (data != null) {
                    val extras = data.extras
                    if (extras != null) {
                        val paymentId = extras.getString("paymentId")
                        if (paymentId != null) {
                            logd(paymentId)
                        }
                    }
                }
                homeActivity.getWallet()
            } else {
                // A failure result whose extras carry errorCode 0 is treated as having no error
                // and stays silent. Otherwise errorMessage is logged, and it is shown only when
                // non-empty with a non-zero code. For example, errorCode 3 with text gives a
                // toast, while a result with no extras shows nothing.
                var noErrorCode = false
                val extras = data?.extras
                if ((extras != null) && extras.getInt("errorCode") == 0) {
                    noErrorCode = true
                }
                if (!noErrorCode) {
                    if (data != null) {
                        val extras = data.extras
                        if (extras != null) {
                            val errorMessage = extras.getString("errorMessage")
                            if (errorMessage != null) {
                                logd(errorMessage)
                            }
                        }
                    }
                    if (data != null) {
                        val extras = data.extras
                        if (extras != null) {
                            val errorMessage = extras.getString("errorMessage")
                            if (errorMessage != null && errorMessage.isNotEmpty()) {
                                if (extras.getInt("errorCode") != 0) {
                                    errorToast(errorMessage)
                                }
                            }
                        }
                    }
                }
            }
        } else if (requestCode == RequestCode.CYVAZO_SERVICES_GOODIES_FIRST_TIME) {
            // After the first-time deposit screen closes, the map locates whatever the result was.
            checkGpsAndLocate()
        } else if (requestCode == RequestCode.CYVAZO_SERVICES_RENT) {
            if (resultCode == Activity.RESULT_OK) {
                // Replays the scan held in currentScannerId and currentCouponCode now that a
                // deposit may be paid. onScan clears both before checking again.
                onScan(currentScannerId, currentCouponCode)
            }
        } else if (requestCode == RequestCode.CYVAZO_SERVICES_RESERVE) {
            if (resultCode == Activity.RESULT_OK) {
                // Retries the reservation with the store JSON saved by storeReserveClick. The
                // saved value is dropped below whatever the result.
                storeReserveClick(storeReserveObj)
            }
            storeReserveObj = ""
        }

        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
    }

    /**
     * Re-derives every rent and reservation dependent control from preferences. It is called after
     * reservations, slot-count refreshes and from outside through the override, so it must
     * tolerate being run repeatedly.
     */
    override fun setUpViewVisibility() {
        requireView().findViewById<TextView>(R.id.frg_home_scan_ll).isEnabled =
            myPrefs?.get(MyPrefs.Key.RENTPOWERBANKID)?.isEmpty()!!

        // The card's reserve button is re-evaluated only while a store card is set. The rule
        // matches the strip rows: no rental, no reservation, at least one available and the store
        // open.
        if (storedetail.isNotEmpty()) {
            val clsJson = Gson().fromJson(storedetail, JsonObject::class.java)
            requireView().findViewById<TextView>(R.id.store_reserve).apply {
                isEnabled = myPrefs?.get(MyPrefs.Key.RENTPOWERBANKID)!!
                    .isEmpty() && myPrefs?.get(MyPrefs.Key.RESERVED_ID)!!.isEmpty() &&
                        clsJson?.jsonInt("totalAvailablePowerbanks")!! > 0 && clsJson.getStoreStatus()
            }
        }

        // A reservation or rental store id shows the banner. The name comes from the getStore
        // cache, or, when the cache is empty, from a storeDetail fetch that fills the cache.
        if (myPrefs?.get(MyPrefs.Key.RESERVED_STOREID)!!.isNotEmpty()) {
            val store: String? = myPrefs?.getStore(myPrefs?.get(MyPrefs.Key.RESERVED_STOREID)!!)

            if (store!!.isEmpty()) {
                storeName(myPrefs?.get(MyPrefs.Key.RESERVED_STOREID)!!)
            } else {
                requireView().findViewById<RelativeLayout>(R.id.rl_reserved_address)?.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.reserved_address).text =
                    myPrefs?.getStore(myPrefs?.get(MyPrefs.Key.RESERVED_STOREID)!!)
                // The label reads "rented from" while RENTSTARTTIME is set, and "reserved at"
                // otherwise.
                requireView().findViewById<TextView>(R.id.reserved_address_label).text =
                    getString(R.string.power_bank) + " " + if (myPrefs?.get(MyPrefs.Key.RENTSTARTTIME)!!
                            .isNotEmpty()
                    ) getString(R.string.rented_from) else getString(R.string.reserved_at)
            }
            // Running onMarkerClick again on the open card's pin re-fetches its counts and
            // re-applies button states.
            if (lastmarker != null) {
                onMarkerClick(lastmarker)
            }
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rl_reserved_address)?.visibility = View.GONE
        }
    }

    /**
     * Caches the id and name from storeDetail through setStore, then fills the banner from the
     * cache by RESERVED_STOREID. An error hides the banner. Without network nothing changes.
     */
    private fun storeName(storeid: String) {
        if (isNetworkAvailable(context))
            getApiClass(this).storeDetail(
                storeid, object : OnApiResponseListener<JsonElement?> {
                    override fun onResponseComplete(response: JsonElement?, requestCode: Int) {
                        myPrefs.setStore(
                            response?.jsonString("id"), response?.jsonString("name")
                        )

                        requireView().findViewById<RelativeLayout>(R.id.rl_reserved_address)?.visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.reserved_address).text =
                            myPrefs?.getStore(myPrefs?.get(MyPrefs.Key.RESERVED_STOREID)!!)
                        requireView().findViewById<TextView>(R.id.reserved_address_label).text =
                            getString(R.string.power_bank) + " " + if (myPrefs?.get(MyPrefs.Key.RENTSTARTTIME)!!
                                    .isNotEmpty()
                            ) getString(R.string.rented_from) else getString(R.string.reserved_at)
                    }

                    override fun onResponseError(
                        errorMessage: String?,
                        requestCode: Int,
                        errorCode: Int
                    ) {
                        requireView().findViewById<RelativeLayout>(R.id.rl_reserved_address)?.visibility =
                            View.GONE
                    }
                },
                javaClass
            )
    }

    /**
     * Sends the reservation and stores RESERVED_ID and RESERVED_STOREID from the response. Those
     * keys disable reserve buttons and drive the banner in setUpViewVisibility. getEmptySlots then
     * refreshes counts for the reserved store.
     */
    private fun reservePowerBank(storeId: String) {
        if (isNetworkAvailable(context)) {
            progressVisibility(View.VISIBLE)
            val apiClass = getApiClass(this)
            if (apiClass != null) {
                apiClass.reservePowerbank(
                    myPrefs[MyPrefs.Key.USER_ID], storeId,
                    object : OnApiResponseListener<JsonElement> {
                        override fun onResponseComplete(response: JsonElement, requestCode: Int) {
                            myPrefs?.set(MyPrefs.Key.RESERVED_ID, response.jsonString("id"))
                            myPrefs?.set(
                                MyPrefs.Key.RESERVED_STOREID,
                                response.jsonString("rentStoreId")
                            )
                            getEmptySlots(response.jsonString("rentStoreId"))
                            setUpViewVisibility()
                            progressVisibility(View.GONE)
                            // Redraws the strip so its reserve buttons pick up the new RESERVED_ID
                            // and turn disabled.
                            requireView().findViewById<ViewPager2>(R.id.rv_nearby_stores).adapter?.notifyDataSetChanged()
                        }

                        override fun onResponseError(
                            errorMessage: String,
                            requestCode: Int,
                            errorCode: Int
                        ) {
                            BaseFragment.Log.e("response $errorMessage")
                            var message = errorMessage
                            // Error code 500 is replaced with a fixed message about reserving more
                            // than twice; any other code shows the server text.
                            // setUpViewVisibility then restores the card's reserve button that
                            // storeReserveClick disabled, if the rules allow.
                            if (errorCode == 500) message =
                                getString(R.string.reservation_more_than_twice_error_message)
                            errorToast(message)
                            progressVisibility(View.GONE)
                            setUpViewVisibility()
                        }
                    },
                    javaClass
                )
            }
        }
    }

    /**
     * Title, message and positive button are all chosen by the key: WALLET gives the low-balance
     * texts, and any other key gives the security-deposit texts.
     */
    private fun balanceAlert(key: MyPrefs.Key, requestCode: Int = 0) {
        val title = getString(
            if (MyPrefs.Key.WALLET == key) R.string.low_balance else R.string.security_deposit_required
        )
        val message = getString(
            if (MyPrefs.Key.WALLET == key) R.string.please_recharge_your_wallet_first else R.string.pay_deposit_dialog_info_text
        )
        val positiveButtonText = getString(
            if (MyPrefs.Key.WALLET == key) R.string.recharge else R.string.pay
        )
        // Wallet alerts open the recharge screen as a fragment with target request 2001. Deposit
        // alerts open CyvazoGoodiesServiceAct for the request code passed in, which is 0 unless a
        // retry code such as 2013 or 2015 is given.
        if (key == MyPrefs.Key.WALLET) {
            CustomProgressUtil.openCommonAlertDialog(
                context!!, title, message, positiveButtonText,
                getString(R.string.cancel), object : CustomCommonAlertDialog.PositiveActionListener {
                    override fun onPositiveButtonClick() {
                        val rechargeFragment = RechargeFragment()
                        rechargeFragment.setTargetFragment(
                            this@DashboardFragment,
                            RequestCode.RECHARGE_FRAGMENT
                        )
                        homeActivity.setFragment(
                            rechargeFragment,
                            getString(R.string.recharge_wallet), true, true
                        )
                    }
                }
            )
        } else CustomProgressUtil.openCommonAlertDialog(
            context!!, title, message, positiveButtonText,
            getString(R.string.cancel), object : CustomCommonAlertDialog.PositiveActionListener {
                override fun onPositiveButtonClick() {
                    startActivityForResult(
                            Intent(
                                activity,
                                CyvazoGoodiesServiceAct::class.java
                            ), requestCode
                    )
                }
            }
        )
    }

    /**
     * The clicked view is matched by identity against each bound view, so only views wired in
     * clickListeners reach a branch.
     */
    override fun onClick(v: View?) {
        if (v === requireView().findViewById<TextView>(R.id.frg_home_scan_ll)) {
            // Opens the plan screen (request 66) when wallet is at or below 0, a deposit is
            // required and none is paid. Otherwise a negative wallet shows the low-balance alert
            // and anything else opens the scanner. For example, wallet 0 with no deposit required
            // opens the scanner.
            if (myPrefs.getFloat(MyPrefs.Key.WALLET) <= 0 && myPrefs?.getBoolean(
                    MyPrefs.Key.IS_DEPOSIT_REQUIRED
                ) == true && myPrefs.getInt(MyPrefs.Key.SECURITYDEPOSIT) <= 0
            ) {
                startActivityForResult(
                    Intent(requireContext(), FirstTimeUserPlanAct::class.java),
                    66
                )
                return
            }
            var floatMoney = myPrefs?.getFloat(MyPrefs.Key.WALLET)!!
            if (floatMoney < 0) {
                balanceAlert(MyPrefs.Key.WALLET)
            } else
                openScannerDialog()
        } else if (v === requireView().findViewById<TextView>(R.id.store_reserve)) {
            // onMapClick closes the card and clears lastmarker before reserving. storedetail is
            // kept and passed on.
            onMapClick(null)
            storeReserveClick(storedetail)
        } else if (v === requireView().findViewById<RelativeLayout>(R.id.rl_reserved_address)) {
            // The banner forwards to HomeActivity's session menu entry by simulating a click on
            // it.
            getHomeActivity().findViewById<TextView>(R.id.menu_session).performClick()
        } else if (v === requireView().findViewById<CardView>(R.id.map_store_layout)) {
            // The distance text is read before onMapClick hides the card, and handed to the detail
            // screen as is.
            openStoreDetails(
                storedetail,
                requireView().findViewById<TextView>(R.id.distance).text.toString()
            )
            onMapClick(null)
        } else if (v === requireView().findViewById<ImageView>(R.id.navigation)) {
            openNavigationFragment(storedetail)
        }
    }

    /**
     * Needs lat, lng and name in the store JSON, passed as strings, and the name also becomes the
     * screen title. The toolbar is hidden while navigation shows.
     */
    private fun openNavigationFragment(storeDetail: String) {
        val clsJson = Gson().fromJson(storeDetail, JsonObject::class.java)
        val fragment = NavigationFragment()
        fragment.arguments = bundleOf(
            "lat" to clsJson?.get("lat")?.jsonString()!!,
            "lng" to clsJson.get("lng")?.jsonString()!!,
            "name" to clsJson.get("name")
                ?.jsonString()!!
        )
        homeActivity.setFragment(
            fragment,
            clsJson.get("name")?.jsonString()!!, true, true
        )
        activity!!.findViewById<Toolbar>(R.id.toolbar).visibility =
            View.GONE
    }

    /**
     * Target request 123 lets the detail screen hand back a store_id to reserve, which
     * onActivityResult passes to reservePowerBank.
     */
    private fun openStoreDetails(storeDetail: String, radius: String) {
        val storeDetailFragment = StoreDetailFragment()
        val bundle = Bundle()
        bundle.putString("store", storeDetail)
        bundle.putString("distance", radius)
        storeDetailFragment.arguments = bundle
        storeDetailFragment.setTargetFragment(this, 123)
        homeActivity.setFragment(
            storeDetailFragment,
            getString(R.string.store), true, true
        )
    }

    /**
     * The store is saved in storeReserveObj before any check, so the deposit screen's result can
     * retry with it. Null preferences count as deposit required.
     */
    private fun storeReserveClick(storeDetail: String) {
        storeReserveObj = storeDetail
        if ((myPrefs?.getBoolean(MyPrefs.Key.IS_DEPOSIT_REQUIRED) ?: true) && myPrefs?.getInt(
                MyPrefs.Key.SECURITYDEPOSIT
            )!! == 0
        ) {
            // A required but unpaid deposit opens the deposit alert tied to
            // CYVAZO_SERVICES_RESERVE, so a paid deposit retries the reservation automatically.
            balanceAlert(MyPrefs.Key.SECURITYDEPOSIT, RequestCode.CYVAZO_SERVICES_RESERVE)
            return
        }
        if (myPrefs?.getFloat(MyPrefs.Key.WALLET)!! < 0) {
            balanceAlert(MyPrefs.Key.WALLET)
        } else {
            // The card's reserve button is disabled up front to stop a second tap while the
            // request is out. Empty store text skips the request altogether.
            requireView().findViewById<TextView>(R.id.store_reserve).isEnabled = false
            if (storeDetail.isNotEmpty()) {
                val clsJson = Gson().fromJson(storeDetail, JsonObject::class.java)
                reservePowerBank(clsJson?.jsonString("id")!!)
            }
        }
    }

    /**
     * Writes fresh counts into storedetail when it is the same store, and updates the card label.
     * It also updates the matching nearbyStoreList entry in place and redraws the strip.
     * Exceptions, such as from parsing an empty storedetail, are swallowed, and whatever was not
     * updated yet keeps its old counts.
     */
    private fun setTotalAvailableCount(total: Int, totalEmpty: Int, storeId: String?) {
        try {
            val clsJson: JsonObject = Gson().fromJson(storedetail, JsonObject::class.java)
            // Properties are removed before being added back, replacing any earlier value with the
            // new number.
            if (clsJson.jsonString("id") == storeId) {
                clsJson.remove("totalAvailablePowerbanks")
                clsJson.addProperty("totalAvailablePowerbanks", total)
                clsJson.remove("totalEmptySlots")
                clsJson.addProperty("totalEmptySlots", totalEmpty)
                storedetail = clsJson.toString()
                // While renting, the card shows empty slots; otherwise it shows power banks left,
                // matching the strip rows.
                if (myPrefs?.get(MyPrefs.Key.RENTSTARTTIME)!!.isNotEmpty()) {
                    requireView().findViewById<TextView>(R.id.availablePowerbank).text =
                        java.lang.String.format(
                            getString(R.string.empty_store_colon),
                            totalEmpty
                        )
                } else {
                    requireView().findViewById<TextView>(R.id.availablePowerbank).text =
                        java.lang.String.format(
                            getString(R.string.power_bank_left_colon),
                            total
                        )
                }
            }
            if (nearbyStoreList.isNotEmpty()) {
                // Entries are matched by id and changed in place, so the adapter's shared list
                // sees the new counts without being rebuilt.
                val jsonElement = nearbyStoreList.find { t -> t.jsonString("id") == storeId }
                jsonElement?.let {
                    it.asJsonObject.remove("totalAvailablePowerbanks")
                    it.asJsonObject.addProperty("totalAvailablePowerbanks", total)
                    it.asJsonObject.remove("totalEmptySlots")
                    it.asJsonObject.addProperty("totalEmptySlots", totalEmpty)
                    requireView().findViewById<ViewPager2>(R.id.rv_nearby_stores)?.adapter?.notifyDataSetChanged()
                }
            }
        } catch (exception: Exception) {

        }
    }

    /**
     * A map tap closes the banner and the store card and forgets lastmarker, so later pin
     * refreshes do not reopen the card.
     */
    override fun onMapClick(arg0: LatLng?) {
        requireView().findViewById<ConstraintLayout>(R.id.home_dialog)?.visibility = View.GONE

        requireView().findViewById<CardView>(R.id.map_store_layout)?.visibility = View.GONE
        lastmarker = null
        if (clickmarker != null) {
            clickmarker?.remove()
            clickmarker = null
            // Zoom returns to the search level only if a highlighted pin existed, meaning a store
            // had been selected.
            mMap?.animateCamera(
                CameraUpdateFactory.zoomTo(searchZoomLevel),
                500,
                null
            )
        }
    }

    /**
     * Sums counts over the store's power boxes, skipping boxes whose status is false. For example,
     * box A with capacity 8 and 3 available (status true) adds 3 available and 5 empty, and box B
     * with capacity 6 (status false) is skipped, giving total 3 and totalEmpty 5.
     */
    private fun getEmptySlots(storeId: String?) {
        if (isNetworkAvailable(context)) {
            val apiClass = getApiClass(this)
            if (apiClass != null) {
                apiClass.getPowerboxes(
                    storeId,
                    object : OnApiResponseListener<JsonElement> {
                        override fun onResponseComplete(response: JsonElement, requestCode: Int) {
                            var total = 0
                            var totalEmpty = 0
                            for (item in response.asJsonArray) {
                                val capacity = item.jsonInt("totalCapacity")
                                val available = item.jsonInt("availablePowerbanks")
                                // Empty slots are capacity minus available power banks.
                                val empty = (capacity - available)
                                BaseFragment.Log.d(
                                    "type: " + item.jsonString("deviceId") + " : ( " + capacity + " = " + available + " + " + empty + " ) " + item.asJsonObject.get(
                                        "status"
                                    ).asBoolean + ")"
                                )
                                if (item.asJsonObject.get("status").asBoolean) {
                                    totalEmpty += empty
                                    total += available
                                }
                            }
                            // Counts are written into storedetail and the strip first, so
                            // setUpViewVisibility then reads the new available total for the
                            // reserve rule.
                            setTotalAvailableCount(total, totalEmpty, storeId)
                            setUpViewVisibility()
                        }

                        override fun onResponseError(
                            errorMessage: String,
                            requestCode: Int,
                            errorCode: Int
                        ) {
                            BaseFragment.Log.e("response $errorMessage")
                        }
                    },
                    javaClass
                )
            }
        }
    }

    /**
     * Opens the store card for a tapped pin, draws the highlighted pin and zooms close. It is also
     * called with lastmarker to refresh an open card, which is why it clears lastmarker and
     * removes the old highlight first.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        requireView().findViewById<CardView>(R.id.map_store_layout)?.visibility = View.VISIBLE
        // Every pin is in markerList, the highlighted one too, so a tap finds its store.
        val clsJson = marker?.let { markerList[it] }
        lastmarker = null
        if (clickmarker != null) {
            clickmarker?.remove()
        }
        // Distance is measured from the device fix. With no fix yet the text is blank.
        if (currentlocation == null) {
            requireView().findViewById<TextView>(R.id.distance).text = ""
        } else {
            val radius = distance(
                currentlocation!!.latitude, currentlocation!!.longitude,
                clsJson!!["lat"].asDouble, clsJson["lng"].asDouble
            )
            requireView().findViewById<TextView>(R.id.distance).text =
                format2Dec(radius.toFloat()) + "km"
        }
        try {
            // storedetail becomes the tapped store's JSON, which the card's buttons and
            // setTotalAvailableCount read afterwards.
            storedetail = "" + clsJson
            logd(storedetail)
            requireView().findViewById<TextView>(R.id.map_store_name).text =
                clsJson?.jsonString("name")
            // Counts are fetched fresh. The labels below first show the values cached in the pin's
            // JSON, and getEmptySlots overwrites them when its answer arrives.
            getEmptySlots(clsJson?.jsonString("id"))
            // The store id on the name view's tag is how addPin recognises this store's new pin
            // after the map is redrawn.
            requireView().findViewById<TextView>(R.id.map_store_name).tag =
                clsJson?.jsonString("id")
            requireView().findViewById<TextView>(R.id.store_reserve).apply {
                isEnabled = myPrefs[MyPrefs.Key.RENTPOWERBANKID]!!
                    .isEmpty() && myPrefs[MyPrefs.Key.RESERVED_ID]!!
                    .isEmpty() && (clsJson?.jsonInt("totalAvailablePowerbanks")!! > 0
                        && clsJson.getStoreStatus())
            }
            if (myPrefs[MyPrefs.Key.RENTSTARTTIME]!!.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.availablePowerbank).text =
                    java.lang.String.format(
                        getString(R.string.empty_store_colon),
                        clsJson?.jsonString("totalEmptySlots")?.toInt()
                    )
            } else {
                requireView().findViewById<TextView>(R.id.availablePowerbank).text =
                    java.lang.String.format(
                        getString(R.string.power_bank_left_colon),
                        clsJson?.jsonString("totalAvailablePowerbanks")?.toInt()
                    )
            }
            // The highlighted pin is added to markerList too, so tapping it opens the same store
            // again.
            clickmarker = mMap!!.addMarker(
                MarkerOptions()
                    .position(LatLng(clsJson!!["lat"].asDouble, clsJson["lng"].asDouble))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_selected))
            )
            markerList[clickmarker!!] = clsJson
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // The camera target is moved north of the pin by 90 / 2^zoom degrees, so the pin sits
        // below the centre and above the card. At zoom 20 that is 90 / 1,048,576, about 0.0000858
        // degrees.
        val newLatLng = CameraUpdateFactory.newLatLngZoom(
            LatLng(
                marker!!.position.latitude + 90 / 2.0.pow(markerSelectedZoomLevel.toDouble()),
                marker.position.longitude
            ), markerSelectedZoomLevel
        )
        mMap!!.animateCamera(newLatLng, 500, null)
        // Returning true marks the tap as handled, so the map skips its default behaviour of
        // centring the pin and opening its info window.
        return true
    }

    /**
     * Asks for the camera permission first. If granted, progress shows and the scanner drawer
     * opens with this fragment as listener; otherwise progress hides.
     */
    private fun openScannerDialog() {
        UtilLib.getPermission(
            activity,
            arrayOf(Manifest.permission.CAMERA)
        ).enqueue {
            if (it.isAllGranted) {
                progressVisibility(View.VISIBLE)
                val scannerBNDrawerFragment = ScannerBNDrawerFragment()
                scannerBNDrawerFragment.setScanListener(this)
                // Subscribed users do not see the coupon field in the scanner.
                scannerBNDrawerFragment.isApplyCouponVisible = myPrefs.getBoolean(MyPrefs.Key.IS_SUBSCRIBED_USER).not()
                scannerBNDrawerFragment.showAllowingStateLoss(childFragmentManager, "")
            } else {
                progressVisibility(View.GONE)
            }
        }
    }

    /**
     * When scanning fails, manual entry is offered with the same listener and coupon code, so it
     * finishes in onScan.
     */
    override fun onError(couponCode: String) {
        progressVisibility(View.GONE)
        val scanManuallyDialogFragment = ScanManuallyDialogFragment()
        scanManuallyDialogFragment.setScanListener(this)
        scanManuallyDialogFragment.couponCode = couponCode
        scanManuallyDialogFragment.setStyle(
            DialogFragment.STYLE_NORMAL,
            R.style.CustomDialogActivityTheme
        )
        val ft = fragmentManager?.beginTransaction()
        scanManuallyDialogFragment.show(ft!!, getString(R.string.dialog))
        hideKeyboard()
    }

    /**
     * Takes a scanned or typed code and chooses between cable activation, a deposit prompt, a
     * cable session check and a rent request. An empty code only hides progress.
     */
    override fun onScan(cyvazoBoxId: String, couponCode: String) {
        currentScannerId = ""
        currentCouponCode = ""
        hideKeyboard()
        if (cyvazoBoxId.isEmpty()) {
            progressVisibility(View.GONE)
            return
        }
        // A code containing deviceId is parsed as a device id; any other code is parsed as a box
        // id.
        val cyvazoBoxID: String = if (cyvazoBoxId.contains("deviceId")) {
            getCyvazoDeviceIdFromString(cyvazoBoxId)
        } else {
            getCyvazoBoxIDFromString(cyvazoBoxId)
        }

        // The cable check runs before the deposit check, so a scanned cable link with no box
        // number ("no") opens PowerCableAct whatever the deposit state is. Both helpers signal an
        // unparseable id with the literal "INVALID".
        if (getCyvazoBoxIDFromString(cyvazoBoxId) == "INVALID" && isValidCyvazoCable(cyvazoBoxId)) {
            progressVisibility(View.GONE)
            val uri = Uri.parse(cyvazoBoxId)
            val productId = uri.getQueryParameter("productId")
            val deviceId = uri.getQueryParameter("deviceId")
            val bundle = Bundle()
            bundle.putString(BundleCode.PRODUCT_ID, productId)
            bundle.putString(BundleCode.DEVICE_ID, deviceId)
            val intent = Intent(context, PowerCableAct::class.java)
            intent.putExtras(bundle)
            startActivityForResult(intent, RequestCode.POWER_ACT)
        } else if ((myPrefs?.getBoolean(MyPrefs.Key.IS_DEPOSIT_REQUIRED) ?: true
                    ) && (myPrefs?.getInt(MyPrefs.Key.SECURITYDEPOSIT)!! == 0)
        ) {
            // The code and coupon are held so the deposit screen's RESULT_OK
            // (CYVAZO_SERVICES_RENT) replays this scan.
            currentScannerId = cyvazoBoxId
            currentCouponCode = couponCode
            progressVisibility(View.GONE)
            balanceAlert(MyPrefs.Key.SECURITYDEPOSIT, RequestCode.CYVAZO_SERVICES_RENT)
        } else {
            // A device id goes to the cable session check. A box id that passes isCyvazoBox is
            // rented straight away. Everything else is rejected with the invalid-box message.
            if (cyvazoBoxID != "INVALID" && cyvazoBoxId.contains("deviceId")) {
                progressVisibility(View.VISIBLE)
                checkIsActiveCable(cyvazoBoxID)
            } else if (cyvazoBoxID != "INVALID" && isCyvazoBox(cyvazoBoxID)) {
                progressVisibility(View.VISIBLE)
                val apiClass = getApiClass(this)
                // Rents from the box for USER_ID with the coupon. On success, a non-cancellable
                // dialog confirms it, and dismissing it refreshes HomeActivity's data.
                apiClass.rentPowerbank(
                    myPrefs?.get(MyPrefs.Key.USER_ID), cyvazoBoxID, couponCode,
                        object : OnApiResponseListener<JsonElement> {
                            override fun onResponseComplete(response: JsonElement?, requestCode: Int) {
                                progressVisibility(View.GONE)
                                val getPowerBankDialogFragment = GetPowerBankDialogFragment()
                                getPowerBankDialogFragment.setCancelable(false)
                                getPowerBankDialogFragment.setStyle(
                                    DialogFragment.STYLE_NORMAL,
                                    R.style.CustomDialogActivityTheme
                                )
                                getPowerBankDialogFragment.setDismissListener(
                                    GetPowerBankDialogFragment.OnDismissListener {
                                        (requireActivity() as HomeActivity).refreshData()
                                    }
                                )
                                val ft = fragmentManager?.beginTransaction()
                                getPowerBankDialogFragment.show(ft!!, "dialog")
                            }

                            override fun onResponseError(
                                errorMessage: String?,
                                requestCode: Int,
                                errorCode: Int
                            ) {
                                var message = errorMessage
                                // A 404 shows the invalid-box message. The raw server text is then
                                // compared case-sensitively with two known strings: a
                                // deposit-not-paid text holds the scan and opens the deposit
                                // alert, and an insufficient-balance text opens the wallet alert.
                                if (errorCode == 404) message =
                                    getString(R.string.invalid_cyvazo_box_message)
                                errorToast(message!!)
                                progressVisibility(View.GONE)
                                if (errorMessage.equals(
                                        getString(R.string.security_deposit_not_paid),
                                        false
                                    )
                                ) {
                                    currentScannerId = cyvazoBoxId
                                    currentCouponCode = couponCode

                                    balanceAlert(MyPrefs.Key.SECURITYDEPOSIT, RequestCode.CYVAZO_SERVICES_RENT)
                                } else if (errorMessage.equals(
                                        getString(R.string.insufficient_balance),
                                        false
                                    )
                                ) {
                                    balanceAlert(MyPrefs.Key.WALLET)
                                }
                            }
                        }, javaClass
                )
            } else {
                errorToast(getString(R.string.invalid_cyvazo_box_message))
                progressVisibility(View.GONE)
            }
        }
    }

    /**
     * Asks whether a cable session is active. If so, the passcode from the response is shown in
     * ActivationCodeCableFrag. Otherwise the plan flow starts, passing the flag on. An error shows
     * a snackbar, falling back to a fixed text when the message is null.
     */
    private fun checkIsActiveCable(deviceId: String) {
        if (isNetworkAvailable(requireContext())) {
            getApiClass(this).checkIsActiveCable(object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(response: JsonElement?, requestCode: Int) {

                    requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable2)?.visibility =
                        View.GONE
                    val isActive: CheckIsActiveCableResModel = response.convert(CheckIsActiveCableResModel::class.java)
                    // sessionActive is force-unwrapped, so a response missing it throws here.
                    if (isActive.sessionActive!!) {
                        requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable2)?.visibility =
                            View.GONE
                        progressVisibility(View.GONE)
                        val bottomFrag = ActivationCodeCableFrag()
                        val bundle = Bundle()
                        bundle.putString("passcode", isActive.passCode)
                        bottomFrag.arguments = bundle
                        val ft = (activity as AppCompatActivity).supportFragmentManager
                        bottomFrag.show(ft, "")
                        requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable2)?.visibility =
                            View.GONE
                        progressVisibility(View.GONE)
                    } else {
                        getSharedCablePlan(deviceId, isActive.sessionActive!!)
                    }

                    requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable2)?.visibility =
                        View.GONE
                }

                override fun onResponseError(
                    errorMessage: String?,
                    requestCode: Int,
                    errorCode: Int
                ) {
                    requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable2)?.visibility =
                        View.GONE
                    progressVisibility(View.GONE)
                    ToastUtil.errorSnackbar(
                        errorMessage ?: "Internal server error",
                        requireView().findViewById<RelativeLayout>(R.id.rlHome)
                    )
                }
            }, javaClass)
        }
    }

    /**
     * Takes the first plan returned. An active session goes straight to the passcode. Otherwise
     * the plan price minus the wallet decides. For example, a price of 50 with wallet 30 leaves
     * 20, which opens the payment screen with cable_price 20, while wallet 60 leaves -10 and
     * requests the passcode directly.
     */
    private fun getSharedCablePlan(deviceId: String, isActiveSession: Boolean) {

        if (isNetworkAvailable(requireContext())) {
            requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable2)?.visibility =
                View.VISIBLE

            getApiClass(this).getSharedCablePlans(
                object : OnApiResponseListener<JsonElement> {
                    override fun onResponseComplete(response: JsonElement?, requestCode: Int) {
                        requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable2)?.visibility =
                            View.GONE
                        progressVisibility(View.GONE)
                        // Only the first element of the plans array is used; an empty array throws
                        // here.
                        cablePlan = response!!.asJsonArray.get(0)
                            .convert(SharedCablePlansResModel::class.java)
                        if (isActiveSession) {
                            getCablePassCode(deviceId, cablePlan!!.id!!)
                        } else {
                            val amount = cablePlan!!.actualAmount!! - myPrefs.getFloat(MyPrefs.Key.WALLET)
                            if (amount <= 0) {
                                getCablePassCode(deviceId, cablePlan!!.id!!)
                            } else {
                                val paymentAfterScanFrag = PaymentAfterScanFrag()
                                val bundle = Bundle()
                                bundle.putFloat("cable_price", amount)
                                bundle.putInt("interval", cablePlan!!.interval!!)
                                bundle.putString("period", cablePlan!!.period)
                                bundle.putString("subscriptionId", cablePlan!!.id)
                                bundle.putString("deviceId", deviceId)
                                paymentAfterScanFrag.arguments = bundle
                                homeActivity.setFragment(
                                    paymentAfterScanFrag,
                                    getString(R.string.payment), true, true
                                )
                                progressVisibility(View.GONE)
                            }
                        }
                    }

                    override fun onResponseError(
                        errorMessage: String?,
                        requestCode: Int,
                        errorCode: Int
                    ) {
                        requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable2)?.visibility =
                            View.GONE
                        progressVisibility(View.GONE)
                    }
                }, javaClass
            )
        }
    }

    /**
     * Requests the passcode for the device under the plan's subscription id and shows it in
     * ActivationCodeCableFrag. An error only hides the progress views.
     */
    private fun getCablePassCode(deviceId: String, subscriptionId: String) {
        if (isNetworkAvailable(requireContext())) {
            requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable2)?.visibility =
                View.VISIBLE

            getApiClass(this).getCablePassCode(
                deviceId, subscriptionId, object : OnApiResponseListener<JsonElement> {

                    override fun onResponseComplete(response: JsonElement?, requestCode: Int) {
                        requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable2)?.visibility =
                            View.GONE
                        progressVisibility(View.GONE)
                        val cablePassCode: CablePassCodeResModel = response.convert(CablePassCodeResModel::class.java)
                        val bottomFrag = ActivationCodeCableFrag()
                        val bundle = Bundle()
                        bundle.putString("passcode", cablePassCode.passCode)
                        bottomFrag.arguments = bundle
                        val ft = (activity as AppCompatActivity).supportFragmentManager
                        bottomFrag.show(ft, "")
                        requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable2)?.visibility =
                            View.GONE
                        progressVisibility(View.GONE)
                    }

                    override fun onResponseError(
                        errorMessage: String?,
                        requestCode: Int,
                        errorCode: Int
                    ) {
                        requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable2)?.visibility =
                            View.GONE
                        progressVisibility(View.GONE)
                    }
                }, javaClass
            )
        }
    }

    /**
     * Toggles the full-screen progress overlay, used by the scan, rent, reserve and cable flows.
     */
    private fun progressVisibility(visibility: Int) {
        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = visibility
    }

    /**
     * Turns off the map's built-in buttons (the screen supplies its own) and registers this
     * fragment for map events. It then places the camera from the stored map position, or the
     * default, and loads pins there.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap!!.uiSettings.isMapToolbarEnabled = false
        mMap!!.uiSettings.isZoomControlsEnabled = false
        mMap!!.uiSettings.isMyLocationButtonEnabled = false
        mMap!!.uiSettings.isCompassEnabled = false
        mMap!!.setOnMapLoadedCallback(this)
        mMap!!.setOnMapClickListener(this)
        mMap!!.setOnMarkerClickListener(this)
        mMap!!.setOnCameraMoveListener(this)
        mMap!!.setOnCameraIdleListener(this)
        // Stored coordinates are kept as text, so they are parsed to doubles here. Unparsable text
        // would throw.
        val cameraPosition = CameraPosition.Builder()
            .target(
                LatLng(
                    myPrefs["mapLat", defaultLocLat].toDouble(),
                    myPrefs["mapLng", defaultLocLong].toDouble()
                )
            )
            .zoom(initialZoomLevel)
            .build()
        // moveCamera jumps without animation, so the first pins load for the right area.
        mMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

        /**
         * This is the method for get nearby stores list and showing them on the map with icon
         */
        getNearByStores(
            myPrefs["mapLat", defaultLocLat],
            myPrefs["mapLng", defaultLocLong],
            myPrefs["mapRadius", "50000"]
        )
    }

    /**
     * Needs mMap set, since it force-unwraps it. The camera jumps to the searched point at zoom 16
     * and pins load there with a not-found message.
     */
    private fun moveGMapCamera(latitude: String, longitude: String) {
        val cameraPosition = CameraPosition.Builder()
            .target(
                LatLng(
                    latitude.toDouble(),
                    longitude.toDouble()
                )
            )
            .zoom(searchZoomLevel)
            .build()
        mMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        /**
         * This is the method for get nearby stores list and showing them on the map with icon
         */
        getNearByStores(
            latitude,
            longitude,
            myPrefs["mapRadius", "50000"],
            getString(R.string.e_no_cyvazo_store_near_by_you)
        )
    }

    /**
     * Marks the map as loaded, which enables store fetches on camera idle.
     */
    override fun onMapLoaded() {
        isLocationInit = true
    }

    /**
     * Goes to the current location when GPS is enabled, and asks to enable
     * location when the device has GPS but it is turned off.
     */

    private fun checkGpsAndLocate(zoomLevel: Float = initialZoomLevel) {
        //Check if GPS is turned ON or OFF
        if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) && hasGPSDevice()) {
            logd("Gps already enabled")
            permissionWithGotToLocationTask(zoomLevel)
        }

        // A device with GPS turned off is asked to enable it through enableLoc. A device with no
        // GPS provider only gets a toast. When GPS is already on, the block above has already
        // located and this block does nothing more.
        if (hasGPSDevice()) {
            if (!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                enableLoc()
            }
        } else {
            errorToast(getString(R.string.gps_not_supported))
        }
    }

    /*
    * Whether the device has a GPS provider.
    * */
    private fun hasGPSDevice(): Boolean {
        // Returns false when the provider list is missing, and otherwise checks for the GPS
        // provider by name.
        val providers = locationManager!!.allProviders ?: return false
        return providers.contains(LocationManager.GPS_PROVIDER)
    }


    /**
     * Checks location settings against a high-accuracy request through GoogleApiClient. When the
     * user can fix the settings, the system dialog opens with REQUEST_LOCATION, and onResult picks
     * up its answer.
     */
    private fun enableLoc() {
        if (googleApiClient == null) {
            googleApiClient = GoogleApiClient.Builder(activity!!)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                    override fun onConnected(bundle: Bundle?) {
                        logd("Connected")
                    }

                    override fun onConnectionSuspended(i: Int) {
                        googleApiClient!!.connect()
                    }
                })
                .addOnConnectionFailedListener { connectionResult ->
                    BaseFragment.Log.d("Location error " + connectionResult.errorCode)
                }.build()
        }
        googleApiClient!!.connect()
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // This settings check uses a 30 s interval and 5 s fastest interval; it is only used to
        // check settings.
        locationRequest.interval = 30 * 1000.toLong()
        locationRequest.fastestInterval = 5 * 1000.toLong()
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
        // setAlwaysShow asks for the dialog to be shown even when the location-settings prompt was
        // previously declined.
        builder.setAlwaysShow(true)
        val result = LocationServices.SettingsApi
            .checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback { settingsResult ->
            val status = settingsResult.status
            when (status.statusCode) {
                // Only RESOLUTION_REQUIRED is acted on. Success and unchangeable settings fall
                // through silently.
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                    try {
                        activity?.let {
                            status?.startResolutionForResult(it, REQUEST_LOCATION)
                        }
                    } catch (e: IntentSender.SendIntentException) {
                    }
            }
        }
    }

    /**
     * Logs the result, and for REQUEST_LOCATION with RESULT_OK retries the permission-and-locate
     * step at the default zoom.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logd(requestCode)
        logd(resultCode)
        data?.let { logd(it) }
        when (requestCode) {
            REQUEST_LOCATION -> when (resultCode) {
                AppCompatActivity.RESULT_OK -> {
                    permissionWithGotToLocationTask()
                }
            }
        }
    }

    /**
     * Locates when fine location is granted, and otherwise shows the runtime prompt whose answer
     * arrives in onRequestPermissionsResult. Does nothing while detached, and any exception is
     * only logged.
     */
    private fun permissionWithGotToLocationTask(zoomLevel: Float = initialZoomLevel) {
        try {
            if (activity != null) {
                if (checkSelfPermissions(
                        context!!, arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    )
                ) {
                    gotoCurrentLocation(zoomLevel)
                } else {
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        PERMISSION_REQUEST_CODE
                    )
                }
            }
        } catch (ex: Exception) {
            logd("onResult")
        }
    }
    /**
     * Gets one fix and queries nearby stores there. A null fix is ignored.
     */
    private fun checkForNearbyStores() {
        SingleShotLocationProvider.requestSingleUpdate(context) { location: SingleShotLocationProvider.GPSCoordinates? ->
            location?.let {
                getNearbyStoreByLocation(
                    it.latitude.toString(),
                    it.longitude.toString())
            }
        }
    }

    /**
     * A grant locates at the default zoom. A denial is split by whether the system would show a
     * rationale and whether a denial was recorded before.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            PERMISSION_REQUEST_CODE -> {
                if(grantResults.isNotEmpty()){
                    when(grantResults[0]){
                        PackageManager.PERMISSION_GRANTED -> {
                            BaseFragment.Log.d("granted permission")
                            gotoCurrentLocation()
                        }
                        else -> {
                            // The first denial where no rationale would be shown only records
                            // IS_PERMISSION_ASKED. A later denial with no rationale opens
                            // AskPermissionAct, which can lead to the settings page. A denial
                            // where a rationale would be shown does nothing.
                            if(!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
                                !myPrefs.getBoolean(MyPrefs.Key.IS_PERMISSION_ASKED)) {
                                myPrefs[MyPrefs.Key.IS_PERMISSION_ASKED] = true
                            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                openAskPermissionAct()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns on the map's location layer and, if a provider is enabled, starts fused and
     * LocationManager updates into this fragment. It then takes the last known fix; a GPS fix,
     * when GPS is on, replaces the network one.
     */
    private fun gotoCurrentLocation(zoomLevel: Float = initialZoomLevel) {
        if (mMap != null) {
            mMap?.isMyLocationEnabled = true
            try {
                val isGPS: Boolean =
                    (locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)) ?: false
                val isNetwork: Boolean =
                    (locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) ?: false
                if (isNetwork || isGPS) {
                    getFusedLocation()
                    if (isNetwork) {
                        locationManager?.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            0,
                            0f,
                            this
                        )
                        if (locationManager != null) {
                            currentlocation = locationManager?.getLastKnownLocation(
                                LocationManager.NETWORK_PROVIDER
                            )
                        }
                    }

                    if (isGPS) {
                        locationManager!!.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            0,
                            0f,
                            this
                        )
                        if (locationManager != null) {
                            currentlocation =
                                locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        }
                    }
                    // With a fix: a mock fix raises the close-app alert, the camera moves if the
                    // my-location flag is set, and nearby stores load around the fix.
                    if (currentlocation != null) {
                        if (isMockLocation(activity!!, currentlocation!!)) showAlert()
                        updateCoordinates(zoomLevel)

                        getNearbyStoreByLocation(
                            currentlocation?.latitude.toString(),
                            currentlocation?.longitude.toString())
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        } else {
            // A null map means onMapReady has not run yet, so the map is requested and this call
            // ends without locating.
            getMapAsync()
        }
    }

    /**
     * Shown for a mock location. It cannot be cancelled, and its only button finishes the
     * activity; the button text is coloured red once the dialog is shown.
     */
    private fun showAlert() {
        val alertDialog: AlertDialog = AlertDialog.Builder(context)
            .setTitle(getString(R.string.disable_fake_gps))
            .setMessage(getString(R.string.you_need_to_turn_off_your_fake_gps_application_and_restart_this_application))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.close_app)) { dialog: DialogInterface?, which: Int -> activity!!.finish() }
            .create()
        alertDialog.setOnShowListener {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED)
        }
        alertDialog.show()
    }

    /**
     * With GPS off, location settings are checked first, and updates start only after that
     * succeeds and both permissions are held. With GPS on, updates start right away using
     * mLocationRequest built from the 3000 and 1500 ms intervals.
     */
    private fun getFusedLocation() {
        if (!(locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false)) {
            val mLocationSettingsRequest: LocationSettingsRequest
            val task: Task<LocationSettingsResponse>
            val locationRequest = LocationRequest()
            locationRequest.interval = 2000
            locationRequest.fastestInterval = 1000
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
            mLocationSettingsRequest = builder.build()
            task = LocationServices.getSettingsClient(activity!!)
                .checkLocationSettings(
                    mLocationSettingsRequest
                )
            task.addOnSuccessListener(
                object : OnSuccessListener<LocationSettingsResponse?> {
                    override fun onSuccess(response: LocationSettingsResponse?) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(
                                    activity!!,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                ) !=
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                return
                            }
                            if (ContextCompat.checkSelfPermission(
                                    activity!!,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ) !=
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                return
                            }
                        }
                        mFusedLocationClient?.requestLocationUpdates(
                            mLocationRequest, mLocationCallback,
                            Looper.myLooper()
                        )
                    }
                })
            task.addOnFailureListener { e ->
                mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
                // The failure is cast to ApiException to read its status code.
                when ((e as ApiException).statusCode) {
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            val rae = e as ResolvableApiException
                            // The settings dialog opens with request code 125 through the
                            // activity.
                            rae.startResolutionForResult(
                                activity,
                                125
                            )
                        } catch (sie: IntentSender.SendIntentException) {
                            errorToast(getString(R.string.error) + e.message)
                        }
                    }
                    // Settings that cannot be changed show an error toast with the exception text.
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        errorToast(getString(R.string.error) + e.message)
                    }
                }
            }
        } else {
            // mLocationRequest is rebuilt on every call before updates are requested.
            try {
                mLocationRequest = LocationRequest.create()
                mLocationRequest!!.fastestInterval =
                    FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
                mLocationRequest!!.interval =
                    LOCATION_UPDATE_INTERVAL
                mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                mFusedLocationClient?.requestLocationUpdates(
                    mLocationRequest, mLocationCallback,
                    Looper.myLooper()
                )
            } catch (unlikely: SecurityException) {
                errorToast(
                    String.format(
                        getString(R.string.lost_location_permission_cloud_not_request_updates),
                        unlikely
                    )
                )
            }
        }
    }

    /**
     * Animates to the fix only while isMyLocationEnable is set, and clears the flag, so one button
     * press moves the camera once. Later fixes leave the camera alone.
     */
    private fun updateCoordinates(zoomLevel: Float) {
        if (homeActivity.isMyLocationEnable && currentlocation != null) {
            homeActivity.isMyLocationEnable = false
            val cameraPosition = CameraPosition.Builder()
                .target(LatLng(currentlocation!!.latitude, currentlocation!!.longitude))
                .zoom(zoomLevel)
                .build()
            mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }
    }

    /**
     * This is the method for get nearby stores list and showing them on the map with icon
     */
    override fun onCameraIdle() {
        // Runs only when no store card is open. It drops the highlight, re-applies the scan button
        // rule and, once the map has loaded, fetches pins for the visible area around the new
        // centre.
        if (requireView().findViewById<CardView>(R.id.map_store_layout).visibility == View.GONE) {
            clickmarker?.remove()
            requireView().findViewById<TextView>(R.id.frg_home_scan_ll).isEnabled =
                myPrefs?.get(MyPrefs.Key.RENTPOWERBANKID)?.isEmpty()!!
            if (isLocationInit) {
                getNearByStores(
                    mMap?.cameraPosition?.target?.latitude.toString(),
                    mMap?.cameraPosition?.target?.longitude.toString(),
                    mapVisibleRadius.toString()
                )
            }
        }
    }

    /**
     * Fetches stores for a centre and radius, clears the map and draws one pin per store, caching
     * each name through setStore. Results and errors are dropped while the fragment is not
     * visible, and any exception in the response handling is swallowed.
     */
    private fun getNearByStores(
        lat: String, lng: String, radius: String,
        isRefreshingVisible: Boolean,
        notFoundStoreMsg: String? = null
    ) {
        if (isNetworkAvailable(context)) {

            getApiClass(this).storeList(
                lat, lng, radius, object : OnApiResponseListener<JsonElement> {
                    override fun onResponseComplete(response: JsonElement?, requestCode: Int) {
                        if (isVisible) {
                            try {
                                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh) != null && isVisible) {
                                    requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
                                        ?.post {
                                            view?.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isRefreshing =
                                                false
                                            view?.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isEnabled =
                                                false
                                        }
                                }
                                if (response != null) {
                                    // mMap.clear removes every pin, including the highlighted one,
                                    // and addPin then redraws them.
                                    mMap!!.clear()
                                    for (item in response.asJsonArray) {
                                        myPrefs.setStore(item.jsonString("id"), item.jsonString("name"))
                                        addPin(item.asJsonObject)
                                    }
                                    // If a card was open and addPin found its store's new pin, the
                                    // card is refreshed on that pin.
                                    if ((requireView().findViewById<CardView>(R.id.map_store_layout).visibility == View.VISIBLE
                                                ) && this@DashboardFragment.lastmarker != null
                                    ) {
                                        onMarkerClick(this@DashboardFragment.lastmarker)
                                    }
                                }
                            } catch (e: Exception) {

                            }
                        }
                    }

                    override fun onResponseError(
                        errorMessage: String?,
                        requestCode: Int,
                        errorCode: Int
                    ) {
                        if (isVisible) {
                            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh) != null) {
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
                                    ?.post {
                                        view?.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isRefreshing =
                                            false
                                        view?.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isEnabled =
                                            false
                                    }
                            }
                            // An unauthorized response while logged in resets preferences, sets
                            // SplashFragment.delay to -1 and restarts from SplashActivity, closing
                            // this activity.
                            if (errorCode == UNAUTHORIZE_RESULT_CODE && myPrefs.getBoolean(MyPrefs.Key.ISLOGIN)) {
                                myPrefs?.reset()
                                SplashFragment.delay = -1
                                requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility =
                                    View.GONE
                                startActivity(
                                    Intent(
                                        activity,
                                        SplashActivity::class.java
                                    )
                                )
                                activity?.finish()
                            } else if (errorCode != 404) {
                                errorToast(errorMessage)
                            } else if (errorCode == 404 && notFoundStoreMsg != null) {
                                openNotAvailableBNDFrag()
                            }
                        }
                    }
                }, javaClass
            )
        }
    }

    private fun getNearByStores(lat: String, lng: String, radius: String, notFoundStoreMsg: String? = null) {
        // The spinner is turned on through post, and both outcomes of the request turn it off
        // again through post, so the two changes run in queue order on the view. A post that runs
        // once the view is gone (the user left the screen) does nothing.
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh) != null) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.post {
                view?.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isRefreshing = true
                view?.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isEnabled =
                    true
            }
            getNearByStores(lat, lng, radius, true, notFoundStoreMsg)
        }
    }

    /**
     * Shows the bottom drawer saying no store is available, from the child fragment manager.
     */
    fun openNotAvailableBNDFrag() {
        val cyvazoBoxNotAvailableBNDFrag = CyvazoBoxNotAvailableBNDrawerFragment()
        cyvazoBoxNotAvailableBNDFrag.show(childFragmentManager, cyvazoBoxNotAvailableBNDFrag.tag)
    }

    /**
     * This is the method for calculating the distance in km from lat,lng to lat,lng
     */
    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Builds two Location objects and uses distanceTo, which gives metres; dividing by 1000
        // gives km. For example, 2500 m returns 2.5.
        val loc1 = Location("")
        loc1.latitude = lat1
        loc1.longitude = lon1
        val loc2 = Location("")
        loc2.latitude = lat2
        loc2.longitude = lon2
        return (loc1.distanceTo(loc2) / 1000).toDouble()
    }

    /**
     * This is the method for adding pin (in other word Marker) on the map
     */
    private fun addPin(clsGson: JsonObject) {
        try {
            val marker = mMap!!.addMarker(
                MarkerOptions().position(
                    LatLng(
                        clsGson["lat"].asDouble,
                        clsGson["lng"].asDouble
                    )
                )
                    .icon(BitmapDescriptorFactory.fromResource(getPinIcon(clsGson)))
            )
            // Each pin is stored with its store JSON so a tap can resolve it.
            markerList[marker!!] = clsGson
            // If this store's card is open (its id matches the name view's tag), the new pin
            // becomes lastmarker so getNearByStores can reopen the card.
            if (requireView().findViewById<CardView>(R.id.map_store_layout).visibility == View.VISIBLE && clsGson.jsonString(
                    "id"
                ) == requireView().findViewById<TextView>(R.id.map_store_name).tag
            ) {
                lastmarker = marker
            }
        } catch (e: java.lang.Exception) {
        }
    }

    @DrawableRes
    private fun getPinIcon(clsjson: JsonObject): Int {
        // Available icon only when at least one power bank is available and getStoreStatus is
        // true; otherwise the offline icon.
        return if ((clsjson.jsonInt("totalAvailablePowerbanks")) > 0 && clsjson.getStoreStatus())
            R.drawable.ic_pin_available
        else
            R.drawable.ic_pin_offline
    }

    /**
     * Half the diagonal of the visible map in metres, used as the store search radius. For
     * example, a visible area 3000 m wide and 4000 m tall gives sqrt(3000² + 4000²) / 2 = 2500. It
     * throws when the map or its projection is missing.
     */
    private val mapVisibleRadius: Double
        get() {
            val visibleRegion = mMap?.projection?.visibleRegion
            val distanceWidth = FloatArray(1)
            val distanceHeight = FloatArray(1)
            val farRight = visibleRegion?.farRight
            val farLeft = visibleRegion?.farLeft
            val nearRight = visibleRegion?.nearRight
            val nearLeft = visibleRegion?.nearLeft

            // calculate the distance width (H) of the visible region of the map
            Location.distanceBetween(
                (farLeft!!.latitude + nearLeft!!.latitude) / 2,
                farLeft.longitude,
                (farRight!!.latitude + nearRight!!.latitude) / 2,
                farRight.longitude,
                distanceWidth
            )

            // calculate the distance height (V) of the visible region of the map
            Location.distanceBetween(
                farRight.latitude,
                (farRight.longitude + farLeft.longitude) / 2,
                nearRight.latitude,
                (nearRight.longitude + nearLeft.longitude) / 2,
                distanceHeight
            )

            //Then, using Pythagorian theorem, H and V enables us to compute the estimated radius:
            return Math.sqrt(distanceWidth[0].toString().toDouble().pow(2.0) +
                    distanceHeight[0].toString().toDouble().pow(2.0)) / 2
        }

    /**
     * Saves the camera centre and visible radius on every move; any exception is printed and
     * skipped.
     */
    override fun onCameraMove() {
        try {
            myPrefs.setStore("mapLat", "" + mMap?.cameraPosition?.target?.latitude)
            myPrefs.setStore("mapLng", "" + mMap?.cameraPosition?.target?.longitude)
            myPrefs.setStore("mapRadius", "" + mapVisibleRadius)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The location's own mock flag decides this; context is not used.
     */
    private fun isMockLocation(context: Context, location: Location): Boolean {
        return location.isFromMockProvider
    }

    /**
     * Acts only on the first fix that arrives while currentlocation is null: the camera moves if
     * the my-location flag is set, and the nearby strip loads around that fix.
     */
    override fun onLocationChanged(location: Location) {
        logd("onLocationChanged")
        if (currentlocation == null) {
            currentlocation = location
            updateCoordinates(initialZoomLevel)
            getNearbyStoreByLocation(
                currentlocation?.latitude.toString(),
                currentlocation?.longitude.toString())
        }
        try {
            // removeUpdates runs on every callback, so LocationManager updates stop after the
            // first delivery. Fused results reach this method through mLocationCallback and are
            // not removed here.
            locationManager?.removeUpdates(this)
        } catch (e: Exception) {
            logd(e)
        }
    }

    /**
     * Provider status callbacks are only logged; they do not change location state.
     */
    override fun onStatusChanged(p0: String?, p1: Int, p2: Bundle?) {
        logd("onStatusChanged")
    }

    override fun onProviderEnabled(p0: String) {
        logd("onProviderEnabled")
    }

    override fun onProviderDisabled(p0: String) {
        logd("onProviderDisabled")
    }
}
