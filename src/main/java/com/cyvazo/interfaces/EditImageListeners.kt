/*
 * Callbacks for adding, deleting and viewing images; viewing passes the full path list with a
 * position.
 */
package com.cyvazo.interfaces

import com.cyvazo.models.Asset

import java.util.ArrayList

interface EditImageListeners {
    fun addImageClick()
    fun deleteImageClick(asset: Asset, position: Int)
    fun viewImageClick(imagepaths: ArrayList<String>, position: Int)
}
