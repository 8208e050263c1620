package com.cyvazo.activities.splash.entry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.cyvazo.R
import com.cyvazo.activities.splash.SplashBaseFragment
import com.cyvazo.activities.splash.login.LoginNumberFragment
import com.cyvazo.adpters.VpAdapter
import com.cyvazo.models.ResponseTariff
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.isNetworkAvailable
import kotlinx.android.synthetic.main.frg_walk_through.*
import kotlin.math.abs

/**
 * Hosts a three-page walkthrough: two RowWalkThroughFragment pages (indexes 0 and 1) and the
 * tariff page, in a ViewPager with a fading page transformer. On creation it fills the tariff page
 * from any cached tariff, then requests fresh tariff data. A successful response is written to
 * preferences before the tariff page is told to reload from them. Skip, or Next on the last page,
 * replaces this fragment with the login number screen.
 */
class WalkThroughFragment : SplashBaseFragment() {
    /**
     * Kept as a field so the API callback can reach the same instance that sits in the pager.
     */
    var rowWalkThroughTariffFragment = RowWalkThroughTariffFragment()



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.frg_walk_through, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val fragments: ArrayList<Fragment> = ArrayList()
        fragments.add(RowWalkThroughFragment(0))
        fragments.add(RowWalkThroughFragment(1))
        fragments.add(rowWalkThroughTariffFragment)
        // A limit equal to the page count keeps every page attached, so the tariff page's views
        // still exist when the network response arrives.
        viewpager.offscreenPageLimit = fragments.size
        viewpager.adapter =
            VpAdapter(childFragmentManager, fragments)
        viewpager.setPageTransformer(
            true,
            FadeOutTransformation(skip)
        )
        skip.setOnClickListener { startNext() }
        next.setOnClickListener {
            // Next moves forward on pages 0 and 1; on page 2, the last one, it leaves for login.
            if (viewpager.currentItem<fragments.size-1)
                movePage(1)
            else {
                startNext()
            }
        }
        prev.setOnClickListener { movePage(-1) }
        val tariff = myPrefs!!.get(MyPrefs.Key.TARIFF, ResponseTariff::class.java)
        // Shows cached tariff data at once; the network call below may refresh it.
        if (tariff != null) rowWalkThroughTariffFragment.setData()
        callTariffAPI()
    }

    private fun callTariffAPI() {
        if (isNetworkAvailable(context)) {
            getApiClass(this).getTariffCharges(object :
                OnApiResponseListener<ResponseTariff> {
                override fun onResponseComplete(clsGson: ResponseTariff, requestCode: Int) {
                    Log.d("response $clsGson")
                    // The response is cached first because setData reads the tariff from
                    // preferences, not from this object.
                    myPrefs?.set(MyPrefs.Key.TARIFF, clsGson)
                    rowWalkThroughTariffFragment.setData()
                }

                override fun onResponseError(
                    errorMessage: String,
                    requestCode: Int,
                    responseCode: Int
                ) {
                    Log.e("response $errorMessage")
                    // On failure the previously cached tariff, if any, stays on screen.
                    errorToast(errorMessage)
                }
            }, javaClass)
        } else errorToast(getString(R.string.no_internet_connection))
    }

    private fun movePage(step: Int) {
        viewpager.currentItem = viewpager.currentItem + step
    }

    private fun startNext() {
        splashActivity.setFragment(
            LoginNumberFragment(),
            "quick_header",
            false,
            false,
            null
        )
    }

    // Slides page content against the swipe and fades it, showing "skip" only while swiping forward
    class FadeOutTransformation(var skip: TextView) : ViewPager.PageTransformer {
        /**
         * Every page passed in must contain views with all four ids, since each lookup result is
         * used directly. Position 0 is the centred page; for example at position 0.5 the page and
         * its labels are half faded and skip shows with alpha 0.5.
         */
        override fun transformPage(page: View, position: Float) {
            page.findViewById<NestedScrollView>(R.id.nestedscrollview).translationX = page.width * position
            page.findViewById<ImageView>(R.id.tv_tariff_title).translationX = page.width * position
            page.findViewById<TextView>(R.id.size).alpha = 1 - abs(position)
            page.findViewById<TextView>(R.id.info).alpha = 1 - abs(position)
            // Cancels the pager's own horizontal offset, so the page itself stays in place while
            // the two translated children above still move by the page offset.
            page.translationX = -position * page.width
            page.alpha = 1 - abs(position)
            skip.alpha = position
            // Skip is hidden at position 0 and below, so it only shows while a page sits to the
            // right of centre.
            skip.visibility = if (position > 0) View.VISIBLE else View.GONE
        }
    }

}
