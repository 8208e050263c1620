/*
 * Shows the signed-in user's wallet transactions as a paged, pull-to-refresh list. Each row shows
 * a date, a type, a signed amount and a nested list of sub-transactions. The allTransaction list
 * is the adapter's backing data and holds the rows of every page loaded so far. getList appends to
 * it, and refresh clears it, while the helper's load-more callback asks for further pages. A click
 * on a row either expands that row's nested list (only one row at a time, tracked in
 * oldSelectedPosition) or opens a detail fragment.
 */
package com.cyvazo.activities.home.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cyvazo.R
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.base.BaseFragment
import com.cyvazo.models.ResponseConsolidationTransaction
import com.cyvazo.models.TransactionSubModel
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.changeDatePattern
import com.cyvazo.utils.highlightSubStrings
import com.cyvazo.utils.TransactionType
import com.cyvazo.utils.isAmountDebited
import com.cyvazo.utils.logd
import com.cyvazo.utils.toFormat
import com.cyvazo.view.OnLoadMoreListener
import com.cyvazo.view.RecyclerViewHelper
import kotlinx.android.synthetic.main.frg_wallet_transaction.*
import kotlinx.android.synthetic.main.row_transaction.view.*
import kotlinx.android.synthetic.main.row_transaction_consolidation.view.*

class TransactionFragment : HomeBaseFragment() {

    // The adapter is given this same ArrayList instance, so rows are added and cleared in place
    // and then the adapter is notified; a new list assigned here would not reach the adapter.
    var allTransaction = ArrayList<ResponseConsolidationTransaction>()

