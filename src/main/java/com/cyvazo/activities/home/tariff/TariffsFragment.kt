/*
 * Hosts the tariff screen: a two-page ViewPager with the subscribed page first and the standard
 * page second, plus a home button. On creation it builds the pager and then fetches tariffs over
 * the network, showing a progress overlay while waiting. A successful response is cached in prefs
 * under TARIFF before being pushed into both pages. A page whose view does not exist yet drops the
 * push and renders the cached copy when it is created. Each page gets a listener that moves this
 * pager, which is how the tab labels inside the pages switch pages.
 */
package com.cyvazo.activities.home.tariff

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.cyvazo.R
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.adpters.VpAdapter
import com.cyvazo.base.BaseFragment
import com.cyvazo.models.ResponseTariff
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.isNetworkAvailable

class TariffsFragment : HomeBaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_tariff, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        clickListeners()
        // The pager is built first so the lateinit page fields are assigned before the response
        // callback reads them.
        setupViewPager()
        getTariffs()
    }


    private fun clickListeners() {
        requireView().findViewById<ImageView>(R.id.iv_tariff_home_btn).setOnClickListener {
            homeActivity.homeButtonClick()
        }

    }

    private fun getTariffs() {

        val tariffs = myPrefs.get(MyPrefs.Key.TARIFF, ResponseTariff::class.java)

        // When offline, no request is made and the pages keep whatever cached tariff they already
        // rendered.
        if (isNetworkAvailable(context)) {

            requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE

            getApiClass(this).getTariffCharges(object : OnApiResponseListener<ResponseTariff> {

                override fun onResponseComplete(clsGson: ResponseTariff, requestCode: Int) {
                    BaseFragment.Log.d("response $clsGson")
                    // The response is cached before it is pushed to the pages, so a page that
                    // drops the push still finds the data in prefs when it creates its view.
                    myPrefs?.set(MyPrefs.Key.TARIFF, clsGson)

                    tariffSubscribedFrg.setSubscibedUser(clsGson)
                    tariffStandardFrg.setStandardUser(clsGson)

                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility =
                        View.GONE
                }

                // On failure the overlay is hidden and the message toasted; the cache keeps its
                // previous value.
                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                    BaseFragment.Log.e("response $errorMessage")
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility =
                        View.GONE
                    errorToast(errorMessage)
                }
            }, this.javaClass)
        } else {
            errorToast(getString(R.string.no_internet_connection))
            requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
        }

    }

    private fun setupViewPager() {
        val list = ArrayList<Fragment>()
        tariffSubscribedFrg = TariffSubscribedUser()
        tariffStandardFrg = TariffStandardUser()

        tariffSubscribedFrg.setListener((object : OnPagerChangeListener {
            override fun onPagerChange(position: Int) {
                // Uses this parent's view, so it relies on the parent still being attached when a
                // page's tab is tapped.
                requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = position
            }
        }))
        list.add(tariffSubscribedFrg)
        tariffStandardFrg.setListener((object : OnPagerChangeListener {
            override fun onPagerChange(position: Int) {
                requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = position
            }
        }))
        list.add(tariffStandardFrg)

        // With two pages this keeps both pages retained, so neither child loses its view while the
        // other is shown.
        requireView().findViewById<ViewPager>(R.id.viewpager).offscreenPageLimit = list.size

        requireView().findViewById<ViewPager>(R.id.viewpager).adapter =
            VpAdapter(childFragmentManager, list)
        requireView().findViewById<ViewPager>(R.id.viewpager).setPageTransformer(true, FadeOutTransformation())

    }

    interface OnPagerChangeListener {
        fun onPagerChange(position: Int)
    }


    /**
     * Assigned in setupViewPager and read by the network callback in getTariffs.
     */
    private lateinit var tariffSubscribedFrg: TariffSubscribedUser
    private lateinit var tariffStandardFrg: TariffStandardUser

    /**
     * Replaces the pager's sliding effect with a cross-fade. The page itself stays in place while
     * its inner container still slides.
     */
    class FadeOutTransformation : ViewPager.PageTransformer {
        override fun transformPage(page: View, position: Float) {
            val pageWidth = page.width

            // Cancels the pager's own horizontal offset so the page stays in place and only fades.
            // For example, position 0.25 gives alpha 0.75, and position 0.75 gives alpha 0.25.
            page.translationX = -position * pageWidth
            page.alpha = 1 - Math.abs(position)

            // Pages more than halfway off are taken out of layout. At exactly 0.5 neither branch
            // runs, and the visibility stays as it was.
            if (Math.abs(position) < 0.5)
                page.visibility = View.VISIBLE
            else if (Math.abs(position) > 0.5)
                page.visibility = View.GONE


            // Moves the container back by the amount the page was shifted, so its content still
            // slides while tab_layout stays fixed and only fades.
            page.findViewById<View>(com.google.android.material.R.id.container).translationX = position * page.width
            page.findViewById<View>(R.id.tab_layout).alpha = 1 - Math.abs(position)
        }
    }

}
