/*
 * Runs the sign-up screen: it collects profile fields and an optional profile photo, registers the
 * user through the API class, and then goes to the home screen. onCreateView registers the
 * photo-picker launcher and inflates the layout, and onActivityCreated fills the fields and wires
 * the listeners. Tapping signup runs isValid and then register. On success register stores the
 * user and chains either to uploadImageAPI, whose success calls getWallet, or straight to
 * getWallet, which always finishes with startHomeActivity. imagePath is set by either photo route
 * and read after registration. userID comes from the arguments and goes to both requests.
 */
package com.cyvazo.activities.splash.signup

import android.annotation.SuppressLint
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.dialogfragment.PhotoPickBNDrawerFragment
import com.cyvazo.activities.splash.SplashBaseFragment
import com.cyvazo.models.DateSelectorModel
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.retrofit.ProgressRequestBody
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.copyToCache
import com.cyvazo.utils.SHARED_REFERCODE_VALUE
import com.cyvazo.utils.getWalletAmount
import com.cyvazo.utils.jsonBoolean
import com.cyvazo.utils.jsonFloat
import com.cyvazo.utils.jsonInt
import com.cyvazo.utils.logd
import com.cyvazo.view.EditTextLayout
import id.zelory.compressor.Compressor
import java.io.File
import java.util.Calendar

/**
 * The fragment listens to its own EditTextLayout fields so the signup button's enabled state
 * follows their content.
 */
class SignUpFragment : SplashBaseFragment(), EditTextLayout.OnStateChangedListener {

    /**
     * Registered in onCreateView, so it is ready before the gallery option can launch it.
     */
    lateinit var pickSingleMediaLauncher: ActivityResultLauncher<PickVisualMediaRequest>
    /**
     * Set to today's date in initTasks. Its getUpdatedDate value is sent as the date field in
     * register.
     */
    var dateSelectorModel: DateSelectorModel = DateSelectorModel()
    /**
     * An empty string means no photo was chosen. After registration this decides between uploading
     * the photo and going straight to getWallet.
     */
    var imagePath:String = ""

    var userID = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The picker returns a null uri when the user backs out, and nothing changes then. The
        // activity check skips the work if the fragment is detached.
        pickSingleMediaLauncher = this.registerForActivityResult<PickVisualMediaRequest, Uri>(PickVisualMedia()) { uri ->
            if (uri != null && activity != null) {
                val returnCursor: Cursor = requireContext().contentResolver.query(uri, null, null, null, null)!!
                val columnIndex = returnCursor.getColumnIndex(MediaStore.Video.Media.DATA)
                returnCursor.moveToFirst()
                // A uri without that column (a document provider's) is copied into the cache instead.
                val path = if (columnIndex >= 0) returnCursor.getString(columnIndex) else requireContext().copyToCache(uri)
                returnCursor.close()
                imagePath = path!!
                // Keeps read access to the picked uri beyond this callback.
                requireContext().contentResolver.takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Re-checks the signup button. onStateChange ignores its argument.
                onStateChange(true)
                Glide.with(requireActivity())
                    .load(path)
                    .apply(RequestOptions.circleCropTransform())
                    .into(requireView().findViewById<ShapeableImageView>(R.id.profile_image))
            }
        }
        val view = inflater.inflate(R.layout.frg_sign_up, container, false)
        // Shows the phone number passed in the "number" argument.
        view.findViewById<TextView>(R.id.sign_up_number).text = arguments?.getString("number")
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Prefills the referral field from the shared referral value. The user can still edit it
        // before it is sent in register.
        requireView().findViewById<EditTextLayout>(R.id.referral_code).setText(
            SHARED_REFERCODE_VALUE
        )

