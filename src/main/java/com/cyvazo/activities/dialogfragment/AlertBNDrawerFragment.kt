/*
 * Shows a bottom sheet that asks for confirmation, with a title and a confirm label passed in
 * through the arguments bundle built by getInstance. Once the activity is created, the texts are
 * filled in and the click handlers are wired. The confirm view calls the listener given to
 * setOnClickListener and then dismisses the sheet. The cancel view only dismisses it. The listener
 * is a plain field and not an argument, so on a fragment rebuilt by the system it is null and
 * confirm only closes the sheet.
 */
package com.cyvazo.activities.dialogfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cyvazo.R

/**
 * A simple [Fragment] subclass.
 * Use the [AlertBNDrawerFragment.getInstance] factory method to
 * create an instance of this fragment.
 */
class AlertBNDrawerFragment : BottomSheetDialogFragment() {
    companion object {
        /**
         * The keys "title" and "ok" must match the ones read in onActivityCreated, or the labels
         * will not be filled in.
         */
        fun getInstance(title: String, button: String): AlertBNDrawerFragment {
            val fragment = AlertBNDrawerFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putString("ok", button)
            fragment.arguments = args
            return fragment
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frg_logout, container, false)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate so that it is in place before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }
    private var onClickListener: View.OnClickListener? = null
    fun setOnClickListener(onClickListener: View.OnClickListener) {
        this.onClickListener = onClickListener
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)
        if(arguments!=null){
            // If a key is missing, get returns null and toString turns it into the text "null".
            requireView().findViewById<TextView>(R.id.tv_are_you_sure).text= requireArguments().get("title").toString()
            requireView().findViewById<TextView>(R.id.logout).text= requireArguments().get("ok").toString()
        }

        requireView().findViewById<TextView>(R.id.logout).setOnClickListener {
            // The listener runs before dismiss, so its handler still sees the sheet open.
            onClickListener?.onClick(it)
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
        dismiss()
    }
    }

}
