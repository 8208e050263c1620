/*
 * Lets the user enter or pick a phone number and adds it as a member of the account whose id
 * arrives in the fragment arguments. onActivityCreated stores that id, then wires the text watcher
 * and click listeners. A number picked from contacts comes back through onActivityResult into
 * validateNumberAndAdd, which writes it into the same EditText the user types into. Save runs
 * isValidation and then callAddMemberAPI, which on success sets RESULT_OK on the host activity and
 * goes back. Every view lookup goes through requireView(), so these paths only work while the
 * fragment's view exists.
 */
package com.cyvazo.activities.addmembers.fragments

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.powercable.PowerCableBaseFragment
import com.cyvazo.base.BaseFragment
import com.cyvazo.models.request.ReqAddMember
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.RequestCode
import com.cyvazo.utils.isMobileValid

class AddMemberFrag : PowerCableBaseFragment() {
    /**
     * Stays empty when the ACCOUNT_ID argument is missing, and is sent to addMemberToAccount as it
     * is.
     */
    var accountId: String = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_add_family_member, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        arguments?.let {
            // The "" default means a missing key gives an empty string, never null.
            accountId = it.getString(BundleCode.ACCOUNT_ID, "")
        }
        // Runs after onCreateView, so the requireView() calls inside these helpers find the
        // inflated layout.
        textChangeListener()
        clickListeners()
    }

    private fun textChangeListener() {
        requireView().findViewById<EditText>(R.id.edt_phone_number)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    val text: String = editable.toString()
                    if (text.isNotEmpty()) {
                        // If the text starts with the R.string.plush_91 prefix, for example from a
                        // paste or a picked contact, the prefix is removed and the caret moves to
                        // the end. setText fires this watcher again, and that pass changes nothing
                        // unless the text still starts with the prefix.
                        if (text.startsWith(getString(R.string.plush_91))) {
                            requireView().findViewById<EditText>(R.id.edt_phone_number)
                                .setText(text.removePrefix(getString(R.string.plush_91)))
                            requireView().findViewById<EditText>(R.id.edt_phone_number)
                                .setSelection(
                                    requireView().findViewById<EditText>(R.id.edt_phone_number)
                                        .length()
                                )
                        }
                    }

                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Any edit clears the error label and red border that a failed isValidation
                    // left behind.
                    requireView().findViewById<TextView>(R.id.phone_number_error).visibility =
                        View.INVISIBLE
                    requireView().findViewById<LinearLayout>(R.id.phone_number_layout)
                        .setBackgroundResource(R.drawable.rounded_corner_rect_stroke)

                    // Save is enabled only while the field has text; the number format is checked
                    // only when Save is tapped.
                    requireView().findViewById<TextView>(R.id.tv_save).isEnabled =
                        (s != null && s.isNotEmpty())

                }
            })
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // PICK_CONTACT must match the request code passed to startActivityForResult in
        // clickListeners.
        if (requestCode == RequestCode.PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            // The picker was started with the Phone content type, so this URI points at a phone
            // row, which is why the projection asks for NORMALIZED_NUMBER.
            val contactData: Uri? = data?.data
            var cursor: Cursor? = null
            val projection: Array<String> = arrayOf(
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
            )
            // The query result is null when no URI came back or the fragment has no context, and
            // that case falls through to the generic error toast.
            cursor = contactData?.let { context?.contentResolver?.query(it, projection, null, null, null) }
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row of the cursor is read.
                cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER).let {
                    val phoneNo: String? = cursor.getString(it)
                    if (phoneNo != null) {
                        validateNumberAndAdd(phoneNo.trim())
                    } else {
                        // A contact row whose number column is null gives the not-found message
                        // instead of filling the field.
                        errorToast(getString(R.string.number_not_found_error))
                    }
                }
            } else {
                errorToast(getString(R.string.something_went_wrong))
            }
        }
    }

    /**
     * Empty input is ignored. Otherwise the number goes into the field, which triggers the text
     * watcher (it strips the plush_91 prefix and enables Save), and the caret moves to the end.
     */
    private fun validateNumberAndAdd(selectedPhoneNumber: String) {
        if (selectedPhoneNumber.isNotEmpty()) {
            selectedPhoneNumber.removePrefix(getString(R.string.plush_91))
            selectedPhoneNumber.removePrefix(getString(R.string.zero))
            requireView().findViewById<EditText>(R.id.edt_phone_number).setText(selectedPhoneNumber)
            requireView().findViewById<EditText>(R.id.edt_phone_number)
                .setSelection(requireView().findViewById<EditText>(R.id.edt_phone_number).length())
        }
    }

    private fun clickListeners() {
        requireView().findViewById<ImageView>(R.id.iv_add_from_contact).setOnClickListener {
            val intent: Intent = Intent(Intent.ACTION_PICK)
            intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            // This request code is the one onActivityResult checks before it reads the picked
            // contact.
            startActivityForResult(intent, RequestCode.PICK_CONTACT)
        }

        requireView().findViewById<ImageView>(R.id.ic_back).setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<TextView>(R.id.tv_save).setOnClickListener {
            // The API is called only when the number passes validation; a failed check shows the
            // error state instead.
            if (isValidation()) {
                hideKeyboard()
                callAddMemberAPI()
            }
        }
    }

    private fun callAddMemberAPI() {
        // The progress overlay is hidden again in both the success and the error callback.
        requireView().findViewById<RelativeLayout>(R.id.progress).visibility = View.VISIBLE
        // The number sent is the R.string.plush_91 prefix, then the field text with one leading
        // R.string.zero prefix removed. The watcher has already stripped plush_91 from the field,
        // so the prefix is not doubled.
        val number =
            getString(R.string.plush_91) + requireView().findViewById<EditText>(R.id.edt_phone_number)
                .text.removePrefix(getString(R.string.zero))

        // The two literals are fixed request values passed with every number.
        var reqAddMember = ReqAddMember(number, "MOBILE", "ACCOUNT_MEMBER")

        getApiClass(this@AddMemberFrag).addMemberToAccount(
            accountId, reqAddMember, object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    requireView().findViewById<RelativeLayout>(R.id.progress).visibility =
                        View.GONE
                    // The result is set before going back, so the activity that opened this screen
                    // can tell that a member was added.
                    activity?.setResult(Activity.RESULT_OK)
                    activity?.onBackPressed()
                }

                override fun onResponseError(
                    errorMessage: String,
                    requestCode: Int,
                    responseCode: Int,
                ) {
                    // The field keeps its text, so the user can tap Save again after the error
                    // message.
                    BaseFragment.Log.e("response $errorMessage")
                    requireView().findViewById<RelativeLayout>(R.id.progress).visibility =
                        View.GONE
                    errorToast(errorMessage)
                }
            }, this.javaClass
        )
    }

    /**
     * The format check is left to isMobileValid on the raw field text. The outcome switches the
     * border drawable and the error label to match, so one call both validates and updates the UI.
     */
    private fun isValidation(): Boolean {
        return when {
            isMobileValid(requireView().findViewById<EditText>(R.id.edt_phone_number).text.toString()) -> {
                requireView().findViewById<LinearLayout>(R.id.phone_number_layout)
                    .setBackgroundResource(R.drawable.rounded_corner_rect_stroke)
                requireView().findViewById<TextView>(R.id.phone_number_error).visibility =
                    View.INVISIBLE
                true
            }

            else -> {
                requireView().findViewById<LinearLayout>(R.id.phone_number_layout)
                    .setBackgroundResource(R.drawable.rounded_corner_rect_error)
                requireView().findViewById<TextView>(R.id.phone_number_error).visibility =
                    View.VISIBLE
                false
            }
        }
    }

}
