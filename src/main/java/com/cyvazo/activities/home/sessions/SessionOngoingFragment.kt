/*
 * Shows the user's current power-bank reservation or rental and lets them start, cancel or report
 * one. Each active-session API response is copied into MyPrefs under the RESERVED_ID,
 * RENTSTARTTIME, RENTPOWERBANKID and RESERVED_STOREID keys, and updateView reads only those keys
 * to choose between a reservation panel, a running timer and an empty panel. A QR scan starts a
 * rental and opens a dialog; closing that dialog fetches the sessions again. Swipe refresh and
 * coupon application also fetch again, and a cancelled reservation clears the keys locally. Every
 * handler finds its views through requireView, so onActivityCreated sets up lists and listeners
 * before the first request.
 */
package com.cyvazo.activities.home.sessions

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.dialogfragment.AlertBNDrawerFragment
import com.cyvazo.activities.dialogfragment.GetPowerBankDialogFragment
import com.cyvazo.activities.dialogfragment.ReportIssueDialogFragment
import com.cyvazo.activities.dialogfragment.ScanManuallyDialogFragment
import com.cyvazo.activities.dialogfragment.ScannerBNDrawerFragment
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.activities.home.dashboard.CouponApplyAct
import com.cyvazo.activities.home.wallet.securitydeposit.CyvazoGoodiesServiceAct
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.base.BaseFragment
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.MyPrefs.Key.LAST_RATE_DIALOG_SHOWN_TIME
import com.cyvazo.utils.MyPrefs.Key.RENTPOWERBANKID
import com.cyvazo.utils.MyPrefs.Key.RENTSTARTTIME
import com.cyvazo.utils.MyPrefs.Key.RESERVED_ID
import com.cyvazo.utils.MyPrefs.Key.RESERVED_STOREID
import com.cyvazo.utils.MyPrefs.Key.REVIEW_RENTALID
import com.cyvazo.utils.MyPrefs.Key.USER_ID
import com.cyvazo.utils.RequestCode
import com.cyvazo.utils.getCyvazoBoxIDFromString
import com.cyvazo.utils.isNetworkAvailable
import com.cyvazo.utils.isCyvazoBox
import com.cyvazo.utils.jsonString
import com.cyvazo.utils.custom_alert.CustomCommonAlertDialog
import com.cyvazo.utils.custom_alert.CustomProgressUtil
import com.quarivio.utillib.UtilLib

import okhttp3.ResponseBody

import java.util.concurrent.TimeUnit

/**
 * Acts as the scan listener for both the scanner and the manual-entry dialog. It is the click
 * listener of the cancel confirmation drawer and the dismiss listener of the get-power-bank
 * dialog, so each of those flows ends in a method of this class.
 */