    // Drives load-more paging on the list; it is reset before each page-0 load and told when a
    // page request fails.
    private val viewHelper = RecyclerViewHelper()
    // Index in allTransaction of the one row whose nested list is expanded, or -1 when none is.
    private var oldSelectedPosition = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.frg_wallet_transaction, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpSwipeListener()
        // The adapter is set before the first load so the response's notifyDataSetChanged finds
        // it.
        setList()
        // A view made again for the kept fragment starts over from page 0 with an empty list.
        allTransaction.clear()
        viewHelper.reset()
        getList(0)
    }

    private fun setList() {
        // Bind lambda, clickable view id, then click lambda; the bind sets every view on each call
        // because recycled rows keep the previous row's state.
        transaction_list.adapter = BaseAdapter<ResponseConsolidationTransaction>(
            R.layout.row_transaction,
            allTransaction,
            { holder, item ->
                holder.itemView.run {

                    // Reformats the server timestamp (with milliseconds and zone offset) to day,
                    // short month name and year.
                    holder.itemView.title.text =
                        changeDatePattern(
                            item.createdDate,
                            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                            "dd MMM yyyy"
                        )
                    holder.itemView.description.text = item.type

                    // The type picks the sign prefix and color: POSITIVE gets "+" and
                    // button_enable, NEGATIVE gets "-" and error, NEUTRAL gets the bare rupees
                    // symbol and snack_info_color.
                    when (isAmountDebited(item.type)) {
                        TransactionType.POSITIVE -> {
                            holder.itemView.money1.text =
                                "+ " + getString(R.string.rupees_symbol)
                            holder.itemView.money1.setTextColor(
                                ContextCompat.getColor(
                                    this.context,
                                    R.color.button_enable
                                )
                            )
                            holder.itemView.money2.setTextColor(
                                ContextCompat.getColor(
                                    this.context,
                                    R.color.button_enable
                                )
                            )
                        }
                        TransactionType.NEGATIVE -> {
                            holder.itemView.money1.text =
                                "- " + getString(R.string.rupees_symbol) //Debited Amount
                            holder.itemView.money1.setTextColor(
                                ContextCompat.getColor(
                                    this.context,
                                    R.color.error
                                )
                            )
                            holder.itemView.money2.setTextColor(
                                ContextCompat.getColor(
                                    this.context,
                                    R.color.error
                                )
                            )
                        }
                        TransactionType.NEUTRAL -> {
                            holder.itemView.money1.text = getString(R.string.rupees_symbol)
                            holder.itemView.money1.setTextColor(
                                ContextCompat.getColor(
                                    this.context,
                                    R.color.snack_info_color
                                )
                            )
                            holder.itemView.money2.setTextColor(
                                ContextCompat.getColor(
                                    this.context,
                                    R.color.snack_info_color
                                )
                            )
                        }
                        else -> {
                            holder.itemView.money1.setTextColor(
                                ContextCompat.getColor(
                                    this.context,
                                    R.color.snack_info_color
                                )
                            )
                            holder.itemView.money2.setTextColor(
                                ContextCompat.getColor(
                                    this.context,
                                    R.color.snack_info_color
                                )
                            )
                        }
                    }
                    holder.itemView.money2.text = item.amount.toDouble().toFloat().toFormat()

                    // A fresh nested adapter over this row's sub-transactions is built on every
                    // bind.
                    holder.itemView.rv_consolidated_transaction.adapter =
                        BaseAdapter<TransactionSubModel>(
                            R.layout.row_transaction_consolidation,
                            item.transactionList
                        ) { subHolder, model ->
                            subHolder.itemView.run {
                                // Sub-rows get a prefix only for POSITIVE or NEGATIVE; for a
                                // NEGATIVE sub-row with amount 50 the text reads "- <rupees
                                // symbol> 50", and any other type leaves a leading space before
                                // the amount.
                                val displayPrice = when (isAmountDebited(model.type)) {
                                    TransactionType.POSITIVE -> "+ " + getString(R.string.rupees_symbol)
                                    TransactionType.NEGATIVE -> "- " + getString(R.string.rupees_symbol)
                                    else -> ""
                                }
                                tv_title.text = model.description + ":"
                                tv_amount.text = displayPrice + " " + model.amount
                                // Passes the rupees symbol to highlightSubStrings so that
                                // substring of the amount text is marked.
                                highlightSubStrings(
                                    tv_amount, listOf(
                                        getString(
                                            R.string.rupees_symbol
                                        )
                                    )
                                )
                            }
                        }

                    when {
                        item.moreVisible -> holder.itemView.tv_more.visibility = View.VISIBLE
                        else -> holder.itemView.tv_more.visibility = View.GONE
                    }

                    when {
                        // consolidationVisible is set by the click handler below; the nested list
                        // is shown only while it is true.
                        item.consolidationVisible -> holder.itemView.rv_consolidated_transaction.visibility =
                            View.VISIBLE
                        else -> holder.itemView.rv_consolidated_transaction.visibility = View.GONE
                    }
                }
            },
            R.id.transaction_layout,
            { view, position ->
                logd("btn clicked")
                // Clicking the row that is already expanded opens its detail, so a row collapses
                // only when another row is clicked or the list is refreshed.
                if (oldSelectedPosition != position) {

                    // Example: with row 0 holding three sub-transactions and row 1 holding one, a
                    // click on row 0 expands it and sets the selection to 0. A later click on row
                    // 1 collapses row 0, resets the selection to -1 and opens row 1's detail. The
                    // size check keeps the old index from going out of bounds.
                    if (oldSelectedPosition >= 0 && allTransaction.size > oldSelectedPosition) {
                        allTransaction[oldSelectedPosition].consolidationVisible = false
                        transaction_list.adapter?.notifyItemChanged(oldSelectedPosition)
                        // Cleared here so that, if the clicked row does not expand, no stale index
                        // remains selected.
                        oldSelectedPosition = -1
                    }
                    // A row expands only when it holds more than one sub-transaction. Otherwise
                    // the previous row still collapses, no row stays selected and the detail opens.
                    if (allTransaction[position].transactionList.size > 1) {
                        allTransaction[position].consolidationVisible = true
                        transaction_list.adapter?.notifyItemChanged(position)
                        oldSelectedPosition = position
                    } else openDetail(allTransaction[position])
                } else openDetail(allTransaction[position])
            })

        // The helper reports the next page number as the user scrolls, and each page's rows are
        // appended by getList.
        viewHelper.setOnLoadMoreListener(
            transaction_list,
            object : OnLoadMoreListener {
                override fun onLoadMore(page: Int, totalItemCount: Int) {
                    getList(page)
                }
            })
    }

    /** A row with nothing (more) to expand opens its detail. */
    private fun openDetail(item: ResponseConsolidationTransaction) {
        val detail = TransactionHistoryDetailFragment()
        // The row's fields go to the detail screen as strings under these keys.
        detail.arguments = Bundle().apply {
            putString("date", item.createdDate)
            putString("desc", item.description)
            putString("type", item.type)
            putString("amount", item.amount)
            putString("rentId", item.rentalId)
        }
        // The row's description is passed along with the fragment.
        homeActivity.setFragment(detail, item.description, true, true)
    }

    private val onRefreshListener: SwipeRefreshLayout.OnRefreshListener =
        SwipeRefreshLayout.OnRefreshListener {
            // Asks the api to cancel the calls tied to this apiClass before the list is emptied.
            apiClass?.run { api?.cancelAllCall(this) }
            allTransaction.clear()
            // The adapter is notified right after the clear so it never binds positions that no
            // longer exist.
            transaction_list.adapter?.notifyDataSetChanged()
            // Old indexes mean nothing in the reloaded list.
            oldSelectedPosition = -1
            viewHelper.run { reset() }
            getList(0)
        }

    private fun setUpSwipeListener() {
        transaction_list_sl_layout.run {
            setOnRefreshListener(onRefreshListener)
            // context!! throws when the fragment is detached; this runs from onActivityCreated,
            // when it is attached.
            setColorSchemeColors(ContextCompat.getColor(this@TransactionFragment.context!!, R.color.white))
            setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(
                    this@TransactionFragment.context!!,
                    R.color.button_enable
                )
            )
        }
        // Row changes never resize the RecyclerView itself, which lets it skip relaying itself out
        // on updates.
        transaction_list.setHasFixedSize(true)
    }

    // Fetches one page for the stored user id, appends it and updates the empty state, progress
    // and refresh spinner; requestCode and responseCode come from the api layer.
    fun getList(page: Int) {
        getApiClass(this).getConsolidationTransactionsList(
            myPrefs.get(MyPrefs.Key.USER_ID),
            page,
            object : OnApiResponseListener<ArrayList<ResponseConsolidationTransaction>> {
                override fun onResponseComplete(
                    clsGson: ArrayList<ResponseConsolidationTransaction>,
                    requestCode: Int
                ) {
                    BaseFragment.Log.d("response $clsGson")
                    // An empty page 0 shows the empty state, while an empty later page only stops
                    // the progress and spinner.
                    if (clsGson.isNotEmpty()) {
                        allTransaction.addAll(clsGson)
                        // Safe calls because the response can arrive after the view is destroyed,
                        // when the synthetic views resolve to null.
                        this@TransactionFragment.transaction_list?.visibility = View.VISIBLE
                        this@TransactionFragment.no_transaction_image?.visibility = View.GONE
                        this@TransactionFragment.no_text?.visibility = View.GONE
                        this@TransactionFragment.transaction_list?.adapter?.notifyDataSetChanged()
                    } else {
                        if (page == 0) {
                            this@TransactionFragment.no_transaction_image?.visibility =
                                View.VISIBLE
                            this@TransactionFragment.no_text?.visibility = View.VISIBLE
                        }
                    }
                    this@TransactionFragment.progress?.visibility = View.GONE
                    this@TransactionFragment.transaction_list_sl_layout?.apply {
                        // Posted to the view's queue, and the view is looked up again inside,
                        // since it may be gone by the time the post runs.
                        post {
                            this@TransactionFragment.transaction_list_sl_layout?.isRefreshing = false
                        }
                    }
                }

                override fun onResponseError(
                    errorMessage: String,
                    requestCode: Int,
                    responseCode: Int
                ) {
                    BaseFragment.Log.e("response $errorMessage")
                    this@TransactionFragment.transaction_list_sl_layout?.apply {
                        post {
                            this@TransactionFragment.transaction_list_sl_layout?.isRefreshing = false
                        }
                    }
                    // Lets the helper know this page's request did not succeed.
                    viewHelper.failed()
                    this@TransactionFragment.progress?.visibility = View.GONE
                    // A 404 on the first page counts as "no transactions"; any other failure, or a
                    // 404 on a later page, shows the error message.
                    if (responseCode == 404 && page == 0) {
                        this@TransactionFragment.no_transaction_image?.visibility = View.VISIBLE
                        this@TransactionFragment.no_text?.visibility = View.VISIBLE
                    } else {
                        errorToast(errorMessage)
                    }
                }
            },
            javaClass
        )
    }


}
