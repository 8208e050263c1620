/*
 * Shows a bottom sheet, styled with CustomBottomSheetDialogTheme, whose frg_cyvazo_box_unavailable
 * layout offers one dismiss card. onCreateView inflates the layout first, so by onActivityCreated
 * requireView() returns it and the click handler can be attached.
 */
package com.cyvazo.activities.dialogfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cyvazo.R
import com.cyvazo.utils.logd

class CyvazoBoxNotAvailableBNDrawerFragment : BottomSheetDialogFragment() {


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_cyvazo_box_unavailable, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
        logd("CyvazoBoxNotAvailableBNDrawerFragment.onCreate")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        clickListeners()
    }

    private fun clickListeners() {
        requireView().findViewById<CardView>(R.id.cv_dismiss)?.setOnClickListener {
            dismissThis()
        }
    }

    /**
     * Tries a normal dismiss first. If that throws, for example after the host has saved its
     * state, it falls back to dismissAllowingStateLoss, and any second exception is caught and
     * ignored.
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

}
