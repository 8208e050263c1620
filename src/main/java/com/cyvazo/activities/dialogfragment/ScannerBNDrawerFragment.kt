/*
 * Shows a full-height bottom sheet that runs a QR camera preview and passes the first decoded
 * text, along with a shared coupon code, to a registered listener before closing. The host creates
 * the sheet, sets isApplyCouponVisible and the listener, then adds it with showAllowingStateLoss.
 * onActivityCreated sizes the sheet and wires its views, onResume starts the camera and the
 * scan-line animation, and onPause and onStop halt them. The coupon code lives in the companion
 * object, so it is shared by every instance and outlives a dismissed sheet. A scan, a cancel and
 * the manual-entry link each report to the listener.
 */
package com.cyvazo.activities.dialogfragment

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PointF
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cyvazo.R
import com.cyvazo.activities.home.dashboard.CouponApplyAct
import com.cyvazo.utils.vibratePhone

class ScannerBNDrawerFragment : BottomSheetDialogFragment(), QRCodeReaderView.OnQRCodeReadListener {

    companion object {
        /**
         * This class only ever resets it to empty, so any non-empty value is set by other code.
         * Each resume reads it, and each scan, cancel and manual-entry tap passes it on.
         */
        var appliedCouponCode = ""
    }

    private var onScanListener: OnScanListener? = null
    private var mAnimator: ObjectAnimator? = null
    /**
     * Nothing resets this on pause, so the flash icon keeps showing the last toggle for as long as
     * this instance lives.
     */
    private var isTorchOn: Boolean = false

    /**
     * This is read once, in onActivityCreated, so it must be set before the sheet is shown;
     * changing it later does not update the layout.
     */
    var isApplyCouponVisible = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_frg_scanner, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run here, before the dialog is created, for the bottom-sheet theme to
        // apply.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    /**
     * This commits without checking saved state, so it can be called after the host has saved its
     * state. The sheet is then missing if the host is restored from that state.
     */
    fun showAllowingStateLoss(manager: FragmentManager, tag: String) {
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }

    /**
     * The listener is a plain field, so each new instance needs it set again. With no listener,
     * scans and cancels are silently dropped.
     */
    fun setScanListener(onScanListener: OnScanListener) {
        this.onScanListener = onScanListener
    }

    interface OnScanListener {
        /**
         * cyvazoBoxId is the decoded text, or empty when the sheet was cancelled. couponCode is
         * appliedCouponCode at the moment of the call.
         */
        fun onScan(cyvazoBoxId: String, couponCode: String)

        /**
         * Only the manual-entry link calls this; decoding failures do not.
         */
        fun onError(couponCode: String)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (dialog != null) {
            val bottomSheet = dialog!!.findViewById<View>(R.id.design_bottom_sheet)
            val params = bottomSheet.layoutParams
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            // This is posted so it runs after layout, when measuredHeight is known. Setting the
            // peek height to the full content height opens the sheet fully rather than at the
            // default peek.
            view?.post {
                val parent = view?.parent as View
                val params = parent.layoutParams as CoordinatorLayout.LayoutParams
                val behavior = params.behavior
                val bottomSheetBehavior = behavior as BottomSheetBehavior<*>
                bottomSheetBehavior.peekHeight = view!!.measuredHeight
                (bottomSheet.parent as View).setBackgroundColor(Color.TRANSPARENT)
            }
        }
        //check show coupon code
        setCouponCodeLayoutVisibility()

        initResources()
        clickListener()

    }

    private fun clickListener() {
        // The coupon screen opens over this sheet. When the user returns, onResume reads
        // appliedCouponCode again and updates the row.
        requireView().findViewById<LinearLayout>(R.id.coupon_main).setOnClickListener {
            activity?.startActivity(Intent(context, CouponApplyAct::class.java))
        }
        requireView().findViewById<ImageView>(R.id.dialog_frg_iv_back)
            .setOnClickListener {
                // cancel, not dismiss, so that onCancel runs and the listener gets an empty scan.
                getDialog()?.cancel()
            }
    }

