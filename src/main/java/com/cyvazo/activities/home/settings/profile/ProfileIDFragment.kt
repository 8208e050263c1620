/*
 * Lets the user choose an identity proof type, type its number and attach one or two document
 * images, then uploads the images one after another and returns the last server response to the
 * calling fragment. Images come either from the system photo picker registered in onCreateView or
 * from PhotoPickBNDrawerFragment's path callback, and both routes end in setImage1 or setImage2.
 * The fields imagePath1, imagePath2, imageLimit and proof are shared by every handler, and an
 * empty path means that slot holds no image. The upload starts in uploadProof, and uploadFile then
 * calls itself from its success callback until uploadedImages reaches imageLimit, when saveUpdate
 * runs.
 */
package com.cyvazo.activities.home.settings.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonElement
import com.cyvazo.Proof
import com.cyvazo.R
import com.cyvazo.activities.dialogfragment.AlertBNDrawerFragment
import com.cyvazo.activities.dialogfragment.ItemPickerBNDrawerFragment
import com.cyvazo.activities.dialogfragment.PhotoPickBNDrawerFragment
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.base.BaseFragment
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.retrofit.ProgressRequestBody
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.copyToCache
import com.cyvazo.utils.logd

import id.zelory.compressor.Compressor

import kotlinx.android.synthetic.main.frg_profile_proof_edit.*

import java.io.File

class ProfileIDFragment : HomeBaseFragment() {

    /**
     * Path of the first document image. Deleting the first image moves the second one into this
     * slot, so the first slot is the one that stays filled.
     */
    var imagePath1 = ""
    var imagePath2 = ""
    /**
     * Set to 2 for AADHAR_CARD and to 1 for the other proofs in spinnerDialog; it starts at 2 to
     * match the initial proof.
     */
    var imageLimit = 2
    var proof = Proof.AADHAR_CARD
    private lateinit var pickSingleMediaLauncher: ActivityResultLauncher<PickVisualMediaRequest>
    /**
     * Number of images uploaded in the current run; uploadProof resets it to zero before each run.
     */
    var uploadedImages = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Registered while the view is created so the launcher exists before setImageClick's
        // gallery option can launch it.
        pickSingleMediaLauncher = registerForActivityResult(
            ActivityResultContracts.PickVisualMedia()
        ) { uri: Uri? ->
            if (uri != null && activity != null) {
                val cursor = requireContext().contentResolver.query(uri, null, null, null, null)
                // The column is -1 when there is no cursor, the cursor is empty or it lacks the
                // DATA column, and -1 selects the copyToCache branch below.
                val column = cursor?.takeIf { it.moveToFirst() }?.getColumnIndex(MediaStore.Images.Media.DATA) ?: -1
                // The DATA column holds a file path, and the path is what Glide, Compressor and
                // File are given later. The photo picker's addresses have no such column (and a
                // provider may answer no cursor): the image is then copied into the cache.
                val path = if (column >= 0) cursor!!.getString(column) else requireContext().copyToCache(uri)
                cursor?.close()
                // A gallery result fills the first empty slot, whichever tile was tapped to open
                // the picker.
                if (imagePath1.isEmpty()) {
                    setImage1(path)
                } else {
                    setImage2(path)
                }
                requireContext().contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }

        return inflater.inflate(R.layout.frg_profile_proof_edit, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTextProof(proof)
        // Save is enabled only while the number field is non-empty and the first slot holds an
        // image; setImage1 and image1removeGone apply the same rule again after they change
        // imagePath1.
        id_proof_number.setStateChangedListener {
            save.isEnabled = id_proof_number.isNotEmpty() && imagePath1.isNotEmpty()
        }

        save.setOnClickListener {
            // isValid shows its own error messages, so a failed check leaves the screen showing
            // why and starts no upload.
            if (isValid()) {
                uploadProof()
            }
        }
        id_proof.setOnClickListener {
            spinnerDialog()
        }
        // A filled tile opens the viewer on every filled image, starting at index 0, while an
        // empty tile opens the picker for that slot.
        image1.setOnClickListener {
            if (imagePath1.isNotEmpty()) {
                val imageList = ArrayList<String>()
                imageList.add(imagePath1)
                if (imagePath2.isNotEmpty()) {
                    imageList.add(imagePath2)
                }

                (activity as HomeActivity).openViewImageAct(imageList, 0)
            } else {
                setImageClick(true)
            }
        }
        image2.setOnClickListener {
            if (imagePath2.isNotEmpty()) {
                val imageList = ArrayList<String>()
                // The second tile can only be tapped once it is visible, which happens after the
                // first slot is filled, so both paths go in and the viewer opens at index 1.
                imageList.add(imagePath1)
                imageList.add(imagePath2)
                (activity as HomeActivity).openViewImageAct(imageList, 1)

            } else {
                setImageClick(false)

            }
        }

        image1delete.setOnClickListener {
            deleteConfirm(1)
        }
        image2delete.setOnClickListener {
            deleteConfirm(2)
        }

    }

    /**
     * The slot is cleared only from the alert's click listener; a position other than 1 or 2 does
     * nothing.
     */
    private fun deleteConfirm(position: Int) {
        val title = getString(R.string.are_you_sure_delete_image)
        val positiveTitle = getString(R.string.delete)
        val frg = AlertBNDrawerFragment.getInstance(title, positiveTitle)
        frg.setOnClickListener {
            when (position) {
                1 -> {
                    image1removeGone()
                }
                2 -> {
                    image2removegone()
                }
            }
        }
        frg.show(childFragmentManager, frg.tag)
    }


    /**
     * isImage1 decides the slot only for paths returned through the picker's path listener,
     * because the gallery launcher's callback picks the slot on its own.
     */
    private fun setImageClick(isImage1: Boolean) {
        hideSoftKeyboard(view)
        image_error.visibility = View.INVISIBLE
        val frgPhotoPick = PhotoPickBNDrawerFragment()
        frgPhotoPick.setShape(false)
        frgPhotoPick.setNotCrop()

        frgPhotoPick.setOnGalleryClickListener {
            pickSingleMediaLauncher.launch(
                PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly
                )
            )
        }
        frgPhotoPick.setOnPathListener(object : PhotoPickBNDrawerFragment.OnImageChooseListener {
            override fun onImage(path: String) {
                if (path.isNotEmpty()) {
                    if (isImage1) {
                        setImage1(path)
                    } else setImage2(path)
                }
            }
        })
        frgPhotoPick.show(childFragmentManager, frgPhotoPick.tag)
    }

