/*
 * Shows the tariff page of the walkthrough, built from a tariff object cached in preferences.
 * setData reads the cached tariff and fills a list of styled bullet lines: a fixed unlimited
 * pickup/drop line, plus a "starting from" line for the cheapest plan. It then shows or hides the
 * hourly, daily and deposit rows from the base rates. The adapter is created once in setList and
 * keeps the same list instance, so later setData calls only clear and refill that list and notify
 * the adapter. setData can be called again by the parent WalkThroughFragment after fresh tariff
 * data is cached.
 */
package com.cyvazo.activities.splash.entry

import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyvazo.R
import com.cyvazo.activities.splash.SplashBaseFragment
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.models.ResponseTariff
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.Spannable
import com.cyvazo.utils.Spannable.Span
import com.cyvazo.utils.highlightSubStrings
import com.cyvazo.utils.toSpannable
import kotlinx.android.synthetic.main.row_bulleted_points.view.*
import kotlinx.android.synthetic.main.row_walk_through_tariff.*

class RowWalkThroughTariffFragment : SplashBaseFragment() {

    // Backing list owned by this fragment and handed by reference to the adapter; it must be
    // mutated in place rather than replaced, or the adapter would keep showing the old list.
    private val subscribedUserInfoList: MutableList<SpannableString> = arrayListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.row_walk_through_tariff, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // setData runs before setList, so on this first pass the adapter is still null and its
        // notify call is skipped; setList then attaches an adapter to the already filled list.
        setData();
        setList()
    }

    private fun setList() {
        rv_subscribed_user_info.adapter =
            BaseAdapter(
                R.layout.row_bulleted_points,
                subscribedUserInfoList
            ) { holder: RecyclerView.ViewHolder, item: SpannableString ->
                holder.itemView.tv_info_text.text = item
            }
    }

    fun setData() {
        // Callers may invoke this before the fragment is shown (for example from the parent while
        // the page is off screen), so it returns early and leaves views untouched until a later
        // call.
        if (!isVisible) return
        val tariff = myPrefs!!.get(MyPrefs.Key.TARIFF, ResponseTariff::class.java)
        if (tariff != null) {
            val plans = tariff.plans
            if (plans != null) {
                // Cleared before refilling so repeated calls, such as cached data followed by the
                // network response, do not duplicate lines.
                subscribedUserInfoList.clear()
                subscribedUserInfoList.add(
                    listOf(
                        Span(
                            getString(R.string.unlimited_pickup_drop),
                            Spannable.Type.NONE,
                            ContextCompat.getColor(requireContext(), R.color.text_title)
                        )
                    ).toSpannable()
                )
                // With an empty plan list only the pickup/drop line is shown.
                if (plans.isNotEmpty()) {
                    // cheapest plan first
                    if (plans.size > 1)
                        // Sorts the plan list in place, ascending by actualAmount, so the first
                        // element is the cheapest; e.g. amounts 999, 499 and 1499 become 499, 999,
                        // 1499 and the "starting from" line uses 499.
                        plans.sortBy { it.actualAmount }
                    val cheapest = plans.first()
                    // A null interval counts as 0, so only an interval above 1 uses the "for X
                    // months" text (interval 3 gives "3"), and 0, 1 or null use the per-month
                    // text.
                    subscribedUserInfoList.add(
                        listOf(
                            Span(
                                getString(R.string.starting_from),
                                Spannable.Type.NONE,
                                ContextCompat.getColor(requireContext(), R.color.text_title)
                            ),
                            Span(
                                " ${getString(R.string.rupees_symbol_value_no_space, cheapest.actualAmount)} ",
                                Spannable.Type.BOLD,
                                ContextCompat.getColor(requireContext(), R.color.black)
                            ),
                            Span(
                                if ((cheapest.interval ?: 0) > 1) getString(
                                    R.string.for_x_month,
                                    cheapest.interval?.toString()
                                ) else getString(R.string.per_month),
                                Spannable.Type.NONE,
                                ContextCompat.getColor(requireContext(), R.color.text_title)
                            )
                        ).toSpannable()

                    )
                }
                rv_subscribed_user_info.adapter?.notifyDataSetChanged()
            }
            // An empty string means "no rate of this unit found" and later hides the matching
            // rows; if baseRates is null both stay empty and every rate row is hidden.
            var hour_bill_rate = ""
            var day_bill_rate = ""

            val baseRates = tariff.baseRates

            if (baseRates != null) {
                for (rate in baseRates) {
                    // Units match case-insensitively, so "Hour" and "HOUR" both count; if several
                    // entries share a unit, the last one wins.
                    if (rate.unit.equals("hour", ignoreCase = true)) {
                        hour_bill_rate = rate.price.toString()
                    } else if (rate.unit.equals("day", ignoreCase = true)) {
                        day_bill_rate = rate.price.toString()
                    }
                }

                // The deposit text is set only when base rates exist; otherwise it keeps its
                // layout text.
                tv_standard_deposit.text =
                    getString(
                        R.string.tariff_refundable_amount_text_standard,
                        getString(R.string.security_deposit_amount)
                    )
                tv_standard_deposit.highlightSubStrings(
                    listOf("₹${getString(R.string.security_deposit_amount)}."),
                    isBold = true,
                    color = R.color.black
                )
            }
            if (hour_bill_rate.isEmpty()) {
                ll_upto_hour.visibility = View.GONE
            } else {
                ll_upto_hour.visibility = View.VISIBLE
                // With an hourly price of 50, the text is the formatted 50 followed by the
                // up-to-one-hour text, and only the formatted price part is passed for bold
                // highlighting.
                tv_upto_hour.text =
                    getString(
                        R.string.rupees_symbol_value_no_space,
                        hour_bill_rate
                    ) + " " + getString(R.string.up_to_hour, 1, "hour")
                tv_upto_hour.highlightSubStrings(
                    listOf(getString(R.string.rupees_symbol_value_no_space, hour_bill_rate)),
                    isBold = true,
                    color = R.color.black
                )
            }
            // The day rate drives both the up-to-days row and the 24-hours row, so both appear or
            // hide together.
            if (day_bill_rate.isEmpty()) {
                ll_upto_days.visibility = View.GONE
                ll_upto_24_hours.visibility = View.GONE
            } else {
                ll_upto_days.visibility = View.VISIBLE
                ll_upto_24_hours.visibility = View.VISIBLE
                tv_upto_day.text =
                    getString(
                        R.string.rupees_symbol_value_no_space,
                        day_bill_rate
                    ) + " " + getString(R.string.from_hours_to_day)
                tv_upto_day.highlightSubStrings(
                    listOf(getString(R.string.rupees_symbol_value_no_space, day_bill_rate)),
                    isBold = true,
                    color = R.color.black
                )
                tv_rate_day.text =
                    getString(
                        R.string.rupees_symbol_value_no_space,
                        day_bill_rate
                    ) + " " + getString(R.string.for_every_subsequent_day)
                tv_rate_day.highlightSubStrings(
                    listOf(getString(R.string.rupees_symbol_value_no_space, day_bill_rate)),
                    isBold = true,
                    color = R.color.black
                )
            }
            // The scroll container is revealed only once a tariff has been found in preferences,
            // even if it has no plans or rates.
            nestedscrollview.visibility = View.VISIBLE
        }
    }
}
