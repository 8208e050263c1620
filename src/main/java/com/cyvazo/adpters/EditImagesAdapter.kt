/*
 * Shows uploaded image assets, each with a delete button, plus one trailing add-button row while
 * the list is below maxItemCount. getItemCount and onBindViewHolder share the same rule: the extra
 * row exists only when assetList.size < maxItemCount, and it sits at index assetList.size. Clicks
 * on add, delete and the image are all forwarded to an EditImageListeners, so setListener must be
 * called before any click or the lateinit field throws. addImages and removeItem change the shared
 * list and then refresh the rows.
 */
package com.cyvazo.adpters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cyvazo.R
import com.cyvazo.interfaces.EditImageListeners
import com.cyvazo.models.Asset
import com.cyvazo.utils.loadImage

class EditImagesAdapter(
        private val context: Context?,
        private var assetList: ArrayList<Asset>,
        private var maxItemCount: Int,
) : RecyclerView.Adapter<EditImagesAdapter.ViewHolder>(),
        View.OnClickListener {

    /**
     * Set only through setListener; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var editImageListeners: EditImageListeners
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    fun setListener(editImageListeners: EditImageListeners) {
        this.editImageListeners = editImageListeners
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.row_edit_upload_img, parent, false)
        return ViewHolder(view)
    }

    // binds either the add button or the image with its delete button to each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Same condition as the extra row in getItemCount: with maxItemCount 5 and 3 assets,
        // position 3 becomes the add button.
        if (assetList.size < maxItemCount && position == assetList.size) {
            holder.ivAddImg.visibility = View.VISIBLE
            holder.ivDeleteImg.visibility = View.GONE
            holder.image.visibility = View.GONE
            holder.ivAddImg.setOnClickListener(this)
        } else {
            holder.ivAddImg.visibility = View.GONE
            holder.ivDeleteImg.visibility = View.VISIBLE
            holder.image.visibility = View.VISIBLE
            holder.ivDeleteImg.setOnClickListener(this)
            // The tag carries the row position so onClick can find the asset to delete.
            holder.ivDeleteImg.tag = position

            // Assets flagged isAdd are loaded with Glide using a center crop and 16-pixel rounded
            // corners; the rest go through loadImage, which is skipped when context is null.
            if (assetList[position].isAdd) {
                val options: RequestOptions = RequestOptions()
                        .transforms(
                            CenterCrop(),
                            RoundedCorners(16)
                        )
                Glide.with(context!!.applicationContext).load(assetList[position].url).apply(options)
                    .into(holder.image)
            } else {
                if (context != null) {
                    loadImage(assetList[position].url, holder.image,context)
                }
            }

        }

        // Sends every asset's url and the tapped position, so the viewer can open at that image.
        holder.image.setOnClickListener {
            val imageList = ArrayList<String>()
            for (asset in assetList) {
                imageList.add(asset.url)
            }
            if (imageList.isNotEmpty()) {
                editImageListeners.viewImageClick(imageList, position)
            }
        }

    }

    // total number of rows
    override fun getItemCount(): Int {
        // Adds the add-button row only below the limit: 3 assets with a max of 5 give 4 rows,
        // while 5 assets give 5 rows.
        return if(assetList.size >= maxItemCount){
            assetList.size
        }else{
            assetList.size+1
        }
    }

    /**
     * Returns the adapter's own list rather than a copy, so caller changes alter what the adapter
     * shows.
     */
    fun getImages(): ArrayList<Asset> {
        return assetList
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.iv_store_image)
        val ivAddImg: LinearLayout = view.findViewById(R.id.iv_add_image)
        val ivDeleteImg: ImageView = view.findViewById(R.id.iv_remove_image)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_add_image -> {
                editImageListeners.addImageClick()
            }
            R.id.iv_remove_image -> {
                // Reads back the position stored in the tag during binding, both to pick the asset
                // and to report its index.
                editImageListeners.deleteImageClick(assetList[v.tag as Int], v.tag as Int)
            }
        }
    }

    fun addImages(asset: Asset) {
        assetList.add(asset)
        // A full refresh also rebinds the add row, which disappears once the list reaches
        // maxItemCount.
        notifyDataSetChanged()
    }

    fun removeItem(position: Int, asset: Asset) {
        // Removes the first element equal to asset, which is not necessarily the one at position.
        assetList.remove(asset)
        notifyItemRemoved(position)
        notifyDataSetChanged()
    }

}
