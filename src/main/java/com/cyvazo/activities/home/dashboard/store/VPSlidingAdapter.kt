/*
 * Each page is a banner view inflated on demand. That view is also the key object returned by
 * instantiateItem, so isViewFromObject matches a page by equality and destroyItem removes that
 * same view from the pager.
 */
package com.cyvazo.activities.home.dashboard.store

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.cyvazo.R
import com.cyvazo.utils.loadImage

/**
 * Store banner pager: one image per URL, loaded with the Bearer token, and a tap reports the page
 * position to the listener.
 */
class VPSlidingAdapter(
    private val context: Context?,
    private val imagePaths: ArrayList<String>,
    private val listener: imageListener,
    private val authToken: String
) : PagerAdapter() {

    interface imageListener {
        fun onVpImageClick(pos: Int)
    }

    override fun getCount(): Int = imagePaths.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A null context passed at construction falls back to the pager's own context, both for
        // inflating and for loading the image.
        val view = LayoutInflater.from(context ?: container.context)
            .inflate(R.layout.row_vp_store_banner, container, false)
        val ivBanner = view.findViewById<ImageView>(R.id.iv_store_banner)
        loadImage(imagePaths[position], ivBanner, context ?: container.context, authToken)
        // The lambda captures this page's position, so the listener gets the index into
        // imagePaths, for example 0 for the first banner.
        ivBanner.setOnClickListener { listener.onVpImageClick(position) }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