    /**
     * Clears the typed number each time it runs, so changing the proof type throws away the old
     * entry. The input type is phone for AADHAR_CARD and text for the others, the maximum length
     * is proof.number, and the error text is built from proof.label.
     */
    fun setTextProof(proof: Proof) {
        id_proof_number.setText("")
        id_proof.text = proof.title
        id_proof_number.setInputType(if (proof == Proof.AADHAR_CARD) "phone" else "text")
        id_proof_number.setTitleText(proof.label)
        id_proof_number.setMaxLength(proof.number)
        id_proof_number.setErrorText(String.format(getString(R.string.please_enter_valid_label), proof.label))
    }


    fun setImage1(path: String) {
        imagePath1 = path
        // setImage2 uses the same centre crop with 16-pixel rounded corners, so both tiles look
        // alike.
        val requestOptions = RequestOptions().transforms(CenterCrop(), RoundedCorners(16))
        Glide.with(requireActivity()).load(imagePath1).apply(requestOptions).into(image1)
        save.isEnabled = id_proof_number.isNotEmpty() && imagePath1.isNotEmpty()
        image1delete.visibility = View.VISIBLE
        // The second tile appears only when the current proof allows two images.
        if (imageLimit > 1) {
            image2.visibility = View.VISIBLE
        }
    }

    fun setImage2(path: String) {
        imagePath2 = path
        val requestOptions = RequestOptions().transforms(CenterCrop(), RoundedCorners(16))
        Glide.with(requireActivity()).load(imagePath2).apply(requestOptions).into(image2)
        image2delete.visibility = View.VISIBLE
    }

    /**
     * Hides the second tile and also clears its image and path, so a hidden slot never keeps a
     * stale image.
     */
    fun image2gone() {
        image2.visibility = View.GONE
        image2removegone()
    }

