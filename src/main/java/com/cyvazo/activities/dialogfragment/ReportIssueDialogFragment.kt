/*
 * Runs a dialog in which the user reports a problem with a box or power bank: they choose an issue
 * type, enter or scan an ID, choose a description, optionally attach images and submit.
 * onCreateView styles the window and registers the gallery picker, and onActivityCreated fills the
 * form from arguments, starts a device ID lookup, wires listeners and builds the image grid. On
 * submit, isValid gates uploadImages, which uploads each image and collects its token in
 * imageList; the last success calls createIssue. The fragment is its own listener for the ticket
 * chain: create issue, fetch the ticket macro, upload the macro, then a toast and dismiss.
 * cyvazoBoxID and powerBoxID keep one typed ID per issue type, so switching type restores the
 * right value.
 */
package com.cyvazo.activities.dialogfragment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.cyvazo.R
import com.cyvazo.activities.home.HomeActivity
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
import com.quarivio.utillib.UtilLib

import id.zelory.compressor.Compressor

import java.io.File

/**
 * Acts as the image grid's listener, the scanner's listener and the API listener for the ticket
 * chain. onResponseComplete branches on requestCode to choose the next step.
 */
class ReportIssueDialogFragment : BaseDialogFragment(), EditImageListeners,
    ScannerBNDrawerFragment.OnScanListener, OnApiResponseListener<JsonElement> {

    /**
     * Read from arguments in initTasks. Only getIssueDescList uses it, to offer the lost power
     * bank option when the type is not the box type.
     */
    private var isSessionOnGoing: Boolean = false
    /**
     * Set in setUpRv, the last step of onActivityCreated. The picker callback, uploadImages and
     * the grid listeners all read it, so any call before that point throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var editImagesAdapter: EditImagesAdapter
    /**
     * Counts successful image uploads for the current submit. createIssue runs when it equals the
     * adapter's image count.
     */
    var uploadedImages = 0
    var api: APICall = APICallImpl()
    var REQUEST_CODE = 111
    /**
     * Holds upload tokens in the order their responses arrive, which need not match grid order.
     * createIssue sends the list with the issue.
     */
    var imageList = java.util.ArrayList<String>()
    /**
     * Caps the number of images the adapter accepts and sets the RecyclerView's item view cache
     * size.
     */
    var maxIssueImageCount = 2

    /**
     * The ID last typed while the box type was selected. The issue_type click saves it and
     * chooseType restores it.
     */
    private var cyvazoBoxID = ""
    /**
     * The ID for the power bank type. getPowerBankID fills it from a successful lookup, and a
     * failed lookup clears it to empty.
     */
    private var powerBoxID = ""

    /**
     * Created in onCreateView because registerForActivityResult must be called before the fragment
     * reaches the started state.
     */
    private lateinit var pickSingleMediaLauncher: ActivityResultLauncher<PickVisualMediaRequest>

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to. The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // dialog is non-null only while the fragment is shown as a dialog, so these window calls
        // require that. The steps remove the title, make the background and status bar transparent
        // and set a fade animation.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.attributes.windowAnimations = R.style.dialog_animation_fade
        dialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog!!.window!!.statusBarColor = ContextCompat.getColor(requireContext(), R.color.transparant)

        // When the user picks an image, it becomes an Asset with isAdd set and is added to the
        // grid. Read permission on the URI is then persisted.
        pickSingleMediaLauncher =
            registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                // The URI is either a media file or null if the user picked nothing.
                if (uri != null && activity != null) {
                    var cursor: Cursor? =
                        requireContext().contentResolver.query(uri, null, null, null, null)
                    // The DATA column is read so the adapter gets a filesystem path, which is the
                    // form uploadImages opens with File. A pick whose provider gives no path (no
                    // row, no such column or an empty value) is copied into the cache instead.
                    val idx: Int = cursor?.getColumnIndex(MediaStore.Images.ImageColumns.DATA) ?: -1
                    // moveToFirst returns false for an empty result, so a query that finds no row
                    // also yields a null path.
                    val filePath: String? = if (idx >= 0 && cursor!!.moveToFirst()) cursor.getString(idx) else null
                    cursor?.close()
                    val asset = Asset().apply {
                        url = if (filePath.isNullOrEmpty()) requireContext().copyToCache(uri) else filePath
                        isAdd = true
                    }
                    editImagesAdapter.addImages(asset)
                    requireContext().contentResolver.takePersistableUriPermission(
                        uri,
                        FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
            }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frg_session_report_issue, container, false)
    }

    /**
     * Called when the fragment's activity has been created and this
     * fragment's view hierarchy instantiated.  It can be used to do final
     * initialization once these pieces are in place, such as retrieving
     * views or restoring state.  It is also useful for fragments that use
     * [.setRetainInstance] to retain their instance,
     * as this callback tells the fragment when it is fully associated with
     * the new activity instance.  This is called after [.onCreateView]
     * and before [.onViewStateRestored].
     *
     * @param savedInstanceState If the fragment is being re-created from
     * a previous saved state, this is the state.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initTasks and clickListeners look up views with requireView, so they run here, after the
        // view exists. setUpRv runs last, so editImagesAdapter is null until this method ends.
        initTasks()
        clickListeners()
        // Resize mode is applied one second later, and only if the dialog is still visible, so a
        // dialog dismissed within that second skips it.
        Handler().postDelayed({
            if (isVisible) {
                dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
        }, 1000)
        hideSoftKeyboard(requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext))
        setUpRv()
    }

    /**
     * Looks up a device ID for the id argument and writes it into the ID field. An empty id sends
     * no request and leaves the spinner hidden. The spinner is shown before the call and hidden in
     * both callbacks.
     */
    private fun getPowerBankID(id: String) {
        if (id.isNotEmpty()) {
            val progress = requireView().findViewById<RelativeLayout>(R.id.progress)
            progress?.visibility = View.VISIBLE
            api.getPowerBankDeviceID(
                id,
                object : OnApiResponseListener<JsonElement> {
                    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                        Log.d("response", clsGson.toString())
                        // The spinner is hidden before the visibility check, so it clears even
                        // when the dialog is hidden; once the dialog is closed there is no view.
                        val progress = view?.findViewById<RelativeLayout>(R.id.progress)
                        progress?.visibility = View.GONE
                        if (isVisible) {
                            // A null response, a missing deviceId or an empty deviceId leaves both
                            // the field and powerBoxID unchanged. The !! below cannot fail because
                            // of this check.
                            if (!clsGson?.jsonString("deviceId").isNullOrEmpty()) {
                                powerBoxID = clsGson?.jsonString("deviceId")!!
                                requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext)
                                    .setText(powerBoxID)
                            }
                        }
                    }

                    // Clears both the stored power bank ID and the field, so the user must type or
                    // scan an ID. Nothing happens if the view is already gone.
                    override fun onResponseError(
                        errorMessage: String?,
                        requestCode: Int,
                        responseCode: Int
                    ) {
                        if (view != null) {
                            powerBoxID = ""
                            requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext)
                                ?.setText(powerBoxID)
                            requireView().findViewById<RelativeLayout>(R.id.progress)
                                ?.visibility = View.GONE
                        }
                    }
                },
                this.javaClass
            )
        }
    }

    /**
     * This function is used to set the issue details
     */
    private fun initTasks() {
        // Does nothing without an issue_type argument. A missing "id" argument makes the !! throw,
        // and the catch swallows it, so the lookup is skipped and the description is not cleared.
        // isSessionOnGoing is set before that point.
        try {
            if (arguments != null) {
                if (requireArguments().getString("issue_type") != null) {
                    requireView().findViewById<TextView>(R.id.issue_type)
                        .setText(requireArguments().getString("issue_type"))
                    // The title takes the form "<issue type> ID", so the label matches whichever
                    // type was passed in.
                    requireView().findViewById<TextView>(R.id.powerbox_id_title)
                        .setText("${requireArguments().getString("issue_type")} ID")

                    isSessionOnGoing = arguments?.getBoolean(BundleCode.IS_SESSION_ONGOING) ?: false
                    val id = requireArguments().getString("id")!!
                    id.let {
                        getPowerBankID(it)
                    }
                    // Starts with no description, so isValid makes the user pick one.
                    requireView().findViewById<TextView>(R.id.issue_description).text = ""
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * This function is used to add click listeners to the views
     */
    private fun clickListeners() {
        // Back hides the keyboard, then waits 400 ms before reporting RESULT_OK with REQUEST_CODE
        // to the target fragment and dismissing. The call is skipped if there is no target
        // fragment. If the dialog is no longer visible, neither the call nor dismiss happens.
        requireView().findViewById<ImageView>(R.id.ic_back)
            .setOnClickListener {
                hideSoftKeyboard(requireView().findViewById(R.id.desc_input_edittext))
                hideKeyboard()
                dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                Handler().postDelayed({
                    if (isVisible) {
                        targetFragment?.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null)
                        dismiss()
                    }
                }, 400)
            }

        // Before the type picker opens, the current field text, trimmed, is saved into the ID slot
        // of the currently shown type. chooseType can then restore it when the user switches back.
        requireView().findViewById<TextView>(R.id.issue_type)
            .setOnClickListener {
                if (requireView().findViewById<TextView>(R.id.issue_type).text == getString(R.string.issue_type_cyvazo_box)) {
                    cyvazoBoxID =
                        requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext).text.toString()
                            .trim()
                } else {
                    powerBoxID =
                        requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext).text.toString()
                            .trim()
                }
                chooseType()
            }

        requireView().findViewById<TextView>(R.id.issue_description)
            .setOnClickListener {
                choosePowerType()
            }

        requireView().findViewById<ImageView>(R.id.scan)
            .setOnClickListener {
                openScannerDialog()
            }

        // Returning true consumes the touch. The keyboard is hidden and the event is not passed on
        // to the layout.
        requireView().findViewById<LinearLayout>(R.id.scrollView_child)
            .setOnTouchListener { v, event ->
                hideSoftKeyboard(requireView().findViewById(R.id.desc_input_edittext))
                hideKeyboard()
                return@setOnTouchListener true
            }

        requireView().findViewById<TextView>(R.id.submit)
            .setOnClickListener {
                // Submission starts only when every check in isValid passes. uploadImages then
                // leads to createIssue.
                if (isValid()) {
                    uploadImages()
                }
            }


        requireView().findViewById<EditText>(R.id.desc_input_edittext)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // Rebuilds the counter from the field's full length on every change. For example,
                // 12 characters with a max of 500 shows "12 / 500".
                override fun onTextChanged(c: CharSequence?, start: Int, before: Int, count: Int) {
                    requireView().findViewById<TextView>(R.id.tv_char_remaining).text =
                        "${requireView().findViewById<EditText>(R.id.desc_input_edittext).text.length} / ${
                            resources.getInteger(
                                R.integer.more_info_max_length
                            )
                        }"
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })

        // Sets the counter once before any typing, so it shows the current length, such as "0 /
        // max" for an empty field, from the start.
        requireView().findViewById<TextView>(R.id.tv_char_remaining).text =
            "${requireView().findViewById<EditText>(R.id.desc_input_edittext).text.length} / ${
                resources.getInteger(
                    R.integer.more_info_max_length
                )
            }"
    }

    /**
     * The camera permission is requested through UtilLib. The scanner sheet opens only when all
     * requested permissions are granted; otherwise nothing happens.
     */
    private fun openScannerDialog() {
        UtilLib.getPermission(activity, arrayOf(android.Manifest.permission.CAMERA))
            .enqueue {
                if (it!!.isAllGranted) {
                    val scannerBNDrawerFragment =
                        ScannerBNDrawerFragment().apply { setScanListener(this@ReportIssueDialogFragment) }
                    scannerBNDrawerFragment.showAllowingStateLoss(childFragmentManager, "")
                }
            }
    }

    /**
     * Called by the scanner on failure. It opens the soft keyboard on the ID field so the user can
     * type the ID instead.
     */
    override fun onError(couponCode: String) {
        val inputMethodManager =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(
            requireView().findViewById<TextInputEditText>(
                R.id.powerbox_id_input_edittext
            ), 0
        )
    }

    override fun onScan(cyvazoBoxId: String, couponCode: String) {
        // An empty scan result is ignored, with no field change and no message.
        if (cyvazoBoxId.isNotEmpty()) {
            val scannedId = cyvazoBoxId.getCyvazoBoxIDFromString()
            // && binds tighter than ||. A Power Bank scan must be non-empty and not "INVALID",
            // while a Cyvazo Box scan only has to pass isCyvazoBox.
            if (scannedId != "INVALID" && requireView().findViewById<TextView>(R.id.issue_type).text.toString()
                    .contains("Power Bank") && scannedId.isNotEmpty() ||
                requireView().findViewById<TextView>(R.id.issue_type).text.toString()
                    .contains("Cyvazo Box") && scannedId.isCyvazoBox()
            ) {
                // A scan that does not fit the current type's check leaves the field unchanged and
                // shows an error snackbar.
                requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext)
                    .setText(scannedId)
            } else
                error("Please scan valid " + requireView().findViewById<TextView>(R.id.issue_type).text + " id")
        }
    }

    /**
     * Calls super first. If the view is already gone, the keyboard calls are skipped, because they
     * need requireView.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (view == null)
            return
        hideSoftKeyboard(requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext))
        hideKeyboard()
    }

    /**
     * This function is used to valid to inputs of the user
     */
    private fun isValid(): Boolean {
        if (requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext).text.isNullOrEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext)
                .requestFocus()
            // The type text is put into the format string, so the message names the selected type.
            error(
                String.format(
                    getString(R.string.please_enter_id),
                    requireView().findViewById<TextView>(
                        R.id.issue_type
                    ).text
                )
            )
            return false
        } else if (((requireView().findViewById<TextView>(R.id.issue_type).text.toString()
                .contains("Cyvazo Box") &&
                !requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext).text.toString()
                    .isCyvazoBox())) || ((requireView().findViewById<TextView>(R.id.issue_type).text.toString()
                .contains("Power Bank Device") &&
                requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext).text.toString()
                    .isEmpty()))
        ) {
            requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext)
                .requestFocus()
            error(
                String.format(
                    getString(R.string.please_enter_valid_id),
                    requireView().findViewById<TextView>(
                        R.id.issue_type
                    ).text
                )
            )
            return false
        } else if (requireView().findViewById<TextView>(R.id.issue_description).text.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.issue_description).requestFocus()
            error(getString(R.string.please_select_your_option))
            return false
        }
        // Only a description containing "Other" needs free text. For any other description, an
        // empty text field passes.
        if (requireView().findViewById<TextView>(R.id.issue_description).text.contains("Other")) {
            if (requireView().findViewById<EditText>(R.id.desc_input_edittext).text.isNullOrEmpty()) {
                requireView().findViewById<EditText>(
                    R.id.desc_input_edittext
                ).requestFocus()
                error(getString(R.string.please_enter_description))
                return false
            }
        }
        return true
    }

    /**
     * This function is used to show the error to the user
     */
    fun error(msg: String) {
        // The snackbar is anchored on requireView, which throws when there is no view. This is why
        // the response handlers check view before calling this.
        ToastUtil.errorSnackbar(msg, requireView())
    }

    /**
     * This function is used to create issues of the user by using api call
     */
    fun createIssue() {
        // Gathers the profile from preferences and the current form values, then sends the issue.
        // This fragment is passed as the listener, so the result arrives in onResponseComplete
        // below.
        val myPrefs = MyPrefsImpl(context)
        val profileModel: JsonElement = myPrefs.get(MyPrefs.Key.PROFILE, JsonObject::class.java)
        // The name is built as first name, a space, then last name. For example, "Ann" and "Lee"
        // become "Ann Lee".
        val userName: String =
            profileModel.getjsonString("firstName") + " " + profileModel.getjsonString("lastName")
        val userMail: String = profileModel.getjsonString("email")
        val mobile: String = profileModel.getjsonString("mobile")
        val headerText: String =
            requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext).text.toString()
        val boxType: String =
            requireView().findViewById<TextView>(R.id.issue_type).text.toString()
        val description: String =
            requireView().findViewById<TextView>(R.id.issue_description).text.toString()
        val descText: String =
            requireView().findViewById<EditText>(R.id.desc_input_edittext).text.toString()

        // The stored value must be a numeric string, or toLong throws NumberFormatException.
        val requesterId = myPrefs.get(MyPrefs.Key.FRESHDESKID).toLong()

        val productId: String = "0"

        val prodId = productId.toLong()
        // This is "" when the storeID key is missing and null when there are no arguments.
        val storeId: String? = arguments?.getString("storeID", "")
        api.createIssue(
            context,
            myPrefs.get(MyPrefs.Key.USER_ID),
            userName,
            userMail,
            mobile,
            headerText,
            boxType,
            description,
            descText,
            requesterId,
            prodId,
            imageList,
            storeId,
            this, this.javaClass
        )
    }

    /**
     * This function is used to upload images of issue using retrofit api call
     */
    private fun uploadImages() {
        // The spinner shown here stays visible until an error handler or the final step of the
        // ticket chain hides it.
        hideKeyboard()
        val progress = requireView().findViewById<RelativeLayout>(R.id.progress)
        progress?.visibility = View.VISIBLE
        // Each submit counts and collects its own uploads.
        uploadedImages = 0
        imageList.clear()
        if (editImagesAdapter.getImages().size > 0) {
            editImagesAdapter.getImages().forEach {
                // Each grid image is compressed to a file before upload. The path in it.url must
                // point to a readable file.
                api.uploadIssueImage(
                    Compressor(context).compressToFile(File(it.url)),
                    object : OnApiResponseListener<JsonElement> {
                        override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                            logd(clsGson.toString())
                            // A dialog closed meanwhile has no form to create the issue from.
                            if (view == null) return
                            // Takes the token from the "upload" object of the response. It is
                            // added before the counter check, so the last success has its own
                            // token in the list before createIssue runs.
                            imageList.add(
                                clsGson!!.asJsonObject.get("upload")
                                    .jsonString("token")
                            )

                            // createIssue runs only when the counter equals the image count. For
                            // example, with 2 images it runs after the second success. If any
                            // upload fails, the count never reaches the total, so no issue is
                            // created for that submit; the next submit uploads every image again.
                            uploadedImages++
                            if (uploadedImages == editImagesAdapter.getImages().size) {
                                createIssue()
                            }
                        }

                        override fun onResponseError(
                            errorMessage: String?,
                            requestCode: Int,
                            responseCode: Int
                        ) {
                            errorMessage?.let { logd(it) }
                            if (view == null) return
                            val progress = requireView().findViewById<RelativeLayout>(R.id.progress)
                            progress?.visibility = View.GONE
                            error(errorMessage!!)

                        }
                    },
                    this.javaClass
                )
            }
        } else {
            // With no images, the issue is created at once with an empty token list.
            createIssue()
        }
    }

    /**
     * Offers the two issue types with the current one preselected. Choosing a type clears the
     * description, whose list depends on the type, loads that type's saved ID into the field and
     * renames the field title.
     */
    private fun chooseType() {
        val fragment = ItemPickerBNDrawerFragment()
        fragment.setData(
            listOf(
                getString(R.string.issue_type_cyvazo_box),
                getString(R.string.issue_type_power_bank)
            ),
            requireView().findViewById<TextView>(R.id.issue_type).text.toString()
        )
        fragment.setOnItemChooseListener(object : ItemPickerBNDrawerFragment.OnItemChooseListener {
            override fun onItemChoose(item: String) {
                requireView().findViewById<TextView>(R.id.issue_type).text = item
                requireView().findViewById<TextView>(R.id.issue_description).text = ""
                if (item == getString(R.string.issue_type_cyvazo_box))
                    requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext)
                        .setText(cyvazoBoxID)
                else
                    requireView().findViewById<TextInputEditText>(R.id.powerbox_id_input_edittext)
                        .setText(powerBoxID)
                requireView().findViewById<TextView>(R.id.powerbox_id_title).text = "$item ID"
            }
        })
        fragment.show(childFragmentManager, fragment.tag)
    }

    /**
     * Offers the descriptions for the current type, with the current description preselected. A
     * choice only replaces the description text.
     */
    private fun choosePowerType() {
        val fragment = ItemPickerBNDrawerFragment()
        fragment.setData(
            getIssueDescList(),
            requireView().findViewById<TextView>(R.id.issue_description).text.toString()
        )
        fragment.setOnItemChooseListener(object : ItemPickerBNDrawerFragment.OnItemChooseListener {
            override fun onItemChoose(item: String) {
                requireView().findViewById<TextView>(R.id.issue_description).text = item
            }
        })
        fragment.show(childFragmentManager, fragment.tag)
    }

    /**
     * The box type gets five options. Other types get five, or six when a session is ongoing,
     * where the extra one is the lost power bank option.
     */
    private fun getIssueDescList(): List<String> {
        if (requireView().findViewById<TextView>(R.id.issue_type).text == getString(R.string.issue_type_cyvazo_box)) {
            return listOf(
                getString(R.string.issue_desc_qr_code_damaged),
                getString(R.string.issue_desc_unable_to_scan),
                getString(R.string.issue_desc_not_working),
                getString(R.string.issue_desc_offline),
                getString(R.string.issue_desc_other_specific)
            )
        } else if (isSessionOnGoing) {
            return listOf(
                getString(R.string.issue_desc_cable_broken),
                getString(R.string.issue_desc_power_bank_broken),
                getString(R.string.issue_desc_cable_connector_not_working),
                getString(R.string.issue_desc_mobile_charge_slowly),
                getString(R.string.issue_desc_lost_power_bank),
                getString(R.string.issue_desc_other_specific)

            )
        } else {
            return listOf(
                getString(R.string.issue_desc_cable_broken),
                getString(R.string.issue_desc_power_bank_broken),
                getString(R.string.issue_desc_cable_connector_not_working),
                getString(R.string.issue_desc_mobile_charge_slowly),
                getString(R.string.issue_desc_other_specific)
            )
        }
    }

    /**
     * Builds a three-column grid. The adapter starts empty, is capped at maxIssueImageCount and
     * reports add, delete and view clicks to this fragment.
     */
    private fun setUpRv() {
        requireView().findViewById<RecyclerView>(R.id.rv_edit_add_issue_image)
            .setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rv_edit_add_issue_image)
            .setItemViewCacheSize(maxIssueImageCount)
        requireView().findViewById<RecyclerView>(R.id.rv_edit_add_issue_image)
            .layoutManager = GridLayoutManager(context, 3)
        editImagesAdapter = EditImagesAdapter(context, arrayListOf(), maxIssueImageCount)
        editImagesAdapter.setListener(this)
        requireView().findViewById<RecyclerView>(R.id.rv_edit_add_issue_image)
            .adapter = editImagesAdapter
    }

    /**
     * Opens the photo sheet without cropping. Gallery goes through the system picker, limited to
     * images. Any other path the sheet returns is added directly as an Asset with isAdd set.
     */
    override fun addImageClick() {
        val fragment = PhotoPickBNDrawerFragment()
        fragment.setShape(false)
        fragment.setNotCrop()
        fragment.setOnGalleryClickListener {
            pickSingleMediaLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        fragment.setOnPathListener(object :
            PhotoPickBNDrawerFragment.OnImageChooseListener {
            override fun onImage(path: String) {
                val asset = Asset()
                asset.url = path
                asset.isAdd = true
                editImagesAdapter.addImages(asset)
            }
        })
        fragment.show(childFragmentManager, fragment.tag)

    }

    /**
     * Asks for confirmation first. Only an asset with an empty id is removed; an asset with an id
     * stays in the grid even after confirmation.
     */
    override fun deleteImageClick(asset: Asset, position: Int) {
        val fragment = AlertBNDrawerFragment.getInstance(
            getString(R.string.are_you_sure_delete_image),
            "Delete"
        )
        fragment.setOnClickListener {
            if (asset.id.isEmpty()) {
                editImagesAdapter.removeItem(
                    position,
                    asset
                )
            }
        }
        fragment.show(childFragmentManager, fragment.tag)
    }

    /**
     * Requires the host activity to be HomeActivity, or the cast throws ClassCastException.
     */
    override fun viewImageClick(imagepaths: ArrayList<String>, position: Int) {
        (activity as HomeActivity).openViewImageAct(imagepaths, position)
    }

    /**
     * Runs the ticket chain in order. After create, the ticket ID is used to fetch the macro; the
     * macro result is then uploaded; after the update, a success toast is shown and the dialog
     * dismissed. Other request codes are ignored.
     */
    override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
        when (requestCode) {
            APICall.REQUEST_CREATE_ISSUE -> {
                val ticketId =
                    clsGson?.asJsonObject?.get("ticket")?.asJsonObject?.get("id")?.asString ?: ""
                api.getTicketFromMacro(ticketId, "360128924691", this, this.javaClass)
            }
            APICall.GET_TICKET_MACRO -> {
                val result = clsGson?.asJsonObject?.getAsJsonObject("result")
                val ticket = result?.getAsJsonObject("ticket")
                val ticketId = ticket?.get("id")?.asString ?: ""
                // Sets "public" to true on the comment object inside result. That same object is
                // then uploaded, so the change goes with it.
                ticket?.getAsJsonObject("comment")?.addProperty("public", true)
                BaseFragment.Log.e(result.toString())
                api.uploadTicketMacro(ticketId, result, this, this.javaClass)
            }
            APICall.UPDATE_TICKET_MACRO -> {
                Toast.makeText(context, R.string.issue_reported_success, Toast.LENGTH_SHORT).show()
                val progress = requireView().findViewById<RelativeLayout>(R.id.progress)
                progress?.visibility = View.GONE
                dismiss()
            }
        }
    }

    /**
     * Handles a failed step of the ticket chain. The spinner is hidden and a snackbar is shown,
     * unless the view is gone.
     */
    override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
        errorMessage?.let { logd(it) }
        if (view == null) return
        val progress = requireView().findViewById<RelativeLayout>(R.id.progress)
        progress?.visibility = View.GONE
        error(errorMessage!!)
    }

    /**
     * Hides the keyboard whenever the fragment stops, including when the app goes to the
     * background.
     */
    override fun onStop() {
        super.onStop()
        hideKeyboard()
    }
}
