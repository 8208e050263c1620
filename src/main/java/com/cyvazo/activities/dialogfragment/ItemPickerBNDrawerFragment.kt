/*
 * Bottom sheet that lists strings and reports the tapped one to a listener before closing. The row
 * equal to selected is drawn in the enabled colour with a check icon. The host calls setData and
 * setOnItemChooseListener before the sheet is shown. onActivityCreated hands the current list and
 * selection to BaseAdapter once, while a click reads the data field at tap time.
 */
package com.cyvazo.activities.dialogfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cyvazo.R
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.utils.logd

class ItemPickerBNDrawerFragment : BottomSheetDialogFragment() {
    /**
     * setOnItemChooseListener must be called before any row is clicked. Otherwise the lateinit read
     * throws.
     */
    private lateinit var onItemChooseListener: OnItemChooseListener

    interface OnItemChooseListener {
        fun onItemChoose(item: String)
    }

    /**
     * Empty by default, so the list shows no rows unless setData is called first.
     */
    private var data: List<String> = ArrayList()
    /**
     * Compared with each item by equality. Every row equal to it is marked.
     */
    private var selected: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_item_picker, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate so it applies when the dialog is created.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    fun setData(data: List<String>, selected: String) {
        this.data = data
        this.selected = selected
    }

    fun setOnItemChooseListener(onItemChooseListener: OnItemChooseListener) {
        this.onItemChooseListener = onItemChooseListener
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Loaded once and shared by every highlighted row.
        val checked = ContextCompat.getDrawable(context!!, R.drawable.ic_checked)
        requireView().findViewById<RecyclerView>(R.id.item_list).adapter = BaseAdapter(
            R.layout.row_item_picker,
            data,
            { holder: RecyclerView.ViewHolder, item: String ->
                holder.itemView.apply {
                    holder.itemView.findViewById<TextView>(R.id.title).text = item
                    holder.itemView.findViewById<TextView>(R.id.title).setTextColor(
                        ContextCompat.getColor(
                            this.context,
                            if (item == selected) R.color.button_enable else R.color.text_title
                        )
                    )
                    holder.itemView.findViewById<TextView>(R.id.title)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            if (item == selected) checked else null,
                            null
                        )

                }
            }, R.id.item_layout,
            { _: View, i: Int ->
                logd("btn clicked")
                // i is the tapped row's position, used to index the current data field.
                onItemChooseListener.onItemChoose(data[i])
                // The listener runs before the sheet is dismissed.
                dismiss()
            }
        )

    }

}
