/*
 * Shows a dialog that waits while a power bank is handed out, polling the active rental session
 * and running a countdown. It then enables an OK button that dismisses the dialog and tells a
 * listener whether a session started. onActivityCreated builds two one-second CountDownTimers, and
 * onStart sends the first activeSession request. Each response writes rental fields to
 * preferences, then either re-arms the poll timer (allocated, ejected) or ends the wait. The
 * countdown timer restarts itself each second, moving startTime toward totalTime. Both paths share
 * isAPICallResponse, which stops the countdown, and isSessionStarted, which decides whether the
 * countdown's end shows the error text.
 */
package com.cyvazo.activities.dialogfragment

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.retrofit.APICall
import com.cyvazo.retrofit.APICallImpl
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs.Key
import com.cyvazo.utils.MyPrefsImpl
import com.cyvazo.utils.jsonString

class GetPowerBankDialogFragment : DialogFragment() {
    private lateinit var myPrefs : MyPrefsImpl
    private lateinit var api : APICall
    private var countDownTimer: CountDownTimer? = null
    private var activeSessionTimer: CountDownTimer? = null
    /**
     * Set to true only by a "started" state and passed to the dismiss listener.
     */
    private var isSessionStarted = false
    /**
     * Becomes true once a final state, an error or the end of the countdown is reached. After that
     * the countdown stops advancing and onResponseError changes nothing.
     */
    private var isAPICallResponse = false
    /**
     * Each countdown onFinish adds differenceTime to startTime, so the text reads 14, 13, … 0 over
     * fifteen one-second steps.
     */
    private var totalTime : Int = 15
    /**
     * Counts the elapsed steps. Zero means the countdown has never begun, which onStart and the
     * ejected branch test.
     */
    private var startTime = 0
    private var differenceTime = 1
    fun interface OnDismissListener {
        fun onDismiss(isSessionStarted : Boolean)
    }
    private  var onDismissListener: OnDismissListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // requestFeature has to run before the dialog's content is set, so it is placed in
        // onCreateView before the layout is returned.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog!!.window!!.statusBarColor = ContextCompat.getColor(context!!,R.color.transparant)
        return inflater.inflate(R.layout.frg_get_powerbank, container, false)
    }



    /**
     * The timers are created here, before onStart sends its first request, so the response
     * handler's activeSessionTimer?.start() has a timer to start.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
        setTimer()
    }

    private fun init() {
        myPrefs = MyPrefsImpl(activity as Context)
        api = APICallImpl()
    }

    private fun setTimer() {
        // Polls the active session again one second after being started
        activeSessionTimer=object : CountDownTimer(1000, 500) {
            override fun onFinish() {
                try {
                    getActiveSessionAPI()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            override fun onTick(millisUntilFinished: Long) {
            }
        }

        // Restarts itself every second until totalTime is reached or a final state arrives
        countDownTimer = object : CountDownTimer(1000, 500) {
            override fun onFinish() {
                try {
                    // Example: on the third onFinish startTime becomes 3 and the text shows 12.
                    // The progress bar gets the elapsed steps, not the remaining ones.
                    if (startTime < totalTime && !isAPICallResponse) {
                        startTime += differenceTime
                        requireView().findViewById<TextView>(R.id.tv_timer_text).text = "${totalTime - startTime}"
                        requireView().findViewById<ProgressBar>(R.id.tv_circular_progress).progress = startTime
                        // Restarting from onFinish chains one-second timers. stopTimer's cancel
                        // breaks the chain.
                        countDownTimer?.start()
                    } else {
                        if (!isSessionStarted) {
                            // The polling ends with the countdown, as it does on an error.
                            isAPICallResponse = true
                            activeSessionTimer?.cancel()
                            stopTimer()
                            setErrorText()
                            enableOkay()
                        } else {
                            stopTimer()
                            enableOkay()
                        }

                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onTick(millisUntilFinished: Long) {

            }


        }
    }

    override fun onStart() {
        super.onStart()
        // This polls every time the dialog becomes visible. onStop cancels the timers, so without
        // this the polling and a countdown under way would not resume.
        if (startTime > 0 && !isAPICallResponse) countDownTimer?.start()
        getActiveSessionAPI()
    }

    private fun getActiveSessionAPI() {
        api.activeSession(object : OnApiResponseListener<JsonElement> {
            override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                // The four rental keys are cleared on every successful response, so only the
                // states in this response leave values. An empty or null body leaves them all
                // cleared and goes to the error state.
                myPrefs.set(Key.RENTSTARTTIME, "")
                myPrefs.set(Key.RENTPOWERBANKID, "")
                myPrefs.set(Key.RESERVED_ID, "")
                myPrefs.set(Key.RESERVED_STOREID, "")
                if (clsGson != null && clsGson.asJsonArray != null
                    && clsGson.asJsonArray.size()>0){

                    // Elements are handled in order, so a later element can restart
                    // activeSessionTimer after an earlier one cancelled it.
                    for (jsonObject in clsGson.asJsonArray) {
                        if (jsonString(jsonObject, "state") == "completed") {
                            myPrefs.set(Key.REVIEW_RENTALID,jsonString(jsonObject, "id"))
                            isAPICallResponse = true
                            activeSessionTimer?.cancel()
                            stopTimer()
                            enableOkay()
                        } else if (jsonString(jsonObject, "state") == "started") {
                            myPrefs.set(Key.RENTSTARTTIME, jsonString(jsonObject, "startTime"))
                            myPrefs.set(Key.RENTPOWERBANKID,jsonString(jsonObject, "id"))
                            myPrefs.set(Key.RESERVED_STOREID,jsonString(jsonObject, "rentStoreId"))
                            myPrefs.set(Key.REVIEW_RENTALID,jsonString(jsonObject, "id"))
                            isAPICallResponse = true
                            isSessionStarted = true
                            stopTimer()
                            enableOkay()
                            activeSessionTimer?.cancel()
                        } else if (jsonString(jsonObject, "state") == "allocated") {
                            myPrefs.set(Key.RENTPOWERBANKID,jsonString(jsonObject, "id"))
                            activeSessionTimer?.start()
                        } else if (jsonString(jsonObject, "state") == "ejected") {
                            myPrefs.set(Key.RENTPOWERBANKID,jsonString(jsonObject, "id"))
                            activeSessionTimer?.start()
                            if (startTime == 0)
                                startTimer()
                            requireView().findViewById<TextView>(R.id.tv_info).text = getString(R.string.collect_your_power_bank,jsonString(jsonObject, "ejectedSlot"))
                        } else {
                            isAPICallResponse = true
                            stopTimer()
                            enableOkay()
                            activeSessionTimer?.cancel()
                        }
                    }
                }else{
                    onResponseErrorState()
                }
            }

            override fun onResponseError(
                errorMessage: String?,
                requestCode: Int,
                responseCode: Int
            ) {
                // Once the wait has ended, a failed poll leaves the screen unchanged.
                if(!isAPICallResponse) onResponseErrorState()
            }

        }, this::class.java)
    }

    /**
     * The view check guards against responses that arrive when there is no view, where requireView
     * would throw.
     */
    private fun onResponseErrorState() {
        if(view!=null){
            isAPICallResponse = true
            setErrorText()
            stopTimer()
            enableOkay()
            activeSessionTimer?.cancel()
        }
    }

    /**
     * Shows the remaining-time text. The first countdown step lands one second later.
     */
    private fun startTimer() {
        requireView().findViewById<TextView>(R.id.tv_timer_text)?.visibility = View.VISIBLE
        countDownTimer?.start()
    }

    /**
     * The progress bar is made INVISIBLE, so it keeps its space, while the text is removed with
     * GONE.
     */
    private fun stopTimer() {
        requireView().findViewById<ProgressBar>(R.id.tv_circular_progress)?.visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.tv_timer_text)?.visibility = View.GONE
        countDownTimer?.cancel()
    }

    /**
     * The click handler is attached only here, so OK can dismiss the dialog only after the wait
     * has ended.
     */
    private fun enableOkay() {
        requireView().findViewById<FrameLayout>(R.id.fm_progress)?.visibility = View.GONE
        requireView().findViewById<CardView>(R.id.ic_ok)?.setCardBackgroundColor(
            resources.getColor(
                R.color.button_enable
            )
        )
        requireView().findViewById<CardView>(R.id.ic_ok)?.setOnClickListener {
            dismiss()
        }
    }



    override fun onDismiss(dialog : DialogInterface) {
        super.onDismiss(dialog)
        // Reports isSessionStarted however the dialog was closed.
        onDismissListener?.onDismiss(isSessionStarted)
    }

    fun setDismissListener(onDismissListener: OnDismissListener) {
        this.onDismissListener = onDismissListener
    }

    /**
     * Stops both timers so no poll or step runs while the dialog is stopped. onStart resumes them.
     */
    override fun onStop() {
        super.onStop()
        activeSessionTimer?.cancel()
        countDownTimer?.cancel()
        api.cancelAllCall(this::class.java.simpleName)
    }

    /**
     * Replaces the info text with the not-picked message in the error colour and shows the error
     * icon, only while a view exists.
     */
    fun setErrorText() {
        if(view!=null){
            requireView().findViewById<ImageView>(R.id.iv_error_round)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_info)?.text = getString(R.string.if_power_bank_not_picked_message)
            requireView().findViewById<TextView>(R.id.tv_info)?.setTextColor(resources.getColor(R.color.error))
        }
    }

}
