/*
 * Shows the detail of one wallet transaction. The header fields come from the fragment arguments:
 * date, description, type, amount and rentId. When rentId is non-empty, it then fetches that
 * rent's invoice rows and lists them. It also recomputes the header amount from those rows,
 * replacing the sign, figure and color set from the arguments. The arguments must be in place
 * before onActivityCreated runs, because each required key is read with !!.
 */
package com.cyvazo.activities.home.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.base.BaseFragment
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.changeDatePattern
import com.cyvazo.utils.TransactionType
import com.cyvazo.utils.isAmountDebited
import com.cyvazo.utils.jsonFloat
import com.cyvazo.utils.jsonString
import com.cyvazo.utils.toFormat
import kotlin.math.abs

class TransactionHistoryDetailFragment : HomeBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frg_transaction_history_detail, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Converts the ISO-style timestamp with milliseconds and zone offset into day, short
        // month, year and 12-hour time with AM/PM.
        requireView().findViewById<TextView>(R.id.title).text =
                changeDatePattern(
                        arguments?.getString("date")!!,
                        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                        "dd MMM yyyy  hh:mm a")

        requireView().findViewById<TextView>(R.id.description).text =
                arguments?.getString("desc")


        // These defaults apply when the type maps to neither POSITIVE nor NEGATIVE: no sign prefix
        // and the info color.
        var color = R.color.snack_info_color
        var sign = ""
        when (isAmountDebited(arguments?.getString("type")!!)) {
            TransactionType.POSITIVE -> {
                color =
                        R.color.button_enable
                sign = "+ " + getString(R.string.rupees_symbol)
            }

            TransactionType.NEGATIVE -> {
                color =
                        R.color.error
                sign = "- " + getString(R.string.rupees_symbol)
            }
        }
        requireView().findViewById<TextView>(R.id.money1).text =
                sign
        // The amount argument must parse as a Float; it is shown unsigned, since the sign lives in
        // money1.
        requireView().findViewById<TextView>(R.id.money2).text = toFormat(arguments?.getString("amount")!!.toFloat())




        requireView().findViewById<TextView>(R.id.money1).setTextColor(ContextCompat.getColor(requireContext(), color))
        requireView().findViewById<TextView>(R.id.money2).setTextColor(ContextCompat.getColor(requireContext(), color))

        // The rentId argument must be supplied; an empty string leaves the header as set from the
        // arguments and makes no request.
        if (arguments?.getString("rentId")!!.isNotEmpty())
            getInvoices(arguments?.getString("rentId")!!)
    }

    private fun getInvoices(rentId: String) {
        if (rentId.isEmpty()) return
        getApiClass(this).getTransaction(myPrefs.get(MyPrefs.Key.USER_ID), rentId,
                object : OnApiResponseListener<JsonElement> {
                    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                        BaseFragment.Log.d("response $clsGson")
                        // A response arriving after the fragment is no longer visible is dropped
                        // before any view is touched.
                        if (!isVisible) return
                        val amountType = StringBuilder()
                        val amountDesc = StringBuilder()
                        var totalAmount = 0f

                        // The response must be a JSON array, with one element per invoice row.
                        clsGson?.asJsonArray!!.forEach { it ->
                            amountType.append("\n${it.jsonString("description")}: ")
                            when (isAmountDebited(it.jsonString("type"))) {
                                TransactionType.POSITIVE -> {
                                    totalAmount += it.jsonFloat("amount")
                                    amountDesc.append("\n+ ")
                                }

                                TransactionType.NEGATIVE -> {
                                    totalAmount -= it.jsonFloat("amount")
                                    amountDesc.append("\n- ")
                                }
                                TransactionType.NEUTRAL -> {
                                    // A neutral row replaces the running total with its own
                                    // amount, so only it and the rows after it count toward the
                                    // header.
                                    totalAmount = it.jsonFloat("amount")
                                    amountDesc.append("\n")
                                }
                            }
                            // The row's amount is always shown unsigned; the +/- prefix comes from
                            // the branch above.
                            amountDesc.append(getString(R.string.rupees_symbol_value, toFormat(it.jsonFloat("amount"))))
                        }

                        requireView().findViewById<TextView>(R.id.amount_type).text = amountType.toString()
                        requireView().findViewById<TextView>(R.id.amount_desc).text = amountDesc.toString()


                        // This overrides the header set from the arguments with the summed rows,
                        // signed as the header is: a negative total is a debit, in the error color.
                        requireView().findViewById<TextView>(R.id.money1).text =
                                if (totalAmount < 0) "- ₹" else "+ ₹"
                        // For example, rows POSITIVE 500 and NEGATIVE 700 give a total of -200,
                        // shown as "- ₹" and 200 in the error color; 500 and 200 would give "+ ₹"
                        // and 300.
                        requireView().findViewById<TextView>(R.id.money2).text = toFormat(abs(totalAmount))

                        val color = ContextCompat.getColor(requireContext(), if (totalAmount < 0) R.color.error else R.color.button_enable)
                        requireView().findViewById<TextView>(R.id.money1).setTextColor(color)
                        requireView().findViewById<TextView>(R.id.money2).setTextColor(color)
                    }

                    override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                        // The error message is assumed non-null here.
                        errorToast(errorMessage!!)
                    }
                }, javaClass)
    }
}
