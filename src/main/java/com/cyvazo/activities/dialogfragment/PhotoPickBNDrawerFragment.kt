/*
 * Lets the user take a photo or pick one from the gallery inside a bottom sheet, optionally crop
 * it, and hands the resulting file path to an OnImageChooseListener. The host sets shape, cropping
 * and the two callbacks before showing it. onActivityCreated wires the camera and gallery buttons
 * and builds the EasyImage picker. A tap expands the sheet, asks for permissions and launches the
 * picker. The result comes back through onActivityResult to EasyImage, whose callback hands the
 * file to imageChoosen, which either shows a crop view and saves the cropped JPEG over the picked
 * file, or passes the picked path straight through.
 */
package com.cyvazo.activities.dialogfragment

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cyvazo.R
import com.cyvazo.base.BaseActivity
import com.cyvazo.utils.logd
import com.theartofdev.edmodo.cropper.CropImageView
import com.quarivio.utillib.permissionutils.PermissionEverywhere
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

class PhotoPickBNDrawerFragment : BottomSheetDialogFragment() {

    /**
     * This is lateinit, so setOnPathListener must be called before an image is chosen, or
     * imageChoosen throws on first use.
     */
    private lateinit var onImageChooseListener: OnImageChooseListener

    /**
     * Built in onActivityCreated. onActivityResult checks isInitialized, so a result that arrives
     * before then is ignored.
     */
    private lateinit var easyImage: EasyImage

    /**
     * Only invoked by a gallery tap on Android S and later. It is lateinit, so it must be set
     * before that tap.
     */
    private lateinit var onGalleryClick: () -> Unit

