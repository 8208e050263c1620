/*
 * A bottom sheet the user cannot cancel. It shows a store's logo and name taken from a serialized
 * argument, takes a star rating and a checkbox choice, and passes a review request to a registered
 * listener. onActivityCreated reads preferences and the argument, fills the views, then wires the
 * clicks. If setListeners was never called, submit and skip only dismiss. Submit builds the
 * request from the current view state, and only after validation passes.
 */
package com.cyvazo.activities.dialogfragment

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cyvazo.R
import com.cyvazo.models.request.ReqStoreReviewModel
import com.cyvazo.models.response.ResReviewStoreCheck
import com.cyvazo.utils.CircularImageView
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.MyPrefsImpl
import com.cyvazo.utils.hideKeyboard
import com.cyvazo.utils.loadImage
import com.cyvazo.utils.logd

class RateStoreBNDFragment : BottomSheetDialogFragment() {
    /**
     * Set in initTasks. getReqReviewModel reads the user id from it.
     */
    var myPrefs: MyPrefs? = null
    private var resReviewStoreCheck: ResReviewStoreCheck? = null
    private var storeReviewListeners: StoreReviewListeners? = null

    interface StoreReviewListeners {
        fun onStoreReviewSubmitClick(reqStoreReview: ReqStoreReviewModel)
        fun onStoreReviewSkipClick()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frg_rate_store_bnd, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ResizeBottomSheetStyle)
        logd("SubscriptionWalletDeductionBNDFragment.onCreate")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With this false, back presses and outside taps do nothing, so only submit or skip close
        // the sheet.
        isCancelable = false
        // setData inside initTasks calls requireView(), which works here because onCreateView has
        // already returned the inflated layout.
        initTasks()
        clickListeners()
    }

    private fun clickListeners() {
        requireView().findViewById<TextView>(R.id.tv_btn_submit)?.setOnClickListener {
            if (isValidation()) {
                // The request is built before dismissThis(), while the views it reads still exist.
                storeReviewListeners?.onStoreReviewSubmitClick(getReqReviewModel())
                dismissThis()
            }
        }
        requireView().findViewById<TextView>(R.id.tv_skip)?.setOnClickListener {
            storeReviewListeners?.onStoreReviewSkipClick()
            dismissThis()
        }

        // Keep the rating at a minimum of one star
        requireView().findViewById<RatingBar>(R.id.rb_store_rating).setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            if (requireView().findViewById<RatingBar>(R.id.rb_store_rating).rating <= 0) {
                // Setting 1.0 fires this listener again, and that second call sees 1.0 and stops.
                // The lambda's own parameters go unused; it rereads the bar from the view.
                requireView().findViewById<RatingBar>(R.id.rb_store_rating).rating = 1.0f
            }
        }
    }

    private fun getReqReviewModel(): ReqStoreReviewModel {
        return ReqStoreReviewModel().apply {
            // toInt() truncates, so a rating of 3.5 is sent as 3.
            this.rating = requireView().findViewById<RatingBar>(R.id.rb_store_rating).rating.toInt()
            // With no argument model, the store id is sent as an empty string.
            this.storeId = resReviewStoreCheck?.storeId ?: ""
            this.subscribed = requireView().findViewById<AppCompatCheckBox>(R.id.cb_use_wallet_balance).isChecked
            this.userId = myPrefs?.get(MyPrefs.Key.USER_ID)
        }
    }

    private fun isValidation(): Boolean {
        // A rating below 1 shows a long toast and blocks submit, so the listener is not called.
        if (requireView().findViewById<RatingBar>(R.id.rb_store_rating).rating < 1) {
            Toast.makeText(context, getString(R.string.rating_bar_zero_validation), Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun initTasks() {
        myPrefs = MyPrefsImpl(activity as Context)


        arguments?.apply {
            // Key BundleCode.STORE_REVIEW_MODEL must match the key the caller used. A missing argument leaves the model
            // null, and setData() then fills nothing.
            resReviewStoreCheck = this.getSerializable(BundleCode.STORE_REVIEW_MODEL) as ResReviewStoreCheck?
            setData()
        }

    }

    private fun setData() {
        resReviewStoreCheck?.apply {
            val storeImage = requireView().findViewById<CircularImageView>(R.id.iv_store_image)
            loadImage(logoURL, storeImage, requireContext())
            requireView().findViewById<TextView>(R.id.tv_store_name).text = storeName
            requireView().findViewById<AppCompatCheckBox>(R.id.cb_use_wallet_balance).apply {
                // The store name is put into a string resource, so the checkbox label names the
                // store being rated.
                text = getString(R.string.rating_bar_store_terms_condition, storeName)
            }
        }
    }


    /**
     * dismiss() can throw once the host state is saved. The fallback dismisses without that check,
     * and a second failure is ignored so a click never crashes.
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
     * Hides the host activity's keyboard whichever way the sheet closes.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        activity?.apply {
            this.hideKeyboard()
        }
    }

    /**
     * Holds a single listener, so a later call replaces the earlier one.
     */
    fun setListeners(storeReviewListeners: StoreReviewListeners) {
        this.storeReviewListeners = storeReviewListeners
    }


}
