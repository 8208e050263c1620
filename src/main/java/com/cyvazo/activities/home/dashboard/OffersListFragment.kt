/*
 * Fetches the user's offers from the server once the host activity is created and shows them in a
 * vertical list. apiCalls shows a progress overlay and requests offers for the stored user id. On
 * success it hides the overlay, turns each element of data.Offers into an item in offersDataList,
 * then builds a new layout manager and adapter for the recycler. Each row shows name, header and
 * image, and tapping its container starts a view intent built from that row's imageUri. Without a
 * network connection nothing is requested, and the error callback only hides the overlay and logs.
 */
package com.cyvazo.activities.home.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.content.Intent
import android.net.Uri

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textview.MaterialTextView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.cyvazo.R
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.base.BaseFragment
import com.cyvazo.models.response.OffersListResModelItem
import com.cyvazo.retrofit.APICall
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.convert
import com.cyvazo.utils.isNetworkAvailable
import com.cyvazo.utils.loadImage

class OffersListFragment : HomeBaseFragment() {

    /**
     * Shared by the adapter and the click handler, which both index it by row position, so it must
     * hold exactly the items the adapter shows.
     */
    private val offersDataList = mutableListOf<OffersListResModelItem>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frag_offers, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The request starts only here, after onCreateView has inflated the layout, because every
        // callback finds its views through requireView.
        apiCalls()
    }

    private fun apiCalls() {
        // With no network the overlay is never shown and no adapter is ever set, so the list stays
        // blank.
        if (isNetworkAvailable(context)) {
            requireView().findViewById<RelativeLayout>(R.id.progress_offers)?.visibility = View.VISIBLE
            val retrofitService: APICall = getApiClass(this)
            retrofitService.getOffers(myPrefs?.get(MyPrefs.Key.USER_ID),
                object : OnApiResponseListener<JsonElement?> {
                    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                        requireView().findViewById<RelativeLayout>(R.id.progress_offers)?.visibility = View.GONE
                        // Reads the path data.Offers, which must be an array inside a JSON object.
                        val offersList = (clsGson as JsonObject)["data"].asJsonObject["Offers"].asJsonArray
                        // Each array element becomes one item, in response order. offersDataList
                        // is emptied first, as a recreated view fetches the offers again.
                        offersDataList.clear()
                        for (item in offersList) {
                            val offersListData = item.convert(OffersListResModelItem::class.java)
                            offersDataList.add(offersListData)
                        }

                        // A fresh layout manager and adapter are attached on every successful
                        // response, replacing any earlier ones.
                        requireView().findViewById<RecyclerView>(R.id.offer_recycler).layoutManager =
                            LinearLayoutManager(requireContext())

                        // Given the row layout, the shared list, a binder that fills one row from
                        // its item, the clickable id list and a handler that receives the tapped
                        // view and its position.
                        val adapter = BaseAdapter(R.layout.offers_data_list, offersDataList,
                            { holder, data ->
                                holder.itemView.apply {
                                    findViewById<MaterialTextView>(R.id.text_brand_name_offers).text = data.name
                                    findViewById<MaterialTextView>(R.id.text_offers_rate).text = data.header

                                    findViewById<ImageView>(R.id.img_offers).apply {
                                        loadImage(data.imageUri, this, requireContext())
                                    }
                                }
                            },
                            listOf(R.id.offers_container),
                            { view, position ->
                                when (view.id) {
                                    R.id.offers_container -> {
                                        // The intent data is the imageUri of the item at the
                                        // tapped position in offersDataList.
                                        startActivity(Intent(Intent.ACTION_VIEW)
                                            .setData(Uri.parse(offersDataList[position].imageUri)))
                                    }
                                }
                            })

                        requireView().findViewById<RecyclerView>(R.id.offer_recycler).adapter = adapter
                    }

                    override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                        // On failure the list keeps whatever it showed before, and only the
                        // overlay is hidden.
                        requireView().findViewById<RelativeLayout>(R.id.progress_offers)?.visibility = View.GONE
                        BaseFragment.Log.e("response $errorMessage")
                    }
                }, javaClass)
        }
    }
}