        initTasks()
        clickListeners()
    }

    @SuppressLint("SetTextI18n")
    private fun initTasks() {
        // Calendar.MONTH is zero-based, so March arrives as 2. It is passed to setDate unchanged.
        val cal = Calendar.getInstance()
        dateSelectorModel.setDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(
            Calendar.YEAR
        ))

        arguments?.let {
            requireView().findViewById<TextView>(R.id.mobile_number).text = it.getString("number")
            // The user id comes from the USER_ID argument and is empty when that key is absent.
            userID = it.getString(BundleCode.USER_ID) ?: ""
        }
    }

    private fun clickListeners() {
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            // After a 200 ms delay, onBackPressed is called twice, so two back steps run, not one.
            Handler().postDelayed({
                activity?.onBackPressed()
                activity?.onBackPressed()
            }, 200)
        }

        requireView().findViewById<ImageView>(R.id.edit).setOnClickListener {
            val photoPickerSheet = PhotoPickBNDrawerFragment()
            // The gallery option goes through pickSingleMediaLauncher. That launcher's callback
            // sets imagePath and the preview.
            photoPickerSheet.setOnGalleryClickListener {
                // Launch the photo picker and let the user choose only images.
                pickSingleMediaLauncher.launch(
                    PickVisualMediaRequest.Builder()
                        .setMediaType(PickVisualMedia.ImageOnly)
                        .build()
                )
            }
            // The other route in the sheet delivers a file path directly. An empty path is
            // ignored.
            photoPickerSheet.setOnPathListener(object  :PhotoPickBNDrawerFragment.OnImageChooseListener{
                override fun onImage(path: String) {
                    if(path.isNotEmpty() && activity!=null){
                        imagePath = path
                        Glide.with(activity!!)
                            .load(path)
                            .apply(RequestOptions.circleCropTransform())
                            .into(requireView().findViewById<ShapeableImageView>(R.id.profile_image))
                    }
                }

            })

            // The keyboard is hidden before the bottom sheet is shown.
            hideSoftKeyboard(requireView())
            photoPickerSheet.show(childFragmentManager, photoPickerSheet.tag)
        }

        requireView().findViewById<EditTextLayout>(R.id.firstname).setStateChangedListener(this)
        // On the keyboard's Next action, focus moves from firstname to password. Returning true
        // consumes the action so the default focus move does not also run.
        requireView().findViewById<EditTextLayout>(R.id.firstname).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                requireView().findViewById<EditTextLayout>(R.id.password).requestFocus()
                return@setOnEditorActionListener true
            }
            false
        }

        requireView().findViewById<EditTextLayout>(R.id.email_address).setStateChangedListener(this)
        // Email moves focus on to the referral code, which ends the chain firstname, password,
        // email, referral.
        requireView().findViewById<EditTextLayout>(R.id.email_address).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                requireView().findViewById<EditTextLayout>(R.id.referral_code).requestFocus()
                return@setOnEditorActionListener true
            }
            false
        }

        requireView().findViewById<EditTextLayout>(R.id.password).setStateChangedListener(this)
        // Password sends focus to email_address, not to the next field in the layout.
        requireView().findViewById<EditTextLayout>(R.id.password).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                requireView().findViewById<EditTextLayout>(R.id.email_address).requestFocus()
                return@setOnEditorActionListener true
            }
            false
        }

        requireView().findViewById<TextView>(R.id.signup).setOnClickListener {
            // The button can be enabled while isValid fails, for example with a bad email, and
            // then a tap does nothing.
            if (isValid()) {
                register()
            }
        }
    }

    /**
     * Only firstname, email and password are validated by their EditTextLayout rules. Last name,
     * pincode and referral code are sent as typed.
     */
    fun isValid(): Boolean {
        return (requireView().findViewById<EditTextLayout>(R.id.firstname).isValid() && requireView().findViewById<EditTextLayout>(R.id.email_address).isValid() && requireView().findViewById<EditTextLayout>(R.id.password).isValid())
    }

    /**
     * The button's state depends only on firstname and password being non-empty. Email validity is
     * checked only on tap.
     */
    override fun onStateChange(isValid: Boolean) {
        requireView().findViewById<TextView>(R.id.signup).isEnabled =
            (!requireView().findViewById<EditTextLayout>(R.id.firstname).isEmpty() && !requireView().findViewById<EditTextLayout>(R.id.password).isEmpty())
    }

    private fun register() {
        // This overlay stays visible through the whole chain. It is hidden on an error, or in
        // getWallet just before going home.
        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE

        // The number argument is sent with a "+91" prefix, so "9876543210" becomes
        // "+919876543210". The arguments follow register's order: id, phone, first and last name,
        // email, password, pincode, date, referral code.
        getApiClass(this)?.register(userID, "+91" + arguments?.getString("number"),
                requireView().findViewById<EditTextLayout>(R.id.firstname).getText(),
                requireView().findViewById<EditTextLayout>(R.id.lastname).getText(),
                requireView().findViewById<EditTextLayout>(R.id.email_address).getText(),
                requireView().findViewById<EditTextLayout>(R.id.password).getText(),
                requireView().findViewById<EditTextLayout>(R.id.pincode).getText(),
                dateSelectorModel.getUpdatedDate(), requireView().findViewById<EditTextLayout>(R.id.referral_code).getText(), object : OnApiResponseListener<JsonElement> {
            override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                Log.d("response $clsGson")
                // The user and the login flag are saved before any follow-up call. getWallet reads
                // the id from MyPrefs.Key.USER_ID, not from userID.
                myPrefs?.setUser(clsGson)
                myPrefs?.set(MyPrefs.Key.ISLOGIN, true)

                // With a chosen photo, the upload runs first and reaches getWallet only if it
                // succeeds.
                if(imagePath.isNotEmpty() && activity!=null){
                    uploadImageAPI()
                }else{
                    getWallet()
                }

            }

            // A failed registration hides the progress and shows the message. The user stays on
            // the form and can tap signup again.
            override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                Log.e("response $errorMessage")
                requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                errorToast(errorMessage)
            }
        }, javaClass)
    }

    /**
     * Loads the wallet summary, stores it in MyPrefs, and opens the home screen. This is the last
     * step of every successful sign-up path.
     */
    fun getWallet() {
        getApiClass(this).getWallet(
                myPrefs.get(MyPrefs.Key.USER_ID),
                object : OnApiResponseListener<JsonElement> {
                    override fun onResponseComplete(
                            clsGson: JsonElement,
                            requestCode: Int
                    ) {
                        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility =
                                View.GONE
                        Log.d("response $clsGson")
                        // Each figure is read from the response by key and stored under its
                        // MyPrefs key, for the screens after sign-up.
                        myPrefs?.set(
                                MyPrefs.Key.SECURITYDEPOSIT, jsonInt(clsGson, "totalSecurityDeposit")
                        )
                        myPrefs?.set(
                                MyPrefs.Key.IS_DEPOSIT_REQUIRED, jsonBoolean(clsGson, "depositRequired")
                        )
                        myPrefs?.set(MyPrefs.Key.IS_NEW_USER, jsonBoolean(clsGson, "newUser"))
                        // The stored wallet balance is computed by getWalletAmount from total
                        // credit, discount and debit.
                        myPrefs?.set(
                                MyPrefs.Key.WALLET,
                                getWalletAmount(
                                        jsonFloat(clsGson, "totalCredit"),
                                        jsonFloat(clsGson, "totalDiscount"),
                                        jsonFloat(clsGson, "totalDebit")
                                )
                        )
                        startHomeActivity()
                    }

                    override fun onResponseError(
                            errorMessage: String,
                            requestCode: Int,
                            responseCode: Int
                    ) {
                        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility =
                                View.GONE
                        Log.e("response $errorMessage")
                        // A wallet error still leads to the home screen. The wallet keys then keep
                        // whatever values MyPrefs already holds.
                        startHomeActivity()
                    }
                }, javaClass
        )
    }

    private fun uploadImageAPI() {
        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE

        // Sends the profile photo under "PROFILE" for userID. The file at imagePath is compressed
        // by Compressor on the calling thread while the arguments are built, before the request
        // starts. The upload callbacks only log and do not move the progress overlay.
        getApiClass(this)?.uploadFile("PROFILE","PROFILE", userID,object : ProgressRequestBody.UploadCallbacks {
            override fun onProgressUpdate(percentage: Int) {
            }

            override fun onError() {
                logd("onError")
            }

            override fun onFinish() {
                logd("onFinish")
            }
        }
            , Compressor(activity).compressToFile(File(imagePath)),object :
                OnApiResponseListener<JsonElement> {
                // After a successful upload the flow continues exactly as it does without a photo.
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    Log.d("response $clsGson")
                    getWallet()
                }

                // On upload failure getWallet is not called, so the user stays on this screen. The
                // account and the login flag were already saved in register.
                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                    Log.e("response $errorMessage")
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    errorToast(errorMessage)
                }
            },javaClass)
    }

}
