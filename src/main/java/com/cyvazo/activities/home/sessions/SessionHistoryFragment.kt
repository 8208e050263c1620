/*
 * Shows a paged, pull-to-refresh list of past sessions and opens a detail screen for the tapped
 * one. onActivityCreated wires the views, builds the adapter over allHistory, resets the paging
 * helper and requests page 0, and the load-more helper then requests later pages through getList.
 * getList calls the sessionHistory API, turns each element of the response's content array into a
 * History row appended to allHistory, and switches the list, empty-state, progress and refresh
 * views. A swipe refresh empties allHistory and starts again from page 0, while a tap on a row
 * passes its fields to SessionHistoryDetailFragment in a Bundle.
 */
package com.cyvazo.activities.home.sessions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.base.BaseFragment
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.getDateString
import com.cyvazo.utils.isNetworkAvailable
import com.cyvazo.utils.jsonLong
import com.cyvazo.utils.jsonString
import com.cyvazo.utils.logd
import com.cyvazo.utils.to2Digit
import com.cyvazo.view.OnLoadMoreListener
import com.cyvazo.view.RecyclerViewHelper

@Suppress("SpellCheckingInspection", "UNUSED_PARAMETER", "DEPRECATION")
class SessionHistoryFragment : HomeBaseFragment() {
    /**
     * Rows backing the adapter. The adapter is built with this list, and the code only clears it
     * and adds to it, never reassigns it.
     */
    var allHistory: ArrayList<History> = ArrayList()
    /**
     * Set through setListener. While it is null, tapping the ongoing tab does nothing.
     */
    private var listener: SessionsFragment.OnPagerChangeListener? = null
    private var viewHelper: RecyclerViewHelper = RecyclerViewHelper()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.vp_session_history, container, false)
    }

    /**
     * Runs once the view exists, so the requireView() lookups below succeed.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<TextView>(R.id.ongoing_tab).setOnClickListener {
            listener?.onPagerChange(0)
        }
        // The nullable lookup lets a layout without the refresh view skip these calls instead of
        // failing.
        requireView().findViewById<SwipeRefreshLayout?>(R.id.history_list_sl_layout)
            ?.setOnRefreshListener(onRefreshListener)
        requireView().findViewById<SwipeRefreshLayout?>(R.id.history_list_sl_layout)
            ?.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.white))
        requireView().findViewById<SwipeRefreshLayout?>(R.id.history_list_sl_layout)
            ?.setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.button_enable
                )
            )
        requireView().findViewById<RecyclerView>(R.id.history_list).setHasFixedSize(true)
        setList()
        // The fragment's fields can outlive its view, so leftover rows and paging state are
        // dropped before the first request.
        allHistory.clear()
        viewHelper.reset()
        getList(0)
    }

    private fun setList() {
        requireView().findViewById<RecyclerView>(R.id.history_list).adapter =
            BaseAdapter(
                R.layout.row_session_history,
                allHistory,
                { holder, item ->
                    val v = holder.itemView
                    // getList always sets amount to "0" and disc to the returned-power-bank
                    // string, so every row shows those two texts.
                    holder.itemView.findViewById<TextView>(R.id.amount).text = item.amount
                    holder.itemView.findViewById<TextView>(R.id.description).text = item.disc
                    holder.itemView.findViewById<TextView>(R.id.date).text = item.date
                    // Split the duration in seconds into hours, minutes and seconds
                    val duration = item.time
                    // Splits the duration into clock parts, e.g. duration = 3725 gives hours 1,
                    // minutes (3725 - 3600) / 60 = 2 and seconds 3725 - 3720 = 5, shown as
                    // 01:02:05. Hours are not capped at 24.
                    val hours = (duration / 3600).toInt()
                    // Seconds in an hour.
                    val divisor = 3600
                    val minutes = ((duration - (hours * divisor)) / 60).toInt()
                    val seconds = (duration - ((hours * divisor) + (minutes * 60))).toInt()
                    v.findViewById<TextView>(R.id.timer_countdown_hh).text = hours.to2Digit()
                    v.findViewById<TextView>(R.id.timer_countdown_mm).text =
                        ":" + minutes.to2Digit() + ":"
                    v.findViewById<TextView>(R.id.timer_countdown_ss).text = seconds.to2Digit()
                },
                listOf(R.id.session_layout),
                { _, position ->
                    "btn clicked".logd()
                    // The detail screen receives only the six values put in this Bundle, under
                    // these keys.
                    val sessionHistoryDetailFragment = SessionHistoryDetailFragment()
                    val b = Bundle()
                    // position is the adapter position and indexes allHistory, the list the
                    // adapter displays.
                    b.putString("id", allHistory[position].id)
                    b.putLong("time", allHistory[position].time)
                    b.putString("date", allHistory[position].date)
                    b.putString("powerbankId", allHistory[position].powerbankId)
                    b.putString("rentStoreId", allHistory[position].rentStoreId)
                    b.putString("returnStoreId", allHistory[position].returnStoreId)
                    sessionHistoryDetailFragment.arguments = b
                    homeActivity.setFragment(
                        sessionHistoryDetailFragment,
                        getString(R.string.session_details),
                        true,
                        true
                    )
                })
        // The helper passes a page number to onLoadMore, and that page is fetched and appended to
        // allHistory.
        viewHelper.setOnLoadMoreListener(
            requireView().findViewById(R.id.history_list),
            object :
                OnLoadMoreListener {
                override fun onLoadMore(page: Int, totalItemCount: Int) {
                    getList(page)
                }
            })
    }

    /**
     * With a connection, it empties the rows and notifies the adapter at once, so the old list is
     * not shown while page 0 reloads. Offline, it only stops the spinner and keeps the current
     * rows.
     */
    var onRefreshListener: SwipeRefreshLayout.OnRefreshListener =
        SwipeRefreshLayout.OnRefreshListener {
            if (isNetworkAvailable(context)) {
                allHistory.clear()
                requireView().findViewById<RecyclerView>(R.id.history_list).adapter?.notifyDataSetChanged()
                viewHelper.reset()
                getList(0)
            } else {
                requireView().findViewById<SwipeRefreshLayout?>(R.id.history_list_sl_layout)
                    ?.isRefreshing = false
            }
        }

    /**
     * Fetches one page and appends its sessions. Offline, it only hides the progress view and does
     * not stop a running refresh spinner.
     */
    fun getList(page: Int) {
        if (isNetworkAvailable(context)) {
            getApiClass(this).sessionHistory(page, object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    BaseFragment.Log.d("response $clsGson")
                    // Stopping the spinner is posted, and the posted code looks the view up again
                    // through view?. because the view may be gone by the time the post runs.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.history_list_sl_layout)
                        ?.post {
                            view?.findViewById<SwipeRefreshLayout>(R.id.history_list_sl_layout)
                                ?.isRefreshing = false
                        }
                    if (clsGson.asJsonObject != null) {
                        // A first page replaces the rows: a refresh can be answered while the
                        // first load is still out, and both would add the same rows.
                        if (page == 0) allHistory.clear()
                        // An empty content array on a later page changes nothing, which is how the
                        // end of the list is left. Only on page 0 does it show the empty state.
                        if (clsGson.asJsonObject.getAsJsonArray("content").size() > 0) {
                            // Each row's date text has two lines built from startTime: the day,
                            // then the clock time. For example, endTime − startTime = 90500 ms
                            // gives a duration of 90 seconds, because integer division drops the
                            // remainder.
                            clsGson.asJsonObject.getAsJsonArray("content").forEach { ele ->
                                allHistory.add(History(
                                    ele.jsonString("id"),
                                    "0",
                                    getString(R.string.power_bank_returned),
                                    (getDateString(
                                        ele.jsonLong("startTime"),
                                        "dd MMM yyyy"
                                    ) + "\n" + getDateString(
                                        ele.jsonLong("startTime"),
                                        "hh:mm a"
                                    )),
                                    // Session duration in seconds
                                    ((ele.jsonLong("endTime") - ele.jsonLong("startTime")) / 1000),
                                    ele.jsonString("powerbankId"),
                                    ele.jsonString("rentStoreId"),
                                    ele.jsonString("returnStoreId")
                                ))
                            }
                            // The empty state may have been shown by an earlier empty page 0 or a
                            // 404, so it is hidden again once rows arrive.
                            requireView().findViewById<RecyclerView>(R.id.history_list).visibility =
                                View.VISIBLE
                            requireView().findViewById<ConstraintLayout?>(R.id.history_container_empty)?.visibility =
                                View.GONE
                            requireView().findViewById<RecyclerView>(R.id.history_list).adapter?.notifyDataSetChanged()
                        } else if (page == 0) {
                            requireView().findViewById<ConstraintLayout?>(R.id.history_container_empty)?.visibility =
                                View.VISIBLE
                        }
                    }
                    // The progress view is hidden whether or not rows were added.
                    requireView().findViewById<RelativeLayout?>(R.id.progress)?.visibility =
                        View.GONE
                }

                // Stops the progress and refresh indicators, then treats a 404 as "no sessions"
                // instead of as a failure.
                override fun onResponseError(
                    errorMessage: String,
                    requestCode: Int,
                    responseCode: Int
                ) {
                    BaseFragment.Log.e("response $errorMessage")
                    requireView().findViewById<RelativeLayout?>(R.id.progress)?.visibility =
                        View.GONE
                    requireView().findViewById<SwipeRefreshLayout>(R.id.history_list_sl_layout)
                        ?.post {
                            view?.findViewById<SwipeRefreshLayout>(R.id.history_list_sl_layout)
                                ?.isRefreshing = false
                        }
                    // Any other response code shows the message. A 404 on page 0 shows the empty
                    // state, and a 404 on a later page is silent.
                    if (responseCode != 404) {
                        errorToast(errorMessage)
                    } else if (responseCode == 404 && page == 0) {
                        requireView().findViewById<ConstraintLayout?>(R.id.history_container_empty)?.visibility =
                            View.VISIBLE
                    }
                }
            }, javaClass)
        } else {
            requireView().findViewById<RelativeLayout?>(R.id.progress)?.visibility = View.GONE
        }
    }

    /**
     * Call before the user can tap the ongoing tab, or that tap has no effect.
     */
    fun setListener(onPagerChangeListener: SessionsFragment.OnPagerChangeListener) {
        this@SessionHistoryFragment.listener = onPagerChangeListener
    }

    /**
     * One history row. time holds the session length in seconds, and getList never sets rate, so
     * it stays 0f.
     */
    class History(
        val id: String,
        val amount: String,
        val disc: String,
        val date: String,
        val time: Long = 0,
        val powerbankId: String,
        val rentStoreId: String,
        val returnStoreId: String,
        val rate: Float = 0f
    )

}
