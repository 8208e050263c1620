/*
 * When the power-bank dialog closes after a session has started, this simulates a click on the
 * home activity's menu_session view.
 */
package com.cyvazo.activities.home.dashboard

import android.widget.TextView
import com.cyvazo.R
import com.cyvazo.activities.dialogfragment.GetPowerBankDialogFragment

class ScanDismissListener(private val dashboardFragment: DashboardFragment) : GetPowerBankDialogFragment.OnDismissListener {
    override fun onDismiss(isSessionStarted: Boolean) {
        if (isSessionStarted) {
            dashboardFragment.homeActivity.findViewById<TextView>(R.id.menu_session).performClick()
        }
    }

}
