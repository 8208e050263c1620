/*
 * Shows a form for editing the saved profile's name and email and for choosing a new photo, and
 * saves the changes through a chain of API calls. A photo can come from the system photo picker,
 * from a path given by PhotoPickBNDrawerFragment, or from a crop result. Each source sets
 * imagePath and calls onStateChange, which enables Save only when a field or the photo differs
 * from what MyPrefs holds. Save runs isValid and then submit, which starts a callback chain of
 * uploadFile, deleteAssets, updateProfile and saveUpdate. The progress overlay shown by submit is
 * hidden by whichever step ends the chain, either on an error or in saveUpdate.
 */
package com.cyvazo.activities.home.settings.profile

import android.app.Activity.RESULT_OK
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.cyvazo.R
import com.cyvazo.activities.dialogfragment.PhotoPickBNDrawerFragment
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.models.response.AssetModel
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.retrofit.ProgressRequestBody
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.copyToCache
import com.cyvazo.utils.convert
import com.cyvazo.utils.jsonString
import com.cyvazo.utils.logd
import com.cyvazo.utils.loadImage
import com.cyvazo.utils.setFormattedNumber
import com.cyvazo.view.EditTextLayout
import com.theartofdev.edmodo.cropper.CropImage
import id.zelory.compressor.Compressor
import java.io.File
import okhttp3.ResponseBody

