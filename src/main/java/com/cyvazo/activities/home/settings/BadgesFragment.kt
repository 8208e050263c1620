/*
 * Shows the user's name and round profile picture from stored preferences above a list of badges.
 * The name view is cleared and then rebuilt by appending first and last name. Glide loads the
 * picture only when a stored image value exists. The badge rows come from a fixed list and are
 * bound by a lambda passed to BaseAdapter, which colours each status by whether the badge is
 * locked.
 */
package com.cyvazo.activities.home.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonObject
import com.cyvazo.R
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.utils.MyPrefs

class BadgesFragment : HomeBaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_more_badges, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val profile =
            myPrefs?.get(MyPrefs.Key.PROFILE, JsonObject::class.java)
        // Cleared because the next two lines append. With only lastName present the text is just
        // the last name; with only firstName it ends in a space.
        requireView().findViewById<TextView>(R.id.fullname).text = ""
        profile?.get("firstName")?.let { requireView().findViewById<TextView>(R.id.fullname).append(it.asString + " ") }
        profile?.get("lastName")?.let { requireView().findViewById<TextView>(R.id.fullname).append(it.asString) }

        // A missing or empty stored value skips the load, and profile_icon keeps whatever its
        // layout sets.
        if (!myPrefs?.get(MyPrefs.Key.PROFILEIMAGE).isNullOrEmpty())
            Glide.with(activity!!).load(myPrefs?.get(MyPrefs.Key.PROFILEIMAGE))
                .apply(RequestOptions.circleCropTransform())
                .into(requireView().findViewById<ImageView>(R.id.profile_icon))

        requireView().findViewById<RecyclerView>(R.id.badge_list).adapter =
            BaseAdapter(
                R.layout.row_badge,
                dummyList
            ) { holder, item ->
                holder.itemView.findViewById<TextView>(R.id.title).text = item.title
                holder.itemView.findViewById<TextView>(R.id.desc).text = item.disc
                holder.itemView.findViewById<TextView>(R.id.status).text = item.status
                // Only the exact string "Locked" gets the disabled colour. Any other status,
                // including the empty default, gets the enabled colour.
                holder.itemView.findViewById<TextView>(R.id.status).setTextColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        if (item.status == "Locked") R.color.button_disable else R.color.button_enable
                    )
                )
                // item.image is a drawable resource id, which Glide loads from resources.
                Glide.with(activity!!).load(item.image)
                    .into(holder.itemView.findViewById<ImageView>(R.id.badge_image))
            }
    }

    /**
     * A getter, so each read builds a fresh list of four badges.
     */
    private val dummyList: List<Badge>
        get() = listOf(
            Badge(
                "LeadFoot",
                "You have Signup Successfully",
                "Unlocked",
                R.drawable.ic_bedge_leadbot
            ),
            Badge(
                "Decepticons",
                "First Issue resolve",
                "Unlocked",
                R.drawable.ic_bedge_deceptions
            ),
            Badge(
                "Autobots",
                "You have invited 5 friends",
                "Unlocked",
                R.drawable.ic_bedge_autobots
            ),
            Badge(
                "Optimus Prime",
                "Become Favorite User by yearly Subscription",
                "Locked",
                R.drawable.ic_bedge_optimus
            )
        )

    /**
     * status defaults to "", so a badge built without it shows blank status text in the enabled
     * colour.
     */
    class Badge(
        val title: String,
        val disc: String,
        val status: String = "",
        val image: Int
    )

}
