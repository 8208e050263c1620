/*
 * Shows a QR code built from the "QRContent" string extra in the iv_qr image view. onCreate starts
 * a QrCodeGeneratorAsync task with this activity as listener, and onQrCodeGenerated loads the
 * returned bitmap through Glide. The task is kept so that onDestroy can cancel it, and both back
 * and the close button leave with the same exit transition.
 */
package com.cyvazo.activities.home.settings

import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.cyvazo.R
import com.cyvazo.utils.QrCodeGeneratorAsync
import com.cyvazo.utils.QrCodeGeneratorListener
import com.cyvazo.view.TouchImageView

class ViewQrAct : AppCompatActivity(), QrCodeGeneratorListener {

    /**
     * Holds the task started in onCreate, or null when the extra is missing, so onDestroy can
     * cancel it.
     */
    private var qrgeneratorThread: AsyncTask<Void, Void, Bitmap>? = null

    override fun onQrCodeGenerated(bitmap: Bitmap) {
        Glide.with(this).load(bitmap).into(findViewById<TouchImageView>(R.id.iv_qr))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_view_qr)
        clickListeners()
        try {
            // Without the extra, let is skipped and no task starts; an exception while starting
            // the task is caught and ignored, which leaves the image empty.
            qrgeneratorThread = intent.getStringExtra("QRContent")?.let {
                QrCodeGeneratorAsync(it,
                        500, this).execute()
            }
        } catch (ex: Exception) {

        }
    }

    private fun clickListeners() {
        findViewById<AppCompatImageView>(R.id.iv_close).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super.onBackPressed so that the animation applies to this activity as it
        // finishes.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.bottom_out)
    }

    override fun onDestroy() {
        super.onDestroy()
        qrgeneratorThread?.cancel(true)
    }



}
