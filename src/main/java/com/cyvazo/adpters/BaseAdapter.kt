/*
 * A generic RecyclerView adapter that inflates one row layout for every item and hands each holder
 * and its item to a bind lambda. Every secondary constructor delegates to the one taking a list of
 * clickable ids, which stores the layout, list, bind lambda and click listener. The long-click
 * constructor then sets its view id and listener after that body has run. ViewHolder reads these
 * fields in its init block, so the click wiring is fixed once for each row as it is created.
 */
package com.cyvazo.adpters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The list is held by reference, so callers change it and then notify the adapter.
 */
open class BaseAdapter<T> : RecyclerView.Adapter<BaseAdapter<T>.ViewHolder> {
    private var layoutId: Int = 0
    private var list: List<T>? = null
    private var viewHolder: ((RecyclerView.ViewHolder, T) -> Unit)? = null
    private var clickListener: ((View, Int) -> Unit)? = null
    private val clickableViews = ArrayList<Int>()
    /**
     * Stays 0 unless the long-click constructor sets it; findViewById uses it only when
     * longClickListener is non-null.
     */
    private var longClickableView: Int = 0
    private var longClickListener: ((View, Int) -> Boolean)? = null

    constructor(layoutId: Int,
                list: List<T>?,
                viewHolder: (RecyclerView.ViewHolder, T) -> Unit) : this(
        layoutId,
        list,
        viewHolder,
        emptyList(),
        null
    )

    constructor(layoutId: Int,
                list: List<T>?,
                viewHolder: (RecyclerView.ViewHolder, T) -> Unit,
                clickableView: Int,
                onItemClick: ((View, Int) -> Unit)? = null) : this(
        layoutId,
        list,
        viewHolder,
        listOf(clickableView),
        onItemClick
    )

    constructor(layoutId: Int,
                list: List<T>?,
                viewHolder: (RecyclerView.ViewHolder, T) -> Unit,
                clickableView: Int,
                onItemClick: ((View, Int) -> Unit)?,
                longClickableView: Int,
                onItemLongClick: (View, Int) -> Boolean) : this(
        layoutId,
        list,
        viewHolder,
        listOf(clickableView),
        onItemClick
    ) {
        this.longClickableView = longClickableView
        this.longClickListener = onItemLongClick
    }

    /**
     * Every other constructor ends here.
     */
    constructor(layoutId: Int,
                list: List<T>?,
                viewHolder: (RecyclerView.ViewHolder, T) -> Unit,
                clickableViews: List<Int>,
                onItemClick: ((View, Int) -> Unit)?) : super() {
        this.layoutId = layoutId
        this.list = list
        this.viewHolder = viewHolder
        this.clickableViews.addAll(clickableViews)
        this.clickListener = onItemClick
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // Each id must exist in the layoutId row. The listeners get the clicked view and the
            // row's position at click time.
            clickableViews.forEach {
                // The listener is set once per holder, but adapterPosition is read at click time,
                // so a recycled holder reports the row it shows now.
                view.findViewById<View>(it).setOnClickListener { view -> clickListener?.invoke(view, adapterPosition) }
            }
            longClickListener?.let { listener ->
                view.findViewById<View>(longClickableView).setOnLongClickListener { view -> listener(view, adapterPosition) }
            }
        }
    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return list?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The item is looked up by index on each bind; the list must be non-null here, which holds
        // whenever getItemCount returned more than 0.
        viewHolder?.invoke(holder, this.list!![position])
    }
}
