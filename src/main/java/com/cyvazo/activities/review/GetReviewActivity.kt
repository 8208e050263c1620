/*
 * Collects a rating, a set of tickable reasons and optional free text for a rental, then posts
 * them as a review. Moving the rating bar rebuilds the reason list in place, and the shared
 * allOption list feeds both the RecyclerView adapter and the submitted text. Submit first asks the
 * server whether a store review applies. If it does, RateStoreBNDFragment opens and its callback
 * leads on to sendReview; otherwise sendReview runs at once. Leaving through onBackPressed clears
 * the rental id stored in prefs.
 */
package com.cyvazo.activities.review

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.dialogfragment.RateStoreBNDFragment
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.base.BaseActivity
import com.cyvazo.models.request.ReqStoreReviewModel
import com.cyvazo.models.response.ResReviewStoreCheck
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.ToastUtil
import com.cyvazo.utils.logd

/**
 * Implements the dialog's listener so that both of its outcomes, submit and skip, come back here
 * and end in sendReview.
 */
class GetReviewActivity : BaseActivity(), RateStoreBNDFragment.StoreReviewListeners {
    /**
     * Stays true until the first rating change, so the bar shrinks and the list is revealed only
     * once.
     */
    var isFirstRating = true

    // Label for each star count, indexed by the whole-star rating (0..5)
    private val ratingType by lazy {
        arrayOf(
            getString(R.string.rate_your_session),
            getString(R.string.really_bad),
            getString(R.string.disappointing),
            getString(R.string.so_so),
            getString(R.string.good_exclamation),
            getString(R.string.awesome_exclamation)
        )
    }
    /**
     * Stays null unless the store dialog submits, and is passed to rentalReview unchanged.
     */
    private var reqStoreReview: ReqStoreReviewModel? = null

    /**
     * isChecked is the option's checked state.
     */
    class Options(val title: String, var isChecked: Boolean)

    /**
     * The adapter holds this same instance, so it is cleared and refilled rather than reassigned;
     * a new list would never reach the adapter.
     */
    private var allOption = ArrayList<Options>()
    /**
     * setList attaches the adapter before the rating listener can fire. The list stays empty until
     * the first rating change.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frg_session_review)
        clickListeners()
        setList()
        setRatingBarChangeListener()
    }


    private fun setRatingBarChangeListener() {
        val ratingBar : RatingBar = findViewById(R.id.ratingBar)
        // Each change sets the label from the whole-star rating, e.g. 3.5 becomes 3 and shows
        // so_so, then rebuilds the options, which drops any ticks made before.
        ratingBar.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { _, _, _ ->
                findViewById<TextView>(R.id.rating_type).text =
                    ratingType[(findViewById<RatingBar>(R.id.ratingBar)).rating.toInt()]
                allOption.clear()
                val ratingBar : RatingBar = findViewById(R.id.ratingBar)
                // Below four stars the user picks complaints, otherwise compliments
                if (ratingBar.rating < 4) {
                    allOption.add(Options(getString(R.string.box_was_not_located_in_front), false))
                    allOption.add(Options(getString(R.string.box_was_dusty_and_not_in_good_condition), false))
                    allOption.add(Options(getString(R.string.box_was_not_powered_up), false))
                    allOption.add(Options(getString(R.string.mercahnt_didnt_behaved_well), false))
                    allOption.add(Options(getString(R.string.app_was_slow), false))
                    allOption.add(Options(getString(R.string.box_location_different_on_maps_and_in_reality), false))
                    allOption.add(Options(getString(R.string.box_online_on_app_but_offline_in_reality), false))
                    allOption.add(Options(getString(R.string.others_specify), false))
                } else {
                    allOption.add(Options(getString(R.string.box_well_located_and_easy_to_find), false))
                    allOption.add(Options(getString(R.string.affordable_easy_to_use_and_accessible), false))
                    allOption.add(Options(getString(R.string.very_useful_and_need_of_hour), false))
                    allOption.add(Options(getString(R.string.easily_navigable_store), false))
                    allOption.add(Options(getString(R.string.a_life_saver), false))
                    allOption.add(Options(getString(R.string.other_suggations), false))
                }
                findViewById<RecyclerView>(R.id.recyclerview).adapter?.notifyDataSetChanged()

                // Writing the rating fires this listener again, which rebuilds the list for one
                // star. Once the user has touched the bar, the rating cannot stay at 0.
                if (ratingBar.rating <= 0) {
                    ratingBar.rating = 1f
                }

                // post defers the visibility and gravity change until the RecyclerView has handled
                // the pending data change.
                if (isFirstRating) {
                    isFirstRating = false
                    ratingBar.scaleX = 0.9f
                    ratingBar.scaleY = 0.9f
                    findViewById<RecyclerView>(R.id.recyclerview)?.post {
                        findViewById<RecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.rate_contain).gravity = Gravity.TOP
                    }
                }
            }

    }

    /**
     * Skip goes through onBackPressed, so it also clears the stored rental id. The container's
     * touch handler returns true, which consumes the touch after hiding the keyboard.
     */
    private fun clickListeners() {
        findViewById<TextView>(R.id.skip)?.setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.submit)?.setOnClickListener {
            if (isValidation()) {
                submit()
            }
        }

