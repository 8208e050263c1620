/*
 * Shows one finished rental session from the fragment's arguments: its duration, date, pick-up and
 * drop store names, and a priced breakdown of its invoice. Store names come from a cache in
 * myPrefs and, when that is empty, from a storeDetail request whose reply fills the cache. The
 * invoice lines come from a getTransaction request keyed by the saved user id and the id argument,
 * and are folded into a running total. Tapping the total shows or hides the breakdown, and the
 * report-issue row opens a dialog for the power bank id.
 */
package com.cyvazo.activities.home.sessions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.dialogfragment.ReportIssueDialogFragment
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.base.BaseFragment
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.highlightSubStrings
import com.cyvazo.utils.getSessionInvoiceType
import com.cyvazo.utils.jsonFloat
import com.cyvazo.utils.jsonString
import com.cyvazo.utils.setDialPhoneOnClick
import com.cyvazo.utils.to2Digit
import com.cyvazo.utils.toFormat

class SessionHistoryDetailFragment : HomeBaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frg_session_history_detail, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        clickListeners()

        // The time argument is a duration in seconds; for 3725 it gives hours 1, minutes (3725 -
        // 3600) / 60 = 2 and seconds 3725 - 3720 = 5, each passed through to2Digit and joined with
        // colons.
        val totalSeconds = arguments?.get("time").toString().toLong()
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds - (hours * 3600)) / 60
        val seconds = totalSeconds - ((hours * 3600) + (minutes * 60))

        requireView().findViewById<TextView>(R.id.time).text = to2Digit(hours.toInt()) + ":" + to2Digit(
            minutes.toInt()
        ) + ":" + to2Digit(seconds.toInt())
        requireView().findViewById<TextView>(R.id.date).text = arguments?.get("date").toString()

        // Different stores need two lookups, one per text view; when they match, a single lookup
        // with a null view writes the same name into both fields.
        if (arguments?.get("rentStoreId").toString() != arguments?.get("returnStoreId").toString())
        {
            storeName(
                requireView().findViewById<TextView>(R.id.pick_up_location),
                arguments?.get("rentStoreId").toString()
            )
            storeName(
                requireView().findViewById<TextView>(R.id.drop_location),
                arguments?.get("returnStoreId").toString()
            )
        } else {
            storeName(
                null,
                arguments?.get("rentStoreId").toString()
            )
        }
        // The id argument must be present, since the !! throws when it is missing.
        getInvoices(arguments?.getString("id")!!)
    }

    private fun clickListeners() {
        setDialPhoneOnClick(requireView().findViewById(R.id.mobile), this,
            getString(R.string.support_number))
        // The total acts as a switch for the per-line breakdown held in ll_amount.
        requireView().findViewById<TextView>(R.id.amount).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.ll_amount).visibility =
                if (requireView().findViewById<LinearLayout>(R.id.ll_amount).visibility == View.VISIBLE)
                    View.GONE else View.VISIBLE
        }
        requireView().findViewById<LinearLayout>(R.id.report_issue).setOnClickListener {
            // The dialog opens only when the power bank id argument gives a non-empty string.
            if (arguments?.get("powerbankId").toString().isNotEmpty())
                openReportIssueDialog(arguments?.get("powerbankId").toString())
        }
    }

    /**
     * Passes the issue type, the power bank id and the rental store id (empty when absent) to the
     * dialog through its arguments, then shows it in normal style with the custom dialog theme.
     */
    private fun openReportIssueDialog(powerboxID: String) {
        val dialog = ReportIssueDialogFragment()
        val args = Bundle()
        args.putString("issue_type", "Power Bank")
        args.putString("id", powerboxID)
        args.putString("storeID",
            arguments?.getString("rentStoreId", "")
        )
        dialog.arguments = args
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogActivityTheme)
        dialog.show(fragmentManager?.beginTransaction()!!, "dialog")
    }

    private fun getInvoices(invoiceId: String) {
        if (invoiceId.isNotEmpty()) {
            getApiClass(this).getTransaction(myPrefs.get(MyPrefs.Key.USER_ID), invoiceId,
                object : OnApiResponseListener<JsonElement> {
                    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                        BaseFragment.Log.d("response $clsGson")

                        // Views are filled only while the fragment is visible, but the progress
                        // overlay is hidden either way.
                        if (isVisible) {
                            // amountType and amount are built as two parallel columns: each
                            // element adds one line to both, and each line starts with a newline,
                            // so a description sits beside its signed amount.
                            var amountType = StringBuilder()
                            var amount = StringBuilder()
                            var finalAmount = 0f

                            // For example, a type 1 line of 50 and then a type 2 line of 10 give a
                            // total of 40, shown as rows marked + and -; a later type 3 line of 30
                            // would reset the total to 30 and show no sign.
                            for (element in clsGson?.asJsonArray!!) {
                                amountType.append("\n" + element.jsonString("description") + ": ")
                                // 1 adds to the total, 2 subtracts from it, 3 replaces it
                                when (getSessionInvoiceType(element.jsonString("type"))) {
                                    1 -> {
                                        finalAmount += element.jsonFloat("amount")
                                        amount.append("\n+ ")
                                    }
                                    2 -> {
                                        finalAmount -= element.jsonFloat("amount")
                                        amount.append("\n- ")
                                    }
                                    3 -> {
                                        finalAmount = element.jsonFloat("amount")
                                        amount.append("\n")
                                    }
                                }
                                amount.append(getString(
                                    R.string.rupees_symbol_value,
                                    element.jsonFloat("amount").toFormat()
                                ))
                            }

                            requireView().findViewById<TextView>(R.id.amount_type).text = amountType.toString()
                            requireView().findViewById<TextView>(R.id.amount_desc).text = amount.toString()
                            // Highlights every rupee symbol inside the breakdown text.
                            highlightSubStrings(
                                requireView().findViewById(R.id.amount_desc),
                                listOf(getString(R.string.rupees_symbol))
                            )
                            requireView().findViewById<TextView>(R.id.amount).text = finalAmount.toFormat()
                        }
                        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    }

                    // Hides the progress overlay and shows the error message as a toast.
                    override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                        errorToast(errorMessage!!)
                    }
                }, javaClass)
        }
    }

    /**
     * With a view, the name goes into it; with null, it goes into both the pick-up and drop
     * fields. A cached name is used directly, while an empty cache entry triggers storeDetail,
     * whose reply is cached under the returned id and then shown; a failed request leaves the
     * fields with the empty cached value.
     */
    private fun storeName(view: TextView?, storeId: String) {
        view?.text = myPrefs.getStore(storeId)
        if (myPrefs.getStore(storeId).isEmpty())
        {
            getApiClass(this).storeDetail(storeId,
                object : OnApiResponseListener<JsonElement> {
                    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                        BaseFragment.Log.d("response $clsGson")
                        myPrefs.setStore(clsGson?.jsonString("id"), clsGson?.jsonString("name"))
                        if (view != null)
                            view.text = clsGson?.jsonString("name")
                        else {
                            requireView().findViewById<TextView>(R.id.pick_up_location).text =
                                clsGson?.jsonString("name")
                            requireView().findViewById<TextView>(R.id.drop_location).text =
                                clsGson?.jsonString("name")
                        }
                    }
                    override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {}
                }, javaClass)
        }
        else if (view != null)
            view.text = myPrefs.getStore(storeId)
        else {
            requireView().findViewById<TextView>(R.id.pick_up_location).text =
                myPrefs.getStore(storeId)
            requireView().findViewById<TextView>(R.id.drop_location).text =
                myPrefs.getStore(storeId)
        }
    }
}
