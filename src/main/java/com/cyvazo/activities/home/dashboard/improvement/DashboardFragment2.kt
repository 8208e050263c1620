/*
 * Home dashboard screen that shows a map, the wallet and the state of the user's reserved or
 * rented power bank. After the activity is created, initTasks requests the map, asks the home
 * activity for the wallet and gets the location manager. It then may open the security deposit
 * screen on first launch, and finally sets button and row states from stored preferences. These
 * methods share MyPrefs values: the rented power bank id, reservation ids, rent start time and a
 * per-store name cache. storeName fills that cache from the server and then updates the
 * reserved-address row, which setUpViewVisibility would otherwise fill from the cache.
 */
package com.cyvazo.activities.home.dashboard.improvement

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.activities.home.wallet.securitydeposit.CyvazoGoodiesServiceAct
import com.cyvazo.base.BaseFragment
import com.cyvazo.models.response.ResStoreObj
import com.cyvazo.models.response.alert.ResAlertMessage
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.RequestCode
import com.cyvazo.utils.convert
import com.cyvazo.utils.getStoreStatus
import com.cyvazo.utils.isNetworkAvailable
import com.cyvazo.utils.jsonString

class DashboardFragment2 : HomeBaseFragment(), OnMapReadyCallback {
    /**
     * When non-null, this decides whether the reserve button can be enabled.
     */
    private var selectedStoreObj: ResStoreObj? = null
    private var mMap: GoogleMap? = null

    private var locationManager: LocationManager? = null

    var onRefreshListener =
        SwipeRefreshLayout.OnRefreshListener {
        }

    override fun onResume() {
        super.onResume()

        // The soft keyboard is hidden on every resume, not only the first.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frg_home, container, false)
    }

    private fun getNewAppUpdateMessage() {
        getApiClass(this).getAppNewMessages(object : OnApiResponseListener<JsonElement> {
            override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {

                if (clsGson.isJsonObject) {
                    val verison = clsGson.convert(ResAlertMessage::class.java)
                }

            }

            override fun onResponseError(
                errorMessage: String, requestCode: Int,
                responseCode: Int
            ) {}
        }, javaClass)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initTasks()
    }

    private fun initTasks() {
        setUpMapAsync()

        homeActivity.apply {
            getWallet()
        }
        locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        setUpInitialLocation()
        setUpViewVisibility()
    }

    /**
     * Scan is enabled only when no power bank id is stored as rented. Reserve needs all four: no
     * rental, no reservation, more than zero available power banks, and a true store status. For
     * example, totalAvailablePowerbanks of null counts as 0, which disables reserve.
     */
    fun setUpViewVisibility(){

        requireView().findViewById<TextView>(R.id.frg_home_scan_ll).isEnabled = myPrefs?.get(MyPrefs.Key.RENTPOWERBANKID)!!.isEmpty()

        // The local copy lets the null check smart-cast a mutable property.
        val selectedStoreObj = selectedStoreObj
        if(selectedStoreObj!=null) {
            requireView().findViewById<TextView>(R.id.store_reserve).isEnabled =
                myPrefs?.get(MyPrefs.Key.RENTPOWERBANKID)!!.isEmpty()
                        && myPrefs?.get(MyPrefs.Key.RESERVED_ID)!!.isEmpty()
                        && (selectedStoreObj.totalAvailablePowerbanks ?: 0) > 0
                        && selectedStoreObj.getStoreStatus()
        }



       // A stored reserved store id shows the address row, from the cache or after a fetch; an
       // empty id hides the row.
       if(myPrefs?.get(MyPrefs.Key.RESERVED_STOREID)!!.isNotEmpty()){
           // Fetch the store name when it isn't cached yet
           if(myPrefs?.getStore(myPrefs?.get(MyPrefs.Key.RESERVED_STOREID)!!)!!.isEmpty()){
               storeName(myPrefs?.get(MyPrefs.Key.RESERVED_STOREID)!!)
           }else{
               requireView().findViewById<RelativeLayout>(R.id.rl_reserved_address)?.visibility = View.VISIBLE

               requireView().findViewById<TextView>(R.id.reserved_address).text = myPrefs?.getStore(myPrefs?.get(MyPrefs.Key.RESERVED_STOREID)!!)
               // The label is the power bank string plus rented_from when a rent start time is
               // stored, else reserved_at.
               requireView().findViewById<TextView>(R.id.reserved_address_label).text = "" + getString(R.string.power_bank) + " " + getString(if (myPrefs?.get(MyPrefs.Key.RENTSTARTTIME)!!.isNotEmpty()) R.string.rented_from else R.string.reserved_at)

           }
       }else{
           requireView().findViewById<RelativeLayout>(R.id.rl_reserved_address)?.visibility = View.GONE
       }
    }

    private fun storeName(id : String){
        // With no network no request is made and the address row is left as it was.
        if (isNetworkAvailable(context)) {
            getApiClass(this).storeDetail(
                id,
                object : OnApiResponseListener<JsonElement?> {
                    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                        BaseFragment.Log.d("response $clsGson")
                        // The name is cached under the id from the response. The row then reads it
                        // back by RESERVED_STOREID, so it shows the fetched name only when those
                        // ids match.
                        myPrefs.setStore(clsGson?.jsonString("id"),clsGson?.jsonString("name"))
                        requireView().findViewById<RelativeLayout>(R.id.rl_reserved_address)?.visibility = View.VISIBLE

                        requireView().findViewById<TextView>(R.id.reserved_address).text = myPrefs?.getStore(myPrefs?.get(MyPrefs.Key.RESERVED_STOREID)!!)

                        requireView().findViewById<TextView>(R.id.reserved_address_label).text = "" + (getString(R.string.power_bank) + " ") + (getString(if (myPrefs?.get(MyPrefs.Key.RENTSTARTTIME)!!.isNotEmpty()) R.string.rented_from else R.string.reserved_at) )

                    }

                    override fun onResponseError(
                        errorMessage: String?,
                        requestCode: Int,
                        responseCode: Int
                    ) {
                        // A failed lookup hides the row, so no stale or empty address is shown.
                        requireView().findViewById<RelativeLayout>(R.id.rl_reserved_address)?.visibility = View.GONE
                    }


                }, javaClass
            )
        }
    }

    private fun setUpInitialLocation() {
        // The flag is cleared before the checks, so this branch runs on only one launch even if no
        // deposit screen opens.
        if(myPrefs.getBoolean(MyPrefs.Key.IS_OPEN_FIRST_TIME)){
            myPrefs.set(MyPrefs.Key.IS_OPEN_FIRST_TIME,false)
            // On first launch, open the security deposit screen when a deposit is required but not paid
            if(myPrefs?.getBoolean(MyPrefs.Key.IS_DEPOSIT_REQUIRED) == true){
                // A stored deposit of 0 means the required deposit has not been paid.
                if(myPrefs?.getInt(MyPrefs.Key.SECURITYDEPOSIT)!! == 0){
                    // The result comes back under this request code, so onActivityResult must
                    // match it.
                    startActivityForResult(Intent(activity, CyvazoGoodiesServiceAct::class.java), RequestCode.CYVAZO_SERVICES_GOODIES_FIRST_TIME)
                }
            }
        }
    }

    private fun setUpMapAsync() {
        // The map is requested only with a network connection and while no map is held, and its
        // result arrives in onMapReady.
        if (isNetworkAvailable(context) && mMap == null) {
            val mapFragment = childFragmentManager.findFragmentById(R.id.frg_home_map)
            (mapFragment as SupportMapFragment).getMapAsync(this)
        }
    }

    override fun onMapReady(gMap: GoogleMap) {

    }
}
