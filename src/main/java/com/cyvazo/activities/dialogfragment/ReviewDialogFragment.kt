/*
 * Shows a dialog where the user rates a rental session, picks reasons from a checklist and sends
 * the review. The rating bar listener fills one shared option list that the recycler adapter
 * displays, and the chosen reason list depends on the rating. Row clicks toggle options and,
 * through the last option, show or hide the free-text box. Submitting sends the rental id from
 * preferences, the optional text, the whole-number rating and the comma-joined reasons. Every
 * dismiss clears the stored rental id.
 */
package com.cyvazo.activities.dialogfragment

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.annotation.Nullable
import androidx.core.content.ContextCompat
import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.retrofit.APICall
import com.cyvazo.retrofit.APICallImpl
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.MyPrefsImpl
import com.cyvazo.utils.logd
import kotlinx.android.synthetic.main.frg_session_review.*
import kotlinx.android.synthetic.main.row_review_list.view.*

class ReviewDialogFragment : BaseDialogFragment() {
    // Stays null until init() runs in onActivityCreated, so the safe calls in submit and onDismiss
    // do nothing before then.
    var myPrefs: MyPrefs? = null
    var api: APICall = APICallImpl()


    // The window must be set up before the view is inflated, because requestFeature has to be
    // called before the dialog's content is added.
    @Nullable
    override fun onCreateView(inflater: LayoutInflater, @Nullable container: ViewGroup?, @Nullable savedInstanceState: Bundle?): View {
        // borderless dialog window with a transparent background and status bar
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!
            .attributes.windowAnimations = R.style.dialog_animation_fade
        dialog!!.window!!
            .addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog!!.window!!.statusBarColor =
            ContextCompat.getColor(this.context!!, R.color.transparant);
        return inflater.inflate(R.layout.frg_session_review, container, false)
    }

    @SuppressLint("WrongViewCast")
    override fun onActivityCreated(@Nullable savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // init runs before the listeners are set, so myPrefs already exists when skip, submit or
        // dismiss can fire.
        init()
        clickListeners()
        setList()
        setRatingBarChangeListener()
        // The resize mode is applied one second later, and only if the dialog is still showing
        // then, because it may already have been dismissed.
        Handler().postDelayed({
            if (isVisible)
                dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }, 1000)
    }

    //  ratings descriptions
    private var isFirstRating = true
    // The array is built lazily so getString runs only at the first rating change, when the
    // fragment is attached. Entry 0 is the prompt, and the rating's whole part picks the entry;
    // for example, 3.5 becomes 3 and shows the so-so label.
    private val ratingType: Array<String> by lazy {
        arrayOf(
            getString(R.string.rate_your_session),
            getString(R.string.really_bad),
            getString(R.string.disappointing),
            getString(R.string.so_so),
            getString(R.string.good_exclamation),
            getString(R.string.awesome_exclamation)
        )
    }

    private fun setRatingBarChangeListener() {
        ratingBar.setOnRatingBarChangeListener { _, _, _ ->
            rating_type.text = ratingType[ratingBar.rating.toInt()]

            // The list is cleared and refilled in place because the adapter built in setList holds
            // this same instance. Assigning a new list would leave the adapter showing the old
            // one.
            allOption.clear()
            // Ratings below 4 get the eight complaint reasons; 4 and above get the six praise
            // reasons. In both lists the last entry is the free-text option.
            if (ratingBar.rating < 4f) {
                allOption.add(Options(getString(R.string.box_was_not_located_in_front), false))
                allOption.add(
                    Options(
                        getString(R.string.box_was_dusty_and_not_in_good_condition),
                        false
                    )
                )
                allOption.add(Options(getString(R.string.box_was_not_powered_up), false))
                allOption.add(Options(getString(R.string.mercahnt_didnt_behaved_well), false))
                allOption.add(Options(getString(R.string.app_was_slow), false))
                allOption.add(
                    Options(
                        getString(R.string.box_location_different_on_maps_and_in_reality),
                        false
                    )
                )
                allOption.add(
                    Options(
                        getString(R.string.box_online_on_app_but_offline_in_reality),
                        false
                    )
                )
                allOption.add(
                    Options(
                        getString(R.string.others_specify),
                        false
                    )
                )

            } else {
                allOption.add(
                    Options(
                        getString(R.string.box_well_located_and_easy_to_find),
                        false
                    )
                )
                allOption.add(
                    Options(
                        getString(R.string.affordable_easy_to_use_and_accessible),
                        false
                    )
                )
                allOption.add(
                    Options(
                        getString(R.string.very_useful_and_need_of_hour),
                        false
                    )
                )
                allOption.add(
                    Options(
                        getString(R.string.easily_navigable_store),
                        false
                    )
                )
                allOption.add(
                    Options(
                        getString(R.string.a_life_saver),
                        false
                    )
                )
                allOption.add(
                    Options(
                        getString(R.string.other_suggations),
                        false
                    )
                )
            }
            // Checks are lost on every rating change, because each option is rebuilt unchecked.
            recyclerview.adapter?.notifyDataSetChanged()
            validate()
            // Setting the rating here fires this listener again with 1, so a drag to zero shows
            // the first label and the complaint list, and runs validate again.
            if (ratingBar.rating <= 0.0f) {
                ratingBar.rating = 1f
            }

            // Only on the first rating change, the bar shrinks slightly and the list appears. The
            // gravity change is posted so it runs after the pending layout pass.
            if (isFirstRating) {
                isFirstRating = false
                ratingBar.scaleX = 0.9f
                ratingBar.scaleY = 0.9f
                recyclerview?.post {
                    recyclerview.visibility = View.VISIBLE
                    rate_contain.gravity=Gravity.TOP
                }

            }
        }
    }