    /**
     * When false, imageChoosen skips the crop view and reports the picked file's path unchanged.
     */
    private var isCrop = true
    /**
     * Picks the crop overlay shape in imageChoosen and defaults to true.
     */
    var round = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_photo_picker, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
        logd("PhotoPickBNDrawerFragment.onCreate")
    }

    fun setShape(isRound: Boolean) {
        this.round = isRound
    }

    fun setNotCrop() {
        this.isCrop = false
    }

    fun setOnPathListener(onImageChooseListener: OnImageChooseListener) {
        this.onImageChooseListener = onImageChooseListener
    }

    fun setOnGalleryClickListener(onGalleryClick: () -> Unit) {
        this.onGalleryClick = onGalleryClick
    }

    /**
     * This runs after onCreateView, so requireView() finds the buttons. easyImage is built in the
     * same call, so it exists before any click handler can run.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        clickListeners()


        easyImage = EasyImage.Builder(requireContext())
            .setCopyImagesToPublicGalleryFolder(false) // true if you want to add image to public gallery, false otherwise
            .setFolderName(getString(R.string.app_name)) // Folder name for your images
            .allowMultiple(false) // true if you want user to be able to pick more than one image from the gallery or by camera
            .build()
    }

    private fun clickListeners() {
        requireView().findViewById<RelativeLayout>(R.id.camera).setOnClickListener {
            showFullScreen()

            // The sheet goes full screen first; the camera permission request runs 1000 ms later,
            // if the sheet is still open. The camera, and below Q storage too, must be granted, or
            // the sheet closes.
            Handler().postDelayed({
                // The array is CAMERA plus storagePermission(). For example, it is [CAMERA,
                // WRITE_EXTERNAL_STORAGE] on API 28 and [CAMERA] on API 29 and later.
                PermissionEverywhere.getPermission(
                    activity ?: return@postDelayed,
                    arrayOf(Manifest.permission.CAMERA) + storagePermission(), 12
                )
                    .enqueue { result ->
                        if (result.isAllGranted) {
                            // The method executes to capture an image.
                            easyImage.openCameraForImage(this)
                        } else {
                            dismissThis()
                        }
                    }
            }, 1000)
        }
        requireView().findViewById<RelativeLayout>(R.id.gallery).setOnClickListener {
            // On S and later the host handles gallery picking through onGalleryClick and no
            // storage permission is asked here. Versions below Q need WRITE_EXTERNAL_STORAGE before
            // EasyImage opens the gallery.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                onGalleryClick()
                dismissThis()
            } else {
                showFullScreen()

                // Uses the main looper and a 100 ms delay instead of the camera's 1000 ms. The
                // same activity check skips the request if the fragment is detached by then.
                Handler(Looper.getMainLooper()).postDelayed({

                    // storagePermission() is empty on Q and R, so only below Q does this request
                    // contain anything.
                    PermissionEverywhere.getPermission(
                        activity ?: return@postDelayed,
                        storagePermission(), 12
                    )
                        .enqueue { result ->
                            if (result.isAllGranted) {
                                // The gallery is started from this fragment, so the picked file
                                // returns through onActivityResult below.
                                easyImage.openGallery(this)
                            } else {
                                dismissThis()
                            }

                        }
                }, 100)

            }
        }
    }

    /** WRITE_EXTERNAL_STORAGE where the manifest declares it (below Q), nothing from Q on. */
    private fun storagePermission(): Array<String> =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        else emptyArray()

    /**
     * Falls back to dismissAllowingStateLoss if dismiss throws and swallows a second exception, so
     * the permission, crop and picker callbacks can call it without guarding.
     */
    private fun dismissThis() {
        try {
            dismiss()
        } catch (e: Exception) {
            try {
                dismissAllowingStateLoss()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Replaces the chooser with the image_crop area: it shows that area, hides root and stretches
     * the bottom sheet container to MATCH_PARENT.
     */
    private fun showFullScreen() {
        requireView().findViewById<RelativeLayout>(R.id.image_crop).visibility = View.VISIBLE
        if (dialog != null) {
            val bottomSheet: View = dialog!!.findViewById(R.id.design_bottom_sheet)
            bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            if (view != null) {

// Function to make sure the design updates right after expanding.
                view!!.post {
                    // After layout, peekHeight is set to the fragment view's measured height so
                    // the sheet is not shown at a shorter collapsed peek. The casts expect the
                    // view's parent to carry CoordinatorLayout params with a BottomSheetBehavior.
                    val parent = view?.parent as View
                    val params = parent.layoutParams as CoordinatorLayout.LayoutParams
                    val behavior = params.behavior
                    val bottomSheetBehavior = behavior as BottomSheetBehavior<*>
                    bottomSheetBehavior.peekHeight = view!!.measuredHeight
                    (bottomSheet.parent as View).setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }
        requireView().findViewById<LinearLayout>(R.id.root).visibility = View.GONE
    }

    /**
     * With cropping on, it loads the picked file into a crop view locked to 1:1 and waits for save
     * or back. With cropping off, it reports the path and closes at once.
     */
    private fun imageChoosen(mediaFile: MediaFile? = null) {
        if (isCrop) {
            requireView().findViewById<CropImageView>(R.id.crop_image_view)
                .setAspectRatio(1, 1)
            requireView().findViewById<CropImageView>(R.id.crop_image_view).isShowProgressBar =
                true
            requireView().findViewById<CropImageView>(R.id.crop_image_view).isFixedAspectRatio =
                true
            requireView().findViewById<CropImageView>(R.id.crop_image_view).cropShape = if (round) {
                CropImageView.CropShape.OVAL
            } else {
                CropImageView.CropShape.RECTANGLE
            }

            // For a round shape, the shape just set is replaced: RECTANGLE on P and later, OVAL
            // below P.
            if (round) {
                requireView().findViewById<CropImageView>(R.id.crop_image_view).cropShape =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        CropImageView.CropShape.RECTANGLE
                    } else {
                        CropImageView.CropShape.OVAL
                    }
            }
            // The image loads asynchronously. The load placeholder is hidden and the toolbar with
            // save and back is shown immediately.
            requireView().findViewById<CropImageView>(R.id.crop_image_view).setImageUriAsync(Uri.fromFile(mediaFile?.file))
            requireView().findViewById<RelativeLayout>(R.id.load).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.toolbar).visibility = View.VISIBLE
            // Fires after save starts getCroppedImageAsync. The cropped bitmap is written over the
            // original picked file, that path is reported, and then the sheet closes.
            requireView().findViewById<CropImageView>(R.id.crop_image_view).setOnCropImageCompleteListener { cropView, result ->

                val bitmap = result.bitmap
                onImageChooseListener.onImage(
                    saveBitmap(
                        bitmap,
                        mediaFile?.file?.path ?: ""
                    )
                )
                requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                dismissThis()

            }
            // Starts the crop in the background and shows the progress overlay until the
            // completion listener above hides it.
            requireView().findViewById<ImageView>(R.id.save).setOnClickListener {
                requireView().findViewById<CropImageView>(R.id.crop_image_view)
                    .getCroppedImageAsync()
                requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
            }
            requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
                dismissThis()
            }
        } else {
            // Without cropping, the picked file's own path is passed, or an empty string when
            // there is no file.
            onImageChooseListener.onImage(mediaFile?.file?.path ?: "")
            dismissThis()
        }

    }

    /**
     * Compresses the bitmap as JPEG at quality 100 into filePath, truncating any existing
     * contents. Exceptions are printed rather than thrown, and the stream is closed in finally.
     */
    private fun saveBitmap(bitmap: Bitmap, filePath: String): String {
        val file = File(filePath)
        var fileOutputStream: FileOutputStream? = null
        try {
            fileOutputStream = FileOutputStream(file)
            bitmap.compress(
                Bitmap.CompressFormat.JPEG, 100,
                fileOutputStream
            )

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fileOutputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // The absolute path is returned after the try block whatever happened inside it.
        return file.absolutePath
    }

    /**
     * Receives the final image path, which is empty when no picked file was available.
     */
    interface OnImageChooseListener {
        fun onImage(path: String)
    }

    /**
     * Forwarded to EasyImage only when easyImage exists and the host activity is a BaseActivity.
     * Otherwise the result is dropped and the sheet stays open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (this::easyImage.isInitialized) {
            if (activity is BaseActivity ) {
                easyImage.handleActivityResult(
                    requestCode,
                    resultCode,
                    data,
                    activity as BaseActivity,
                    object : DefaultCallback() {
                        override fun onMediaFilesPicked(
                            imageFiles: Array<MediaFile>,
                            source: MediaSource
                        ) {
                            // Only the first file is used, matching allowMultiple(false) in the
                            // builder.
                            imageChoosen(imageFiles.first())
                        }

                        // Errors and cancellation both close the sheet without calling the
                        // listener.
                        override fun onImagePickerError(error: Throwable, source: MediaSource) {
                            dismissThis()
                        }

                        override fun onCanceled(source: MediaSource) {
                            dismissThis()
                        }
                    })
            }
        }

    }
}
