package com.cyvazo.activities.home.tariff.plans

import android.os.Bundle

import com.cyvazo.R
import com.cyvazo.base.BaseActivity

/**
 * Hosts the first-time plan choice and its payment details. PaymetDetailsFrag finishes this
 * activity with result code 49 once the payment sheet reports back, which tells the dashboard to
 * open the scanner; closing it any other way returns RESULT_CANCELED.
 */
class FirstTimeUserPlanAct : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_first_time_user_plan)
        // On recreation the fragment manager restores the screens itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container_first_time_user, FirstTimeUserPlanFrag())
                .commit()
        }
    }
}
