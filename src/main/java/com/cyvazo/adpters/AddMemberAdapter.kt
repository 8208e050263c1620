/*
 * Lists account members in a RecyclerView. When the list is below maxItemCount and memberType is
 * not "ACCOUNT_MEMBER", it adds one trailing "add" row. getItemCount, onBindViewHolder and
 * ViewHolder.onClick all read the same memberList, maxItemCount and memberType, so they agree on
 * which position is the add row. Taps on the add or remove icon go to AddMemberListeners with the
 * row's adapter position.
 */
package com.cyvazo.adpters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvazo.R
import com.cyvazo.interfaces.AddMemberListeners
import com.cyvazo.models.response.subscription.AccountMember
import com.cyvazo.utils.CircularImageView
import com.cyvazo.utils.loadImage
import java.util.ArrayList

class AddMemberAdapter(
    private val context: Context?, private var memberList: ArrayList<AccountMember>,
    private var maxItemCount:Int = 0, private var addMemberListeners: AddMemberListeners,
    private var memberType: String)
    : RecyclerView.Adapter<AddMemberAdapter.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.row_add_members, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {


        // This does not need to check memberType, because getItemCount gives an extra position
        // only when the add row is allowed. For example, with 3 members, maxItemCount 5 and
        // memberType "ACCOUNT_ADMIN", there are 4 rows, and position 3 becomes the add row.
        if (memberList.size < maxItemCount && position == memberList.size) {
            holder.itemView.findViewById<CircularImageView>(R.id.iv_add_contact).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.iv_remove_contact).visibility = View.GONE
            holder.itemView.findViewById<CircularImageView>(R.id.iv_profile_img).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_contact_name).setText(R.string.add)
        } else {
            val member = memberList[position]
            holder.itemView.findViewById<TextView>(R.id.tv_contact_name).text = member.displayName
            holder.itemView.findViewById<CircularImageView>(R.id.iv_add_contact).visibility = View.GONE
            // Admin rows show a crown in the remove slot; other rows show a remove icon.
            holder.itemView.findViewById<ImageView>(R.id.iv_remove_contact)
                .setImageResource(if (member.membershipType == "ACCOUNT_ADMIN") R.drawable.ic_admin_crown else R.drawable.ic_member_remove)
            // The icon is visible if the member is an admin (crown) or the viewer is an admin
            // (remove). When both are regular members, it is hidden.
            holder.itemView.findViewById<ImageView>(R.id.iv_remove_contact).visibility = if(member.membershipType == "ACCOUNT_ADMIN" || memberType == "ACCOUNT_ADMIN") View.VISIBLE else View.GONE
            holder.itemView.findViewById<CircularImageView>(R.id.iv_profile_img).visibility = View.VISIBLE
            loadImage(
                member.user?.profilePicUrl,
                holder.itemView.findViewById<CircularImageView>(R.id.iv_profile_img),
                holder.itemView.context
            )
        }

    }

    // total number of rows
    override fun getItemCount(): Int {
        // With the default maxItemCount of 0, the add row never appears.
        if (memberList.size < maxItemCount  && memberType != "ACCOUNT_MEMBER") {
            return memberList.size + 1
        }
        else{
            return memberList.size
        }
    }


    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Listeners are attached once per holder. onClick reads adapterPosition at tap time, so a
         * recycled holder reports the row it currently shows.
         */
        init {
            itemView.findViewById<CircularImageView>(R.id.iv_add_contact).setOnClickListener(this)
            itemView.findViewById<ImageView>(R.id.iv_remove_contact).setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            when(v?.id){
                R.id.iv_remove_contact ->{
                    // Taps on a crown are ignored, and so is any tap when the viewer is
                    // "ACCOUNT_MEMBER". The listener gets both the position and the member so it
                    // can remove the right entry.
                    if (memberList[adapterPosition].membershipType != "ACCOUNT_ADMIN" && memberType != "ACCOUNT_MEMBER") {
                        addMemberListeners.removeMemberClick(adapterPosition,memberList[adapterPosition])
                    }
                }
                R.id.iv_add_contact ->{
                    // The add icon is visible only on the trailing row, so this position equals
                    // memberList.size.
                    addMemberListeners.addMemberClick(adapterPosition)
                }
            }
        }
    }
}