        findViewById<LinearLayout>(R.id.rate_contain)?.setOnTouchListener { _, _ ->
            this.hideSoftKeyboard(findViewById<EditText>(R.id.desc))
            hideKeyboard()
            true
        }
    }

    private fun setList() {
        // Each row shows its title and shows the check icon only while isChecked is true. Taps on
        // either the title or ll_checked toggle that row.
        findViewById<RecyclerView>(R.id.recyclerview).adapter = BaseAdapter(R.layout.row_review_list, allOption,
            { holder, itemData ->
                with(holder.itemView) {
                    holder.itemView.findViewById<TextView>(R.id.title).text = itemData.title
                    holder.itemView.findViewById<ImageView>(R.id.checked).visibility =
                        if (itemData.isChecked) View.VISIBLE else View.INVISIBLE
                }
            }, listOf(R.id.title, R.id.ll_checked), { _, position ->
                logd("btn clicked")
                // Flips only the tapped option and redraws only its row, so ticks on other rows
                // are kept.
                allOption[position].isChecked = !allOption[position].isChecked
                findViewById<RecyclerView>(R.id.recyclerview).adapter?.notifyItemChanged(position)
                // The last option asks for free text, so its input is shown only while it is checked
                findViewById<NestedScrollView>(R.id.nestedscrollview).visibility =
                    if (allOption[allOption.size - 1].isChecked) View.VISIBLE else View.GONE
                this@GetReviewActivity.hideSoftKeyboard(findViewById<EditText>(R.id.desc))
                hideKeyboard()
            })
    }

    /**
     * Checks only that at least one star is set; ticking any reason is not required.
     */
    private fun isValidation(): Boolean {
        if (findViewById<RatingBar>(R.id.ratingBar).rating < 1) {
            errorToast(getString(R.string.rating_bar_zero_validation))
            return false
        }
        return true
    }

    /**
     * Joins the checked titles in list order with bare commas, e.g. the first and third checked
     * give "A,C", and none checked gives an empty builder. A new builder is built on each read.
     */
    private val selected: StringBuilder
        get() {
            val selectedOption = StringBuilder()
            for (option in allOption) {
                if (option.isChecked) {
                    if (selectedOption.isNotEmpty()) {
                        selectedOption.append(",")
                    }
                    selectedOption.append(option.title)
                }
            }
            return selectedOption
        }

    /**
     * The progress overlay is shown before the check. When a store review applies, the overlay
     * stays up while the dialog is open and is hidden later by sendReview's callbacks.
     */
    private fun submit() {
        findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
        api.checkReviewStore(myPrefs?.get(MyPrefs.Key.REVIEW_RENTALID),
            object : OnApiResponseListener<ResReviewStoreCheck> {
                override fun onResponseComplete(clsGson: ResReviewStoreCheck?, requestCode: Int) {
                    clsGson?.let {
                        if (it.applicable == true) {
                            openStoreReviewBND(it)
                        } else {
                            sendReview()
                            findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                        }
                    }
                }

                // If the applicability check fails, the screen is left without sending any review.
                override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                    findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                    errorToast(errorMessage!!)
                    onBackPressed()
                }
            }, this.javaClass
        )
    }


    /**
     * Passes the stored rental id and the check response to the dialog. setListeners(this) routes
     * the dialog's submit or skip back to this activity.
     */
    private fun openStoreReviewBND(clsGson: ResReviewStoreCheck) {
        val rateStoreBNDFragment = RateStoreBNDFragment()
        val bundle = Bundle()
        bundle.putString("rentalId", myPrefs?.get(MyPrefs.Key.REVIEW_RENTALID))
        bundle.putSerializable(BundleCode.STORE_REVIEW_MODEL, clsGson)
        rateStoreBNDFragment.arguments = bundle
        rateStoreBNDFragment.setListeners(this)
        rateStoreBNDFragment.show(supportFragmentManager, rateStoreBNDFragment.tag)
    }

    private fun sendReview() {
        findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
        // Free text is sent only while the last option is checked, and an empty string otherwise.
        // The rating is truncated to a whole number.
        api.rentalReview(myPrefs?.get(MyPrefs.Key.REVIEW_RENTALID),
            if (allOption[allOption.size - 1].isChecked) findViewById<EditText>(R.id.desc).text.toString() else "",
            findViewById<RatingBar>(R.id.ratingBar).rating.toInt(),
            selected.toString(), reqStoreReview,
            object : OnApiResponseListener<JsonElement> {
                // On success the toast uses applicationContext so it can show while the activity
                // finishes, and onBackPressed also clears the rental id.
                override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                    Toast.makeText(applicationContext, getString(R.string.review_submit_success), Toast.LENGTH_SHORT).show()
                    onBackPressed()
                    findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                }

                // On failure the screen stays open with its selections intact, so Submit can be
                // pressed again.
                override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                    errorToast(errorMessage!!)
                    findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
                }
            }, this.javaClass
        )

    }

    /**
     * Any exception while showing the snackbar is swallowed, so the message is simply not shown.
     * The two helpers below work the same way.
     */
    fun errorToast(msg: String) {
        try {
            ToastUtil.errorSnackbar(msg, findViewById<RelativeLayout>(R.id.rl_main))
        } catch (e: Exception) {
        }
    }

    fun infoToast(msg: String) {
        try {
            ToastUtil.infoSnackbar(msg, findViewById<RelativeLayout>(R.id.rl_main))
        } catch (e: Exception) {
        }
    }

    fun successToast(msg: String) {
        try {
            ToastUtil.successSnackbar(msg, findViewById<RelativeLayout>(R.id.rl_main))
        } catch (e: Exception) {
        }
    }

    /**
     * Every exit that goes through here (skip, a failed check, a successful review) blanks the
     * stored rental id before the activity closes.
     */
    override fun onBackPressed() {
        myPrefs?.set(MyPrefs.Key.REVIEW_RENTALID, "")
        super.onBackPressed()
    }

    /**
     * Keeps the store review so that sendReview includes it with the rental review.
     */
    override fun onStoreReviewSubmitClick(reqStoreReview: ReqStoreReviewModel) {
        this.reqStoreReview = reqStoreReview
        sendReview()
    }

    /**
     * Sends the rental review without setting a store review, so reqStoreReview keeps its current
     * value, null unless an earlier submit set it.
     */
    override fun onStoreReviewSkipClick() {
        sendReview()
    }
}
