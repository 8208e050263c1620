/*
 * Collects a support issue and submits it as a ticket: an issue type, a device ID (typed, scanned,
 * or looked up from the "id" argument), an option, a description and up to maxIssueImageCount
 * images. Submit runs isValid, then uploadImages, which uploads the images and collects their
 * tokens in imageList before calling createIssue. The reply then runs through a chain in
 * onResponseComplete, keyed by requestCode: create, fetch macro, update macro, then a toast and
 * dismiss. In refund mode, earlier refund issues are searched first, images are skipped and
 * createIssue is used instead of createTicketImportAPI. setUpRv must run before any image pick,
 * because every image path goes through editImagesAdapter.
 */
package com.cyvazo.activities.dialogfragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.cyvazo.R
import com.cyvazo.activities.imageslider.ImageSliderAct
import com.cyvazo.adpters.EditImagesAdapter
import com.cyvazo.base.BaseFragment
import com.cyvazo.interfaces.EditImageListeners
import com.cyvazo.models.Asset
import com.cyvazo.retrofit.APICall
import com.cyvazo.retrofit.APICallImpl
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.copyToCache
import com.cyvazo.utils.MyPrefsImpl
import com.cyvazo.utils.ToastUtil
import com.cyvazo.utils.getCyvazoBoxIDFromString
import com.cyvazo.utils.getjsonString
import com.cyvazo.utils.isCyvazoBox
import com.cyvazo.utils.jsonString
import com.cyvazo.utils.logd
import com.cyvazo.utils.custom_alert.CustomProgressUtil
import com.quarivio.utillib.UtilLib

import id.zelory.compressor.Compressor

import java.io.File