class SessionOngoingFragment : HomeBaseFragment(), ScannerBNDrawerFragment.OnScanListener, View.OnClickListener,
    GetPowerBankDialogFragment.OnDismissListener {

    /**
     * Set through setListener. While it is null, taps on the history tab do nothing.
     */
    private var listener: SessionsFragment.OnPagerChangeListener? = null
    /**
     * Set through setUpdateListener and notified once for each completed rental found in an
     * active-session response.
     */
    private var onPageRefreshListener: SessionsFragment.OnPageRefreshListener? = null
    /**
     * Rental start in epoch milliseconds, parsed from RENTSTARTTIME in updateView; updateTimer
     * subtracts it from the current time.
     */
    private var startMillies: Long = 0

    /**
     * Written from started or allocated rentals and sent as "id" to the report-issue dialog.
     */
    private var rentedPowerBoxID = ""
    /**
     * Written from started or allocated rentals and sent as "storeID" to the report-issue dialog.
     */
    private var rentedStoreID = ""
    /**
     * Filled from a started rental's couponCode; when it is non-empty, setAppliedCouponVisiblity
     * shows the coupon as applied.
     */
    private var appliedCouponCode = ""
    /**
     * Becomes false after the first updateView call, so onResume checks notifications only once
     * the first refresh has happened.
     */
    private var isFirstTime = true

    /**
     * Icons, titles and descriptions are parallel arrays read by index in initData. They are lazy
     * because getString needs an attached context.
     */
    private val ongoingInfoIcons by lazy {
        arrayOf(R.drawable.ic_using_the_power_bank, R.drawable.ic_return_charger)
    }

    private val ongoingInfoTitles by lazy {
        arrayOf(getString(R.string.using_power_bank_title), getString(R.string.return_the_charger_title))
    }

    private val ongoingInfoDescriptions by lazy {
        arrayOf(
            getString(R.string.using_power_bank_description),
            getString(R.string.return_the_charger_description)
        )
    }

    /**
     * Backing list of the info RecyclerView, filled by initData.
     */
    private val sessionInfoList = ArrayList<SessionInfo>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.vp_session_ongoing, container, false)


    /**
     * Lists and listeners are set up before apiCallWithProgress, because response handlers change
     * these same views.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initData()
        clickListeners()
        setSwipeListeners()
        apiCallWithProgress()
    }

    /**
     * Builds the info cards and attaches them to the RecyclerView.
     */
    private fun initData() {
        // The loop runs over the titles, so the icon and description arrays must have at least as
        // many entries. Entry i of each array becomes one SessionInfo.
        for (i in ongoingInfoTitles.indices) {
            sessionInfoList.add(SessionInfo(ongoingInfoIcons[i], ongoingInfoTitles[i], ongoingInfoDescriptions[i]))
        }

        setOngoingSessionInfoList()
    }

    /**
     * Checks again on return, for example from the system settings screen opened by the
     * notification banner.
     */
    override fun onResume() {
        super.onResume()
        if (!isFirstTime) {
            checkNotification()
        }
    }

    /**
     * Shows the "notifications disabled" banner when the app channel or all app notifications are
     * off.
     */
    private fun checkNotification() {
        requireView().findViewById<LinearLayout>(R.id.ll_notification_disabled).visibility =
            if (isNotificationChannelEnabled(requireContext(), "com_cyvazo_channel")) View.GONE else View.VISIBLE
    }

    /**
     * On Android O and later, the named channel's importance decides, but only if the app has at
     * least one channel group and the channel exists. Otherwise the result is the app-wide
     * areNotificationsEnabled. Before O only the compat app-wide flag is checked.
     */
    private fun isNotificationChannelEnabled(context: Context, channelID: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (manager.notificationChannelGroups.size > 0) {
                if (!channelID.isEmpty()) {
                    if (manager.getNotificationChannel(channelID) != null) {
                        val channel = manager.getNotificationChannel(channelID)
                        return channel.importance != NotificationManager.IMPORTANCE_NONE
                    }
                }
            }
            return manager.areNotificationsEnabled()
        } else {
            val notificationManagerCompat = NotificationManagerCompat.from(context)
            return notificationManagerCompat.areNotificationsEnabled()
        }
    }

    /**
     * White spinner on the button_enable background colour; refreshing goes through
     * onRefreshListener.
     */
    private fun setSwipeListeners() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(onRefreshListener)
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setColorSchemeColors(
            ContextCompat.getColor(
                requireContext(),
                R.color.white
            )
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)
            .setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.button_enable
                )
            )
    }

    /**
     * Not cancelable, so it closes only through its own actions. Its dismiss calls onDismiss here,
     * which fetches the sessions again.
     */
    private fun openGetPowerBankFromBoxDialog() {
        val getPowerBankDialogFragment = GetPowerBankDialogFragment()
        getPowerBankDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogActivityTheme)
        getPowerBankDialogFragment.setDismissListener(this)
        getPowerBankDialogFragment.isCancelable = false
        val ft = requireFragmentManager().beginTransaction()
        getPowerBankDialogFragment.show(ft, getString(R.string.dialog))

    }

    private fun clickListeners() {
        // Asks the parent pager to switch to page 1.
        requireView().findViewById<TextView>(R.id.history_tab).setOnClickListener {
            listener?.onPagerChange(1)
        }

        // Opens the report dialog with the type fixed to "Power Bank", the ids from the latest
        // started or allocated rental, and the ongoing-session flag set.
        requireView().findViewById<TextView>(R.id.tv_report_ongoing_session).setOnClickListener {
            val reportIssueDialogFragment = ReportIssueDialogFragment()
            val bundle = Bundle()
            bundle.putString("issue_type", "Power Bank")
            bundle.putString("id", rentedPowerBoxID)
            bundle.putString("storeID", rentedStoreID)
            bundle.putBoolean(BundleCode.IS_SESSION_ONGOING, true)
            reportIssueDialogFragment.arguments = bundle
            reportIssueDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogActivityTheme)
            val ft = requireFragmentManager().beginTransaction()
            reportIssueDialogFragment.show(ft, "dialog")
        }
        // Confirming in the drawer calls onClick on this fragment, which cancels the reservation.
        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            val instance = AlertBNDrawerFragment.getInstance(
                getString(R.string.are_you_sure_you_want_to_cancel),
                getString(R.string.yes)
            )
            instance.setOnClickListener(this@SessionOngoingFragment)
            instance.show(childFragmentManager, instance.getTag())
        }

        requireView().findViewById<LinearLayout>(R.id.scan).setOnClickListener {
            openScannerDialog()
        }

        // The banner opens the system notification settings for this app.
        requireView().findViewById<LinearLayout>(R.id.ll_notification_disabled).setOnClickListener {
            openNotificationSettings()
        }
    }

    /**
     * On Android O and later the package goes in EXTRA_APP_PACKAGE; otherwise it goes in the
     * "app_package" and "app_uid" extras.
     */
    private fun openNotificationSettings() {
        val intent = Intent()
        val context = requireContext()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
        }
        context.startActivity(intent)
    }

    /**
     * With a network, shows the spinner and fetches again; without one, it only stops the spinner.
     * Spinner changes are posted to the view's queue rather than applied at once.
     */
    private val onRefreshListener = SwipeRefreshLayout.OnRefreshListener {
        if (isNetworkAvailable(context)) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.post {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
            }
            getActiveSession()
            // Cleared just after the request is made; a started rental in the response writes it
            // again.
            appliedCouponCode = ""
        } else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.post {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
            }
        }
    }

    /**
     * Ignores which view was tapped; it is only registered with the cancel confirmation drawer.
     */
    override fun onClick(v: View) {
        cancelReservedSession()
    }

    /**
     * Shows the overlay, then asks the API to cancel the reservation stored under RESERVED_ID.
     */
    private fun cancelReservedSession() {
        requireView().findViewById<RelativeLayout>(R.id.progress)?.post {
            requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
        }
        getApiClass(this).cancelReservePowerbank(myPrefs?.get(RESERVED_ID), object : OnApiResponseListener<ResponseBody> {
            override fun onResponseComplete(clsGson: ResponseBody?, requestCode: Int) {
                BaseFragment.Log.d("response $clsGson")

                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.post {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
                }

                // On success the four session keys are cleared locally, without fetching again.
                // With RESERVED_ID and RENTSTARTTIME both empty, updateView shows the empty panel.
                // On error the keys stay unchanged.
                myPrefs?.set(RENTSTARTTIME, "")
                myPrefs?.set(RENTPOWERBANKID, "")
                myPrefs?.set(RESERVED_ID, "")
                myPrefs?.set(RESERVED_STOREID, "")

                updateView()

                requireView().findViewById<RelativeLayout>(R.id.progress)?.post {
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                }
            }

            override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                errorToast(errorMessage)
                requireView().findViewById<RelativeLayout>(R.id.progress)?.post {
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                }
            }
        }, javaClass)
    }


    /**
     * Called on creation and after the get-power-bank dialog closes. The overlay is shown only
     * while the fragment is visible. Offline, the overlay is hidden directly rather than posted.
     */
    fun apiCallWithProgress() {
        if (isNetworkAvailable(context)) {
            if (isVisible) {
                requireView().findViewById<RelativeLayout>(R.id.progress)?.post {
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility =
                        View.VISIBLE
                }
            }
            getActiveSession()
        } else {
            requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
        }
    }

    /**
     * Checks the network again because swipe refresh and coupon application call this directly.
     */
    private fun getActiveSession() {
        if (isNetworkAvailable(context)) {
            getApiClass(this).activeSession(object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                    BaseFragment.Log.d("response $clsGson")

                    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.post {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
                    }

                    // All four keys are cleared before the loop, so a session that is missing from
                    // the response no longer affects updateView. REVIEW_RENTALID is not cleared
                    // here.
                    myPrefs?.set(RENTSTARTTIME, "")
                    myPrefs?.set(RENTPOWERBANKID, "")
                    myPrefs?.set(RESERVED_ID, "")
                    myPrefs?.set(RESERVED_STOREID, "")
                    // The response is read as an array of rentals, and each state writes its own
                    // keys. If several rentals write the same key, the later one in the array
                    // wins.
                    val rentals: JsonArray? = clsGson?.asJsonArray
                    if (rentals!!.size() > 0) {
                        for (rental in rentals) {
                            // A completed rental becomes the review candidate, and the history
                            // page is told to refresh.
                            if (rental.jsonString("state") == "completed") {
                                myPrefs?.set(REVIEW_RENTALID, rental.jsonString("id"))
                                onPageRefreshListener?.onDataRefresh()
                            } else if (rental.jsonString("state") == "started") {
                                myPrefs?.set(RENTSTARTTIME, rental.jsonString("startTime"))
                                myPrefs?.set(RENTPOWERBANKID, rental.jsonString("id"))
                                myPrefs?.set(RESERVED_STOREID, rental.jsonString("rentStoreId"))
                                myPrefs?.set(REVIEW_RENTALID, rental.jsonString("id"))
                                rentedPowerBoxID = rental.jsonString("powerbankId")
                                rentedStoreID = rental.jsonString("rentStoreId")
                                appliedCouponCode = rental.jsonString("couponCode")
                            } else if (rental.jsonString("state") == "allocated") {
                                myPrefs?.set(RENTPOWERBANKID, rental.jsonString("id"))
                                rentedPowerBoxID = rental.jsonString("powerbankId")
                                rentedStoreID = rental.jsonString("rentStoreId")
                            } else if (rental.jsonString("state") == "reserved") {
                                myPrefs?.set(RESERVED_ID, rental.jsonString("id"))
                                myPrefs?.set(RESERVED_STOREID, rental.jsonString("rentStoreId"))
                            }
                        }
                    }
                    // The view is chosen from the keys just written. The coupon row then uses
                    // appliedCouponCode from the same pass.
                    updateView()
                    setAppliedCouponVisiblity()

                    requireView().findViewById<RelativeLayout>(R.id.progress)?.post {
                        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    }
                }

                override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                    errorToast(errorMessage)

                    requireView().findViewById<RelativeLayout>(R.id.progress)?.post {
                        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    }
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.post {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
                    }
                }
            }, javaClass)
        } else {
            requireView().findViewById<RelativeLayout>(R.id.progress)?.post {
                requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
            }
        }
    }

    fun setListener(listener: SessionsFragment.OnPagerChangeListener) {
        this.listener = listener
    }

    /**
     * Nothing opens if the camera permission is refused. Subscribers do not get the apply-coupon
     * option in the scanner.
     */
    private fun openScannerDialog() {
        UtilLib.getPermission(
            activity as Context,
            arrayOf(Manifest.permission.CAMERA)
        ).enqueue { result ->
            if (result.isAllGranted) {
                val scannerBNDrawerFragment = ScannerBNDrawerFragment()
                scannerBNDrawerFragment.setScanListener(this@SessionOngoingFragment)
                scannerBNDrawerFragment.isApplyCouponVisible = !myPrefs!!.getBoolean(MyPrefs.Key.IS_SUBSCRIBED_USER)
                scannerBNDrawerFragment.showAllowingStateLoss(childFragmentManager, "")
            }
        }

    }

    /**
     * A failed scan opens manual entry, which reports back through the same OnScanListener. The
     * given coupon code is passed on to it.
     */
    override fun onError(couponCode: String) {
        val scanManuallyDialogFragment = ScanManuallyDialogFragment()
        scanManuallyDialogFragment.couponCode = couponCode
        scanManuallyDialogFragment.setScanListener(this@SessionOngoingFragment)
        scanManuallyDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogActivityTheme)
        val ft = requireFragmentManager().beginTransaction()
        scanManuallyDialogFragment.show(ft, "dialog")
    }

    override fun onScan(cyvazoBoxId: String, couponCode: String) {
        // getCyvazoBoxIDFromString marks an unreadable code with the literal "INVALID". An empty
        // scan result only hides the progress overlay and shows no error.
        val qrCode = if (cyvazoBoxId.isNotEmpty()) cyvazoBoxId.getCyvazoBoxIDFromString() else ""
        if (cyvazoBoxId.isEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.progress)?.post {
                requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
            }
        } else if (qrCode == "INVALID" || !qrCode.isCyvazoBox()) {
            errorToast(getString(R.string.invalid_cyvazo_box_message))
        } else {
            // Sends the user id, the parsed box id and the coupon code.
            getApiClass(this).rentPowerbank(myPrefs?.get(USER_ID), qrCode, couponCode, object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                    BaseFragment.Log.d("response $clsGson")
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.post {
                        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    }
                    // On success the start time and rental id are stored, and the timer panel is
                    // shown before the pickup dialog opens. The full refresh waits until that
                    // dialog is closed.
                    myPrefs?.set(RENTSTARTTIME, clsGson?.jsonString("startTime"))
                    myPrefs?.set(RENTPOWERBANKID, clsGson?.jsonString("id"))
                    requireView().findViewById<RelativeLayout>(R.id.session_ongoing_timer).visibility = View.VISIBLE
                    openGetPowerBankFromBoxDialog()
                }

                override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                    // A 404 shows the same message as an unreadable QR code; any other error shows
                    // the server's message.
                    if (responseCode == 404) {
                        errorToast(getString(R.string.invalid_cyvazo_box_message))
                    } else {
                        errorToast(errorMessage!!)
                    }
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.post {
                        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    }
                    // The server message is compared with the localized security_deposit_not_paid
                    // text. On a match, a dialog offers to open CyvazoGoodiesServiceAct to pay the
                    // deposit.
                    if (errorMessage.equals(getString(R.string.security_deposit_not_paid)))
                        CustomProgressUtil.openCommonAlertDialog(
                            context!!, getString(R.string.security_deposit_required), getString(R.string.pay_deposit_dialog_info_text),
                            getString(R.string.pay), getString(R.string.cancel), object : CustomCommonAlertDialog.PositiveActionListener {
                                override fun onPositiveButtonClick() {
                                    startActivity(Intent(activity, CyvazoGoodiesServiceAct::class.java))
                                }
                            })
                }

            }, javaClass)
        }

    }

    /**
     * The isSessionStarted flag is not used; the sessions are always fetched again.
     */
    override fun onDismiss(isSessionStarted: Boolean) {
        apiCallWithProgress()
    }

    /**
     * Runs only while the fragment is visible and its container can be found. All three panels are
     * hidden first, and then exactly one is shown.
     */
    fun updateView() {
        if (isVisible && requireView().findViewById<ConstraintLayout>(R.id.session_ongoing_container) != null) {
            requireView().findViewById<ConstraintLayout>(R.id.session_ongoing_container).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.session_ongoing_timer).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.session_container_empty).visibility = View.GONE
            val reservedId = myPrefs?.get(RESERVED_ID)!!

            // A reservation wins over a running rental. Both panels take the pickup name from the
            // RESERVED_STOREID store, which started rentals also write.
            if (reservedId.isNotEmpty()) {
                requireView().findViewById<ConstraintLayout>(R.id.session_ongoing_container).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.pickup_location).text =
                    myPrefs?.getStore(myPrefs?.get(RESERVED_STOREID)!!)
            } else if (myPrefs?.get(RENTSTARTTIME)!!.isNotEmpty()) {
                requireView().findViewById<RelativeLayout>(R.id.session_ongoing_timer).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.active_pickup_location).text =
                    myPrefs?.getStore(myPrefs?.get(RESERVED_STOREID)!!)
                // RENTSTARTTIME must parse as milliseconds. If parsing fails, the exception is
                // swallowed, and the timer panel stays visible but never counts.
                try {
                    startMillies = myPrefs?.get(RENTSTARTTIME)!!.toLong()
                    updateTimer()
                } catch (e: Exception) {

                }
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.session_container_empty).visibility = View.VISIBLE
            }

            // The review prompt needs a rental to review, no running rental, and permission from
            // homeActivity. Because started rentals also set REVIEW_RENTALID, the RENTSTARTTIME
            // check keeps the prompt away during a rental.
            if (myPrefs?.get(REVIEW_RENTALID)!!.isNotEmpty() &&
                (myPrefs?.get(RENTSTARTTIME)?.isEmpty()!!) &&
                homeActivity.canShowFeedbackDialog()
            ) {
                // The show time is stored first, so the later canShowFeedbackDialog checks count
                // this prompt.
                myPrefs?.set(LAST_RATE_DIALOG_SHOWN_TIME, System.currentTimeMillis())
                homeActivity.reviewDialog()
            }
        }
        // Runs even when the view was not updated, so the notification banner is always checked
        // here.
        isFirstTime = false
        checkNotification()
    }

    // Shows the elapsed rental time and reschedules itself every second while the fragment is added
    private fun updateTimer() {
        if (!isAdded) return
        if (isVisible) {
            // For example, millis 3,725,000 gives hours 1, leaving 125,000; that gives minutes 2,
            // leaving 5,000, which gives seconds 5, shown as 01:02:05. Hours have no upper limit,
            // so more than 99 shows three digits.
            val millis: Long = System.currentTimeMillis() - startMillies
            val hours = TimeUnit.MILLISECONDS.toHours(millis)
            val minutesMillis = millis - TimeUnit.HOURS.toMillis(hours)
            val minutes = TimeUnit.MILLISECONDS.toMinutes(minutesMillis)
            val seconds = TimeUnit.MILLISECONDS.toSeconds(minutesMillis - TimeUnit.MINUTES.toMillis(minutes))
            requireView().findViewById<AppCompatTextView>(R.id.tv_hour).text = String.format("%02d", hours)
            requireView().findViewById<AppCompatTextView>(R.id.tv_min).text = String.format("%02d", minutes)
            requireView().findViewById<AppCompatTextView>(R.id.tv_sec).text = String.format("%02d", seconds)
        }
        // A Handler without a looper argument uses the calling thread's looper. Each call posts
        // one follow-up call, and ticks continue while the fragment is hidden; only the text
        // update is skipped.
        Handler().postDelayed({
            updateTimer()
        }, 1000)
    }

    fun setUpdateListener(onPageRefreshListener: SessionsFragment.OnPageRefreshListener) {
        this.onPageRefreshListener = onPageRefreshListener
    }

    /**
     * A horizontal list of info cards. Tapping tv_info_more on any card opens the same FAQ page.
     */
    private fun setOngoingSessionInfoList() {
        requireView().findViewById<RecyclerView>(R.id.rv_power_bank_info)
            .setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))
        requireView().findViewById<RecyclerView>(R.id.rv_power_bank_info).adapter = BaseAdapter(
            R.layout.row_session_ongoing_info, sessionInfoList, { holder, item ->
                holder.itemView.findViewById<ImageView>(R.id.iv_ongoing_info).setImageResource(item.icon)
                holder.itemView.findViewById<TextView>(R.id.tv_info_title).text = item.title
                holder.itemView.findViewById<TextView>(R.id.tv_info_description).text = item.description
            }, R.id.tv_info_more, { _, _ ->
                startWeb(getString(R.string.faq_link), getString(R.string.help_faqs))
            })
    }

    /**
     * Subscribers never see the coupon row. Non-subscribers see either the applied code, with the
     * row's click removed, or an "apply coupon" row.
     */
    private fun setAppliedCouponVisiblity() {
        if (!myPrefs!!.getBoolean(MyPrefs.Key.IS_SUBSCRIBED_USER)) {
            if (appliedCouponCode.isNotEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.coupon_main).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_couponCode)?.text = appliedCouponCode
                requireView().findViewById<TextView>(R.id.tv_couponCode)?.visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.iv_next_close).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_coupon_main)?.isEnabled = true
                requireView().findViewById<LinearLayout>(R.id.coupon_main).setOnClickListener(null)
                requireView().findViewById<TextView>(R.id.tv_apply_code).text =
                    getString(R.string.coupon_applied) + " " + getString(R.string.colon)
            } else {
                requireView().findViewById<TextView>(R.id.tv_apply_code).setText(R.string.apply_coupon)
                requireView().findViewById<LinearLayout>(R.id.coupon_main).visibility = View.VISIBLE
                // Opens the coupon screen for a result; onActivityResult receives the chosen code
                // under the COUPON_ACT request code.
                requireView().findViewById<LinearLayout>(R.id.coupon_main).setOnClickListener {
                    val intentCoupon = Intent(context, CouponApplyAct::class.java)
                    val bundle = Bundle()
                    bundle.putBoolean(BundleCode.IS_FROM_ONGOING_SESSION, true)
                    intentCoupon.putExtras(bundle)
                    startActivityForResult(intentCoupon, RequestCode.COUPON_ACT)
                }
                appliedCouponCode = ""
                requireView().findViewById<ImageView>(R.id.iv_next_close).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_couponCode)?.visibility = View.INVISIBLE
                requireView().findViewById<LinearLayout>(R.id.ll_coupon_main)?.isEnabled = false
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.coupon_main).visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request code must match the code used when CouponApplyAct is started from the
        // coupon row.
        if (requestCode == RequestCode.COUPON_ACT && resultCode == Activity.RESULT_OK && data != null) {
            val extras = data.extras
            extras?.let { couponBundle ->
                val couponCode = couponBundle.getString(BundleCode.COUPON_CODE, "")
                applySessionCouponCodeAPI(couponCode)
            }
        }
    }

    /**
     * Success does not hide the overlay here. getActiveSession hides it after the next fetch,
     * which also reads the new couponCode and switches the row to its applied state.
     */
    private fun applySessionCouponCodeAPI(couponCode: String) {
        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility =
            View.VISIBLE
        getApiClass(this)
            .applyCouponCodeOnRental(couponCode, object : OnApiResponseListener<ResponseBody> {
                override fun onResponseComplete(clsGson: ResponseBody?, requestCode: Int) {
                    BaseFragment.Log.d("response $clsGson")
                    getActiveSession()
                }

                override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                    errorToast(errorMessage)
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.post {
                        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility =
                            View.GONE
                    }
                }

            }, javaClass)
    }


    /**
     * One info card; icon is a drawable resource id, while title and description are already
     * resolved strings.
     */
    data class SessionInfo(val icon: Int, val title: String, val description: String)
}
