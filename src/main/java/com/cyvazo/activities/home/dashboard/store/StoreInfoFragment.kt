/*
 * Shows one store's details inside a parent fragment's pager. It reads the store JSON and a
 * distance string from the parent fragment's arguments, fills the name, address, distance and
 * customer-care views, and wires the navigation and review-tab clicks. It then requests the
 * store's assets; the response handler keeps only BANNER image URLs, shows them in a photo pager
 * with a tab indicator, and caches the raw response in preferences. Photo taps come back through
 * onVpImageClick and open a full image view over the same URL list.
 */
package com.cyvazo.activities.home.dashboard.store

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.cyvazo.R
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.base.BaseFragment
import com.cyvazo.models.response.AssetModel
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.convert
import com.cyvazo.utils.jsonString
import com.cyvazo.utils.setDialPhoneOnClick
import com.cyvazo.utils.setFormattedNumber

class StoreInfoFragment : BaseFragment(), VPSlidingAdapter.imageListener {

    private var json: JsonObject? = null
    /**
     * Set from outside through setListener; until then a tap on the review tab does nothing
     * because of the safe call.
     */
    private var listener: StoreDetailFragment.OnPagerChangeListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.vp_store_detail, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<TextView>(R.id.review_tab).setOnClickListener {
            // Asks the parent to move its pager to page index 1.
            listener?.onPagerChange(1)
        }

        requireView().findViewById<TextView>(R.id.distance).text = this.parentFragment?.arguments?.getString("distance")

        // The store object is parsed once here and kept in the field so the click handlers below
        // can read lat, lng and mobile from it later.
        json = Gson().fromJson(this.parentFragment?.arguments?.getString("store"), JsonObject::class.java)
        requireView().findViewById<TextView>(R.id.map_store_name).text = json?.get("name")?.jsonString()
        // Produces "address, city, state pincode", with a space rather than a comma before the
        // pincode.
        requireView().findViewById<TextView>(R.id.address).text = "${json?.jsonString("address")}, ${json?.jsonString("city")}, ${json?.jsonString("state")} ${json?.jsonString("pincode")}"

        // The store id drives the asset request, whose result arrives asynchronously in the
        // listener below.
        getDetails(json?.get("id")?.asString!!)

        requireView().findViewById<ImageView>(R.id.navigation).setOnClickListener {
            // Coordinates are read when the tap happens, not when the view is set up.
            val lat = json?.get("lat")?.jsonString()!!
            val lng = json?.get("lng")?.jsonString()!!
            openMap(lat, lng)
        }

        requireView().findViewById<TextView>(R.id.customer_care).run {
            setFormattedNumber(this, json?.get("mobile")?.jsonString()!!)
            setDialPhoneOnClick(this, this@StoreInfoFragment, json?.get("mobile")?.jsonString()!!)
        }
    }

    private fun openMap(lat : String , lng : String) {
        // The daddr parameter makes this a directions URL to the given point; whichever app
        // handles ACTION_VIEW for it opens it.
        val gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=$lat,$lng")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        activity!!.startActivity(mapIntent)
    }

    fun setListener(listener: StoreDetailFragment.OnPagerChangeListener) {
        this.listener = listener
    }

    /**
     * Assigned only inside the response handler, and only while the fragment is visible.
     */
    private lateinit var imagePaths: ArrayList<String>
    private fun getDetails(id: String) {
        getApiClass(this)?.getAssetsList(id, "STORE", object : OnApiResponseListener<JsonElement> {
            override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                Log.d("response " + clsGson)
                // View lookups below use requireView, so they are skipped when the fragment is no
                // longer shown.
                if (isVisible) {
                    imagePaths = ArrayList()
                    for (asset in clsGson.asJsonArray) {
                        val data = convert(asset, AssetModel::class.java)
                        // Only BANNER assets become pages: a response with three assets, two of
                        // them BANNER, gives a two-page pager.
                        if (data.type == "BANNER") {
                            imagePaths.add(data.imageUrl)
                        }
                    }
                    // With no banners, the placeholder image stays visible and the pager stays
                    // hidden.
                    if (imagePaths.isNotEmpty()) {
                        setPhotoVp()
                        requireView().findViewById<ViewPager>(R.id.frg_store_detail_vp_photos).adapter = VPSlidingAdapter(context, imagePaths, this@StoreInfoFragment, myPrefs.get(MyPrefs.Key.AUTH_TOKEN))
                        setUpIndicator()
                    }
                }
                try {
                    // The raw response is cached whether or not the fragment was visible.
                    myPrefs?.set(MyPrefs.Key.ASSETS, clsGson.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                Log.e("response " + errorMessage)
            }
        }, javaClass)
    }

    private fun setPhotoVp() {
        // Swaps the placeholder for the pager and its indicator.
        requireView().findViewById<ViewPager>(R.id.frg_store_detail_vp_photos).visibility = View.VISIBLE
        requireView().findViewById<TabLayout>(R.id.frg_store_detail_tab_layout_indicator).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.frg_store_detail_iv_place_holder).visibility = View.GONE
    }

    private fun setUpIndicator() {
        val vp = requireView().findViewById<ViewPager>(R.id.frg_store_detail_vp_photos)
        // Must run after the adapter is set, because it creates one tab per adapter page.
        requireView().findViewById<TabLayout>(R.id.frg_store_detail_tab_layout_indicator).setupWithViewPager(vp, true)
        val tabCount = requireView().findViewById<TabLayout>(R.id.frg_store_detail_tab_layout_indicator).tabCount
        for (i in 0 until tabCount) {
            // The TabLayout's first child is the strip holding the tab views; each gets 20 pixels
            // of horizontal margin on both sides to space the indicator dots.
            val tabStrip = requireView().findViewById<TabLayout>(R.id.frg_store_detail_tab_layout_indicator).getChildAt(0) as ViewGroup
            val view = tabStrip.getChildAt(i)
            val p = view.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(20, 0, 20, 0)
            view.requestLayout()
        }
    }

    override fun onVpImageClick(pos: Int) {
        // pos is the page that was tapped and becomes the starting image in the viewer.
        if (imagePaths.isNotEmpty()) {
            (activity as HomeActivity).openViewImageAct(imagePaths, pos, myPrefs.get(MyPrefs.Key.AUTH_TOKEN))
        }
    }

}
