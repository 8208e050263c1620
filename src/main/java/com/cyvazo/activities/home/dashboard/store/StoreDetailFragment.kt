package com.cyvazo.activities.home.dashboard.store

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.cyvazo.R
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.adpters.VpAdapter
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.getStoreStatus
import com.cyvazo.utils.jsonInt
import com.cyvazo.utils.jsonString

import kotlinx.android.synthetic.main.frg_store_detail.*

/**
 * Store detail opened from the map card or a nearby-store row, with the store JSON under "store"
 * and the distance text under "distance". The info page reads both from this fragment's
 * arguments. Reserve hands the store id back to the target fragment under its request code (123)
 * and closes this screen.
 */
class StoreDetailFragment : HomeBaseFragment() {

    private var store: JsonObject? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_store_detail, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        store = Gson().fromJson(arguments?.getString("store"), JsonObject::class.java)
        setupViewPager()
        setReserveState()
        store_reserve.setOnClickListener { reserve() }
    }

    private fun setupViewPager() {
        val fragmentList = arrayListOf<Fragment>()
        val storeInfoFragment = StoreInfoFragment()
        storeInfoFragment.setListener(object : OnPagerChangeListener {
            override fun onPagerChange(position: Int) {
                // Only the info page exists, so a position past it is clamped by the pager.
                vp_store_detail_pager?.currentItem = position
            }
        })
        fragmentList.add(storeInfoFragment)
        vp_store_detail_pager.adapter = VpAdapter(childFragmentManager, fragmentList)
    }

    /**
     * Same rule as the map card: no running or reserved rental, a power bank available and the
     * store open now.
     */
    private fun setReserveState() {
        val json = store
        store_reserve.isEnabled = json != null &&
                myPrefs.get(MyPrefs.Key.RENTPOWERBANKID).isEmpty() &&
                myPrefs.get(MyPrefs.Key.RESERVED_ID).isEmpty() &&
                json.jsonInt("totalAvailablePowerbanks") > 0 && getStoreStatus(json)
    }

    private fun reserve() {
        val storeId = store?.jsonString("id") ?: return
        targetFragment?.onActivityResult(
            targetRequestCode,
            Activity.RESULT_OK,
            Intent().putExtra("store_id", storeId)
        )
        activity?.onBackPressed()
    }

    interface OnPagerChangeListener : com.cyvazo.interfaces.OnPagerChangeListener
}