class ProfileEditFragment : HomeBaseFragment(),EditTextLayout.OnStateChangedListener{
    /**
     * File path of a newly chosen photo. Empty means no new photo, so submit skips the upload. It
     * is also compared with the stored PROFILEIMAGE value when deciding whether Save is enabled.
     */
    var imagePath :String = ""
    lateinit var pickSingleMediaLauncher:ActivityResultLauncher<PickVisualMediaRequest>
    /**
     * The saved name as built by initTasks. onStateChange and updateProfile compare the name field
     * against it to tell whether the name was edited.
     */
    var fullName :String = ""
    /**
     * The argument is not read; the state is recomputed from the fields each time. Save is
     * disabled only when all three parts are unchanged. A blank name field counts as unchanged.
     * For example, a saved name of "Ana Ruiz" with the field reading "Ana", the same email and no
     * new photo gives a changed name, so Save is enabled.
     */
    override fun onStateChange(isValid: Boolean) {
        val profile = myPrefs?.get<JsonObject>(MyPrefs.Key.PROFILE,JsonObject::class.java)
        val isUnchangedProfile = (requireView().findViewById<EditTextLayout>(R.id.firstname).isEmpty() || requireView().findViewById<EditTextLayout>(R.id.firstname).text == fullName) && (requireView().findViewById<EditTextLayout>(R.id.email_address).text == profile?.jsonString("email")) && (imagePath.isEmpty() || imagePath == myPrefs?.get(MyPrefs.Key.PROFILEIMAGE))
        requireView().findViewById<TextView>(R.id.save).isEnabled = !isUnchangedProfile
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Registered in onCreateView, which is before the fragment starts, as AndroidX requires
        // for result launchers. A null uri, meaning the picker was dismissed, or a detached
        // fragment leaves everything unchanged.
        pickSingleMediaLauncher =
            registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
                if (uri != null && activity != null) {
                    // A null projection asks the provider for all of its columns.
                    val cursor: Cursor? = requireContext().contentResolver.query(uri, null, null, null, null)
                    // Evaluates to -1 when there is no cursor, the cursor has no rows, or it has
                    // no DATA column.
                    val column = cursor?.takeIf { c -> c.moveToFirst() }?.getColumnIndex(MediaStore.Images.Media.DATA) ?: -1
                    // Stores the picked image's DATA column as a file path, which uploadFile later
                    // reads. The photo picker's addresses have no such column (and a provider may
                    // answer no cursor): the image is then copied into the cache and the copy is read.
                    imagePath = if (column >= 0) cursor!!.getString(column) else requireContext().copyToCache(uri)
                    cursor?.close()
                    // Asks to keep read access to the picked uri after this session.
                    requireContext().contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // Recomputes Save now that imagePath holds the new file.
                    onStateChange(true)
                    requireView().findViewById<ShapeableImageView>(R.id.profile_image).setImageURI(uri)
                }
            }
        val view:View =  inflater.inflate(R.layout.frg_profile_edit, container, false)
        // Fills the phone number from the "number" argument first; initTasks overwrites it when a
        // profile is saved.
        view.findViewById<TextView>(R.id.phone_number_field).text = arguments?.getString("number")
        return view
    }


    /**
     * Fields are filled by initTasks before the listeners are attached by clickListeners, and both
     * calls need the inflated view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initTasks()
        clickListeners()

    }

    /**
     * Wires the photo chooser, field validation callbacks, keyboard navigation and the Save
     * button.
     */
    private fun clickListeners() {
        requireView().findViewById<ImageView>(R.id.edit).setOnClickListener{
            hideSoftKeyboard(view)
            val fragment = PhotoPickBNDrawerFragment()
            fragment.setOnGalleryClickListener {
                // Opens the system picker limited to images. The result arrives in the launcher
                // callback registered in onCreateView.
                pickSingleMediaLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            fragment.setOnPathListener(object : PhotoPickBNDrawerFragment.OnImageChooseListener{
                override fun onImage(path: String) {
                    // An empty path, or a fragment no longer attached to an activity, leaves the
                    // current photo as it is.
                    if (path.isNotEmpty() && activity!=null){
                        imagePath = path
                        onStateChange(true)
                        loadImage(path,requireView().findViewById<ShapeableImageView>(R.id.profile_image),requireContext(),"",true)
                        onStateChange(true)
                    }
                }

            })
            fragment.show(childFragmentManager,fragment.tag)
        }
        requireView().findViewById<EditTextLayout>(R.id.firstname).setStateChangedListener(this)
        requireView().findViewById<EditTextLayout>(R.id.email_address).setStateChangedListener(this)
        // The Next action moves focus to the email field. Every other action returns false, so the
        // default handling applies.
        requireView().findViewById<EditTextLayout>(R.id.firstname).setOnEditorActionListener(object :TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, actionId: Int, p2: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_NEXT){
                    requireView().findViewById<EditTextLayout>(R.id.email_address).requestFocus()
                    return true
                }
                return false
            }

        })
        requireView().findViewById<TextView>(R.id.save).setOnClickListener {
            // Save only proceeds when both fields pass their own validation.
            if (isValid())
                submit()
        }


    }

    /**
     * Fills the form from the stored profile JSON and loads the stored photo using the auth token.
     */
    private fun initTasks() {
        val profile = myPrefs?.get<JsonObject>(MyPrefs.Key.PROFILE,JsonObject::class.java)
        if(profile!=null){
            // The formatted number has every "+91 " substring removed before it is shown.
            var mobileNumber = setFormattedNumber(profile.jsonString("mobile"))
            requireView().findViewById<TextView>(R.id.phone_number_field).text = mobileNumber.replace("+91 ","")
            // trim drops the joining space when lastName is empty, so fullName matches a name
            // field holding only the first name.
            fullName = (profile.jsonString("firstName") +  " " +profile.jsonString("lastName")).trim()
            requireView().findViewById<EditTextLayout>(R.id.firstname).setText(fullName)
            requireView().findViewById<EditTextLayout>(R.id.email_address).setText(profile.jsonString("email"))
        }
        // The stored photo is loaded only when a PROFILEIMAGE value exists.
        if (!TextUtils.isEmpty(myPrefs?.get(MyPrefs.Key.PROFILEIMAGE))){
            val profileImage = myPrefs?.get(MyPrefs.Key.PROFILEIMAGE)
            loadImage(profileImage,requireView().findViewById<ShapeableImageView>(R.id.profile_image),requireContext(),myPrefs.get(MyPrefs.Key.AUTH_TOKEN),true)
        }
    }

    /**
     * Handles the crop screen's result. Any other request code is ignored, and any result other
     * than success or a crop error, such as a cancel, changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            when (resultCode) {
                RESULT_OK -> if (result.uri != null) {
                    // The cropped uri's path is used as a file path, which uploadFile compresses
                    // and sends.
                    imagePath = result.uri.path!!
                    onStateChange(true)
                    loadImage(result.uri.toString(),requireView().findViewById<ShapeableImageView>(R.id.profile_image),requireContext(),"",true)
                }
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> errorToast(result.error.message)
                else -> {
                }
            }
        }
    }

    /**
     * && short-circuits, so the email field is not checked while the name field is invalid.
     */
    fun isValid():Boolean{
        val view =  requireView()
        return  view.findViewById<EditTextLayout>(R.id.firstname).isValid() && view.findViewById<EditTextLayout>(R.id.email_address).isValid()
    }


    /*Update Profile*/
    fun submit(){
        // The overlay stays visible across the whole request chain.
        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
         apiClass = javaClass.simpleName
        // No new image means only the text fields are sent. With a new image the upload goes
        // first; an asset it replaces is deleted only once the new one is stored, so a failed
        // upload leaves the old image. The chain always ends in updateProfile and then saveUpdate.
        if (TextUtils.isEmpty(imagePath)){
            updateProfile()
        }else{
            uploadFile()
        }

    }


    /**
     * Removes the asset whose id was saved in PROFILEID before the new upload replaced it.
     */
    private fun deleteAssets(id: String){
        getApiClass(this)?.deleteAssets(
            id,
            object : OnApiResponseListener<ResponseBody> {
                override fun onResponseComplete(clsGson: ResponseBody, requestCode: Int) {
                    Log.d("response $clsGson")
                    // The profile update follows the delete. If the delete fails, the new image
                    // stays stored and the chain stops with the error.
                    updateProfile()
                }

                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode:Int) {
                    Log.e("response $errorMessage")
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    errorToast(errorMessage)
                }
            }, javaClass
        )

    }


    /**
     * Compresses the file at imagePath and uploads it with type "PROFILE" for the stored user id.
     * The upload_progress bar tracks the percentage sent.
     */
    fun uploadFile(){
        requireView().findViewById<ProgressBar>(R.id.upload_progress)?.visibility = View.VISIBLE
        getApiClass(this)?.uploadFile(
            "PROFILE", "PROFILE",
            myPrefs.get(MyPrefs.Key.USER_ID), object : ProgressRequestBody.UploadCallbacks {
                override fun onProgressUpdate(percentage: Int) {
                   requireView().findViewById<ProgressBar>(R.id.upload_progress).progress = percentage
                }

                // Upload errors and completion are only logged here; the response listener below
                // decides what happens next.
                override fun onError() {
                   "onError".logd()
                }

                override fun onFinish() {
                    "onFinish".logd()
                }
            }, Compressor(activity).compressToFile(File(imagePath)),
            object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    Log.d("response $clsGson")
                    val assetModel = clsGson.convert(AssetModel::class.java)
                    // Stays empty unless the response type is PROFILE, which means nothing is
                    // deleted and updateProfile runs directly.
                    var replaced = ""
                    when (assetModel.type) {
                        "PROFILE" -> {
                            // The asset this one replaces, deleted below now that the new one is stored.
                            replaced = myPrefs.get(MyPrefs.Key.PROFILEID)
                            // Prefs point to the new image and id before the delete runs, so a
                            // failed delete still leaves the new photo saved.
                            myPrefs?.set(MyPrefs.Key.PROFILEIMAGE,assetModel.imageUrl)
                            myPrefs?.set(MyPrefs.Key.PROFILEID,assetModel.id)
                            loadImage(myPrefs?.get(MyPrefs.Key.PROFILEIMAGE),requireView().findViewById<ShapeableImageView>(R.id.profile_image),requireContext(),myPrefs.get(MyPrefs.Key.AUTH_TOKEN),true)

                        }
                    }
                    // This runs after any successful upload, even when the returned type is not
                    // PROFILE and prefs were left unchanged; a replaced asset is deleted first.
                    if (replaced.isEmpty()) updateProfile() else deleteAssets(replaced)
                    // Hides only the upload bar. The overlay stays until the next step in the
                    // chain finishes.
                    requireView().findViewById<ProgressBar>(R.id.upload_progress)?.visibility = View.GONE
                }

                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode:Int) {
                    Log.e("response $errorMessage")
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    requireView().findViewById<ProgressBar>(R.id.upload_progress)?.visibility = View.GONE
                    errorToast(errorMessage)
                }
            },javaClass)
    }

    /**
     * Sends an update only when a valid field differs from the saved value; otherwise it goes
     * straight to saveUpdate. The last name is everything after the first space of the trimmed
     * name, so "Ana Maria Ruiz" gives "Ana" and "Maria Ruiz", and "Ana" gives "Ana" and an empty
     * last name.
     */
    fun updateProfile(){
        val profile =  myPrefs?.get<JsonObject>(MyPrefs.Key.PROFILE,JsonObject::class.java)
        if((requireView().findViewById<EditTextLayout>(R.id.firstname).isValid() && requireView().findViewById<EditTextLayout>(R.id.firstname).text != fullName) || (requireView().findViewById<EditTextLayout>(R.id.email_address).isValid() && requireView().findViewById<EditTextLayout>(R.id.email_address).text != profile?.jsonString("email"))){
            getApiClass(this)?.updateProfile(
                myPrefs.get(MyPrefs.Key.USER_ID),
                // The one name field holds the full name: its first word is the first name.
                requireView().findViewById<EditTextLayout>(R.id.firstname).text.trim().substringBefore(" "),
                requireView().findViewById<EditTextLayout>(R.id.firstname).text.trim().substringAfter(" ", ""),
                requireView().findViewById<EditTextLayout>(R.id.email_address).text,
                requireView().findViewById<EditTextLayout>(R.id.pincode).text,
                "",
                object : OnApiResponseListener<JsonElement> {
                    override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                        Log.d("response $clsGson")
                        // Stores the server's reply as the new PROFILE, so later comparisons use
                        // the values the server returned.
                        myPrefs?.set(MyPrefs.Key.PROFILE,clsGson)
                        saveUpdate()
                    }

                    override fun onResponseError(errorMessage: String, requestCode: Int, responseCode:Int) {
                        Log.e("response $errorMessage")
                        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                        errorToast(errorMessage)
                    }
                },javaClass)
        }else{
            saveUpdate()
        }
    }

    /**
     * Final step of every successful save. It re-runs onStateChange against the updated prefs,
     * shows a success toast and hides the overlay. It then passes request code 111 with RESULT_OK
     * to the target fragment, if one is set, and closes this screen through a back press.
     */
    fun saveUpdate(){
        onStateChange(true)
        infoToast(getString(R.string.update_success))
        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
        targetFragment?.onActivityResult(111, RESULT_OK, null)
        activity?.onBackPressed()
    }
}
