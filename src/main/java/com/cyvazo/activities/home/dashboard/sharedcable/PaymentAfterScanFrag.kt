/*
 * Shows the price and period of a scanned shared-cable plan and takes the user to payment. After a
 * successful payment it fetches a cable passcode and shows it. setPaymentInfo reads the arguments,
 * stores subscriptionId and writes the rounded amount. clickListener later sends that amount and
 * subscriptionId to SelectPaymentMethodBNDFragment. When a result comes back with RESULT_OK,
 * onActivityResult requests the passcode for the "deviceId" argument. On success it removes this
 * screen and opens ActivationCodeCableFrag with the code.
 */
package com.cyvazo.activities.home.dashboard.sharedcable

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textview.MaterialTextView
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.PaymentActivity
import com.cyvazo.activities.dialogfragment.SelectPaymentMethodBNDFragment
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.models.response.CablePassCodeResModel
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.convert
import com.cyvazo.utils.isNetworkAvailable
import kotlin.math.ceil

class PaymentAfterScanFrag : HomeBaseFragment(),
    SelectPaymentMethodBNDFragment.SelectPaymentMethodListener {
    /**
     * This stays null until setPaymentInfo runs, and it remains null if the "subscriptionId"
     * argument is missing. In that case a successful payment result triggers no passcode request.
     */
    private var subscriptionId: String? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_payment_after_scan, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setPaymentInfo()
        clickListener()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // This throws when the fragment has no arguments, even for a result that is not RESULT_OK,
        // because it is read before the check.
        val deviceId = arguments!!.getString("deviceId")

        // Only the result code is checked, so any request code that returns RESULT_OK starts the
        // passcode request.
        if (resultCode == RESULT_OK) {
            subscriptionId?.let {
                // deviceId!! throws if the "deviceId" argument is missing.
                getCablePassCode(deviceId!!, it)
            }
        }
    }


    private fun getCablePassCode(
        deviceId: String,
        subscriptionId: String
    ) {
        // When offline, nothing happens: no spinner, no request and no message.
        if (requireContext().isNetworkAvailable()) {
            requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable1).visibility =
                View.VISIBLE
            getApiClass(this).getCablePassCode(
                deviceId,
                subscriptionId,
                object : OnApiResponseListener<JsonElement?> {
                    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                        requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable1).visibility =
                            View.GONE
                        // The response is mapped to CablePassCodeResModel. Its passCode is passed
                        // under "passcode", the key that ActivationCodeCableFrag reads.
                        val cablePassCodeResModel = clsGson.convert(
                            CablePassCodeResModel::class.java
                        )
                        val fragCableActivationCode = ActivationCodeCableFrag()
                        val bundle = Bundle()
                        bundle.putString("passcode", cablePassCodeResModel.passCode)
                        fragCableActivationCode.arguments = bundle
                        val fragmentManager = (activity as AppCompatActivity)
                            .supportFragmentManager
                        with(activity as HomeActivity) {
                            // The top back-stack entry is popped first (through onBackPressed, so
                            // the title and arrow follow). The sheet is shown on the activity's
                            // fragment manager, so it stays visible after this fragment is gone.
                            onBackPressed()
                            fragCableActivationCode.show(fragmentManager, "")

                        }
                    }

                    // An error only hides the spinner. No message is shown and the user stays on
                    // this screen.
                    override fun onResponseError(
                        errorMessage: String,
                        requestCode: Int,
                        responseCode: Int
                    ) {
                        requireView().findViewById<RelativeLayout>(R.id.progress_shared_cable1).visibility =
                            View.GONE
                    }
                },
                javaClass
            )
        }
    }
    private fun clickListener() {
        requireView().findViewById<Button>(R.id.btn_continue_plan).setOnClickListener {

            val fragSelectPayment =
                SelectPaymentMethodBNDFragment()
            val bundle = Bundle()

            // The amount is taken from the displayed text, which setPaymentInfo wrote as a whole
            // number such as "50". That call must therefore have run before the click.
            bundle.putString(
                BundleCode.AMOUNT,
                requireView().findViewById<MaterialTextView>(R.id.txt_payment_amount_after_scan).text.toString()
            )
            bundle.putString(BundleCode.SUBSCRIPTION_ID, subscriptionId)
            fragSelectPayment.arguments = bundle

            // This fragment is registered as the listener of the sheet.
            fragSelectPayment.setListener(this, PaymentActivity.PAYMENT.wallet_recharge)
            // The sheet is shown on childFragmentManager, so it belongs to this fragment.
            fragSelectPayment.show(
                childFragmentManager,
                fragSelectPayment.getTag()
            )
        }
    }

    private fun setPaymentInfo() {
        // Missing arguments fall back to a price of 0 and an interval of 0.
        val price = arguments?.getFloat("cable_price") ?: 0f
        val interval = arguments?.getInt("interval") ?: 0

        // Only an HOURLY period with an interval of 1 gives "Hour". An HOURLY interval of 3 gives
        // "Hours", and any other period also gives "Hours".
        val timeUnit = if (arguments?.getString("period") == "HOURLY"){
            if (interval == 1){
                "Hour"
            }else{
                "Hours"
            }
        }  else "Hours"

        subscriptionId =  arguments?.getString("subscriptionId")
        // Whole rupees, rounded up so the payment covers the plan: the sheet reads BundleCode.AMOUNT as an Int.
        requireView().findViewById<MaterialTextView>(R.id.txt_payment_amount_after_scan).text = ceil(price).toInt().toString()
        // The interval and unit fill the string's first two arguments, followed by the fixed 1 and
        // "hour".
        requireView().findViewById<MaterialTextView>(R.id.text_payment_time).text = getString(R.string.up_to_hour, interval, timeUnit, 1, "hour")
    }
}