class SupportDialogFragment : BaseDialogFragment(), EditImageListeners, ScannerBNDrawerFragment.OnScanListener,
    OnApiResponseListener<JsonElement> {

    /**
     * Counts finished uploads for the current submit. When it equals the adapter's image count,
     * createIssue runs. With two images, the first callback makes it 1 and the second makes it 2,
     * which triggers createIssue.
     */
    var uploadedImages = 0
    /**
     * One client serves every request. This fragment is the listener for the ticket chain, so all
     * its replies arrive in onResponseComplete and onResponseError and are told apart by
     * requestCode.
     */
    var api: APICall = APICallImpl()
    /**
     * Passed to the target fragment's onActivityResult when the back icon closes the dialog.
     */
    var REQUEST_CODE = 111
    /**
     * Set from the "isRefundOnly" argument. It narrows the type list, hides the ID, option and
     * image sections, skips image upload, picks createIssue over createTicketImportAPI and picks
     * the refund success toast.
     */
    private var isRefundOnly = false
    /**
     * Built in initTasks and offered as the choices in chooseType.
     */
    private lateinit var taskList: List<String>
    /**
     * Holds the upload tokens returned by uploadIssueImage, in the order the uploads finish. It is
     * cleared on each submit and passed to whichever create call runs.
     */
    var imageList = ArrayList<String>()
    private lateinit var editImagesAdapter: EditImagesAdapter
    /**
     * Passed to EditImagesAdapter as its image cap and used as the RecyclerView's item view cache
     * size.
     */
    var maxIssueImageCount = 2

    /**
     * Separate saved IDs for the two ID-bearing types, so switching types in chooseType restores
     * what was typed for each. The issue_type click listener stores them, and getPowerBankID fills
     * powerBoxID.
     */
    private  var  cyvazoBoxID = ""
    private  var  powerBoxID = ""
    /**
     * Read from argument key BundleCode.EXTRA_COMMENT and sent as a one-element list with the ticket-import call only.
     */
    private  var  extraComment = ""
    /**
     * Assigned in onCreateView. An AndroidX result launcher has to be registered before the
     * fragment is started, and addImageClick launches it later.
     */
    private lateinit var pickSingleMediaLauncher: ActivityResultLauncher<PickVisualMediaRequest>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Window features have to be requested before the dialog's content is set, which is why
        // this runs here, before the layout is returned.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets the layout's own background and shape show instead
        // of the default dialog frame.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.attributes.windowAnimations = R.style.dialog_animation_fade
        dialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog!!.window!!.statusBarColor = ContextCompat.getColor(requireContext(), R.color.transparant)
        // REGISTER LAUNCHER for SINGLE IMAGE
        pickSingleMediaLauncher =
            registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                if (uri != null && activity != null) {
                    // The DATA column yields a file path, which the adapter stores and
                    // uploadImages later opens with File(asset.getUrl()). A pick whose provider
                    // gives no path (no row, no such column or an empty value) is copied into the
                    // cache instead.
                    val projection: Array<String> = arrayOf(MediaStore.Images.Media.DATA)
                    // The query asks for all columns, so the DATA column may still be missing.
                    // getColumnIndex then returns -1 and the pick falls through to copyToCache.
                    val cursor: Cursor? = requireContext().contentResolver.query(
                        uri, null, null, null, null
                    )
                    val columnIndex: Int = cursor?.getColumnIndex(projection[0]) ?: -1
                    // An empty cursor makes moveToFirst false, which leaves picturePath null as
                    // well.
                    val picturePath: String? = if (columnIndex >= 0 && cursor!!.moveToFirst()) cursor.getString(columnIndex) else null
                    cursor?.close()
                    val asset = Asset()
                    // A provider that returns a DATA value such as a path under the shared
                    // pictures folder keeps that path. A null or empty value stores the cached
                    // copy's location instead.
                    asset.url = if (picturePath.isNullOrEmpty()) requireContext().copyToCache(uri) else picturePath
                    asset.isAdd = true
                    editImagesAdapter.addImages(asset)
                    requireContext()
                        .contentResolver
                        .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
        // The layout is shared with other issue screens. Everything else is wired in
        // onActivityCreated, once requireView() can succeed.
        return inflater.inflate(R.layout.frg_session_report_issue, container, false)
    }

    /**
     * Order matters here. initTasks may hide sections and start the ID lookup, the listeners are
     * attached next, and setUpRv creates editImagesAdapter, which addImageClick and uploadImages
     * use.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initTasks()
        clickListeners()
        focusListeners()
        // Switches the soft input mode to resize about a second after start. The isVisible check
        // skips this if the dialog has already gone.
        Handler().postDelayed({
            if (isVisible) {
                dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) }
        }, 1000)
        // Keeps the keyboard from opening on the ID field when the dialog first shows.
        hideSoftKeyboard(requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext))
        setUpRv()
    }

    /**
     * Mirrors each field's focus into its container's selected state, so the container's
     * background can highlight the active field.
     */
    private fun focusListeners() {
        requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext)?.setOnFocusChangeListener { v, hasFocus ->
            requireView().findViewById<LinearLayout>(R.id.powerbox_id_input_layout).isSelected = hasFocus
        }
        requireView().findViewById<EditText>(R.id.desc_input_edittext)?.setOnFocusChangeListener { v, hasFocus ->
            requireView().findViewById<NestedScrollView>(R.id.desc_input_layout).isSelected = hasFocus
        }
    }

    /**
     * Applies the arguments. An "issue_type" value sets the type text and ID title, starts the
     * device ID lookup from "id" and clears the option. "title", "isRefundOnly" and the extra
     * comment follow. Any exception is swallowed, and whatever was set before it stays in place.
     */
    private fun initTasks() {
        try {
            if (arguments != null) {
                if (requireArguments().getString("issue_type") != null) {
                    requireView().findViewById<TextView>(R.id.issue_type).text =
                        requireArguments().getString("issue_type").toString()

                    requireView().findViewById<TextView>(R.id.powerbox_id_title).text =
                        "" + requireArguments().getString("issue_type") + " ID"

                    getPowerBankID(requireArguments().getString("id")!!)

                    requireView().findViewById<TextView>(R.id.issue_description)
                        .setText("")
                }
                if (requireArguments().getString("title") != null) {
                    requireView().findViewById<TextView>(R.id.title).text =
                        requireArguments().getString("title").toString()
                }
                // A missing "isRefundOnly" key leaves the normal flow, with false as the default.
                arguments?.let {
                    isRefundOnly = it.getBoolean("isRefundOnly", false)
                }
                arguments?.let {
                    val value = it.getString(
                        BundleCode.EXTRA_COMMENT, ""
                    )
                    // getString with a default can still return null when the key is stored with a
                    // null value, so extraComment keeps its empty value in that case.
                    if (value != null) {
                        extraComment = value
                        logd("EXTRA_COMMENT$extraComment")
                    }
                }
            }
            // Refund mode offers a single type and forces the type text to it. It also hides the
            // ID, option and image sections, so isValid only asks for a description.
            if (isRefundOnly) {
                taskList = listOf(getString(R.string.issue_type_refund_activation_fees))
                requireView().findViewById<TextView>(R.id.issue_type).text = getString(R.string.issue_type_refund_activation_fees)
                setUpOnlyOthersVisibility(true)

            } else {
                // The normal flow offers three types. Only the first two use the ID, option and
                // image sections.
                taskList = listOf(
                    getString(R.string.issue_type_cyvazo_box),
                    getString(R.string.issue_type_power_bank),
                    getString(R.string.issue_type_other)
                )
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Looks up the power bank device ID for the given ID and writes it into the ID field. An empty
     * argument skips the call and leaves the spinner hidden.
     */
    private fun getPowerBankID(cyvazoID: String) {
        if (cyvazoID.isNotEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
            api.getPowerBankDeviceID(cyvazoID, object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                    Log.d("response", "" + clsGson.toString())
                    // The spinner is hidden even if the dialog is no longer visible, as long as
                    // its view exists.
                    view?.findViewById<RelativeLayout>(R.id.progress)
                        ?.visibility = View.GONE
                    if (isVisible) {
                        // A reply without a non-empty "deviceId" leaves both powerBoxID and the
                        // field unchanged.
                        if (!clsGson?.jsonString("deviceId").isNullOrEmpty()) {
                            powerBoxID = clsGson?.jsonString("deviceId")!!
                            requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext)
                                .setText(powerBoxID)
                        }
                    }
                }

                // A failed lookup clears both the remembered power bank ID and the field, unless the
                // dialog has closed meanwhile.
                override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                    if (view == null) return
                    powerBoxID = ""
                    requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext)
                        .setText(powerBoxID)
                    requireView().findViewById<RelativeLayout>(R.id.progress)
                        ?.visibility = View.GONE
                }
            }, javaClass)
        }
    }

    private fun clickListeners() {
        // Back hides the keyboard, then waits 400 ms so it can close before the target fragment is
        // notified and the dialog dismissed. The isVisible check skips both if the dialog has
        // already closed.
        requireView().findViewById<ImageView>(R.id.ic_back).setOnClickListener(View.OnClickListener {
            hideSoftKeyboard(requireView().findViewById<EditText>(R.id.desc_input_edittext))
            hideKeyboard()
            dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            Handler().postDelayed({
                if (isVisible) {
                    // targetFragment may be null, in which case nothing is notified and the dialog
                    // still dismisses.
                    targetFragment?.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null)
                    dismiss() }
            }, 400)
        })


        // Before the type picker opens, the ID field is saved into the slot for the current type.
        // For example, typing "A1" under the box type stores it in cyvazoBoxID. Switching to power
        // bank shows powerBoxID, and switching back restores "A1".
        requireView().findViewById<TextView>(R.id.issue_type).setOnClickListener(View.OnClickListener {
            if (requireView().findViewById<TextView>(R.id.issue_type).text == getString(R.string.issue_type_cyvazo_box)) {
                cyvazoBoxID = requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext).text.toString().trim()
            } else if (requireView().findViewById<TextView>(R.id.issue_type).text == getString(R.string.issue_type_power_bank)) {
                powerBoxID = requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext).text.toString().trim()
            }

            chooseType()
        })


        requireView().findViewById<TextView>(R.id.issue_description).setOnClickListener(View.OnClickListener {
            choosePowerType()
        })

        requireView().findViewById<ImageView>(R.id.scan).setOnClickListener(View.OnClickListener {
            openScannerDialog()
        })


        // Touching the form body hides the keyboard. Returning true consumes the touch.
        requireView().findViewById<LinearLayout>(R.id.scrollView_child).setOnTouchListener { v, event ->
            hideSoftKeyboard(requireView().findViewById<EditText>(R.id.desc_input_edittext))
            hideKeyboard()
            true
        }


        // Nothing is sent unless isValid passes. The keyboard is closed before uploadImages shows
        // the spinner.
        requireView().findViewById<TextView>(R.id.submit).setOnClickListener(View.OnClickListener {
            if (isValid()) {
                hideSoftKeyboard(requireView().findViewById<EditText>(R.id.desc_input_edittext))
                requireView().findViewById<EditText>(R.id.desc_input_edittext).clearFocus()
                hideKeyboard()
                uploadImages()
            }
        })
        // Shows the description length against the max-length integer resource, for example "12 /
        // 500" if that resource were 500. It is also set once below, so the counter is right
        // before any typing.
        requireView().findViewById<EditText>(R.id.desc_input_edittext).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<TextView>(R.id.tv_char_remaining)
                    .setText(requireView().findViewById<EditText>(R.id.desc_input_edittext).text.length.toString() + " / " + resources.getInteger(R.integer.more_info_max_length))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
        requireView().findViewById<TextView>(R.id.tv_char_remaining)
            .setText(requireView().findViewById<EditText>(R.id.desc_input_edittext).text.length.toString() + " / " + resources.getInteger(R.integer.more_info_max_length))
    }

    /**
     * Opens the scanner only when the camera permission is fully granted. A denial does nothing.
     */
    private fun openScannerDialog() {
        UtilLib.getPermission(activity, arrayOf(Manifest.permission.CAMERA)).enqueue { response ->
            if (response.isAllGranted) {
                val scannerBNDrawerFragment = ScannerBNDrawerFragment()
                scannerBNDrawerFragment.setScanListener(this)
                // showAllowingStateLoss lets the scanner open even if the host's state has already
                // been saved.
                scannerBNDrawerFragment.showAllowingStateLoss(childFragmentManager, "")
            }
        }
    }

    /**
     * Called by the scanner on failure. It brings up the keyboard on the ID field so the ID can be
     * typed instead.
     */
    override fun onError(couponCode: String) {
        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext), 0)
    }

    /**
     * Scanned text goes through getCyvazoBoxIDFromString first. Because && binds tighter than ||, a
     * result is accepted either for a "Power Bank" type when it is not "INVALID" and not empty, or
     * for a "Cyvazo Box" type when isCyvazoBox() holds. Both tests match substrings of the shown
     * type text, not the string resources. An empty scan is ignored.
     */
    override fun onScan(cyvazoBoxId: String, couponCode: String) {
        if (cyvazoBoxId.isNotEmpty()) {
            val plugoboxID = cyvazoBoxId.getCyvazoBoxIDFromString()
            if ((plugoboxID != "INVALID" && requireView().findViewById<TextView>(R.id.issue_type).text.toString()
                    .contains("Power Bank") && plugoboxID!!.isNotEmpty()) ||
                requireView().findViewById<TextView>(R.id.issue_type).text.toString()
                    .contains("Cyvazo Box") && plugoboxID.isCyvazoBox()
            ) {
                requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext)
                    .setText(plugoboxID)
            } else {
                // The message names the current type, formatted into the please_scan_valid_id
                // string.
                error(String.format(getString(R.string.please_scan_valid_id), requireView().findViewById<TextView>(R.id.issue_type).text))
            }
        }
    }

    /**
     * The keyboard is hidden only while the view still exists, because requireView would throw
     * after the view is destroyed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (view != null) {
            hideSoftKeyboard(requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext))
            hideKeyboard()
        }
    }

    /**
     * Validation stops at the first failure, focuses the field at fault and shows a snackbar.
     * Types other than power bank and Cyvazo Box only need a description. Those two need a
     * non-empty ID, and for Cyvazo Box the ID must pass isCyvazoBox. They also need a chosen option,
     * plus a description when the option contains "Other".
     */
    private fun isValid(): Boolean {
        if (requireView().findViewById<TextView>(R.id.issue_type).text != getString(R.string.issue_type_power_bank) && requireView().findViewById<TextView>(R.id.issue_type).text != getString(R.string.issue_type_cyvazo_box)) {
            if (requireView().findViewById<EditText>(R.id.desc_input_edittext).text.toString().length == 0) {
                requireView().findViewById<EditText>(R.id.desc_input_edittext).requestFocus()
                error(getString(R.string.please_enter_description))
                return false
            }
        } else {
            if (requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext).text.toString().length == 0) {
                requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext).requestFocus()
                error(String.format(getString(R.string.please_enter_id), requireView().findViewById<TextView>(R.id.issue_type).text))
                return false
            } else if (requireView().findViewById<TextView>(R.id.issue_type).text.toString()
                    .contains("Cyvazo Box") && !requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext).text.toString()
                    .isCyvazoBox() || requireView().findViewById<TextView>(R.id.issue_type).text.toString()
                    .contains("Power Bank Device") && requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext).text.toString().length == 0
            ) {
                requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext).requestFocus()
                error(String.format(getString(R.string.please_enter_valid_id), requireView().findViewById<TextView>(R.id.issue_type).text))
                return false
            } else if (requireView().findViewById<TextView>(R.id.issue_description).text!!.isEmpty()) {
                requireView().findViewById<TextView>(R.id.issue_description).requestFocus()
                error(getString(R.string.please_select_your_option))
                return false
            } else if (requireView().findViewById<TextView>(R.id.issue_description).text.contains("Other")) {
                if (requireView().findViewById<EditText>(R.id.desc_input_edittext).text.isEmpty()) {
                    requireView().findViewById<EditText>(R.id.desc_input_edittext).requestFocus()
                    error(getString(R.string.please_enter_description))
                    return false
                }
            }
        }
        return true
    }

    /**
     * Every validation and API error goes through this snackbar, anchored to the fragment's view.
     */
    fun error(msg: String) {
        ToastUtil.errorSnackbar(msg, view)
    }

    /**
     * Reads the saved profile for name, email and mobile and sends them with the form. In refund
     * mode it calls createIssue, otherwise createTicketImportAPI. Either reply returns to
     * onResponseComplete.
     */
    fun createIssue() {
        hideKeyboard()
        val myPrefs = MyPrefsImpl(context)
        val profileData = myPrefs.get(MyPrefs.Key.PROFILE, JsonObject::class.java)
        // A profile with firstName "Ana" and lastName "Li" gives "Ana Li". The two are joined with
        // one space.
        val name = "${profileData.getjsonString("firstName")} ${profileData.getjsonString("lastName")}"
        val email = profileData.getjsonString("email")
        val mobile = profileData.getjsonString("mobile")

        if (isRefundOnly) {
            // The refund call sends empty device ID and option fields, along with the type text
            // and description. The last numeric field is always 0 here.
            api.createIssue(
                context,
                myPrefs.get(MyPrefs.Key.USER_ID),
                name,
                email,
                mobile,
                "",
                requireView().findViewById<TextView>(R.id.issue_type).text.toString(),
                "",
                requireView().findViewById<EditText>(R.id.desc_input_edittext).text.toString(),
                myPrefs.get(MyPrefs.Key.FRESHDESKID).toLong(),
                "0".toLong(),
                imageList,
                arguments?.getString("storeID", ""),
                this,
                javaClass
            )
        } else {
            // Any type other than Other (compared ignoring case) sends the ID field's text. Other
            // sends "". If the type text were null, the safe call would yield null, which is not
            // false, so "" is sent as well.
            val powerbankId = if (requireView().findViewById<TextView>(R.id.issue_type).text?.toString()?.equals(getString(R.string.issue_type_other), true) == false) {
                requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext).text?.toString() ?: ""
            } else ""

            // Follows the same rule: the chosen option is sent for non-Other types and "" for
            // Other.
            val issueDescOther = if (requireView().findViewById<TextView>(R.id.issue_type).text?.toString()?.equals(getString(R.string.issue_type_other), true) == false) {
                requireView().findViewById<TextView>(R.id.issue_description).text?.toString() ?: ""
            } else ""


            // Only this call carries extraComment, wrapped as a one-item list.
            api.createTicketImportAPI(
                context,
                myPrefs.get(MyPrefs.Key.USER_ID),
                name,
                email,
                mobile,
                powerbankId,
                requireView().findViewById<TextView>(R.id.issue_type).text.toString(),
                issueDescOther,
                requireView().findViewById<EditText>(R.id.desc_input_edittext).text.toString(),
                myPrefs.get(MyPrefs.Key.FRESHDESKID).toLong(),
                "0".toLong(),
                imageList,
                arguments?.getString("storeID", ""),
                arrayListOf(extraComment),
                this,
                javaClass
            )
        }
    }

    /**
     * Refund mode skips images and checks earlier refund issues first. Otherwise images are
     * uploaded only for the power bank and Cyvazo Box types. Each file is compressed, then all
     * uploads start at once, and createIssue runs from inside the last completed callback.
     */
    private fun uploadImages() {
        hideKeyboard()
        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
        // Each submit counts and collects its own uploads.
        uploadedImages = 0
        imageList.clear()
        if (isRefundOnly) {
            searchPreviousRefundAPI()
        } else {
            // Images are sent only for the power bank and box types. Images picked under any other
            // type are left out and the issue is created without them.
            if (editImagesAdapter.getImages().size > 0 && (requireView().findViewById<TextView>(R.id.issue_type).text == getString(R.string.issue_type_power_bank) ||
                        requireView().findViewById<TextView>(R.id.issue_type).text == getString(R.string.issue_type_cyvazo_box))
            ) {
                // Every upload starts in this loop without waiting for the others. Each file is
                // compressed first and sent as a separate request.
                for (asset in editImagesAdapter.getImages()) {
                    api.uploadIssueImage(
                        Compressor(context).compressToFile(File(asset.url)),
                        object : OnApiResponseListener<JsonElement> {
                            override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                                logd("" + clsGson.toString())
                                // A dialog closed meanwhile has no form to create the issue from.
                                if (view == null) return
                                // Each reply is expected to hold an "upload" object with a "token"
                                // string, which joins imageList.
                                val upload = clsGson!!.asJsonObject["upload"]
                                imageList.add(upload.jsonString("token"))
                                uploadedImages++

                                if (uploadedImages == editImagesAdapter.getImages().size) {
                                    createIssue()
                                }
                            }

                            // A failed upload hides the spinner and shows the message. The success
                            // count then stays short of the image total, so createIssue is not
                            // called for this submit.
                            override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                                errorMessage?.let { logd(it) }
                                if (view == null) return
                                requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                                error(errorMessage!!)
                            }
                        },
                        javaClass
                    )
                }
            } else {
                // No images, or a type that takes none, goes straight to issue creation.
                createIssue()
            }
        }
    }

    /**
     * Searches earlier issues for the stored user's ID with the delete-account type string. The
     * reply arrives as SEARCH_ISSUE_QUERY, which either shows the contact popup or calls
     * createIssue.
     */
    private fun searchPreviousRefundAPI() {
        val myPrefs = MyPrefsImpl(context)
        api.searchRefundIssue(myPrefs.get(MyPrefs.Key.FRESHDESKID), getString(R.string.issue_type_delete_account), this, javaClass)
    }


    /**
     * Picking a type always clears the chosen option, because the option list depends on the type.
     * Cyvazo Box and power bank restore their saved ID. Any other type hides the ID, option and
     * image sections.
     */
    private fun chooseType() {
        val drawer = ItemPickerBNDrawerFragment()
        // The current type is passed so the picker can mark it as chosen.
        drawer.setData(taskList, requireView().findViewById<TextView>(R.id.issue_type).text.toString())
        drawer.setOnItemChooseListener(object : ItemPickerBNDrawerFragment.OnItemChooseListener {
            override fun onItemChoose(item: String) {
                requireView().findViewById<TextView>(R.id.issue_type).text = item
                requireView().findViewById<TextView>(R.id.issue_description).text = ""
                if (item == getString(R.string.issue_type_cyvazo_box)) {
                    setUpOnlyOthersVisibility(false)
                    requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext)
                        .setText(cyvazoBoxID)
                    requireView().findViewById<TextView>(R.id.powerbox_id_title).text = "$item ID"
                } else if (item == getString(R.string.issue_type_power_bank)) {
                    setUpOnlyOthersVisibility(false)
                    requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext)
                        .setText(powerBoxID)
                    requireView().findViewById<TextView>(R.id.powerbox_id_title).text = "$item ID"
                } else {
                    setUpOnlyOthersVisibility(true)
                }
            }
        })
        drawer.show(childFragmentManager, drawer.tag)
    }

    /**
     * Shows or hides the ID title and input, the option label and value, and the upload label and
     * image grid as one group, so the form never shows some of them without the others.
     */
    private fun setUpOnlyOthersVisibility(isOnlyOther: Boolean) {
        if (isOnlyOther) {
            requireView().findViewById<TextView>(R.id.powerbox_id_title).visibility =
                GONE
            requireView().findViewById<LinearLayout>(R.id.powerbox_id_input_layout).visibility =
                GONE
            requireView().findViewById<TextView>(R.id.tv_select_issue).visibility =
                GONE
            requireView().findViewById<TextView>(R.id.issue_description).visibility =
                GONE
            requireView().findViewById<TextView>(R.id.tv_upload_image).visibility =
                GONE
            requireView().findViewById<RecyclerView>(R.id.rv_edit_add_issue_image).visibility = GONE
        } else {
            requireView().findViewById<TextView>(R.id.powerbox_id_title).visibility =
                VISIBLE
            requireView().findViewById<LinearLayout>(R.id.powerbox_id_input_layout).visibility =
                VISIBLE
            requireView().findViewById<TextView>(R.id.tv_select_issue).visibility =
                VISIBLE
            requireView().findViewById<TextView>(R.id.issue_description).visibility =
                VISIBLE
            requireView().findViewById<TextView>(R.id.tv_upload_image).visibility =
                VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rv_edit_add_issue_image).visibility = VISIBLE
        }
    }

    /**
     * Opens the option picker with the list for the current type and writes the chosen option into
     * issue_description. isValid reads it from there.
     */
    private fun choosePowerType() {
        val drawer = ItemPickerBNDrawerFragment()
        drawer.setData(getIssueDescList(), requireView().findViewById<TextView>(R.id.issue_description).text.toString())
        drawer.setOnItemChooseListener(object : ItemPickerBNDrawerFragment.OnItemChooseListener {
            override fun onItemChoose(item: String) {
                requireView().findViewById<TextView>(R.id.issue_description)
                    .setText(item)
            }
        })
        drawer.show(childFragmentManager, drawer.tag)
    }

    /**
     * Every type except Cyvazo Box, Other included, gets the power bank option list.
     */
    private fun getIssueDescList() =  if (requireView().findViewById<TextView>(R.id.issue_type).text != getString(R.string.issue_type_cyvazo_box)) {
        listOf(
            getString(R.string.issue_desc_cable_broken)
            , getString(R.string.issue_desc_power_bank_broken)
            , getString(R.string.issue_desc_cable_connector_not_working)
            , getString(R.string.issue_desc_mobile_charge_slowly)
            , getString(R.string.issue_desc_other_specific))
    }
    else {
        // The box type gets its own list. Both lists end with the same Other option, which isValid
        // treats as needing a description.
        listOf(
            getString(R.string.issue_desc_qr_code_damaged)
            , getString(R.string.issue_desc_unable_to_scan)
            , getString(R.string.issue_desc_not_working)
            , getString(R.string.issue_desc_offline)
            , getString(R.string.issue_desc_other_specific))
    }

    /**
     * Sets up a three-column grid backed by an initially empty adapter capped at
     * maxIssueImageCount. The adapter calls back into this dialog for add, delete and view.
     */
    private fun setUpRv() {
        requireView().findViewById<RecyclerView>(R.id.rv_edit_add_issue_image).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rv_edit_add_issue_image)
            .setItemViewCacheSize(maxIssueImageCount)
        requireView().findViewById<RecyclerView>(R.id.rv_edit_add_issue_image)
            .layoutManager = GridLayoutManager(context, 3)

        editImagesAdapter = EditImagesAdapter(context, ArrayList(), maxIssueImageCount)
        editImagesAdapter.setListener(this)
        requireView().findViewById<RecyclerView>(R.id.rv_edit_add_issue_image)
            .adapter = editImagesAdapter
    }

    /**
     * Offers two routes that both end in editImagesAdapter.addImages. The gallery goes through
     * pickSingleMediaLauncher, and any other source delivers a path through onImage.
     */
    override fun addImageClick() {
        val photoPickBNDrawerFragment = PhotoPickBNDrawerFragment()
        photoPickBNDrawerFragment.setShape(false)
        photoPickBNDrawerFragment.setNotCrop()
        photoPickBNDrawerFragment.setOnGalleryClickListener {
            pickSingleMediaLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        photoPickBNDrawerFragment.setOnPathListener(object : PhotoPickBNDrawerFragment.OnImageChooseListener {
            override fun onImage(path: String) {
                val asset = Asset()
                asset.url = path
                asset.isAdd = true
                editImagesAdapter.addImages(asset)
            }
        })
        photoPickBNDrawerFragment.show(childFragmentManager, photoPickBNDrawerFragment.tag)
    }

    override fun deleteImageClick(asset: Asset, position: Int) {
        var deleteDialog: AlertBNDrawerFragment = AlertBNDrawerFragment.getInstance(
            getString(R.string.are_you_sure_delete_image)
            , getString(R.string.delete)
        )

        // Confirming removes the image only when its id is empty. An asset with a non-empty id
        // stays in the list.
        deleteDialog.setOnClickListener {
            if (asset.id.length == 0) {
                editImagesAdapter.removeItem(position, asset)
            }
        }
        deleteDialog.show(childFragmentManager, deleteDialog.tag)
    }

    /**
     * Opens the viewer itself, as HomeActivity.openViewImageAct does: the host here is HelpDeskAct.
     */
    override fun viewImageClick(imagepaths: ArrayList<String>, position: Int) {
        // The viewer gets every image path and the tapped index, so it opens on that image.
        startActivity(Intent(requireContext(), ImageSliderAct::class.java)
            .putStringArrayListExtra(ImageSliderAct.IMAGEPATHKEY, imagepaths).putExtra(ImageSliderAct.POSITIONKEY, position))
        activity?.overridePendingTransition(R.anim.bottom_in, R.anim.abc_fade_out)
    }

    /**
     * Drives the ticket chain by requestCode. REQUEST_CREATE_ISSUE fetches a macro for the new
     * ticket id. GET_TICKET_MACRO marks the macro's comment public and uploads it.
     * UPDATE_TICKET_MACRO shows success and dismisses. SEARCH_ISSUE_QUERY decides whether a refund
     * issue may be created.
     */
    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
        // Only the GET_TICKET_MACRO branch assigns id, so the fallback in REQUEST_CREATE_ISSUE is
        // always "".
        var id = ""
        when (requestCode) {
            APICall.GET_TICKET_MACRO -> {
                val finalJsonResult = clsGson?.asJsonObject?.getAsJsonObject("result")
                val ticket = finalJsonResult?.getAsJsonObject("ticket")
                id = ticket?.get("id")?.asString ?: ""
                // The comment is made public before the whole "result" object is sent back with
                // uploadTicketMacro.
                finalJsonResult?.getAsJsonObject("ticket")
                    ?.getAsJsonObject("comment")?.addProperty("public", true)
                BaseFragment.Log.e(finalJsonResult.toString())

                api.uploadTicketMacro(id, finalJsonResult, this, javaClass)
            }

            APICall.UPDATE_TICKET_MACRO -> {
                if (isRefundOnly) {
                    Toast.makeText(context, R.string.refund_success_message, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, R.string.issue_reported_success, Toast.LENGTH_SHORT).show()
                }
                requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                dismiss()
            }

            APICall.REQUEST_CREATE_ISSUE -> {
                val searchMacroID = clsGson?.asJsonObject?.get("ticket")?.asJsonObject?.get("id")?.asString ?: id
                // Reads "ticket" then "id" from the create reply. The macro constant passed
                // depends on isRefundOnly.
                api.getTicketFromMacro(searchMacroID, if (isRefundOnly) "360126670671" else "360128924691", this, javaClass)
            }

            APICall.SEARCH_ISSUE_QUERY -> {
                // Any earlier refund issue in "results" shows the contact popup and stops the
                // flow. A missing or empty "results" goes on to createIssue.
                if (clsGson?.asJsonObject != null && clsGson.asJsonObject.get("results") != null && clsGson.asJsonObject.get("results").asJsonArray.size() != 0) {
                    popupDialog()
                    requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                }
                else {
                    createIssue()
                }
            }
        }
    }

    /**
     * The popup only informs: it shows the support number text with a cancel button and creates
     * nothing.
     */
    private fun popupDialog() {
        CustomProgressUtil.openCommonAlertDialog(
            requireContext(),
            "",
            getString(R.string.contact_support_for_refund_text, getString(R.string.support_number)),
            "",
            getString(R.string.cancel)
        )
    }

    /**
     * Shared error path for every request this fragment listens to. It logs the message, then
     * hides the spinner and shows it only while the view exists.
     */
    override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
        errorMessage?.let { logd(it) }
        if (view == null) return
        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
        error(errorMessage!!)
    }

    /**
     * Hides the keyboard when the dialog stops, so it does not stay open over the host screen.
     */
    override fun onStop() {
        super.onStop()
        hideKeyboard()
    }
}
