/*
 * Shows the user's subscription options as a paged carousel: a pay-per-use page comes first, then
 * one page per available plan. Each plan page gets a button type chosen by matching the available
 * plans against the plans the user holds. Startup sets up the toolbar and its listeners, then
 * sends two list requests whose answers both arrive in onResponseComplete. A shared counter there
 * waits for both answers before rebuilding the pager. Subscription state, tariff and wallet
 * figures are also written to myPrefs. The lists are fetched again after a successful subscription
 * or payment, and the pager returns to the page the user was on.
 */
package com.cyvazo.activities.home.tariff.plans

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.PaymentActivity
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.activities.home.wallet.subscription.SubscriptionListener
import com.cyvazo.adpters.VpAdapter
import com.cyvazo.base.BaseFragment
import com.cyvazo.models.ResponseSubscription
import com.cyvazo.models.ResponseTariff
import com.cyvazo.models.SubscribedModel
import com.cyvazo.models.response.subscription.ResAccountDetail
import com.cyvazo.retrofit.APICall
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.DepositButtonTypes
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.RequestCode
import com.cyvazo.utils.SUBSCRIPTION_REMAINING_DAYS
import com.cyvazo.utils.convert
import com.cyvazo.utils.getBoolean
import com.cyvazo.utils.getSubscriptionListFromResponse
import com.cyvazo.utils.getWalletAmount
import com.cyvazo.utils.getjsonString
import com.cyvazo.utils.isNetworkAvailable
import com.cyvazo.utils.isUnderRemainingDays
import com.cyvazo.utils.jsonBoolean
import com.cyvazo.utils.jsonFloat
import com.cyvazo.utils.jsonInt
import kotlinx.android.synthetic.main.frg_plans.view.*

