/*
 * Runs the app's main screen: a navigation drawer whose entries swap fragments into
 * R.id.container, under a toolbar whose title follows a stack of pushed titles. On creation it
 * starts a batch of API calls whose callbacks mostly write results into myPrefs (tariff, wallet,
 * subscription, active rental, profile, assets), then ask the registered DashboardLocationListener
 * to refresh its views. It also drives Play in-app updates: the version response picks a mandatory
 * or optional flow, checkForUpdate starts an immediate or flexible flow, and onStateUpdate and
 * onResume offer the install snackbar. Back navigation goes through isBackStack, which pops the
 * fragment back stack and the title stack together, then falls back to the home entry or a
 * double-press exit.
 */
package com.cyvazo.activities.home

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.cyvazo.BuildConfig
import com.cyvazo.R
import com.cyvazo.activities.act_update_alert.UpdateAlertAct
import com.cyvazo.activities.dialogfragment.BeMerchantDialogFragment
import com.cyvazo.activities.home.dashboard.DashboardFragment
import com.cyvazo.activities.home.dashboard.sharedcable.SharedCableFrag
import com.cyvazo.activities.home.helpdesk.HelpDeskAct
import com.cyvazo.activities.home.sessions.SessionsFragment
import com.cyvazo.activities.home.settings.SettingsFragment
import com.cyvazo.activities.home.settings.profile.ProfileFragment
import com.cyvazo.activities.home.tariff.plans.PlansFragment
import com.cyvazo.activities.home.wallet.WalletFragment
import com.cyvazo.activities.imageslider.ImageSliderAct
import com.cyvazo.activities.review.GetReviewActivity
import com.cyvazo.base.BaseActivity
import com.cyvazo.base.BaseFragment
import com.cyvazo.models.ResponseTariff
import com.cyvazo.models.response.AssetModel
import com.cyvazo.models.response.ResWalletPaymentsModel
import com.cyvazo.models.response.alert.ResAlertMessage
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.ToastUtil
import com.cyvazo.utils.convert
import com.cyvazo.utils.getBoolean
import com.cyvazo.utils.getWalletAmount
import com.cyvazo.utils.getjsonString
import com.cyvazo.utils.isNetworkAvailable
import com.cyvazo.utils.loadImage
import com.cyvazo.utils.setFormattedNumber
import com.cyvazo.utils.WALLET_CONTROLLER_LIST
import com.cyvazo.utils.RES_PAYMENT_WALLET_CONTROLLER_COUNT
import com.cyvazo.utils.jsonArray
import com.cyvazo.utils.jsonBoolean
import com.cyvazo.utils.jsonFloat
import com.cyvazo.utils.jsonInt
import com.cyvazo.utils.jsonString
import com.cyvazo.utils.logd
import com.cyvazo.utils.MyPrefs

import kotlinx.android.synthetic.main.activity_main.*

import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Date

import kotlin.system.exitProcess

/**
 * Implements InstallStateUpdatedListener so that setInAppUpdateListeners can register it with the
 * AppUpdateManager, which lets onStateUpdate receive flexible-download progress.
 */
class HomeActivity : BaseActivity(), InstallStateUpdatedListener {

