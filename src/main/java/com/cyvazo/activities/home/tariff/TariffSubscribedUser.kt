/*
 * Shows the subscription tariff page, filling quarterly and annual plan rows from a ResponseTariff
 * with the price part highlighted in black. It renders the tariff cached in prefs when its view is
 * created, and the parent TariffsFragment calls setSubscibedUser again after each successful
 * network fetch. Tapping the standard tab asks the parent, through the listener given by
 * setListener, to move the pager to page 1.
 */
package com.cyvazo.activities.home.tariff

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

class TariffSubscribedUser : HomeBaseFragment() {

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
        return inflater.inflate(R.layout.vp_tariff_subscribed_user, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        clickListeners()

        val tariffs = myPrefs.get(MyPrefs.Key.TARIFF, ResponseTariff::class.java)
        // Renders the tariff the parent cached, if any, so an update the parent pushed before this
        // view existed is not lost.
        tariffs?.let { setSubscibedUser(it) }
    }


    private fun clickListeners() {
        requireView().findViewById<TextView>(R.id.standard_user_tab).setOnClickListener {

            // Page 1 is the standard page, the second fragment the parent adds to the pager list.
            listener?.onPagerChange(1)
        }
    }


    fun setListener(listener: TariffsFragment.OnPagerChangeListener) {
        this.listener = listener
    }

    fun setSubscibedUser(tariff: ResponseTariff) {

        // isVisible is false until the fragment is added with its view attached, so an early push
        // from the parent's callback is dropped. The cached copy is then rendered in
        // onActivityCreated.
        if (!isVisible)
            return

        //for Subscribed user
        tariff.plans?.takeIf { plans -> plans.isNotEmpty() }?.let { plans ->

            plans.forEach { plan ->
                if (plan.period.equals("Quarterly", true)) {

                    // Periods are compared ignoring case, so "QUARTERLY" matches too. Periods
                    // other than Quarterly and Annual are ignored, and a repeated period
                    // overwrites the earlier one.
                    requireView().findViewById<TextView>(R.id.tv_quarterly).text =
                        getString(
                            R.string.tariff_rs_including_taxes,
                            plan.amount.toString()
                        ) + " " + getString(
                            R.string.quarterly_text

                        )

                    // Highlights the same formatted amount string just written, so only the price
                    // part of the row is highlighted.
                    requireView().findViewById<TextView>(R.id.tv_quarterly).highlightSubStrings(
                        listOf(
                            getString(
                                R.string.tariff_rs_including_taxes,
                                plan.amount.toString()
                            )
                        ), true, color = R.color.black
                    )

                } else if (plan.period.equals("Annual", true)) {

                    requireView().findViewById<TextView>(R.id.tv_annual).text =
                        getString(
                            R.string.tariff_rs_including_taxes,
                            plan.amount.toString()
                        ) + " " + getString(
                            R.string.annual_text

                        )

                    requireView().findViewById<TextView>(R.id.tv_annual).highlightSubStrings(
                        listOf(
                            getString(
                                R.string.tariff_rs_including_taxes,
                                plan.amount.toString()
                            )
                        ), true, color = R.color.black
                    )


                }
            }

            // This line is reached only for a non-empty plan list; a null or empty one leaves the
            // container as the layout set it.
            requireView().findViewById<LinearLayout>(R.id.container).visibility = View.VISIBLE
        }



    }
    fun setUpdateListener(onPageRefreshListener: SessionsFragment.OnPageRefreshListener) {
        this.onPageRefreshListener =onPageRefreshListener

    }

}
