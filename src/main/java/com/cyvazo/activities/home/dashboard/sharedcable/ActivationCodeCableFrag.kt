/*
 * Shows a passcode in a bottom sheet that opens fully expanded and cannot be dragged. The passcode
 * comes from the "passcode" argument. onCreateView inflates the layout, and onViewCreated first
 * fixes the sheet's behavior and then fills the views. The header's back icon is the way to close
 * the sheet.
 */
package com.cyvazo.activities.home.dashboard.sharedcable

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cyvazo.R

class ActivationCodeCableFrag : BottomSheetDialogFragment() {
    private var viewRoot: View? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated root is kept in viewRoot as well as returned, so the fragment holds a
        // reference to it.
        viewRoot = inflater.inflate(R.layout.frg_cable_verify_code, container, false)
        return viewRoot
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs in onViewCreated because the dialog and its behavior already exist at that
        // point.
        setupFullHeight()
        setData()
    }

    private fun setData() {
        // The instruction is shown and the label and success message are hidden, which sets the
        // shared layout up for this passcode view.
        requireView().findViewById<TextView>(R.id.tv_activation_instruction).visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_label).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_success_message).visibility = View.GONE

        // The safe calls mean a layout without the header or back icon simply gets no close
        // listener, rather than crashing.
        requireView().findViewById<View>(R.id.layout_header)?.let { headerLayout ->
            headerLayout.findViewById<ImageView>(R.id.iv_back)?.also { ivBackIcon ->
                ivBackIcon.setOnClickListener {
                    dismiss()
                }
            }
        }

        requireView().findViewById<View>(R.id.layout_header)?.findViewById<TextView>(R.id.toolbar_title)?.also { tvTitle ->
                tvTitle.text = getString(R.string.activation_code_title)
            }

        val tvSecretCode = requireView().findViewById<TextView>(R.id.tv_secret_code)
        // If there are no arguments or no "passcode" key, the text is set to null and the view
        // shows nothing.
        tvSecretCode.text = arguments?.getString("passcode")
    }

    private fun setupFullHeight() {
        // The cast relies on BottomSheetDialogFragment creating a BottomSheetDialog by default.
        val bottomSheet = dialog as BottomSheetDialog
        val behavior = bottomSheet.behavior
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.isDraggable = false
    }
}
