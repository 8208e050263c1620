/*
 * Shows the pay-per-use tariff page: hourly and daily rate rows plus a refundable deposit line,
 * built from a ResponseTariff with the price parts highlighted in black. Data arrives in two ways.
 * onActivityCreated renders whatever tariff is cached in prefs, and the parent TariffsFragment
 * calls setStandardUser again when a fresh network response arrives. Tapping the subscribed tab
 * asks the parent, through the listener given by setListener, to move its pager to page 0.
 */
package com.cyvazo.activities.home.tariff

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.cyvazo.R
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.activities.home.sessions.SessionsFragment
import com.cyvazo.models.ResponseTariff
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.highlightSubStrings

class TariffStandardUser : HomeBaseFragment() {

    /**
     * Stays null until setListener is called; while null, tab taps do nothing.
     */
    private var listener: TariffsFragment.OnPagerChangeListener? = null
    private var onPageRefreshListener: SessionsFragment.OnPageRefreshListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.vp_tariff_standard_user, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        clickListeners()

        // Renders the last tariff the parent cached. If nothing is cached yet, the page waits for
        // the parent's network callback to call setStandardUser.
        val tariffs = myPrefs.get(MyPrefs.Key.TARIFF, ResponseTariff::class.java)
        tariffs?.let { setStandardUser(it) }

    }


    private fun clickListeners() {
        requireView().findViewById<TextView>(R.id.subscribed_user_tab).setOnClickListener {
            // Page 0 is the subscribed page because the parent adds TariffSubscribedUser to the
            // pager list first.
            listener?.onPagerChange(0)
        }
    }


    @SuppressLint("SetTextI18n")
    fun setStandardUser(tariff: ResponseTariff) {

        // The parent's network callback can call this before the view is inflated. The missing
        // text view signals that case and the call is dropped, and the copy the parent cached just
        // before is rendered later in onActivityCreated.
        if (view?.findViewById<TextView>(R.id.tv_rate_hour) == null)
            return


        //For standard user
        tariff.baseRates?.takeIf { rates -> rates.isNotEmpty() }?.let { rates ->
            rates.forEach { baseRate ->
                if (baseRate.unit.equals("hour", true)) {
                    // Units are matched ignoring case, so "HOUR" also fills this row. Units other
                    // than hour and day are skipped, and if several rates share a unit, the last
                    // one in the list wins.
                    requireView().findViewById<TextView>(R.id.tv_rate_hour).text =
                        getString(
                            R.string.tariff_rs_plus_taxes,
                            baseRate.price.toString()
                        ) + " " + getString(
                            R.string.up_to_hour,
                            1,
                            "hour"
                        )

                    // Highlights the same formatted price string just written, so the match covers
                    // the price part of the row.
                    requireView().findViewById<TextView>(R.id.tv_rate_hour)
                        .highlightSubStrings(
                            listOf(
                                getString(
                                    R.string.tariff_rs_plus_taxes,
                                    baseRate.price.toString()
                                )
                            ), true, color = R.color.black
                        )
                } else if (baseRate.unit.equals("day", true)) {
                    // A single day rate fills two rows with the same price: this one with the
                    // hours-to-day wording, and tv_rate_day with the subsequent-day wording.
                    requireView().findViewById<TextView>(R.id.tv_rate_hour_to_day).text =
                        getString(
                            R.string.tariff_rs_plus_taxes,
                            baseRate.price.toString()
                        ) + " " + getString(
                            R.string.from_hours_to_day
                        )
                    requireView().findViewById<TextView>(R.id.tv_rate_hour_to_day)
                        .highlightSubStrings(
                            listOf(
                                getString(
                                    R.string.tariff_rs_plus_taxes, baseRate.price.toString()
                                )
                            ), true, color = R.color.black
                        )

                    requireView().findViewById<TextView>(R.id.tv_rate_day).text =
                        getString(
                            R.string.tariff_rs_plus_taxes,
                            baseRate.price.toString()
                        ) + " " + getString(
                            R.string.for_every_subsequent_day
                        )
                    requireView().findViewById<TextView>(R.id.tv_rate_day).highlightSubStrings(
                        listOf(
                            getString(
                                R.string.tariff_rs_plus_taxes, baseRate.price.toString()
                            )
                        ), true, color = R.color.black
                    )
                }
            }

            requireView().findViewById<TextView>(R.id.tv_refundable).text = getString(
                R.string.tariff_refundable_amount_text_standard,
                getString(R.string.security_deposit_amount)
            )
            // The highlight text is built by hand as rupee sign, amount and period, so it only
            // matches if the refundable format string puts the deposit in exactly that form.
            requireView().findViewById<TextView>(R.id.tv_refundable).highlightSubStrings(
                listOf(
                    "₹" + getString(R.string.security_deposit_amount) + "."
                ), true, color = R.color.black
            )
            // This line is reached only for a non-empty rate list; a null or empty one leaves the
            // container as the layout set it.
            requireView().findViewById<LinearLayout>(R.id.container).visibility = View.VISIBLE
        }


    }


    fun setListener(listener: TariffsFragment.OnPagerChangeListener) {
        this.listener = listener
    }

    override fun onResume() {
        super.onResume()
    }
}