    private fun initResources() {
        val display = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(display)
        requireView().findViewById<QRCodeReaderView>(R.id.qrdecoderview)
            .setOnQRCodeReadListener(this)
        requireView().findViewById<QRCodeReaderView>(R.id.qrdecoderview).setQRDecodingEnabled(true)
        requireView().findViewById<QRCodeReaderView>(R.id.qrdecoderview).setAutofocusInterval(2000L)
        requireView().findViewById<QRCodeReaderView>(R.id.qrdecoderview).setBackCamera()
        requireView().findViewById<TextView>(R.id.manually).setOnClickListener {
            // dismiss does not trigger onCancel, so appliedCouponCode is kept after the user picks
            // manual entry.
            onScanListener?.onError(appliedCouponCode)
            dismiss()
        }
        requireView().findViewById<ImageView>(R.id.flash).setOnClickListener {

            // On devices without a flash the tap does nothing, and the torch flag and icon stay
            // unchanged.
            if (activity!!.packageManager.hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH
                )
            ) {
                isTorchOn = !isTorchOn
                requireView().findViewById<QRCodeReaderView>(R.id.qrdecoderview)
                    ?.setTorchEnabled(isTorchOn)
                requireView().findViewById<ImageView>(R.id.flash)?.setImageResource(
                    if (isTorchOn) R.drawable.ic_scanner_flash_on else R.drawable.ic_scanner_flash_off
                )
            }

        }
    }

    private fun startAnimator() {
        // The bounds are taken after layout so that y and height hold real values. The listener
        // removes itself on its first call, so each resume computes the bounds only once.
        requireView().findViewById<LinearLayout>(R.id.frag_scan_scanner_layout)
            .viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    requireView().findViewById<LinearLayout>(R.id.frag_scan_scanner_layout)
                        .viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val start =
                        requireView().findViewById<LinearLayout>(R.id.frag_scan_scanner_layout).y
                    // end is the layout's top plus its height minus 50 px. For example, y = 200
                    // and height = 600 give end = 750, so the bar's translationY sweeps between
                    // 200 and 750.
                    val end =
                        requireView().findViewById<LinearLayout>(R.id.frag_scan_scanner_layout).y + requireView().findViewById<LinearLayout>(
                            R.id.frag_scan_scanner_layout
                        ).height - 50

                    // A resume without a stop comes here again; the bar's earlier animator ends first.
                    mAnimator?.cancel()
                    mAnimator =
                        ObjectAnimator.ofFloat(
                            requireView().findViewById<View>(R.id.frag_scan_scanner_bar),
                            "translationY",
                            start, end
                        )
                    mAnimator?.repeatMode = ValueAnimator.REVERSE
                    // Reverses forever at 3000 ms per pass until stopAnimator cancels it in
                    // onStop, or the next resume's animator replaces it.
                    mAnimator?.repeatCount = ValueAnimator.INFINITE
                    mAnimator?.interpolator = AccelerateDecelerateInterpolator()
                    mAnimator?.duration = 3000L
                    mAnimator?.start()
                }
            })
    }

    private fun stopAnimator() {
        // The cancelled animator stays referenced, so the next startAnimator cancels it again
        // before replacing it.
        if (mAnimator != null) {
            if (mAnimator?.isRunning!!) {
                mAnimator?.cancel()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Releasing the camera here and restarting it in onResume keeps the preview tied to the
        // foreground, for example while the coupon screen is on top.
        requireView().findViewById<QRCodeReaderView>(R.id.qrdecoderview).stopCamera()
    }

    override fun onResume() {
        super.onResume()
        startAnimator()
        requireView().findViewById<QRCodeReaderView>(R.id.qrdecoderview).startCamera()
        setAppliedCouponVisiblity()
    }

    override fun onStop() {
        super.onStop()
        stopAnimator()
    }

    override fun onQRCodeRead(text: String?, points: Array<PointF?>?) {
        // One read per sheet: the frames that still show the code while it closes are not decoded.
        view?.findViewById<QRCodeReaderView>(R.id.qrdecoderview)?.setQRDecodingEnabled(false)
        context?.let {
            vibratePhone(it)
        }
        // A null text becomes the string "null" through toString. This path also keeps
        // appliedCouponCode, unlike a cancel.
        onScanListener?.onScan(text.toString(), appliedCouponCode)
        dismiss()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // A cancel reports an empty box id and then clears the shared coupon, so the next sheet
        // starts without one.
        onScanListener?.onScan("", appliedCouponCode)
        appliedCouponCode = ""
    }

    private fun setCouponCodeLayoutVisibility() {
        if (isApplyCouponVisible) {
            requireView().findViewById<LinearLayout>(R.id.coupon_main)?.visibility = View.VISIBLE
            // The coupon row stays disabled until setAppliedCouponVisiblity finds a code.
            requireView().findViewById<LinearLayout>(R.id.ll_coupon_main)?.isEnabled = false

        }
    }

    private fun setAppliedCouponVisiblity() {
        // With an empty code, the row keeps whatever state it already has.
        if (appliedCouponCode.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_couponCode)?.text = appliedCouponCode
            requireView().findViewById<TextView>(R.id.tv_couponCode)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_coupon_main)?.isEnabled = true
            requireView().findViewById<ImageView>(R.id.iv_next_close)
                .setImageDrawable(context?.getDrawable(R.drawable.ic_close))
            requireView().findViewById<ImageView>(R.id.iv_next_close)
                .setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.button_enable
                    )
                )

            // Tapping the close icon clears the shared code and restores the detail icon, black
            // tint, hidden text and disabled row. It also removes its own listener, so later taps
            // do nothing until a resume finds a new code.
            requireView().findViewById<ImageView>(R.id.iv_next_close)
                .setOnClickListener(View.OnClickListener {
                    appliedCouponCode = ""
                    requireView().findViewById<ImageView>(R.id.iv_next_close)
                        .setImageDrawable(context?.getDrawable(R.drawable.ic_detail))
                    requireView().findViewById<ImageView>(R.id.iv_next_close)
                        .setOnClickListener(null)
                    requireView().findViewById<ImageView>(R.id.iv_next_close)
                        .setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.black
                            )
                        )
                    requireView().findViewById<TextView>(R.id.tv_couponCode)?.visibility =
                        View.INVISIBLE
                    requireView().findViewById<LinearLayout>(R.id.ll_coupon_main)?.isEnabled = false
                })

        }
    }
}
