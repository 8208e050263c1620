/*
 * A generic RecyclerView adapter over a Gson JsonArray. Every row is inflated from one layout id,
 * and binding is handed to a caller lambda along with the JsonElement at that position. The
 * single-id and no-click constructors feed into the list-of-ids constructor, which fills the
 * fields after the empty constructor runs. On each holder, the optional clickable view ids get
 * listeners that forward the tapped view and the row position.
 */
package com.cyvazo.adpters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonElement

open class BaseJsonArrayAdapter : RecyclerView.Adapter<BaseJsonArrayAdapter.ViewHolder> {
    private var layoutId: Int = 0
    private var list: JsonArray? = null
    private var viewHolder: ((RecyclerView.ViewHolder, JsonElement) -> Unit)? = null
    private var clickListener: ((View, Int) -> Unit)? = null
    /**
     * This is read in ViewHolder's init, so it must be filled before any holder is created; the
     * constructors guarantee that.
     */
    private val clickableViews = ArrayList<Int>()

    /**
     * Used directly, this leaves layoutId at 0 and list null, so getItemCount returns 0 and no
     * rows are inflated.
     */
    constructor()

    constructor(layoutId: Int,
                list: JsonArray?,
                viewHolder: (RecyclerView.ViewHolder, JsonElement) -> Unit) : this(
        layoutId,
        list,
        viewHolder,
        emptyList(),
        null
    )


    constructor(layoutId: Int,
                list: JsonArray?,
                viewHolder: (RecyclerView.ViewHolder, JsonElement) -> Unit,
                clickableView: Int,
                clickListener: ((View, Int) -> Unit)? = null) : this(
        layoutId,
        list,
        viewHolder,
        listOf(clickableView),
        clickListener
    )

    constructor(layoutId: Int,
                list: JsonArray?,
                viewHolder: (RecyclerView.ViewHolder, JsonElement) -> Unit,
                clickableViews: List<Int>,
                clickListener: ((View, Int) -> Unit)?) : this() {
        this.layoutId = layoutId
        this.list = list
        this.viewHolder = viewHolder
        this.clickableViews.addAll(clickableViews)
        this.clickListener = clickListener
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // Every id must exist in the row layout, because the lookup result is dereferenced
            // directly.
            clickableViews.forEach {
                // If clickListener is null, taps are ignored. The position is read when the tap
                // happens, not when the holder is built.
                view.findViewById<View>(it).setOnClickListener { view -> clickListener?.invoke(view, adapterPosition) }

            }
        }
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows, so the non-null assertion in onBindViewHolder is never
        // reached with a null list.
        return if (list != null) list!!.size() else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The lambda receives the holder as a plain RecyclerView.ViewHolder and finds its views
        // through itemView.
        viewHolder?.invoke(holder, this.list!![position])
    }


}
