/*
 * Shows a swipe-to-refresh list of notifications built from three fixed string and drawable
 * resources, not from fetched data. The fragment owns one list, allNotification, which the adapter
 * made in setList reads directly, so getList only fills that same list and tells the adapter to
 * redraw. setList must run before the first getList, or that redraw has no adapter to reach. A
 * refresh clears the list before refilling it, so the screen ends with the same three rows each
 * time.
 */
package com.cyvazo.activities.home.notification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cyvazo.R
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.base.BaseFragment

class NotificationFragment : BaseFragment() {
    /**
     * The adapter holds this list by reference, so it must be changed in place and never replaced,
     * or the shown rows would stop following it.
     */
    private val allNotification = ArrayList<Notification>()

    /**
     * The list is cleared before getList so repeated pulls do not stack extra sets of three rows;
     * the post that turns the spinner on is queued before the one in getList that turns it off, so
     * the spinner ends hidden.
     */
    private val onRefreshListener = SwipeRefreshLayout.OnRefreshListener {
        requireView().findViewById<SwipeRefreshLayout>(R.id.notification_list_sl_layout)?.post {
            requireView().findViewById<SwipeRefreshLayout>(R.id.notification_list_sl_layout)?.isRefreshing = true
        }
        allNotification.clear()
        getList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frg_notification, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(R.id.notification_list_sl_layout).setOnRefreshListener(onRefreshListener)
        requireView().findViewById<SwipeRefreshLayout>(R.id.notification_list_sl_layout).setColorSchemeColors(
            ContextCompat.getColor(requireContext(), R.color.white)
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.notification_list_sl_layout).setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(requireContext(), R.color.button_enable)
        )
        // Tells the RecyclerView that its own size does not change with adapter contents, so
        // redrawing the rows does not re-measure the list.
        requireView().findViewById<RecyclerView>(R.id.notification_list).setHasFixedSize(true)
        setList()
        getList()
    }

    /**
     * Hides the empty-state text and image, shows the list and appends three entries; nothing here
     * shows the empty state again, and a call without a prior clear adds three more rows.
     */
    private fun getList() {
        requireView().findViewById<TextView>(R.id.no_text).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.no_notification_image).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.notification_list).visibility = View.VISIBLE

        allNotification.add(Notification(getString(R.string.new_offer_available), R.drawable.ic_notification_offer, getString(R.string._1_hr)))
        allNotification.add(Notification(getString(R.string.autobots_badge_unlocked), R.drawable.ic_notification_badge, getString(R.string._1_day)))
        allNotification.add(Notification(getString(R.string.your_issues_is_submitted_to_admin), R.drawable.ic_notification_issue, getString(R.string._2_days)))

        requireView().findViewById<RecyclerView>(R.id.notification_list)?.adapter?.notifyDataSetChanged()
        requireView().findViewById<SwipeRefreshLayout>(R.id.notification_list_sl_layout)?.post {
            requireView().findViewById<SwipeRefreshLayout>(R.id.notification_list_sl_layout)?.isRefreshing = false
        }
    }

    private fun setList() {
        // Binds each row: the title and age text go into two text views, and the drawable resource
        // id is loaded into a circular-cropped image view.
        requireView().findViewById<RecyclerView>(R.id.notification_list).adapter = BaseAdapter(R.layout.row_notification, allNotification, { holder, item ->
            Glide.with(activity!!).load(item.image).apply(RequestOptions.circleCropTransform())
                .into(holder.itemView.findViewById(R.id.profile_image))
            holder.itemView.findViewById<TextView>(R.id.user_name).text = item.title
            holder.itemView.findViewById<TextView>(R.id.date).text = item.date
            Glide.with(activity!!).load(item.image).apply(RequestOptions.circleCropTransform())
                .into(holder.itemView.findViewById(R.id.profile_image))
        })
    }

    /**
     * One row's title, drawable resource id and relative-age text.
     */
    class Notification(val title: String, val image: Int, val date: String)
}