    private fun spinnerDialog() {
        hideSoftKeyboard(view)
        val bottomDialogFragment = ItemPickerBNDrawerFragment()
        bottomDialogFragment.setData(listOf(Proof.AADHAR_CARD.title, Proof.PAN_CARD.title, Proof.DRIVING_LICENCE.title), proof.title)
        bottomDialogFragment.setOnItemChooseListener(object : ItemPickerBNDrawerFragment.OnItemChooseListener {
            override fun onItemChoose(item: String) {
                // A title that matches no proof leaves proof unchanged, but setTextProof still
                // runs below and clears the number.
                if (item == Proof.AADHAR_CARD.title) {
                    proof = Proof.AADHAR_CARD
                } else if (item == Proof.PAN_CARD.title) {
                    proof = Proof.PAN_CARD
                } else if (item == Proof.DRIVING_LICENCE.title) {
                    proof = Proof.DRIVING_LICENCE
                }
                // For example, switching from AADHAR_CARD to PAN_CARD sets the limit to 1 and
                // image2gone drops the second image. Switching back shows an empty second tile,
                // but only if a first image exists.
                imageLimit = if (proof == Proof.AADHAR_CARD) 2 else 1
                setTextProof(proof)
                if (imageLimit == 1) {
                    image2gone()
                } else if (imagePath1.isNotEmpty()) {
                    image2.visibility = View.VISIBLE
                }
            }
        })
        bottomDialogFragment.show(childFragmentManager, bottomDialogFragment.tag)
    }


    /**
     * With images A and B, deleting the first one leaves A replaced by B and the second slot
     * empty. With only A, the first slot resets to the add icon and the second tile is hidden.
     */
    private fun image1removeGone() {
        if (imagePath2.isEmpty()) {
            image1delete.visibility = View.GONE
            image1.setImageResource(R.drawable.ic_add_img)
            imagePath1 = ""
            image2gone()
        } else {
            setImage1(imagePath2)
            image2removegone()
        }
        save.isEnabled = id_proof_number.isNotEmpty() && imagePath1.isNotEmpty()
    }

    private fun image2removegone() {
        image2delete.visibility = View.GONE
        image2.setImageResource(R.drawable.ic_add_img)
        imagePath2 = ""
    }

    /**
     * Because && stops at the first false, an invalid number means the image check does not run
     * and its error stays hidden.
     */
    fun isValid(): Boolean {
        return id_proof_number.isValid() && isProofValid()
    }

    fun isProofValid(): Boolean {
        if (imagePath1.isEmpty()) {
            image_error.text = getString(R.string.please_add_document_images)
            image_error.visibility = View.VISIBLE
            return false
        }

        // Two images are required only while the limit is 2; with a limit of 1 a single image
        // passes.
        if (imageLimit == 2 && imagePath2.isEmpty()) {
            image_error.text = getString(R.string.please_add_2_document_images)
            image_error.visibility = View.VISIBLE
            return false
        }

        return true
    }

    private fun uploadProof() {
        progress?.visibility = View.VISIBLE
        uploadedImages = 0
        uploadFile(imagePath1)
    }

    /**
     * Each call sends the trimmed number, the proof's enum name, the stored user id and a
     * compressed copy of the image. The compression runs while the arguments are built, before the
     * request is made.
     */
    fun uploadFile(imagePath: String) {
        getApiClass(this)?.uploadFile(
            id_proof_number.text.toString().trim(),
            proof.name,
            myPrefs.get(MyPrefs.Key.USER_ID),
            object : ProgressRequestBody.UploadCallbacks {
                override fun onProgressUpdate(percentage: Int) {
                }

                override fun onError() {
                    "onError".logd()
                }

                override fun onFinish() {
                    "onFinish".logd()
                }
            },
            Compressor(activity).compressToFile(File(imagePath)),


            object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    BaseFragment.Log.d("response $clsGson")
                    // With a limit of 2, the first success makes the count 1, which is below 2, so
                    // imagePath2 is uploaded next; the second success makes it 2 and calls
                    // saveUpdate with that second response. With a limit of 1, the first success
                    // goes straight to saveUpdate.
                    uploadedImages++
                    // Upload the second image once the first one is done
                    if (imageLimit > uploadedImages) {
                        uploadFile(imagePath2)
                    } else {
                        saveUpdate(clsGson)
                    }
                }

                // An error ends the chain: the progress view is hidden, no retry happens, and a
                // later save restarts from the first image.
                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                    BaseFragment.Log.e("response $errorMessage")
                    progress?.visibility = View.GONE
                    errorToast(errorMessage)
                }
            }, javaClass)
    }

    /**
     * Hands the final response JSON to the target fragment under the key "json", with request code
     * 111 and RESULT_OK, then leaves the screen through the activity's back handling.
     */
    fun saveUpdate(clsGson: JsonElement) {
        infoToast(getString(R.string.update_success))
        progress?.visibility = View.GONE
        val intent = Intent()
        intent.putExtra("json", clsGson.toString())
        targetFragment?.onActivityResult(111, Activity.RESULT_OK, intent)
        activity?.onBackPressed()
    }

}