    // initiate objects
    private fun init() {
        myPrefs =
            MyPrefsImpl(activity)
    }


    // click listener
    private fun clickListeners() {
        skip.setOnClickListener {
            dismiss()
        }
        submit.setOnClickListener {
            submit()
        }
        // Returning true consumes every touch on the container, so tapping outside the field only
        // hides the keyboard.
        rate_contain.setOnTouchListener { _, _ ->
            hideSoftKeyboard(desc)
            hideKeyboard()
            true
        }

        desc.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The submit button's state does not depend on the text, so this call only
                // rechecks the rating.
                validate()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
    }


    //implement  recycler view
    private var allOption: ArrayList<Options> = arrayListOf()

    private fun setList() {
        // Clicks on either the title or the check area of a row go to the same toggle handler with
        // that row's position.
        recyclerview.adapter = BaseAdapter(R.layout.row_review_list,
            allOption,
            { holder, item ->
                holder.itemView.apply {
                    holder.itemView.title.text = item.title
                    holder.itemView.checked.visibility =
                        (if (item.isChecked) View.VISIBLE else View.INVISIBLE)
                }
            },
            listOf(R.id.title, R.id.ll_checked),
            { _, pos ->
                "btn clicked".logd()
                // Toggling the last option also shows or hides the free-text area.
                allOption[pos].isChecked = allOption[pos].isChecked.not()
                // Only the toggled row is rebound, so its check mark updates without redrawing the
                // whole list.
                recyclerview.adapter?.notifyItemChanged(pos)
                nestedscrollview.visibility =
                    if (allOption[allOption.size - 1].isChecked) View.VISIBLE else View.GONE
                hideSoftKeyboard(desc)
                hideKeyboard()
                validate()
            })
    }

    // Submit is enabled only when the rating is above 0. Selected reasons and the text are
    // optional.
    fun validate() {
        submit.isEnabled = ratingBar.rating > 0.0f
    }

    // The checked flag is mutable and shared: the adapter shows it, clicks flip it, and
    // getSelected reads it at submit time.
    class Options(
        val title: String,
        var isChecked: Boolean
    )

    // Joins the titles of checked options in list order, with commas and no spaces. For example,
    // checked first and third options give "first,third", and nothing checked gives an empty
    // builder.
    private fun getSelected(): StringBuilder {
        val data = StringBuilder()
        allOption.forEach {
            if (it.isChecked) {
                if (data.isNotEmpty()) {
                    data.append(",")
                }
                data.append(it.title)
            }
        }
        return data
    }

    // submit the review
    private fun submit() {
        val review_rentalid = myPrefs?.get(MyPrefs.Key.REVIEW_RENTALID)
        // The description text is sent only if the last option is checked; otherwise an empty
        // string is sent even if text was typed. The rating is cut to a whole number, so 4.5 is
        // sent as 4.
        api.rentalReview(
            review_rentalid,
            if (allOption[allOption.size - 1].isChecked) desc.text.toString() else "",
            ratingBar.rating.toInt(),
            getSelected().toString(),
            null,
            object : OnApiResponseListener<JsonElement> {
                // On success the stored rental id is cleared here, and onDismiss clears it again
                // when the dialog closes.
                override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                    infoToast(getString(R.string.review_submit_success))
                    myPrefs?.set(
                        MyPrefs.Key.REVIEW_RENTALID,
                        ""
                    )
                    dismiss()
                }

                // An error also closes the dialog, so the review is not kept for a retry.
                // onDismiss still clears the rental id.
                override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                    errorToast(errorMessage!!)
                    dismiss()
                }
            }, javaClass
        )
    }

    // Runs for skip, success, error and any other way of closing the dialog, so the rental id is
    // always cleared once the dialog goes away.
    override fun onDismiss(dialog: DialogInterface) {
        myPrefs?.set(
            MyPrefs.Key.REVIEW_RENTALID,
            ""
        )
        // The keyboard is hidden before super.onDismiss so the dialog's views are still in place
        // when this runs.
        hideKeyboard()
        super.onDismiss(dialog)
    }


}
