/*
 * Shows the wallet balance and security deposit cached in MyPrefs, then asks the server for fresh
 * totals. The answer is written back into those same MyPrefs keys and the screen is redrawn from
 * them. Recharge and security deposit results lead back to onActivityResult, which redraws the
 * cached values and fetches again. MyPrefs is the only store shared between the network answer and
 * the views.
 */
package com.cyvazo.activities.home.wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.activities.home.wallet.securitydeposit.CyvazoGoodiesServiceAct
import com.cyvazo.base.BaseFragment
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.RequestCode
import com.cyvazo.utils.format2Dec
import com.cyvazo.utils.getWalletAmount
import com.cyvazo.utils.isNetworkAvailable
import com.cyvazo.utils.jsonBoolean
import com.cyvazo.utils.jsonFloat
import com.cyvazo.utils.jsonInt

import kotlinx.android.synthetic.main.frg_wallet.*

/**
 * Wallet hub from the drawer: shows the cached balance and deposit, refreshes both from the wallet
 * call, and leads to recharge, the transaction list and the security deposit screen.
 */
class WalletFragment : HomeBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frg_wallet, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cached values are drawn before the call, so the screen has numbers even offline or
        // while the request runs.
        setWalletData()
        clickListeners()
        getWallet()
    }

    private fun clickListeners() {
        tv_recharge.setOnClickListener {
            val rechargeFragment = RechargeFragment()
            // Pre-fills the amount that clears a negative balance.
            rechargeFragment.arguments = Bundle().apply { putBoolean("isAutoIncrement", true) }
            // Because of the target fragment, RechargeFragment's reports reach onActivityResult
            // below under the RECHARGE_FRAGMENT code.
            rechargeFragment.setTargetFragment(this, RequestCode.RECHARGE_FRAGMENT)
            homeActivity.setFragment(rechargeFragment, getString(R.string.recharge_wallet), true, true, v = arrayOf())
        }
        tv_transactions.setOnClickListener {
            homeActivity.setFragment(TransactionFragment(), (it as TextView).text.toString(), true, true, v = arrayOf())
        }
        tv_security_deposit.setOnClickListener {
            // The deposit screen is an activity, so its answer comes back through
            // startActivityForResult with a real result code.
            startActivityForResult(
                Intent(requireContext(), CyvazoGoodiesServiceAct::class.java),
                RequestCode.SECURITY_DEPOSIT
            )
        }
    }

    private fun setWalletData() {
        tv_wallet_balance.text = getString(
            R.string.rupees_symbol_value,
            myPrefs.getFloat(MyPrefs.Key.WALLET).format2Dec()
        )
        // The deposit is read as an int and shown without decimals, while format2Dec gives the
        // balance two places.
        tv_security_deposit_amount.text = getString(
            R.string.rupees_symbol_value,
            myPrefs.getInt(MyPrefs.Key.SECURITYDEPOSIT).toString()
        )
    }

    private fun getWallet() {
        // Offline, no call is made and the cached amounts already drawn stay on screen.
        if (!isNetworkAvailable(context)) {
            errorToast(getString(R.string.no_internet_connection))
            return
        }
        progress?.visibility = View.VISIBLE
        getApiClass(this).getWallet(
            myPrefs.get(MyPrefs.Key.USER_ID),
            object : OnApiResponseListener<JsonElement> {
                override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                    BaseFragment.Log.d("response $clsGson")
                    // MyPrefs is updated even when the view is gone, so later readers of these
                    // keys still see the server's values.
                    myPrefs.set(MyPrefs.Key.SECURITYDEPOSIT, clsGson.jsonInt("totalSecurityDeposit"))
                    myPrefs.set(MyPrefs.Key.IS_DEPOSIT_REQUIRED, clsGson.jsonBoolean("depositRequired"))
                    myPrefs.set(MyPrefs.Key.IS_NEW_USER, clsGson.jsonBoolean("newUser"))
                    // The stored balance is not a single field of the answer: it is
                    // getWalletAmount of the credit, discount and debit totals.
                    myPrefs.set(
                        MyPrefs.Key.WALLET, getWalletAmount(
                            clsGson.jsonFloat("totalCredit"),
                            clsGson.jsonFloat("totalDiscount"), clsGson.jsonFloat("totalDebit")
                        )
                    )
                    // The answer can arrive after this screen's view is gone.
                    if (view != null) {
                        progress?.visibility = View.GONE
                        setWalletData()
                    }
                }

                override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
                    BaseFragment.Log.e("response $errorMessage")
                    // The error is only shown while the view exists. The cached values stay as
                    // they were.
                    if (view != null) {
                        progress?.visibility = View.GONE
                        errorToast(errorMessage)
                    }
                }
            }, javaClass
        )
    }

    /**
     * RechargeFragment reports 2001 when it pays and again when it closes; the deposit screen
     * returns RESULT_OK once paid. Either refreshes the shown amounts.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without a view, the synthetic view lookups in setWalletData would find nothing, so late
        // results are dropped.
        if (view == null) return
        // A recharge report is accepted with any result code, so closing that screen also
        // refreshes. A cancelled deposit screen refreshes nothing.
        if (requestCode == RequestCode.RECHARGE_FRAGMENT ||
            (requestCode == RequestCode.SECURITY_DEPOSIT && resultCode == Activity.RESULT_OK)
        ) {
            setWalletData()
            getWallet()
        }
    }
}