    /**
     * Assigned only by OnMenuClicks for drawer selections; fragments shown through addFragment or
     * setFragment directly leave it unchanged.
     */
    private var currentFragment: Fragment? = null
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Becomes true only when checkForUpdate starts an immediate flow. While true,
     * getNewAppUpdateMessage shows no alert and onResume may restart the immediate flow.
     */
    private var isForceUpdate = false
    /**
     * Fetched once in setInAppUpdateListeners; checkForUpdate attaches to this same task, so it
     * acts on the update info captured at creation rather than on a fresh query.
     */
    private var appUpdateInfoTask: Task<AppUpdateInfo>? = null
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Toolbar titles, newest first, because push and pollFirst/peekFirst all work at the head.
     * addTitle pushes, isBackStack pops, and every drawer selection except profile clears it.
     */
    var stack = ArrayDeque<String>()
    private lateinit var toggle: ActionBarDrawerToggle
    /**
     * onActivityResult tells the two update flows apart by these codes; any other request code
     * goes to its generic branch.
     */
    private var FLEXIBLE_REQUEST_CODE = 1011
    private var IMMEDIATE_REQUEST_CODE = 1012
    companion object {
        /**
         * Static handle to the latest created instance, assigned in onCreate, for code that needs
         * the activity without holding a reference to it.
         */
        var homeActivity: HomeActivity? = null
    }
    /**
     * Asks for notification permission only on Android 13+, where POST_NOTIFICATIONS is a runtime
     * permission, and only while it is not yet granted. The result comes back with request code
     * 22.
     */
    fun request_notification_api13_permission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS
                ) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    22
                )
            }
        }
    }
    /**
     * Fires nine independent asynchronous requests whose callbacks may finish in any order.
     * setProfile runs immediately from the cached profile, so the drawer shows the stored name
     * until getProfile returns and calls setProfile again.
     */
    fun refreshData() {
        getTariffs()
        getPaymentWalletControllerApi()
        getDefaultWalletAPI()
        getPhotos()
        setProfile()
        getProfile()
        getRentalPowerBank()
        getWallet()
        getSubscriptionStatusAPI()
    }

    /**
     * Order matters: setContentView must come before any synthetic view access, and the update
     * listeners are registered before getVersionAPI so appUpdateInfoTask exists when the version
     * callback reaches checkForUpdate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        homeActivity = this
        setInAppUpdateListeners()
        getVersionAPI()
        refreshData()
        request_notification_api13_permission()
        // The toolbar must be the support action bar before ActionBarDrawerToggle is built around
        // it.
        setSupportActionBar(toolbar)
        init()
        hideSoftKeyboard(drawer_layout)
        checkFirebaseToken()
        // toggle has to be initialised before clickListener runs: clickListener ends with
        // homeButtonClick, which reaches setFragment, and setToolBarColors there reads
        // toggle.drawerArrowDrawable.
        toggle = ActionBarDrawerToggle(
            this,
            drawer_layout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        toggle.syncState()
        // If isBackStack consumes the tap (closing an open drawer or popping a fragment), nothing
        // more happens; otherwise the tap opens the drawer.
        toolbar.setNavigationOnClickListener {
            if (!isBackStack()) {
                drawer_layout.openDrawer(GravityCompat.START)
            }
        }
        drawer_layout.addDrawerListener(toggle)
        clickListener()
        // Must be registered while the activity is being created, before it reaches STARTED; the
        // grant result is ignored here.
        requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->

            }
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)

    }

    /**
     * Rebuilds the global wallet-controller list from a JSON array and counts its enabled entries.
     * A non-array body gives an empty list and a count of 0; on error the previous globals stay.
     */
    private fun getPaymentWalletControllerApi() {
        getApiClass(this).getPaymentWalletList(object :
            OnApiResponseListener<JsonElement> {
            override fun onResponseComplete(
                clsGson: JsonElement, requestCode: Int
            ) {
                val list = arrayListOf<ResWalletPaymentsModel>()
                if (clsGson.isJsonArray) {
                    clsGson.asJsonArray?.let { array ->
                        for (json in array)
                            list.add(
                                convert(json, ResWalletPaymentsModel::class.java)
                            )
                    }
                }
                // sortBy is stable, so entries with equal sequenceId keep the server's order.
                // Example: sequenceIds 3, 1, 2 become 1, 2, 3.
                if (list.size > 1) {
                    list.sortBy { it.sequenceId }
                }
                // Replaced as a whole, so readers never see a mix of old and new entries.
                WALLET_CONTROLLER_LIST = list
                // Only an explicit true counts; a null isEnabled counts as disabled. Example:
                // flags true, null, true give 2.
                RES_PAYMENT_WALLET_CONTROLLER_COUNT = list.count {
                    it.isEnabled == true
                }

            }

            override fun onResponseError(
                errorMessage: String, requestCode: Int, responseCode: Int
            ) {

            }
        }, null)
    }
    /**
     * Opens UpdateAlertAct with the parsed ResAlertMessage when the response is a JSON object. It
     * shows nothing when the body is not an object or when an immediate update has already been
     * started.
     */
    private fun getNewAppUpdateMessage() {
        getApiClass(this).getAppNewMessages(object :
            OnApiResponseListener<JsonElement> {
            override fun onResponseComplete(
                clsGson: JsonElement, requestCode: Int
            ) {
                if(!this@HomeActivity.isForceUpdate){
                    if (clsGson.isJsonObject) {
                        val response = convert(
                            clsGson,
                            ResAlertMessage::class.java
                        )
                        val intent = Intent(this@HomeActivity, UpdateAlertAct::class.java)
                        intent.putExtra(
                            BundleCode.RES_ALERT,
                            response
                        )
                        startActivity(intent)
                    }
                }
            }
            override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
            }
        }, javaClass)
    }
    /**
     * Makes no request when offline, so the previously cached TARIFF stays; on success the whole
     * ResponseTariff object is stored under that key.
     */
    private fun getTariffs() {
        if (isNetworkAvailable()) {
            getApiClass(this).getTariffCharges(object :
                OnApiResponseListener<ResponseTariff> {
                override fun onResponseComplete(clsGson: ResponseTariff, requestCode: Int) {
                    myPrefs?.set(MyPrefs.Key.TARIFF, clsGson)
                }

                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                }
            }, javaClass)
        }
    }
    /**
     * Reads android.upgrade_type from the version response and hands checkForUpdate whether it
     * equals "mandatory", ignoring case.
     */
    private fun getVersionAPI() {
        getApiClass(this).getAppVersion(object :
            OnApiResponseListener<JsonElement> {
            override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                var upgradeType =  clsGson.asJsonObject?.get("android")?.asJsonObject!!.getjsonString("upgrade_type")
                if (upgradeType != null) {
                    Log.e("TAG", upgradeType)
                }
                // Kotlin's nullable equals returns false for a null receiver, so a missing
                // upgrade_type counts as optional. Example: "Mandatory" gives true, "optional" or
                // null give false.
                checkForUpdate(clsGson.asJsonObject?.get("android")?.asJsonObject!!.getjsonString("upgrade_type").equals("mandatory",ignoreCase = true))
            }
            // On failure no update check runs at all during this launch.
            override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                BaseFragment.Log.e("response " + errorMessage)
            }
        }, javaClass)
    }
    /**
     * Creates the manager, starts the update-info query once and registers this activity for
     * install states; onDestroy unregisters it.
     */
    private fun setInAppUpdateListeners() {
        appUpdateManager = AppUpdateManagerFactory.create(this)
        appUpdateInfoTask = appUpdateManager?.appUpdateInfo
        appUpdateManager?.registerListener(this)
    }
    /**
     * Starts an immediate flow only when the update is forced and IMMEDIATE is allowed. Otherwise
     * it falls back to a flexible flow if FLEXIBLE is allowed. Example: forced, IMMEDIATE
     * disallowed, FLEXIBLE allowed gives a flexible flow, and isForceUpdate stays false. Nothing
     * happens unless an update is available.
     */
    fun checkForUpdate(isForceUpdate: Boolean) {
        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask?.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (isForceUpdate && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    // Kept so onResume can restart the immediate flow and getNewAppUpdateMessage
                    // stays quiet.
                    this.isForceUpdate = isForceUpdate
                    appUpdateManager?.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        IMMEDIATE_REQUEST_CODE
                    )
                } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    appUpdateManager?.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.FLEXIBLE,
                        this,
                        FLEXIBLE_REQUEST_CODE
                    )
                }
            }
        }

    }
    /**
     * Reacts only to DOWNLOADED; downloading, installing and failed states are ignored here.
     */
    override fun onStateUpdate(installState: InstallState?) {
        if (installState != null) {
            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                popupSnackbarForCompleteUpdate()
            }
        }
    }
    /**
     * The snackbar stays until the user acts; its action asks the manager to install the
     * downloaded flexible update.
     */
    private fun popupSnackbarForCompleteUpdate() {
        val snackbar = Snackbar.make(
            findViewById(android.R.id.content),
            getString(R.string.update_complete_message), Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setAction(getString(R.string.install_update)) {
            appUpdateManager?.completeUpdate()
        }
        snackbar.setActionTextColor(resources.getColor(R.color.white))
        snackbar.show()
    }
    /**
     * Copies subscription state into prefs. Each array entry overwrites the same four keys, so the
     * last entry that parses fully decides the result. An entry that throws part-way may leave the
     * keys it already wrote, and the catch moves on to the next entry. An empty array resets
     * everything to unsubscribed.
     */
    private fun getSubscriptionStatusAPI() {
        getApiClass(this).getSubscribedList(
            myPrefs.get(MyPrefs.Key.USER_ID),
            object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    if (!clsGson.asJsonArray.isJsonNull) {
                        if (clsGson.asJsonArray.size() > 0) {
                            for (obj in clsGson.asJsonArray) {
                                try {
                                    // getBoolean(obj, "active") with !! throws for a missing
                                    // value, which sends this entry to the catch.
                                    myPrefs.set(
                                        MyPrefs.Key.IS_SUBSCRIBED_USER,
                                        getBoolean(obj, "active")!!
                                    )
                                    myPrefs?.set(MyPrefs.Key.SUBSCRIBED_DATA, obj.asJsonObject)
                                    myPrefs?.set(
                                        MyPrefs.Key.SUBSCRIBED_PERIOD,
                                        obj.asJsonObject.get("plan").getjsonString("period")!!
                                    )
                                    myPrefs?.set(
                                        MyPrefs.Key.SUBSCRIBED_ID,
                                        obj.asJsonObject.get("plan").getjsonString("id")!!
                                    )
                                } catch (e: Exception) {
                                    // Skips the rest of a malformed entry and goes on to the next
                                    // one.
                                    continue
                                }
                            }
                        } else {
                            // With no subscriptions the four keys are reset to unsubscribed
                            // defaults: false, null and empty strings.
                            myPrefs.set(MyPrefs.Key.IS_SUBSCRIBED_USER, false)
                            myPrefs?.set(MyPrefs.Key.SUBSCRIBED_DATA, null)
                            myPrefs?.set(MyPrefs.Key.SUBSCRIBED_PERIOD, "")
                            myPrefs?.set(MyPrefs.Key.SUBSCRIBED_ID, "")
                        }
                    }
                }

                override fun onResponseError(
                    errorMessage: String,
                    requestCode: Int,
                    responseCode: Int
                ) {
                    BaseFragment.Log.e("response $errorMessage")
                }
            },
            javaClass
        )
    }

    /**
     * Wires the drawer: close only shuts it, and every menu entry goes through OnMenuClicks. The
     * final homeButtonClick loads the dashboard as the first screen.
     */
    private fun clickListener() {
        close.setOnClickListener {
            if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
                drawer_layout.closeDrawer(GravityCompat.START)
            }
        }
        // OnMenuClicks holds no state, so a separate instance per view behaves the same as a
        // shared one.
        profile.setOnClickListener(OnMenuClicks())
        menu_home.setOnClickListener(OnMenuClicks())
        menu_session.setOnClickListener(OnMenuClicks())
        menu_wallet.setOnClickListener(OnMenuClicks())
        menu_settings.setOnClickListener(OnMenuClicks())
        menu_be_a_merchant.setOnClickListener(OnMenuClicks())
        menu_support.setOnClickListener(OnMenuClicks())
        menu_plans.setOnClickListener(OnMenuClicks())
        menu_shared_cable.setOnClickListener(OnMenuClicks())
        // Loads the dashboard through a simulated tap, so it takes the same path as a user
        // selection: highlight, stack reset and fragment replace.
        homeButtonClick()
        // Null-safe call, because this synthetic view may not exist in the inflated layout.
        cv_whatsapp?.setOnClickListener {

            // The support number is chosen by the BuildConfig.IS_PRODUCTION flag and put into the
            // link format string, which then opens in an ACTION_VIEW intent.
            val whatsappNumber= getString(if (BuildConfig.IS_PRODUCTION) R.string.whatsapp_support_prod else R.string.whatsapp_support_stag)
            val url = getString(R.string.virtual_assistant_whatsapp_link,whatsappNumber)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /**
     * Registers the power-bank-return receiver. Clears the active-rental prefs when launched with
     * both "event" and "rentalid" extras, then highlights the home entry.
     */
    private fun init() {
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                notificationReceiver,
                IntentFilter(getString(R.string.power_bank_return_intent_filter))
            )
        // All three conditions must hold; an intent carrying only one of the two extras leaves the
        // prefs unchanged.
        if (intent.extras != null && intent.getStringExtra("event") != null && intent.getStringExtra(
                "rentalid"
            ) != null
        ) {
            resetActiveSessionPref()
        }
        setMenuIconsColorText(menu_home)
    }

    /**
     * Blanks the four rental and reservation keys; getRentalPowerBank refills them from the
     * server.
     */
    private fun resetActiveSessionPref() {
        myPrefs?.set(MyPrefs.Key.RENTSTARTTIME, "")
        myPrefs?.set(MyPrefs.Key.RENTPOWERBANKID, "")
        myPrefs?.set(MyPrefs.Key.RESERVED_ID, "")
        myPrefs?.set(MyPrefs.Key.RESERVED_STOREID, "")
    }

    /**
     * On the power-bank-return local broadcast, it drops the cached rental state and asks the
     * dashboard to update its views.
     */
    private val notificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            resetActiveSessionPref()
            locationListener?.setUpViewVisibility()
        }
    }

    /**
     * Set by whichever screen wants refresh callbacks; while null, the refreshes after wallet,
     * rental and broadcast updates are skipped.
     */
    var locationListener: DashboardLocationListener? = null

    /**
     * setUpViewVisibility runs after rental or wallet prefs change. onResult receives successful
     * activity results for request codes other than the two update codes.
     */
    interface DashboardLocationListener {
        fun setUpViewVisibility()
        fun onResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    /**
     * Fetches and uploads a token only while no FIREBASEID is stored. The ID is stored only by
     * uploadTokenToServer's callbacks, so an upload that leaves it empty is retried on the next
     * creation.
     */
    private fun checkFirebaseToken() {
        var firebaseId = myPrefs?.get(MyPrefs.Key.FIREBASEID)
        if (firebaseId!!.isEmpty()) {
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { result ->
                val newToken = result.token
                uploadTokenToServer(newToken)
            }
        }
    }

    /**
     * Stores the deposit total, the two flags and a wallet balance that getWalletAmount derives
     * from the credit, discount and debit totals, then notifies the listener. onActivityResult
     * also calls it after successful results.
     */
    fun getWallet() {
        getApiClass(this).getWallet(
            myPrefs.get(MyPrefs.Key.USER_ID),
            object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    myPrefs?.set(MyPrefs.Key.SECURITYDEPOSIT, clsGson.jsonInt("totalSecurityDeposit"))
                    myPrefs?.set(MyPrefs.Key.IS_DEPOSIT_REQUIRED, clsGson.jsonBoolean("depositRequired"))
                    myPrefs?.set(MyPrefs.Key.IS_NEW_USER, clsGson.jsonBoolean("newUser"))
                    myPrefs?.set(
                        MyPrefs.Key.WALLET, getWalletAmount(
                            clsGson.jsonFloat("totalCredit"),
                            clsGson.jsonFloat("totalDiscount"), clsGson.jsonFloat("totalDebit")
                        )
                    )
                    locationListener?.setUpViewVisibility()
                }

                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                    BaseFragment.Log.e("response $errorMessage")
                }
            },
            javaClass
        )
    }

    /**
     * Rebuilds the rental prefs from the active-session array. reserved sets the reservation id
     * and store, allocated sets start time and power bank id, started sets both plus the review id
     * and store, and completed sets only the review id. Later entries overwrite earlier ones;
     * example: completed id 7 then started id 9 leaves REVIEW_RENTALID as 9. Unknown states are
     * ignored.
     */
    private fun getRentalPowerBank() {
        getApiClass(this).activeSession(
            object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    // Clearing first means a rental that ended since the last fetch does not
                    // linger; on an error response the reset does not happen and the old values
                    // stay.
                    resetActiveSessionPref()
                    // This brace-less if covers only the loop, so the listener below is notified
                    // even for an empty array.
                    if (clsGson.asJsonArray != null && clsGson.asJsonArray.size() > 0)
                        for (obj in clsGson.asJsonArray) {
                            if (obj.jsonString("state") == "reserved") {
                                myPrefs?.set(MyPrefs.Key.RESERVED_ID, obj.jsonString("id"))
                                myPrefs?.set(MyPrefs.Key.RESERVED_STOREID, obj.jsonString("rentStoreId"))
                                continue
                            }
                            if (obj.jsonString("state") == "allocated") {
                                myPrefs?.set(MyPrefs.Key.RENTSTARTTIME, obj.jsonString("startTime"))
                                myPrefs?.set(MyPrefs.Key.RENTPOWERBANKID, obj.jsonString("id"))
                                continue
                            }
                            if (obj.jsonString("state") == "started") {
                                myPrefs?.set(MyPrefs.Key.RENTSTARTTIME, obj.jsonString("startTime"))
                                myPrefs?.set(MyPrefs.Key.RENTPOWERBANKID, obj.jsonString("id"))
                                myPrefs?.set(MyPrefs.Key.REVIEW_RENTALID, obj.jsonString("id"))
                                myPrefs?.set(MyPrefs.Key.RESERVED_STOREID, obj.jsonString("rentStoreId"))
                                continue
                            }
                            if (obj.jsonString("state") == "completed") {
                                myPrefs?.set(MyPrefs.Key.REVIEW_RENTALID, obj.jsonString("id"))
                            }
                        }
                    // Runs once, after all entries are applied, so the listener sees the final
                    // state.
                    locationListener?.setUpViewVisibility()
                }

                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                }
            },
            javaClass
        )
    }

    /**
     * Stores the url and id of each PROFILE asset and reloads the drawer avatar each time; with
     * several PROFILE assets the last one wins. The whole array is then cached as a string under
     * ASSETS.
     */
    fun getPhotos() {
        getApiClass(this)?.getAssetsList(
            myPrefs?.get(MyPrefs.Key.USER_ID), "USER",
            object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    for (obj in clsGson.asJsonArray) {
                        val model =
                            convert(obj, AssetModel::class.java)
                        if (model.type == "PROFILE") {
                            myPrefs?.set(MyPrefs.Key.PROFILEIMAGE, model.imageUrl)
                            myPrefs?.set(MyPrefs.Key.PROFILEID, model.id)
                            loadProfileImage()
                        }
                    }
                    try {
                        myPrefs?.set(MyPrefs.Key.ASSETS, clsGson.toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                    BaseFragment.Log.e("response $errorMessage")
                }
            }, javaClass
        )
    }

    /**
     * Loads the stored image url into the drawer avatar, cropped to a circle and requested with
     * the stored auth token.
     */
    fun loadProfileImage() {
        val profileImagePath = myPrefs?.get(MyPrefs.Key.PROFILEIMAGE)
        loadImage(
            profileImagePath,
            profile_image,
            applicationContext,
            myPrefs.get(MyPrefs.Key.AUTH_TOKEN), isCircular = true
        )
    }

    /**
     * Fills the drawer name and phone from the cached PROFILE object; with no cached profile the
     * views keep their current text.
     */
    fun setProfile() {
        val result =
            myPrefs?.get(MyPrefs.Key.PROFILE, JsonObject::class.java)
        if (result != null) {
            // Cleared first so repeated calls do not concatenate names; the result is "First
            // Last".
            fullname.text = ""
            fullname.append("${result.jsonString("firstName")} ")
            fullname.append(result.jsonString("lastName"))
            phone_number.setFormattedNumber(result.jsonString("mobile"))
        }
    }

    /**
     * Caches the profile and refreshes the drawer. When no FRESHDESKID is stored yet, it looks up
     * that user by id, mobile and email, or creates one. Any exception in the callback is caught
     * and printed.
     */
    fun getProfile() {
        getApiClass(this)?.getProfile(
            myPrefs.get(MyPrefs.Key.USER_ID),
            object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    try {
                        myPrefs?.set(MyPrefs.Key.PROFILE, clsGson)
                        setProfile()
                        val freshDeskId = myPrefs?.get(MyPrefs.Key.FRESHDESKID)
                        if (freshDeskId!!.isEmpty())
                            getFreshDeskUser(
                                clsGson.jsonString("id"),
                                "${clsGson.jsonString("firstName")} ${clsGson.jsonString("lastName")}",
                                clsGson.jsonString("mobile"),
                                clsGson.jsonString("email")
                            )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                    BaseFragment.Log.e("response $errorMessage")
                }
            }, javaClass
        )
    }

    /**
     * Stores the id of the first entry in "results". When the list is empty, it creates the user
     * through setFreshDeskUser with the same details.
     */
    fun getFreshDeskUser(id: String, name: String, mobile: String, email: String) {
        getApiClass(this)?.getUser(
            id, mobile, email,
            object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    if (clsGson.jsonArray("results").size() > 0) {
                        myPrefs?.set(
                            MyPrefs.Key.FRESHDESKID,
                            clsGson.jsonArray("results").get(0).jsonString("id")
                        )
                    } else {
                        setFreshDeskUser(id, name, mobile, email)
                    }
                }

                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                    BaseFragment.Log.e("response $errorMessage")
                }
            }, javaClass
        )
    }

    /**
     * On success the new id is read from the response's "user" object and stored, so later
     * getProfile calls skip the lookup.
     */
    fun setFreshDeskUser(id: String, name: String, mobile: String, email: String) {
        getApiClass(this)?.createUser(
            id,
            name, mobile, email,
            object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    if (clsGson.asJsonObject != null) {
                        myPrefs?.set(
                            MyPrefs.Key.FRESHDESKID,
                            clsGson.asJsonObject.get("user").jsonString("id")
                        )
                    }
                }

                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                    BaseFragment.Log.e("response $errorMessage")
                }
            }, javaClass
        )
    }

    /**
     * Expects a color resource id and resolves it to a color before applying it.
     */
    fun setDrawerArrowColor(color: Int) {
        toggle.drawerArrowDrawable.color = ContextCompat.getColor(this, color)
    }

    fun mainTitleColor(color: Int) {
        toolbar_title.setTextColor(ContextCompat.getColor(this, color))
    }

    /**
     * Animates the toggle icon's progress to 1 (back arrow) or 0 (hamburger).
     */
    fun setDrawerArrow(toBack: Boolean) {
        ObjectAnimator.ofFloat(toggle.drawerArrowDrawable, "progress", if (toBack) 1f else 0f)
            .start()
    }

    /**
     * Support opens HelpDeskAct, be-a-merchant shows a dialog, and every other entry swaps the
     * container fragment. The drawer is closed afterwards in every case.
     */
    inner class OnMenuClicks : View.OnClickListener {
        override fun onClick(v: View) {
            when {
                v == menu_support -> {
                    this@HomeActivity.startActivity(
                        Intent(
                            this@HomeActivity,
                            HelpDeskAct::class.java
                        )
                    )
                }
                v == menu_be_a_merchant -> {
                    // Shown as a dialog in a full-screen style with a title argument; the current
                    // fragment and the menu highlight are not changed.
                    val newFragment =
                        BeMerchantDialogFragment()
                    val args = Bundle()
                    args.putString("title", getString(R.string.support))
                    newFragment.arguments = args
                    newFragment.setStyle(
                        DialogFragment.STYLE_NORMAL,
                        R.style.CustomDialogActivityTheme
                    )
                    val fragmentTransaction =
                        this@HomeActivity.supportFragmentManager.beginTransaction()
                    newFragment.show(fragmentTransaction, "dialog")
                }
                else -> {
                    // Must run before setFragment, because it clears the title stack that
                    // setFragment then pushes the new title onto.
                    setMenuIconsColorText(v)
                    // Used only by the else branch below, which is reached by menu_settings.
                    val newFragment =
                        SettingsFragment()
                    val args = Bundle()
                    args.putBoolean("profile", v == profile)
                    newFragment.arguments = args
                    // Each listed view gets a new fragment instance; a view not listed gets the
                    // SettingsFragment above.
                    this@HomeActivity.currentFragment = when (v) {
                        menu_home -> DashboardFragment()
                        menu_session -> SessionsFragment()
                        menu_wallet -> WalletFragment()
                        menu_plans -> PlansFragment()
                        profile -> ProfileFragment()
                        menu_shared_cable -> SharedCableFrag()
                        else -> newFragment
                    }
                    // The home screen shows an empty toolbar title.
                    val mTitle: String = when (v) {
                        menu_home -> ""
                        menu_session -> getString(R.string.session_title)
                        menu_wallet -> getString(R.string.wallet)
                        menu_plans -> getString(R.string.plans_title)
                        profile -> getString(R.string.profile)
                        menu_shared_cable -> getString(R.string.shared_cable)
                        else -> getString(R.string.settings)
                    }
                    // Profile is added on top of the current screen and put on the back stack,
                    // with a back arrow and a locked drawer. Every other entry replaces the
                    // container without a back-stack entry.
                    this@HomeActivity.setFragment(
                        currentFragment!!,
                        mTitle,
                        addToBackStack = v == profile,
                        hasAdd = v == profile,
                        v = arrayOf(),
                        hasBackIcon = v == profile
                    )
                }
            }
            if (drawer_layout.isDrawerOpen(GravityCompat.START))
                drawer_layout.closeDrawer(GravityCompat.START)
        }
    }

    /**
     * Highlights the selected entry (selected font, button_enable tint) and resets the others
     * (normal font, black tint). Support is never highlighted. Profile returns early, so the
     * previous highlight and title stack survive. Example: tapping Wallet leaves only Wallet
     * highlighted and the stack as just ["Wallet"] once setFragment pushes it.
     */
    fun setMenuIconsColorText(v: View) {
        if (v == profile)
            return
        // The one-argument setTextAppearance exists only from API 23; older versions need the
        // Context overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            menu_home.setTextAppearance(if (v == menu_home) R.style.fontForMenuSelected else R.style.fontForMenuNormal)
            menu_session.setTextAppearance(if (v == menu_session) R.style.fontForMenuSelected else R.style.fontForMenuNormal)
            menu_wallet.setTextAppearance(if (v == menu_wallet) R.style.fontForMenuSelected else R.style.fontForMenuNormal)
            menu_settings.setTextAppearance(if (v == menu_settings) R.style.fontForMenuSelected else R.style.fontForMenuNormal)
            menu_support.setTextAppearance(R.style.fontForMenuNormal)
            menu_shared_cable.setTextAppearance(if (v == menu_shared_cable) R.style.fontForMenuSelected else R.style.fontForMenuNormal)
            menu_plans.setTextAppearance(if (v == menu_plans) R.style.fontForMenuSelected else R.style.fontForMenuNormal)
        } else {
            menu_home.setTextAppearance(this, if (v == menu_home) R.style.fontForMenuSelected else R.style.fontForMenuNormal)
            menu_session.setTextAppearance(this, if (v == menu_session) R.style.fontForMenuSelected else R.style.fontForMenuNormal)
            menu_wallet.setTextAppearance(this, if (v == menu_wallet) R.style.fontForMenuSelected else R.style.fontForMenuNormal)
            menu_settings.setTextAppearance(this, if (v == menu_settings) R.style.fontForMenuSelected else R.style.fontForMenuNormal)
            menu_support.setTextAppearance(this, R.style.fontForMenuNormal)
            menu_shared_cable.setTextAppearance(this, if (v == menu_shared_cable) R.style.fontForMenuSelected else R.style.fontForMenuNormal)
            menu_plans.setTextAppearance(this, if (v == menu_plans) R.style.fontForMenuSelected else R.style.fontForMenuNormal)
        }
        setTextViewDrawableColor(
            menu_home,
            if (v == menu_home) R.color.button_enable else R.color.black
        )
        setTextViewDrawableColor(
            menu_session,
            if (v == menu_session) R.color.button_enable else R.color.black
        )
        setTextViewDrawableColor(
            menu_wallet,
            if (v == menu_wallet) R.color.button_enable else R.color.black
        )
        setTextViewDrawableColor(
            menu_settings,
            if (v == menu_settings) R.color.button_enable else R.color.black
        )
        setTextViewDrawableColor(menu_support, R.color.black)
        setTextViewDrawableColor(menu_shared_cable, if (v == menu_shared_cable) R.color.button_enable else R.color.black)
        setTextViewDrawableColor(menu_plans, if (v == menu_plans) R.color.button_enable else R.color.black)
        // A drawer selection starts a new root screen, so earlier titles are dropped.
        stack.clear()
    }

    var isMyLocationEnable = true

    /**
     * Shows a fragment with no shared-element transition; addToBackStack and hasAdd have the same
     * meaning as in setFragment.
     */
    fun addFragment(
        frg: Fragment,
        mTitle: String,
        addToBackStack: Boolean,
        hasAdd: Boolean,
        hasBackIcon: Boolean = false
    ) {
        this.setFragment(
            frg,
            mTitle,
            addToBackStack,
            hasAdd,
            v = arrayOf(),
            hasBackIcon = hasBackIcon
        )
    }

    /**
     * Opens GetReviewActivity as a separate screen.
     */
    fun reviewDialog() {
        startActivity(Intent(this, GetReviewActivity::class.java))
    }

    /**
     * A stored time of 0 means the dialog was never shown, so it may be shown. Otherwise year,
     * month and day are compared in the device time zone. Example: shown at 23:50 and checked at
     * 00:10 the next day gives true.
     */
    fun canShowFeedbackDialog(): Boolean {
        if (myPrefs.getLong(MyPrefs.Key.LAST_RATE_DIALOG_SHOWN_TIME) != 0.toLong()) {
            val alarmDate = Date(myPrefs.getLong(MyPrefs.Key.LAST_RATE_DIALOG_SHOWN_TIME))
            val todayDate = Date(System.currentTimeMillis())
            // Shown at most once per calendar day
            return alarmDate.year != todayDate.year || alarmDate.month != todayDate.month ||
                    alarmDate.date != todayDate.date
        }
        return true
    }

    /**
     * HAS_CONNECTION comes from the base class; the error banner is shown while it is false.
     */
    fun updateNetwork() {
        internet_error.visibility = if (HAS_CONNECTION) View.GONE else View.VISIBLE
    }

    /**
     * Swaps or stacks a fragment in R.id.container. Shared-element transitions apply only when
     * fromFrg is given, and every view in v must be non-null with a transitionName. The drawer is
     * locked when a back icon is wanted, and the title is pushed before the commit.
     */
    fun setFragment(
        frg: Fragment,
        mTitle: String,
        addToBackStack: Boolean,
        hasAdd: Boolean,
        fromFrg: Fragment? = null,
        v: Array<View?> = arrayOf(),
        hasBackIcon: Boolean = false
    ) {
        try {
            updateNetwork()
            // The simple class name is both the tag and the back-stack name, so two fragments of
            // the same class share a tag.
            val name = frg.javaClass.simpleName
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(name)
            }
            if (fromFrg != null) {
                fromFrg.setSharedElementReturnTransition(inflateTrans(R.transition.trans))
                fromFrg.exitTransition = inflateTrans(android.R.transition.fade)
                frg.sharedElementEnterTransition = inflateTrans(R.transition.trans)
                frg.enterTransition = inflateTrans(android.R.transition.fade)
                v.forEach {
                    fragmentTransaction.addSharedElement(it!!, it.transitionName)
                }
            }
            if (hasBackIcon) {
                drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            } else {
                drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }
            addTitle(mTitle)
            try {
                // add keeps the current fragment underneath, so popping returns to it; replace
                // removes it.
                if (hasAdd)
                    fragmentTransaction.add(R.id.container, frg, name)
                else
                    fragmentTransaction.replace(R.id.container, frg, name)
                // commit throws IllegalStateException once the activity state has been saved, so
                // commitAllowingStateLoss is used then.
                if (supportFragmentManager.isStateSaved) fragmentTransaction.commitAllowingStateLoss() else fragmentTransaction.commit()
            } catch (ex: Exception) {
                // Fallback after a failed add, replace or commit, so the transaction is still
                // attempted.
                fragmentTransaction.commitAllowingStateLoss()
                ex.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs even if the transaction failed, so toolbar colors always follow the current title.
        setToolBarColors()
        // commit is asynchronous, so the count does not yet include this transaction; hasBackIcon
        // covers the first push. Example: the first profile push sees a count of 0 and still shows
        // the arrow.
        if (supportFragmentManager.backStackEntryCount > 0 || hasBackIcon)
            setDrawerArrow(true)

    }


    /**
     * Tints every non-null compound drawable with SRC_IN, so each icon keeps its shape but takes
     * the given color.
     */
    private fun setTextViewDrawableColor(textView: TextView, color: Int) {
        for (drawable in textView.compoundDrawables) {
            if (drawable != null) {
                drawable.colorFilter =
                    PorterDuffColorFilter(
                        ContextCompat.getColor(
                            this@HomeActivity,
                            color
                        ), PorterDuff.Mode.SRC_IN
                    )
            }
        }
    }

    /**
     * A flexible result of OK confirms the background download. A cancelled or failed immediate
     * update ends the process, so a mandatory update cannot be skipped. Any other request code
     * that returns OK refreshes the wallet and forwards the result to the listener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FLEXIBLE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                infoToast(getString(R.string.app_update_started_background))
            }
        } else if (requestCode == IMMEDIATE_REQUEST_CODE) {
            if (resultCode != Activity.RESULT_OK){
                try {
                    exitProcess(0)
                }catch (er:Exception){}
            }
        } else {
            if (resultCode == RESULT_OK) {
                getWallet()
                locationListener?.onResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * These wrappers ignore any exception from showing the snackbar.
     */
    fun errorToast(msg:String){
        try {
            ToastUtil.errorSnackbar(msg,drawer_layout)
        }catch (er:Exception){}
    }
    fun infoToast(msg:String){
        try {
            ToastUtil.infoSnackbar(msg,drawer_layout)
        }catch (er:Exception){}
    }
    fun successToast(msg:String){
        try {
            ToastUtil.successSnackbar(msg,drawer_layout)
        }catch (er:Exception){}
    }


    /**
     * After this the stack head always matches the toolbar text, which isBackStack relies on when
     * it pops.
     */
    private fun addTitle(title: String) {
        stack.push(title)
        toolbar_title.text = title
        setToolBarColors()
        logd(stack.toString())
    }

    /**
     * The colors are chosen by comparing the title text: the plans title gives white, anything
     * else text_title.
     */
    private fun setToolBarColors() {
        if (toolbar_title.text == getString(R.string.plans_title)) {
            setDrawerArrowColor(R.color.white)
            mainTitleColor(R.color.white)
        } else {
            setDrawerArrowColor(R.color.text_title)
            mainTitleColor(R.color.text_title)
        }
    }

    /**
     * Returns true when it consumed the action: by closing an open drawer or by popping one
     * fragment. When exactly one back-stack entry exists, the pop returns to the root, so the
     * hamburger and an unlocked drawer come back. Example: stack ["Profile","Wallet"] with one
     * entry leaves the title "Wallet" and the hamburger.
     */
    private fun isBackStack(): Boolean {
        return when {
            drawer_layout.isDrawerOpen(GravityCompat.START) -> {
                drawer_layout.closeDrawer(GravityCompat.START)
                true
            }
            supportFragmentManager.backStackEntryCount > 0 -> {
                toolbar.visibility = View.VISIBLE
                if (supportFragmentManager.backStackEntryCount == 1) {
                    setDrawerArrow(false)
                    drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                } else
                    drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                // Title and fragment pops stay paired; with one entry per push, the next head is
                // the screen being revealed.
                stack?.pollFirst()
                toolbar_title.text = stack?.peekFirst()
                setToolBarColors()
                supportFragmentManager.popBackStack()
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * When nothing can be popped: on the dashboard a second press within 2 seconds exits, and any
     * other root screen returns to the dashboard.
     */
    override fun onBackPressed() {
        if (!isBackStack()) {
            Log.e("TAG", "isBackStack");
            // The screen in the container is the visible one; dialogs and Glide's fragments sit beside it.
            Log.e("NAME", supportFragmentManager.fragments[supportFragmentManager.fragments.size-1].javaClass.simpleName);
            // findFragmentById gives the fragment currently shown in the container.
            if(supportFragmentManager.findFragmentById(R.id.container) is DashboardFragment){
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed()
                    return
                }
                this.doubleBackToExitPressedOnce = true
                infoToast(getString(R.string.click_back_exit_message))
                // Example: a second press 1.5 s later exits, while a press 2.5 s later shows the
                // message again.
                Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
            }else{
                homeButtonClick()
            }

        }
    }

    /**
     * Armed by the first back press on the dashboard and reset by the delayed runnable.
     */
    private var doubleBackToExitPressedOnce = false

    /**
     * Stores the token as FIREBASEID on success, and also on an error with responseCode 0. In both
     * cases checkFirebaseToken does not fetch again on later launches; any other error leaves it
     * empty, so the upload is retried.
     */
    private fun uploadTokenToServer(token: String) {
        Log.d("FIREBASE", "Refreshed token")
        getApiClass(this).uploadFCMToken(
            myPrefs.get(MyPrefs.Key.USER_ID),
            token, object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    Log.d("FCM AUTH_TOKEN ", "SUCCESS$requestCode")
                    myPrefs.set(MyPrefs.Key.FIREBASEID, token)
                }

                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                    if (responseCode == 0) {
                        myPrefs.set(MyPrefs.Key.FIREBASEID, token)
                    }
                    Log.d("FCM AUTH_TOKEN ", "FAILED $errorMessage$responseCode")
                }
            }, javaClass
        )
    }

    /**
     * Releases the registrations made in init/onResume and setInAppUpdateListeners.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver)

        appUpdateManager?.unregisterListener(this)
    }

    override fun onResume() {
        super.onResume()
        // The receiver stays registered once: the earlier registration (init's or the last resume's)
        // is dropped first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver)
        LocalBroadcastManager.getInstance(this).registerReceiver(
            notificationReceiver,
            IntentFilter(getString(R.string.power_bank_return_intent_filter))
        )
        // Queries fresh update info on each resume. If a forced update was interrupted
        // (developer-triggered update still in progress), the immediate flow restarts; otherwise a
        // flexible download that finished while away gets the install snackbar.
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo ->
            if (this.isForceUpdate
                && appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                appUpdateManager?.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    IMMEDIATE_REQUEST_CODE
                )
            } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                popupSnackbarForCompleteUpdate()
            }
        }

    }

    /**
     * Stores walletType as the default payment controller when present; when absent or on error,
     * the stored value stays.
     */
    private fun getDefaultWalletAPI() {
        getApiClass(this).getDefaultWalletController(object :
            OnApiResponseListener<JsonElement> {
            override fun onResponseComplete(
                clsGson: JsonElement, requestCode: Int
            ) {
                clsGson.getjsonString("walletType")?.let { logd(it) }
                clsGson.getjsonString("walletType")?.let {
                    myPrefs?.set(MyPrefs.Key.DEFAULT_PAYMENT_CONROLLER, it)
                }

            }

            override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {}
        }, null)
    }

    /**
     * authKey defaults to empty. run executes after startActivity, which overridePendingTransition
     * needs in order to apply the bottom-in animation to this launch.
     */
    fun openViewImageAct(imagePaths: ArrayList<String>, position: Int, authKey: String = "") {
        startActivity(
            Intent(this@HomeActivity, ImageSliderAct::class.java).putStringArrayListExtra(
                ImageSliderAct.IMAGEPATHKEY, imagePaths
            ).putExtra(ImageSliderAct.POSITIONKEY, position)
                .putExtra(ImageSliderAct.AUTH_KEY, authKey)
        ).run {
            overridePendingTransition(R.anim.bottom_in, R.anim.abc_fade_out)
        }
    }
    /**
     * performClick goes through OnMenuClicks, so the dashboard is recreated, the title stack reset
     * and the drawer closed.
     */
    fun homeButtonClick(){
        menu_home.performClick()
    }
    /**
     * Only restyles the menu and clears the title stack; the shown fragment is not changed. The
     * safe call skips it when the view is null.
     */
    fun homeMenuselection(){
        menu_home?.let { setMenuIconsColorText(it) }
    }
}
