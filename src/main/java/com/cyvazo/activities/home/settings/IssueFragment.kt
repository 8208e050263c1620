/*
 * Shows the signed-in user's support tickets as a paged, pull-to-refresh list and opens a detail
 * screen when a row is tapped. On start it needs a FRESHDESKID in MyPrefs. If none is stored, it
 * searches for the user by id, mobile and email, creates the user when the search comes back
 * empty, and stores the returned id. Only then does it load page one. Each page of tickets is
 * parsed into Issue rows that are appended to allIssue, the list bound by the adapter built in
 * setList. The server's total count decides whether more pages are fetched, and a refresh or a
 * delete clears the rows and starts again from the first page.
 */
package com.cyvazo.activities.home.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.cyvazo.R
import com.cyvazo.activities.dialogfragment.AlertBNDrawerFragment
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.changeDatePattern
import com.cyvazo.utils.convertDateFromStandardTimeZone
import com.cyvazo.utils.getStatusColor
import com.cyvazo.utils.jsonArray
import com.cyvazo.utils.jsonLong
import com.cyvazo.utils.jsonString
import com.cyvazo.utils.toCamelCase
import com.cyvazo.view.OnLoadMoreListener
import com.cyvazo.view.RecyclerViewHelper

class IssueFragment : HomeBaseFragment() {

    /**
     * Rows in the order they arrived, page after page. This is the list handed to the adapter, and
     * every change to it here (clear, add) is followed by notifyDataSetChanged.
     */
    var allIssue = ArrayList<Issue>()

    private val viewHelper = RecyclerViewHelper()

    /**
     * Total number of tickets reported by the last page response. It stays 0 until the first
     * answer, so load-more asks for nothing before then.
     */
    private var totalIssueCount = 0

