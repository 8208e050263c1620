/*
 * Shows sessions as two swipeable pages in a ViewPager: ongoing sessions first, history second.
 * Each child page gets a listener that switches the visible page. The ongoing page also gets a
 * refresh listener that passes a data refresh on to the history page. While the view exists, a
 * local broadcast matching the power bank return filter makes the ongoing page reload. The child
 * fragments are created in setupViewPager, so the listeners and the receiver depend on that having
 * run.
 */
package com.cyvazo.activities.home.sessions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.cyvazo.R
import com.cyvazo.adpters.VpAdapter
import com.cyvazo.base.BaseFragment
import kotlin.math.abs

class SessionsFragment : BaseFragment() {

    /**
     * Assigned only in setupViewPager; the receiver reads it, so a broadcast arriving before setup
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var sessionOngoingFragment: SessionOngoingFragment
    private lateinit var sessionHistoryFragment: SessionHistoryFragment

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_session, container, false)
    }

    /**
     * The pager setup runs here rather than in onCreateView because it reaches the views through
     * requireView, which needs the inflated layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViewPager()
        clickListener()
    }

    private fun clickListener() {
        requireView().findViewById<ImageView>(R.id.iv_session_home_btn).setOnClickListener {
            getHomeActivity().homeButtonClick()
        }
    }

    override fun onResume() {
        super.onResume()
        // Any earlier registration is dropped first, or the receiver would fire once per resume.
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(notificationReceiver)
        LocalBroadcastManager.getInstance(context!!)
            .registerReceiver(
                notificationReceiver, IntentFilter(getString(R.string.power_bank_return_intent_filter))
            )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onResume, so broadcasts stop reaching the ongoing page
        // once its host view is gone.
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(notificationReceiver)
    }

    /**
     * The intent's extras are ignored, and every broadcast matching the filter triggers one reload
     * with progress.
     */
    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            sessionOngoingFragment.apiCallWithProgress()
        }
    }

    private fun setupViewPager() {
        val fragmentList = arrayListOf<Fragment>()
        sessionOngoingFragment = SessionOngoingFragment()
        sessionHistoryFragment = SessionHistoryFragment()
        // The position is an index into fragmentList: 0 is the ongoing page and 1 is the history
        // page.
        sessionOngoingFragment.setListener(object :
            OnPagerChangeListener {
            override fun onPagerChange(position: Int) {
                requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = position
            }

        })

        sessionOngoingFragment.setUpdateListener(object :
            OnPageRefreshListener {
            override fun onDataRefresh() {
                try {
                    // A null onRefreshListener skips the call, and any exception from the refresh
                    // is caught here rather than returned to the ongoing page.
                    sessionHistoryFragment.onRefreshListener?.onRefresh()
                } catch (e: Exception) {
                }
            }

        })

        fragmentList.add(sessionOngoingFragment)


        sessionHistoryFragment.setListener(object :
            OnPagerChangeListener {
            override fun onPagerChange(position: Int) {
                requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = position
            }
        })



        fragmentList.add(sessionHistoryFragment)
        // The limit equals the page count, here 2, so both child fragments stay alive while the
        // user swipes between them.
        requireView().findViewById<ViewPager>(R.id.viewpager).offscreenPageLimit = fragmentList.size
        requireView().findViewById<ViewPager>(R.id.viewpager).adapter =
            VpAdapter(childFragmentManager, fragmentList)

        requireView().findViewById<ViewPager>(R.id.viewpager)
            .setPageTransformer(true, FadeOutTransformation())
    }

    /**
     * Undoes the pager's slide by shifting each page back by -position * width, so pages
     * cross-fade in place. For example, at position 0.25 the alpha is 0.75 and the page is
     * visible; at -0.75 the alpha is 0.25 and the page is gone.
     */
    class FadeOutTransformation : ViewPager.PageTransformer {

        override fun transformPage(page: View, position: Float) {
            page.apply {
                translationX = -position * width
                alpha = 1 - abs(position)

                // At exactly 0.5 neither branch runs, so the page keeps its previous visibility.
                if (abs(position) < 0.5) {
                    visibility = View.VISIBLE
                } else if (abs(position) > 0.5) {
                    visibility = View.GONE
                }

                // Moves this child by width * position, cancelling the page-level shift for it, so
                // this view slides as in an ordinary swipe while the rest of the page stays put.
                page.findViewById<View>(com.google.android.material.R.id.container).translationX =
                    page.width * (position)
                page.findViewById<View>(R.id.tab_layout).alpha = 1 - abs(position)
            }
        }

    }

    /**
     * Implemented here and handed to both child pages, which pass the index of the page to show.
     */
    interface OnPagerChangeListener {
        fun onPagerChange(position: Int)
    }

    interface OnPageRefreshListener {
        fun onDataRefresh()
    }

}
