/*
 * Shows a selectable list of rental plans in which row 0 is a pay-per-use entry priced per day and
 * per hour, and every later row is a priced plan with a validity period. The selected row is held
 * in selectedItemId, which starts from the constructor's position. Tapping a row reports its
 * position to the OnRentalDataListener, moves the selection and rebinds every row, so only one row
 * shows the tick and highlighted background.
 */
package com.cyvazo.activities.home.tariff.plans

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textview.MaterialTextView
import com.cyvazo.R
import com.cyvazo.models.ResponseSubscription

class FirstTimeRentalPlanAdapter(private var responseSubscriptionList: List<ResponseSubscription>, private val position: Int) :
    RecyclerView.Adapter<FirstTimeRentalPlanAdapter.RentalPlanViewHolder>() {
    private var mListener: OnRentalDataListener? = null
    /**
     * Index of the highlighted row; it starts at the caller's position so the caller can reopen
     * the list with an earlier choice already selected.
     */
    var selectedItemId = position

    fun setRentalDataListener(listener: OnRentalDataListener) {
        mListener = listener
    }

    //create view
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RentalPlanViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.rental_plan_list, parent, false)
        // The holder captures mListener at this moment, so a listener set later only reaches
        // holders created afterwards.
        return RentalPlanViewHolder(view, mListener)
    }

    //set data from model class to views
    override fun onBindViewHolder(holder: RentalPlanViewHolder, position: Int) {

        // Row 0 reuses model fields: interval carries the daily rate and description the hourly
        // rate, as filled in by the plan fragment's pay-per-use entry.
        if (position == 0) {
            holder.btnPopularPlan.visibility = View.INVISIBLE
            holder.txtPayPerUse.visibility = View.VISIBLE
            holder.txtRentalDay.setText("\u20b9"+responseSubscriptionList[position].interval+"/day")
            holder.txtRentalHour.setText("\u20b9"+responseSubscriptionList[position].description + "/hours")
        } else {
            holder.txtPayPerUse.visibility = View.GONE
            holder.txtRentalHour.visibility = View.INVISIBLE
            holder.txtRentalPricePlan.setText("\u20b9" + responseSubscriptionList[position].actualAmount)
            holder.txtRentalDay.setText(responseSubscriptionList[position].name)
            // Here interval is a month count and must hold an integer string; e.g. "3" gives
            // "Validity : 90 days", because the multiplication happens before the string
            // concatenation. Null or non-numeric input throws.
            holder.validityDay.setText(
                "Validity : " +
                        responseSubscriptionList[position].interval!!.toInt() * 30 + " days"
            )
        }

        // Runs for every row on each rebind, so the previously selected row goes back to the plain
        // border and hides its tick.
        if (position == selectedItemId) {
            holder.imgSelectedPlan.visibility = View.VISIBLE
            holder.rentalPlanContainer.setBackgroundResource(R.drawable.click_rental_plan)

        } else {
            holder.imgSelectedPlan.visibility = View.GONE
            holder.rentalPlanContainer.setBackgroundResource(R.drawable.rounded_boarder)
        }

    }

    override fun getItemCount(): Int {

        return responseSubscriptionList.size
    }


    /// init the item view's
    inner class RentalPlanViewHolder(itemView: View, listener: OnRentalDataListener?) :
        RecyclerView.ViewHolder(itemView) {
        val txtRentalPricePlan: MaterialTextView
        val txtPayPerUse: MaterialTextView
        val txtRentalDay: MaterialTextView
        val txtRentalHour: MaterialTextView
        val btnPopularPlan: Button
        val validityDay :MaterialTextView
        val imgSelectedPlan:ImageView
        val rentalPlanContainer:ConstraintLayout

        init {

            txtRentalPricePlan = itemView.findViewById(R.id.text_rental_price_plan)
            txtPayPerUse = itemView.findViewById(R.id.text_rental_pay_per_use)
            txtRentalDay = itemView.findViewById(R.id.text_rental_time)
            txtRentalHour = itemView.findViewById(R.id.text_rental_hour)
            btnPopularPlan = itemView.findViewById(R.id.btn_popular_plan)
            validityDay=itemView.findViewById(R.id.text_validity_day)
            imgSelectedPlan=itemView.findViewById(R.id.img_selected_plan)
            rentalPlanContainer=itemView.findViewById(R.id.rental_plan_container)

            //set click listeners
            itemView.setOnClickListener {
                // The listener sees the new position before selectedItemId changes;
                // notifyDataSetChanged then rebinds all rows to move the highlight.
                listener?.onClick(adapterPosition)
                selectedItemId = adapterPosition
                notifyDataSetChanged()
            }

        }
    }

    /// communication interface
    interface OnRentalDataListener {
        fun onClick(position: Int)
    }
}