class PlansFragment : HomeBaseFragment(),
    OnApiResponseListener<JsonElement>,
    SubscriptionListener {

    // Pages in pager order, rebuilt on every refresh; index 0 is always the PayPerUseVPFrag, which
    // getTariffs relies on when it pushes fresh tariff data.
    private val fragmentArrayList = arrayListOf<Fragment>()
    // Replaced as a whole by each GET_SUBSCRIPTION_LIST answer, not merged.
    private var subscriptionList = ArrayList<ResponseSubscription>()
    // Holds only active subscriptions from the latest GET_SUBSCRIBED_LIST answer;
    // setSubscriptionVP matches plans against it by id.
    private var subscribedList = arrayListOf<SubscribedModel>()
    // Counts answers, successful or failed, to the pair of list requests from apiCall; it goes 0,
    // 1, 2 and is reset to 0 once the second answer is handled.
    private var callCount = 0
    // Pager page saved before a refresh so the rebuilt pager can reopen on it.
    private var previousItemPosition = 0
    private var isFromPlanAct = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.frg_plans, container, false)
    }

    // The order matters: initTasks and clickListeners need the inflated view, and apiCall reads
    // the current pager position before any answer can rebuild it.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initTasks()
        clickListeners()
        apiCall()
        // Tariffs are fetched only when none are cached in prefs, so a cached tariff is not
        // refreshed here.
        if (myPrefs?.get(MyPrefs.Key.TARIFF, ResponseTariff::class.java) == null) {
            getTariffs()
        }

        getWallet()
    }

    private fun initTasks() {
        arguments?.let {
            // The IS_FROM_PLAN_ACT flag decides the chrome. When true, the close button and title are
            // shown and the home button is hidden; when false, the reverse.
            isFromPlanAct = it.getBoolean(BundleCode.IS_FROM_PLAN_ACT, false)
        }

        // Toolbar visibility depends only on isFromPlanAct, which initTasks has just read.
        requireView().iv_close.visibility = if (isFromPlanAct) View.VISIBLE else View.GONE
        requireView().toolbar_title.visibility = if (isFromPlanAct) View.VISIBLE else View.GONE
        requireView().toolbar_title.visibility = if (isFromPlanAct) View.VISIBLE else View.GONE
        requireView().iv_plans_home_btn.visibility = if (isFromPlanAct) View.GONE else View.VISIBLE
    }

    private fun clickListeners() {
        requireView().iv_plans_home_btn?.setOnClickListener {
            // The home button does nothing unless the host activity is a HomeActivity.
            if (activity is HomeActivity)
                (homeActivity)?.homeButtonClick()
        }

        requireView().iv_close?.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    // Both requests report to this fragment and are told apart by request code. With no network,
    // neither request is sent and callCount stays as it was.
    private fun apiCall() {
        if (context.isNetworkAvailable()) {
            // Falls back to page 0 when the pager is not available.
            previousItemPosition = requireView().viewpager?.currentItem ?: 0
            api.getSubscriptionList(this, javaClass)
            api.getSubscribedList(myPrefs!![MyPrefs.Key.USER_ID], this@PlansFragment, javaClass)
        } else {
            requireView().progress?.visibility = View.GONE
            errorToast(getString(R.string.no_internet_connection))
        }
    }

    // Must run after the adapter is set so that tabCount equals the number of pages. The tabs live
    // in the TabLayout's first child, and each gets 20 raw pixels (not dp) of left and right
    // margin.
    private fun setUpIndicator() {
        requireView().tab_layout_indicator!!.setupWithViewPager(requireView().viewpager, true)
        val tabStrip = requireView().tab_layout_indicator!!.getChildAt(0) as ViewGroup
        for (i in 0 until requireView().tab_layout_indicator!!.tabCount) {
            val tab = tabStrip.getChildAt(i)
            val layoutParams = tab.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(20, 0, 20, 0)
            tab.requestLayout()
        }
    }

    // callCount rises even when clsGson is null, so an empty body still completes the pair, but
    // the list for that request is left unchanged.
    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
        callCount++
        clsGson?.let {
            when (requestCode) {
                // available subscription plans
                APICall.GET_SUBSCRIPTION_LIST -> subscriptionList =
                    getSubscriptionListFromResponse(context!!, clsGson)

                // plans the user is subscribed to
                APICall.GET_SUBSCRIBED_LIST -> {
                    // Cleared first so that plans which have since lapsed do not stay marked as
                    // held.
                    subscribedList?.clear()
                    if (!clsGson.asJsonArray.isJsonNull) {
                        if (clsGson.asJsonArray?.size() ?: 0 > 0) {
                            clsGson.asJsonArray.forEach { entry ->
                                val subscribedModel = SubscribedModel()
                                // A missing field makes a `!!` throw; the entry is then skipped
                                // and the loop moves on to the next one.
                                try {
                                    subscribedModel.subscribedID =
                                        entry.asJsonObject?.get("plan")!!.asJsonObject.getjsonString(
                                            "id"
                                        )!!
                                    subscribedModel.expireDate =
                                        entry.getjsonString("endAt")!!
                                    subscribedModel.accountDetail = convert(
                                        entry.asJsonObject?.get("plan")!!.asJsonObject.get(
                                            "accountDto"
                                        ),
                                        ResAccountDetail::class.java
                                    )

                                    // Only a running subscription marks its plan as held.
                                    if (getBoolean(entry, "active") == true)
                                        subscribedList.add(subscribedModel)
                                    // These prefs are overwritten for every entry that parses,
                                    // active or not, so the last parsed entry in the array decides
                                    // IS_SUBSCRIBED_USER, SUBSCRIBED_DATA, period and id.
                                    myPrefs!![MyPrefs.Key.IS_SUBSCRIBED_USER] =
                                        getBoolean(entry, "active")!!

                                    myPrefs?.set(MyPrefs.Key.SUBSCRIBED_DATA, entry.asJsonObject)

                                    myPrefs?.let {
                                        it[MyPrefs.Key.SUBSCRIBED_PERIOD] =
                                            entry.asJsonObject.get("plan").getjsonString("period")!!
                                    }

                                    myPrefs?.let {
                                        it[MyPrefs.Key.SUBSCRIBED_ID] =
                                            entry.asJsonObject.get("plan").getjsonString("id")!!
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        } else {
                            // An empty array clears every stored subscription value, so the rest
                            // of the app sees the user as not subscribed.
                            myPrefs!![MyPrefs.Key.IS_SUBSCRIBED_USER] = false

                            myPrefs?.set(MyPrefs.Key.SUBSCRIBED_DATA, null)

                            myPrefs?.let {
                                it[MyPrefs.Key.SUBSCRIBED_PERIOD] = ""
                            }

                            myPrefs?.let {
                                it[MyPrefs.Key.SUBSCRIBED_ID] = ""
                            }
                        }
                    }
                }
            }
        }

        // both list requests have answered
        if (callCount == 2) {
            // Runs when the second answer is a success. If one request failed, the build still
            // happens when the failure came first, but not when it came second.
            setSubscriptionVP()
            requireView().progress?.visibility = View.GONE
            callCount = 0
        }
    }

    // Unlike onResponseComplete, this never calls setSubscriptionVP, even when it handles the
    // second answer of the pair.
    override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
        callCount++
        // A failed answer also completes the pair, so the next refresh counts from zero.
        if (callCount == 2) callCount = 0
        BaseFragment.Log.e("response $errorMessage")
        requireView().progress?.visibility = View.GONE
        errorToast(errorMessage)
    }

    // Does nothing when the fragment is not visible, so an answer that arrives while the fragment
    // is hidden leaves the old pages in place. Example: the user holds plan "A" and the plans are
    // [A, B, C]. The pages become PayPerUse, A as SUBSCRIBED, then B and C together as
    // EXPIREY_UPDATE or DISABLE, depending on the expiry of the first held entry.
    private fun setSubscriptionVP() {
        if (isVisible) {
            // Clearing first lets a refresh replace the pages instead of adding to them.
            fragmentArrayList.clear()
            fragmentArrayList.add(PayPerUseVPFrag(this))
            if (subscribedList.isNotEmpty() && subscribedList.size > 0) {
                subscriptionList?.forEach { subscription ->
                    val subscribed =
                        subscribedList.any { it.subscribedID.equals(subscription.id, true) }
                    if (subscribed) {
                        subscribedList.find { it.subscribedID.equals(subscription.id, true) }
                            ?.let {
                                // The held entry's expiry and account details are copied onto the
                                // plan model, so the plan's page receives them through the
                                // serialized argument.
                                subscription.expireDate = it.expireDate
                                subscription.accountDetail = it.accountDetail
                            }
                        subscription.subscriptionActive = true
                        // Types used here: SUBSCRIBED for a plan the user holds, EXPIREY_UPDATE or
                        // DISABLE for the other plans when the user holds any, and DO_SUBSCRIBE for
                        // every plan when the user holds none.
                        subscription.deposit_button_type = DepositButtonTypes.SUBSCRIBED
                        fragmentArrayList.add(SoloFamilyVpPlansFrag(this).apply {
                            arguments = Bundle().apply {
                                putSerializable(BundleCode.SUBSCRIPTION_MODEL, subscription)
                                putBoolean(BundleCode.IS_DEPOSIT_PLAN, false)
                            }
                        })
                    } else {
                        // Only the first subscribed entry's expiry is checked, with a 7-day
                        // window. Plans the user does not hold get EXPIREY_UPDATE when it passes and
                        // DISABLE when it does not.
                        val isExpiringSoon = subscribedList.first().let {
                            // expireDate must be a numeric string; toLong throws on any other
                            // value, and nothing here catches that.
                            isUnderRemainingDays(
                                it.expireDate!!.toLong(),
                                SUBSCRIPTION_REMAINING_DAYS
                            )
                        }

                        if (isExpiringSoon) {
                            subscription.deposit_button_type = DepositButtonTypes.EXPIREY_UPDATE

                            fragmentArrayList.add(SoloFamilyVpPlansFrag(this).apply {
                                arguments = Bundle().apply {
                                    putSerializable(BundleCode.SUBSCRIPTION_MODEL, subscription)
                                    putBoolean(BundleCode.IS_DEPOSIT_PLAN, false)
                                }
                            })
                        } else {
                            subscription.deposit_button_type = DepositButtonTypes.DISABLE

                            fragmentArrayList.add(SoloFamilyVpPlansFrag(this).apply {
                                arguments = Bundle().apply {
                                    putSerializable(BundleCode.SUBSCRIPTION_MODEL, subscription)
                                    putBoolean(BundleCode.IS_DEPOSIT_PLAN, false)
                                }
                            })
                        }
                    }
                }
            } else {
                // Reached when the user holds no active plan, including when the subscribed
                // request failed or returned an empty array.
                subscriptionList.forEach { subscription ->
                    subscription.deposit_button_type = DepositButtonTypes.DO_SUBSCRIBE
                    fragmentArrayList.add(SoloFamilyVpPlansFrag(this).apply {
                        arguments = Bundle().apply {
                            putSerializable(BundleCode.SUBSCRIPTION_MODEL, subscription)
                            putBoolean(BundleCode.IS_DEPOSIT_PLAN, false)
                        }
                    })
                }
            }

            // A new adapter on the child fragment manager replaces the previous page set.
            requireView().viewpager.adapter =
                VpAdapter(childFragmentManager, fragmentArrayList)
            // With clipToPadding off, the neighbouring pages draw inside the 40dp side padding, so
            // the edges of the adjacent cards show beside the current one.
            requireView().viewpager.clipToPadding = false
            requireView().viewpager.setPadding(
                resources.getDimensionPixelOffset(R.dimen._40dp),
                0,
                resources.getDimensionPixelOffset(R.dimen._40dp),
                0
            )

            requireView().viewpager.pageMargin =
                resources.getDimensionPixelOffset(R.dimen._20dp)

            // Restores the page saved in apiCall so that a refresh does not jump back to the first
            // page.
            requireView().viewpager.currentItem = previousItemPosition

            setUpIndicator()
        }
    }

    override fun showProgress() {
        requireView().progress?.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        requireView().progress?.visibility = View.GONE
    }

    // Same refresh as a successful payment result: show the spinner, re-fetch both lists, and ask
    // HomeActivity to refresh its wallet. This fragment's own getWallet prefs write is not
    // repeated here.
    override fun onSubscriptionSuccess() {
        showProgress()
        apiCall()
        homeActivity?.getWallet()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any of the three request codes with RESULT_OK triggers a refresh; a cancelled or failed
        // result changes nothing.
        if ((requestCode == 35 || requestCode == PaymentActivity.REQUEST_CODE ||
                    requestCode == RequestCode.SELECT_PAYMENT_METHOD)
            && resultCode == Activity.RESULT_OK
        ) {
            showProgress()
            apiCall()
            homeActivity?.getWallet()
        }
    }

    // Sent from onActivityCreated only when no tariff is cached in prefs.
    private fun getTariffs() {
        if (context.isNetworkAvailable()) {
            getApiClass(this).getTariffCharges(
                object : OnApiResponseListener<ResponseTariff> {
                    override fun onResponseComplete(
                        clsGson: ResponseTariff, requestCode: Int,
                    ) {
                        BaseFragment.Log.d("response $clsGson")
                        // Cached first so later pages can read it from prefs.
                        myPrefs?.set(MyPrefs.Key.TARIFF, clsGson)

                        // The pay-per-use page is updated only if the pager has already been built
                        // and is visible; otherwise the tariff is only cached.
                        if (isVisible && fragmentArrayList.isNotEmpty() && fragmentArrayList.first() is PayPerUseVPFrag)
                            (fragmentArrayList.first() as PayPerUseVPFrag).updateSecurityDepositData()
                    }

                    override fun onResponseError(
                        errorMessage: String,
                        requestCode: Int,
                        responseCode: Int,
                    ) {
                        BaseFragment.Log.e("response $errorMessage")
                        errorToast(errorMessage)
                    }
                }, javaClass
            )
        } else {
            errorToast(getString(R.string.no_internet_connection))
        }
    }

    // Sent on every start, with no network check. Failures are only logged and show no toast.
    private fun getWallet() {
        getApiClass(this).getWallet(
            myPrefs!![MyPrefs.Key.USER_ID],
            object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    BaseFragment.Log.d("response $clsGson")
                    clsGson.run {
                        // Stores the deposit total and the deposit-required and new-user flags as
                        // the server reports them.
                        myPrefs?.set(
                            MyPrefs.Key.SECURITYDEPOSIT,
                            this.jsonInt("totalSecurityDeposit")
                        )
                        myPrefs?.set(
                            MyPrefs.Key.IS_DEPOSIT_REQUIRED,
                            this.jsonBoolean("depositRequired")
                        )
                        myPrefs?.set(MyPrefs.Key.IS_NEW_USER, this.jsonBoolean("newUser"))
                        // The stored wallet figure is derived by getWalletAmount from the credit,
                        // discount and debit totals, not read directly from the response.
                        myPrefs?.set(
                            MyPrefs.Key.WALLET, getWalletAmount(
                                totalCredit = this.jsonFloat("totalCredit"),
                                totalDiscount = this.jsonFloat("totalDiscount"),
                                totalDebit = this.jsonFloat("totalDebit")
                            )
                        )
                    }
                }

                override fun onResponseError(
                    errorMessage: String,
                    requestCode: Int,
                    responseCode: Int,
                ) {
                    BaseFragment.Log.e("response $errorMessage")
                }
            }, javaClass
        )
    }
}
