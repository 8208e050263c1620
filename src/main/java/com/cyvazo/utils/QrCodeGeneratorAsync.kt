/*
 * Encodes a string as a square QR code bitmap on a background thread and hands the result to a
 * QrCodeGeneratorListener. doInBackground asks the zxing writer for a bit matrix of the requested
 * size and copies each cell into an ARGB pixel array, black for set bits and white otherwise.
 * onPostExecute runs on the main thread and passes a non-null bitmap to the listener.
 */
package com.cyvazo.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.os.AsyncTask

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

class QrCodeGeneratorAsync(
    private var data: String,
    private var dimensions: Int,
    private var qrCodeListener: QrCodeGeneratorListener
) : AsyncTask<Void, Void, Bitmap>() {

    override fun doInBackground(vararg params: Void?): Bitmap {
        val multiFormatWriter = MultiFormatWriter()
        val bitMatrix =
            multiFormatWriter.encode(data, BarcodeFormat.QR_CODE, dimensions, dimensions)
        val width = bitMatrix.width;
        val height = bitMatrix.height
        val pixels = IntArray(width * height)
        for (i: Int in 0 until height) {
            // The pixel array is row-major, so cell (x = j, y = i) goes to index i * width + j,
            // which matches setPixels with a stride of width.
            val offset = i * width
            for (j in 0 until width) {
                pixels[offset + j] =
                    if (bitMatrix.get(j, i)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, width, 0, 0, width, height)
        }
    }

    override fun onPostExecute(result: Bitmap?) {
        super.onPostExecute(result)
        result?.also {
            qrCodeListener.onQrCodeGenerated(result)
        }
    }
}