    var onRefreshListener = SwipeRefreshLayout.OnRefreshListener {
        // Clearing the rows before fetching page 1 keeps the fresh results from being appended
        // after the old ones. The shown list is told at once, so it never binds a row that is gone.
        allIssue.clear()
        view?.findViewById<RecyclerView>(R.id.issues_list)?.adapter?.notifyDataSetChanged()
        viewHelper.reset()
        getList(0)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_more_issues, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(R.id.issues_list_sl_layout)
            .setOnRefreshListener(onRefreshListener)
        requireView().findViewById<SwipeRefreshLayout>(R.id.issues_list_sl_layout)
            .setColorSchemeColors(ContextCompat.getColor(context!!, R.color.white))
        requireView().findViewById<SwipeRefreshLayout>(R.id.issues_list_sl_layout)
            .setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.button_enable
                )
            )
        requireView().findViewById<RecyclerView>(R.id.issues_list).setHasFixedSize(true)
        // The adapter and load-more listener are attached before any request is sent, so the first
        // response always has an adapter to notify.
        setList()
        // No Freshdesk id stored yet: look up (or create) the Freshdesk user first
        if (myPrefs?.get(MyPrefs.Key.FRESHDESKID)?.isEmpty()!!) {
            // The profile supplies id, mobile and email, plus a name built from first and last
            // name joined by one space.
            val jsonProfile = myPrefs?.get(MyPrefs.Key.PROFILE, JsonObject::class.java)
            getFreshDeskUser(
                jsonProfile?.jsonString("id")!!,
                jsonProfile.jsonString("firstName") + " " + jsonProfile.jsonString("lastName"),
                jsonProfile.jsonString("mobile"),
                jsonProfile.jsonString("email")
            )
        } else {
            getList(0)
        }
    }

    /**
     * Searches for the user. A non-empty "results" array means the account exists, and the id of
     * its first entry is stored. An empty array hands over to setFreshDeskUser. In both paths the
     * list is requested only after an id is in MyPrefs.
     */
    private fun getFreshDeskUser(id:String, name:String, mobile:String, email:String) {

        getApiClass(this)?.getUser(id, mobile, email, object : OnApiResponseListener<JsonElement> {
            override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                Log.d("response $clsGson")
                var jsonArray = clsGson.asJsonObject.get("results").asJsonArray
                if (jsonArray != null) {
                    if (jsonArray.size() > 0) {
                        myPrefs?.set(
                            MyPrefs.Key.FRESHDESKID,
                            jsonArray[0].jsonString("id")
                        )
                        getList(0)
                    } else {
                        setFreshDeskUser(id, name, mobile, email)
                    }
                }
            }

            // On a failed lookup the progress overlay is hidden and no list request is made.
            override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                view?.findViewById<RelativeLayout>(R.id.progress)?.visibility =
                    View.GONE
                Log.e("response $errorMessage")
            }

        }, IssueFragment::class.java)
    }

    /**
     * Called by getFreshDeskUser when its search came back empty. It sends the same details,
     * including the joined name, to the create call.
     */
    fun setFreshDeskUser(id:String, name:String, mobile:String, email:String) {

        getApiClass(this)?.createUser(id, name, mobile, email, object : OnApiResponseListener<JsonElement> {
            override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                Log.d("response $clsGson")
                // The list loads only after an id has been stored from the create response,
                // which nests the created user under "user" (as HomeActivity reads it).
                if (clsGson.asJsonObject != null) {
                    myPrefs?.set(
                        MyPrefs.Key.FRESHDESKID,
                        clsGson.asJsonObject.get("user").jsonString("id")
                    )
                    getList(0)
                }
            }

            override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                view?.findViewById<RelativeLayout>(R.id.progress)?.visibility =
                    View.GONE
                Log.e("response $errorMessage")
            }

        }, this.javaClass)
    }


    /**
     * Binds allIssue to row_issue rows and wires up paging. It reads requireView, so it must run
     * after the view exists, as it does from onActivityCreated.
     */
    private fun setList() {
        requireView().findViewById<RecyclerView>(R.id.issues_list).adapter = BaseAdapter(
            R.layout.row_issue,
            allIssue,
            { holder, item ->
                holder.itemView.findViewById<TextView>(R.id.title).text =
                    item.title + " " + getString(R.string.issue)
                // The description line shows desc, which holds the subcategory taken from the
                // subject or from a custom field.
                holder.itemView.findViewById<TextView>(R.id.description).text =
                    item.desc
                // created_at is first converted from the standard time zone, keeping the same
                // pattern, and then reformatted as two-digit day, three-letter month and
                // four-digit year.
                holder.itemView.findViewById<TextView>(R.id.date).text =
                    changeDatePattern(
                        convertDateFromStandardTimeZone(
                            item.date,
                            "yyyy-MM-dd'T'HH:mm:ss"
                        ),
                        "yyyy-MM-dd'T'HH:mm:ss", "dd MMM yyyy"
                    )
                // Status text and its color both come from the same string, so the "solved" to
                // "resolved" mapping in getList affects both.
                holder.itemView.findViewById<TextView>(R.id.status).text =
                    item.status.toCamelCase()
                holder.itemView.findViewById<TextView>(R.id.status).setTextColor(
                    item.status.getStatusColor()
                )

            },
            R.id.issue_layout,
            { view, pos ->
                val fragment = IssueDetailFragment()
                // The detail screen receives every Issue field under its own key. pos indexes
                // allIssue, the same list the adapter binds.
                val bundle = Bundle()
                bundle.putString("id", allIssue[pos].id)
                bundle.putString("title", allIssue[pos].title)
                bundle.putString("desc", allIssue[pos].desc)
                bundle.putString("description", allIssue[pos].description)
                bundle.putString("date", allIssue[pos].date)
                bundle.putString("status", allIssue[pos].status)
                fragment.arguments = bundle
                homeActivity.setFragment(
                    fragment,
                    getString(R.string.issue_details),
                    true,
                    true
                )
            },
            R.id.issue_layout,
            { view, pos ->
                true
            }
        )

        // Load-more fires as the user scrolls. page comes from the helper, and the guard below
        // stops requests once every ticket is held.
        viewHelper.setOnLoadMoreListener(
            requireView().findViewById<RecyclerView>(R.id.issues_list),
            object : OnLoadMoreListener {
                override fun onLoadMore(page: Int, totalItemCount: Int) {
                    // Example: a count of 45 with 30 rows loaded asks for another page. With 45 of
                    // 45 loaded nothing is sent, and nothing is sent while totalIssueCount is
                    // still 0.
                    if (totalIssueCount > allIssue.size) {
                        // getList adds one, so helper page p asks the server for page p + 1.
                        getList(page)
                    }
                }
            })
    }

    /**
     * Requests one page of tickets for the stored id. pageCount is zero-based here but sent
     * one-based, so 0 asks for page 1. If page 0 has no tickets, the empty state is shown. An
     * empty later page leaves the existing rows as they are.
     */
    fun getList(pageCount:Int) {
        getApiClass(this).getIssueList(
            myPrefs.get(MyPrefs.Key.FRESHDESKID),
            pageCount + 1,
            object : OnApiResponseListener<JsonElement?> {
                override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                    // An answer that comes after the screen was left has no view to fill.
                    if (view == null) return
                    // Stopping the refresh spinner is posted to the layout's queue and happens on
                    // every answer, whether or not tickets came back.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.issues_list_sl_layout)
                        ?.post {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.issues_list_sl_layout)
                                ?.isRefreshing = false
                        }
                    // Any ticket at all switches the screen from the empty-state image and text to
                    // the list.
                    if (clsGson?.jsonArray("tickets")?.size()!! > 0) {
                        requireView().findViewById<ImageView>(R.id.no_issue_image).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(R.id.no_text).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.issues_list).visibility =
                            View.VISIBLE

                        clsGson.jsonArray("tickets").forEach { ticket ->
                            // Subject has the form "category:subCategory"
                            val subjectParts = ticket.jsonString("subject").split(":")
                            // Example: subject "Billing:Refund" gives category Billing and
                            // subcategory Refund. "Billing" alone gives an empty subcategory. With
                            // more colons, only the first two parts are used.
                            var category = subjectParts[0]

                            var subCategory =
                                if (ticket.jsonString("subject").split(":").size > 1) {
                                    ticket.jsonString("subject").split(":")[1]

                                } else {
                                    ""
                                }
                            // Custom fields override the values taken from the subject
                            ticket.jsonArray("custom_fields").forEach {
                                // Only these two field ids are read, and other custom fields are
                                // ignored. A matching field replaces the part taken from the
                                // subject.
                                if (it.jsonLong("id") == 360015216131) {
                                    category = it.jsonString("value")
                                } else if (it.jsonLong("id") == 360015159272) {
                                    subCategory = it.jsonString("value")
                                }
                            }
                            // Any status containing "solved" is stored as "resolved". Every other
                            // status passes through unchanged.
                            val status = if (ticket.jsonString("status").contains("solved")) {
                                "resolved"
                            } else {
                                ticket.jsonString("status")
                            }
                            // Category becomes title and subcategory becomes desc, while the
                            // ticket body goes into description.
                            allIssue.add(
                                Issue(
                                    ticket.jsonString("id"),
                                    category,
                                    subCategory,
                                    ticket.jsonString("description"),
                                    ticket.jsonString("created_at"),
                                    status
                                )
                            )
                        }
                        // A single notify is sent after the whole page has been added, rather than
                        // one per row.
                        requireView().findViewById<RecyclerView>(R.id.issues_list).adapter?.notifyDataSetChanged()
                    } else if (pageCount == 0) {
                        requireView().findViewById<ImageView>(R.id.no_issue_image).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.no_text).visibility =
                            View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.issues_list).visibility =
                            View.GONE

                    }

                    // The server total is read on every answer, including empty ones, and it feeds
                    // the load-more guard in setList.
                    totalIssueCount = clsGson.jsonString("count").toInt()
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility =
                        View.GONE

                }

                // On failure only the overlay and spinner are cleared. Rows already held stay, and
                // totalIssueCount keeps its last value.
                override fun onResponseError(
                    errorMessage: String?,
                    requestCode: Int,
                    responseCode: Int
                ) {
                    view?.findViewById<RelativeLayout>(R.id.progress)?.visibility =
                        View.GONE
                    view?.findViewById<SwipeRefreshLayout>(R.id.issues_list_sl_layout)
                        ?.post {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.issues_list_sl_layout)
                                ?.isRefreshing = false
                        }
                }

            },
            this.javaClass
        )
    }

    /**
     * Asks for confirmation before deleting the issue at position. The API call runs only from the
     * sheet's click.
     */
    private fun deleteConfirm(position: Int) {
        val myBS = AlertBNDrawerFragment.getInstance(
            getString(R.string.are_you_sure_delete_image),
            "Delete"
        )
        myBS.setOnClickListener({
            // Success and failure both trigger a refresh, so the list is reloaded from page one
            // either way.
            api.deleteIssue(allIssue[position].id,object : OnApiResponseListener<JsonElement?> {
                override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                    onRefreshListener.onRefresh()
                }

                override fun onResponseError(
                    errorMessage: String?,
                    requestCode: Int,
                    responseCode: Int
                ) {
                    onRefreshListener.onRefresh()
                }

            },this.javaClass)
        })
        myBS.show(childFragmentManager, myBS.tag)
    }

    /**
     * One list row: title holds the category, desc the subcategory and description the ticket
     * body. date and status default to empty strings.
     */
    class Issue(
        val id: String,
        val title: String,
        val desc: String,
        val description: String,
        val date: String = "",
        val status: String = ""
    )

}
