/*
 * Callback that receives the finished QR code bitmap from onPostExecute on the main thread.
 */
package com.cyvazo.utils

import android.graphics.Bitmap

interface QrCodeGeneratorListener {
    fun onQrCodeGenerated(bitmap: Bitmap)
}
