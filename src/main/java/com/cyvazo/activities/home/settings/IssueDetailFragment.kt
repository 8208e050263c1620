/*
 * Shows one support issue passed in through fragment arguments, lists its public comments page by
 * page, and lets the user post a new comment. onActivityCreated fills the header from the
 * arguments, wires the refresh and send controls, attaches the comment adapter, fetches page 1 and
 * then installs the scroll listener. Both pull-to-refresh and the scroll listener call
 * getIssueCommentAPI, which appends public comments to the shared commentsList and advances
 * currentPage. isRefresh tells it to clear the list first, and isLoadingPage stops repeat scroll
 * requests. After the server accepts a posted comment, the fragment adds it to the list itself
 * instead of fetching the list again.
 */
package com.cyvazo.activities.home.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.models.Comment
import com.cyvazo.models.ReqAddComment
import com.cyvazo.models.ResIssueComments
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.changeDatePattern
import com.cyvazo.utils.convert
import com.cyvazo.utils.convertDateFromStandardTimeZone
import com.cyvazo.utils.getStatusColor
import com.cyvazo.utils.loadImage
import com.cyvazo.utils.toCamelCase

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Implements OnRefreshListener itself so listeners() can pass this to the swipe layout.
 */
class IssueDetailFragment : HomeBaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Resets to page 1 and sets isRefresh so the response handler clears the old rows before
     * adding. After a successful refresh currentPage is 2, the page the scroll listener asks for
     * next.
     */
    override fun onRefresh() {
        isRefresh = true
        currentPage = 1
        getIssueCommentAPI()
    }

    /**
     * Set only by onRefresh and cleared by the next successful response that arrives while
     * visible. An error leaves it set, so the following successful load still clears the list.
     */
    private var isRefresh = false
    /**
     * Taken from the response's count field. Scroll paging runs only while it exceeds
     * commentsList.size, and since it stays 0 until the first response arrives, no scroll paging
     * happens before then.
     */
    private var totalIssueCount = 0
    /**
     * Backs the comments adapter and is changed in place, never reassigned, so calling
     * notifyDataSetChanged after each change is what refreshes the rows.
     */
    private var commentsList = ArrayList<Comment>()
    /**
     * The next page to request. The first load fetches page 1 and each successful response
     * received while visible adds one, so after the first load it holds 2.
     */
    private var currentPage: Int = 1
    /** True while a scroll's page request is out, so further scroll events ask for it only once. */
    private var isLoadingPage = false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_more_issues_detail, container, false)
    }

    /**
     * setList runs before getIssueCommentAPI so an adapter is in place when the response calls
     * notifyDataSetChanged on it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initTask()
        listeners()
        setList()
        getIssueCommentAPI()
        setNestedScroll()
    }

    private fun setNestedScroll() {
        // Load the next page of comments once the bottom is reached while scrolling down
        requireView().findViewById<NestedScrollView>(R.id.nested_scroll_issue_details)
            .setOnScrollChangeListener { v: NestedScrollView, scrollX, scrollY, oldScrollX, oldScrollY ->
                if (v.getChildAt(v.childCount - 1) != null) {
                    // Page only when the scroll has reached the bottom (content height minus
                    // viewport height), the user is moving down, and the server's count exceeds
                    // the loaded comments, and no page is still pending.
                    if (scrollY >= (v.getChildAt(v.childCount - 1).measuredHeight - v
                            .measuredHeight) && scrollY > oldScrollY  && totalIssueCount>commentsList.size && !isLoadingPage
                    ) {
                        // For example, with a last child 2000 px tall in an 800 px viewport,
                        // scrolling down to scrollY 1200 with 20 of 35 counted comments loaded
                        // sends one request. Both response callbacks clear the flag again.
                        isLoadingPage = true
                        getIssueCommentAPI(currentPage)
                    }
                }
            }
    }


    /**
     * Connects pull-to-refresh to this fragment's onRefresh and styles its spinner. A comment is
     * sent only when the message passes isValidation.
     */
    private fun listeners() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_issue_details)
            .setOnRefreshListener(this)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_issue_details)
            .setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.white))
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_issue_details)
            .setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.button_enable
                )
            )
        requireView().findViewById<TextView>(R.id.tv_send).setOnClickListener {
            if (isValidation()) {
                addCommentAPICall()
            }

        }
    }

    /**
     * Posts the trimmed message as a comment on the issue whose id came in the "id" argument, with
     * the stored FRESHDESKID as author. The progress overlay stays visible until one of the
     * callbacks hides it.
     */
    private fun addCommentAPICall() {
        hideKeyboard()
        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
        val comment = ReqAddComment().apply {
            ticket.comment?.apply {
                authorId = myPrefs.get(MyPrefs.Key.FRESHDESKID)
                body = requireView().findViewById<EditText>(R.id.edt_message)?.text?.toString()?.trim()
            }
        }
        api.addComment(
            arguments?.getString("id"),
            comment,
            object : OnApiResponseListener<JsonElement> {

                override fun onResponseComplete(
                    clsGson: JsonElement?,
                    requestCode: Int
                ) {

                    // Views are touched only while the fragment is visible. The spinner and
                    // overlay lines below use view?., so they do not throw once the view is gone.
                    if (isVisible) {
                        // The body is read before the message field is cleared below. createdAt is
                        // the current UTC time in the same pattern the row binder parses, so this
                        // row shows a time like server comments do, and public is true to match
                        // the filter used for fetched pages.
                        commentsList.add(Comment().apply {
                            body = requireView().findViewById<EditText>(R.id.edt_message)?.text?.toString()
                            authorId = myPrefs.get(MyPrefs.Key.FRESHDESKID)
                            `public` = true
                            createdAt = SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss"
                            ).apply {
                                timeZone = TimeZone.getTimeZone("UTC")
                            }.format(
                                Date()
                            )
                        })
                        successToast(getString(R.string.comment_added_successfully))
                        requireView().findViewById<EditText>(R.id.edt_message).setText("")
                        setUpEmptyRv()
                        requireView().findViewById<RecyclerView>(R.id.rv_issue_comments)?.adapter?.notifyDataSetChanged()
                        // New comments go at the end of the list, so the view scrolls down to
                        // reveal the new one.
                        scrollToBottom()
                    }
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipe_issue_details)?.isRefreshing = false
                    view?.findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE

                }

                override fun onResponseError(
                    errorMessage: String,
                    requestCode: Int,
                    responseCode: Int
                ) {
                    errorToast(errorMessage)
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipe_issue_details)?.isRefreshing = false
                    view?.findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE

                }
            },
            javaClass
        )
    }

    /**
     * A message that is blank or only whitespace is rejected with a toast; any other message
     * passes.
     */
    private fun isValidation(): Boolean {
        return when {
            requireView().findViewById<EditText>(R.id.edt_message).text.toString().trim()
                .isEmpty() -> {
                errorToast(getString(R.string.validation_add_comment_error))
                return false
            }
            else -> true
        }
    }

    /**
     * Fetches one page of comments for the issue in the "id" argument. page defaults to 1 for the
     * first load and for refresh.
     */
    private fun getIssueCommentAPI(page: Int = 1) {
        api.getIssue(
            arguments?.getString("id"),
            page,
            object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(
                    clsGson: JsonElement?,
                    requestCode: Int
                ) {
                    // Cleared before the visibility check so scroll paging can resume even when
                    // the rest of this response is skipped.
                    isLoadingPage = false
                    if (isVisible) {
                        // Advanced before the data is parsed, so a successful response with no
                        // comments still moves paging on to the next page.
                        currentPage += 1
                        val data = clsGson.convert(ResIssueComments::class.java)
                        // Clearing only after the new page has arrived keeps the old rows on
                        // screen while a refresh is loading.
                        if (isRefresh) {
                            isRefresh = false
                            commentsList.clear()
                        }
                        data.comments?.apply {
                            // Only comments whose public flag is true are kept; false or null
                            // entries are dropped.
                            commentsList.addAll(filterTo(arrayListOf()) { it.`public` == true })
                            setUpEmptyRv()
                            requireView().findViewById<RecyclerView>(R.id.rv_issue_comments)?.adapter?.notifyDataSetChanged()
                        }
                        // If count is missing, the previous total stays in place.
                        data.count?.let { totalIssueCount = it }
                    }
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipe_issue_details)?.isRefreshing = false
                    view?.findViewById<RelativeLayout>(R.id.progress)?.visibility =
                        View.GONE
                }

                override fun onResponseError(
                    errorMessage: String,
                    requestCode: Int,
                    responseCode: Int
                ) {
                    // An error leaves currentPage unchanged, so the next scroll to the bottom asks
                    // for the same page again.
                    isLoadingPage = false
                    errorToast(errorMessage)
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipe_issue_details)?.isRefreshing = false
                    view?.findViewById<RelativeLayout>(R.id.progress)?.visibility =
                        View.GONE
                }
            },
            javaClass
        )
    }

    /**
     * Fills the header from the fragment arguments. "date" and "status" are read with !!, so this
     * throws if either argument is missing.
     */
    private fun initTask() {
        requireView().findViewById<TextView>(R.id.description).text =
            arguments?.getString("desc")
        // The second description is shown only when "description" differs from "desc"
        // (case-sensitive) and is not empty. When both arguments are absent the null-safe equals
        // returns true, so it is hidden.
        if (arguments?.getString("description").equals(arguments?.getString("desc"), false)) {
            requireView().findViewById<TextView>(R.id.desc).visibility =
                View.GONE
        } else {
            if (arguments?.getString("description").isNullOrEmpty()) {
                requireView().findViewById<TextView>(R.id.desc).visibility =
                    View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.desc).text =
                    arguments?.getString("description")

            }
        }
        requireView().findViewById<TextView>(R.id.title).text =
            "${arguments?.getString("title")} ${getString(R.string.issue)}"
        // The "date" argument is passed to convertDateFromStandardTimeZone with the
        // yyyy-MM-dd'T'HH:mm:ss pattern and then reformatted twice, as dd MMM yyyy here and as
        // hh:mm a below.
        requireView().findViewById<TextView>(R.id.date).text =
            convertDateFromStandardTimeZone(
                arguments?.getString("date")!!,
                "yyyy-MM-dd'T'HH:mm:ss"
            ).changeDatePattern(
                "yyyy-MM-dd'T'HH:mm:ss",
                "dd MMM yyyy"
            )

        requireView().findViewById<TextView>(R.id.time).text =
            convertDateFromStandardTimeZone(
                arguments?.getString("date")!!,
                "yyyy-MM-dd'T'HH:mm:ss"
            ).changeDatePattern(
                "yyyy-MM-dd'T'HH:mm:ss",
                "hh:mm a"
            )
        requireView().findViewById<TextView>(R.id.status).text =
            (arguments?.getString("status")!!.toCamelCase())
        // The add-comment row is hidden when the camel-cased status reads closed in any letter
        // case, so closed issues accept no new comments.
        requireView().findViewById<TextView>(R.id.status)?.text?.apply {
            if (toString().equals("closed", true)) {
                requireView().findViewById<RelativeLayout>(R.id.rl_add_comment).visibility = View.GONE
            } else
                requireView().findViewById<RelativeLayout>(R.id.rl_add_comment).visibility =
                    View.VISIBLE
        }

        // The color is looked up from the raw status argument, not from the camel-cased text
        // shown.
        requireView().findViewById<TextView>(R.id.status)
            .setTextColor(getStatusColor(arguments?.getString("status")!!))
    }

    /**
     * Hides both the comments heading and the list when commentsList is empty. It is called after
     * every change to the list.
     */
    private fun setUpEmptyRv() {
        if (commentsList.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_comments)?.visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rv_issue_comments)?.visibility =
                View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tv_comments)?.visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rv_issue_comments)?.visibility = View.VISIBLE
        }
    }

    private fun setList() {
        requireView().findViewById<RecyclerView>(R.id.rv_issue_comments).adapter =
            BaseAdapter(R.layout.row_issue_comments, commentsList, { holder, item ->
                holder.itemView.apply {
                    // Comments whose authorId matches the stored FRESHDESKID are labelled as the
                    // user's own, and all others as support. Locally added comments carry that
                    // same id, so they get the user's label.
                    if (myPrefs.get(MyPrefs.Key.FRESHDESKID) == item.authorId)
                        holder.itemView.findViewById<TextView>(R.id.tv_issue_title).text =
                            context.getString(R.string.you)
                    else
                        holder.itemView.findViewById<TextView>(R.id.tv_issue_title).text =
                            context.getString(R.string.support)
                    // The time label is set only when createdAt and both conversions are non-null.
                    // Otherwise the row keeps whatever text its view already held.
                    item.createdAt?.apply {
                        convertDateFromStandardTimeZone(
                            this,
                            "yyyy-MM-dd'T'HH:mm:ss"
                        )?.apply {
                            changeDatePattern(
                                "yyyy-MM-dd'T'HH:mm:ss",
                                "dd MMM hh:mm a"
                            )
                                ?.apply {
                                    holder.itemView.findViewById<TextView>(R.id.tv_issue_time).text =
                                        this
                                }
                        }
                    }
                    holder.itemView.findViewById<TextView>(R.id.tv_issue_description).text =
                        item.body
                    // The nested attachment list is shown only for comments that have at least one
                    // attachment.
                    if (item.attachments.isNullOrEmpty()) {
                        holder.itemView.findViewById<RecyclerView>(R.id.rv_issue_image).visibility =
                            View.GONE
                    } else {
                        holder.itemView.findViewById<RecyclerView>(R.id.rv_issue_image).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<RecyclerView>(R.id.rv_issue_image).apply {
                            layoutManager =
                                LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
                            // Thumbnails reuse the upload-image row with its remove and add
                            // controls hidden. Tapping one opens the image viewer with every
                            // attachment URL of that comment, starting at the tapped position.
                            adapter = BaseAdapter(R.layout.row_edit_upload_img, item.attachments, { imageHolder, attachment ->
                                imageHolder.itemView.apply {
                                    loadImage(
                                        attachment.contentUrl,
                                        imageHolder.itemView.findViewById(R.id.iv_store_image),
                                        context,
                                        "",
                                        false,
                                        true
                                    )
                                    imageHolder.itemView.findViewById<ImageView>(R.id.iv_remove_image).visibility = View.GONE
                                    imageHolder.itemView.findViewById<LinearLayout>(R.id.iv_add_image).visibility = View.GONE
                                }
                            }, R.id.iv_store_image,{ view, position ->
                                val list=ArrayList(item.attachments!!.map { it.contentUrl })

                                (activity as HomeActivity).openViewImageAct(
                                    list,
                                    position
                                )
                            })
                        }

                    }
                }
            })

    }

    /**
     * Posting the scroll delays it until after the pending layout, so the row just added through
     * notifyDataSetChanged is measured before the view scrolls to the end.
     */
    fun scrollToBottom() {
        requireView().findViewById<NestedScrollView>(R.id.nested_scroll_issue_details)?.post {
            requireView().findViewById<NestedScrollView>(R.id.nested_scroll_issue_details)
                ?.fullScroll(View.FOCUS_DOWN)
        }

    }
}
