/*
 * Shows a full-screen pager of images whose paths, optional auth key and start position come from
 * the intent extras. onCreate fills the pager first and then wires the close icon. Both the icon
 * and the system back button run the overridden back handler, so every exit plays the fade and
 * bottom-out animation.
 */
package com.cyvazo.activities.imageslider

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.ViewPager

import com.cyvazo.R

class ImageSliderAct : AppCompatActivity() {

    companion object {
        var IMAGEPATHKEY = "imagePaths"
        var POSITIONKEY = "Position"
        var AUTH_KEY = "authKey"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_image_slider)
        setUpVp()
        clickListeners()
    }

    private fun setUpVp() {
        val imagePaths : ArrayList<String>?= intent.getStringArrayListExtra(IMAGEPATHKEY)
        // A missing key becomes an empty string, which is passed unchanged to every image load.
        val authKey = intent.getStringExtra(AUTH_KEY) ?: ""

        // With no list extra the screen stays open and blank, while an empty list closes it at
        // once.
        if (imagePaths == null) {
            return
        }

        if (imagePaths.isEmpty()) {
            onBackPressed()
            return
        }

        val adapter = ImageSliderAdapter(this, imagePaths,authKey)
        findViewById<ViewPager>(R.id.vp_image_slider).adapter = adapter
        // The position defaults to 0, which shows the first image.
        findViewById<ViewPager>(R.id.vp_image_slider).currentItem = intent.getIntExtra(POSITIONKEY, 0)
    }

    private fun clickListeners() {
        findViewById<AppCompatImageView>(R.id.iv_close).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.abc_fade_in, R.anim.bottom_out)
    }
}
