/*
 * Shows a verification screen in the power cable plan flow, reading a pass code and an hour count
 * from the fragment arguments and writing them into the inflated layout. The steps run in
 * onActivityCreated in a fixed order, because setData reads the fields that getIntentData fills.
 * The header back button hands control back to the host activity.
 */
package com.cyvazo.activities.powercable.selectplans

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.cyvazo.R
import com.cyvazo.activities.powercable.PowerCableBaseFragment
import com.cyvazo.utils.BundleCode

class VerifyCodeFragment : PowerCableBaseFragment() {
    var deviceId: String = ""
    var passCode: String = ""
    var duration: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frg_cable_verify_code, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getIntentData()
        init()
        setData()
        clickListeners()
    }

    private fun getIntentData() {
        // the duration is in hours
        arguments?.let {
            // A missing key yields an empty string, and with no arguments at all both fields keep
            // their empty defaults.
            passCode = it.getString(BundleCode.PASS_CODE, "")
            duration = it.getString(BundleCode.DURATION, "")
        }
    }

    private fun init() {
        requireView().findViewById<View>(R.id.layout_header)?.run {
            findViewById<ImageView>(R.id.iv_back)?.setOnClickListener {
                activity?.onBackPressed()
            }
        }
        requireView().findViewById<View>(R.id.layout_header)?.run {
            findViewById<TextView>(R.id.toolbar_title)?.text =
                getString(R.string.verify_code_title)
        }
    }

    private fun setData() {
        requireView().findViewById<TextView>(R.id.tv_secret_code).text = passCode
        // An empty duration skips the success message, so the layout keeps its own text for that
        // view.
        if (duration.isNotEmpty()) {
            // For example, "3" picks the plural hours string, while "1" or anything lower picks
            // the singular one.
            val hour = if (duration.toInt() > 1) {
                getString(R.string.value_hours_small, duration)
            } else {
                getString(R.string.value_hour_small, duration)
            }
            requireView().findViewById<TextView>(R.id.tv_success_message).text =
                getString(R.string.tv_verify_code_success_message, hour)
        }
    }

    private fun clickListeners() {
        requireView().findViewById<View>(R.id.layout_header)?.run {
            findViewById<ImageView>(R.id.iv_back)?.setOnClickListener {
                activity?.onBackPressed()
            }
        }
    }
}
