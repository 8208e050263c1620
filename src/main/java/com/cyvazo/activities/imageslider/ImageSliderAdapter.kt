/*
 * Builds one pager page per image path by inflating a row layout and loading that path with the
 * shared auth key. instantiateItem adds the inflated view to the pager and returns that same view
 * as the page key. isViewFromObject and destroyItem both cast that key to RelativeLayout, so the
 * row layout's root must be a RelativeLayout or these calls throw.
 */
package com.cyvazo.activities.imageslider

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.cyvazo.R
import com.cyvazo.utils.loadImage

class ImageSliderAdapter(var activity : Activity, var imagePaths: ArrayList<String>, var authKey : String) : PagerAdapter(){
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object` as RelativeLayout
    }

    override fun getCount(): Int {
        return imagePaths.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.row_vp_image_slider,container,false)
        val iv_image: ImageView = view.findViewById(R.id.iv_image)
        // Each page loads its own path on creation, so a page the pager destroyed and recreated
        // loads its image again.
        loadImage(imagePaths[position], iv_image, activity, authKey)
        (container as ViewPager).addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as RelativeLayout)
    }
}
