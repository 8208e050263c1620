/*
 * Lets a first-time user pick a rental plan, optionally top up a wallet amount and accept a
 * refundable deposit before opening the payment details screen. subscriptionList is built once: a
 * pay-per-use entry made from the stored tariff goes in first, then plans from the server are
 * appended after it. The list, the selected row and the deposit flag are fields of the fragment,
 * so onViewCreated can restore them when the view is rebuilt. The continue button passes the
 * chosen plan's price and id to the payment fragment, plus the wallet amount when the pay-per-use
 * row is selected.
 */
package com.cyvazo.activities.home.tariff.plans

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.JsonElement
import com.cyvazo.R
import com.cyvazo.base.BaseFragment
import com.cyvazo.models.ResponseSubscription
import com.cyvazo.models.ResponseTariff
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.ToastUtil
import com.cyvazo.utils.getDepositTextList
import com.cyvazo.utils.getSubscriptionListFromResponse
import com.cyvazo.utils.isNetworkAvailable

import kotlinx.android.synthetic.main.frag_first_time_user_plan.*

class FirstTimeUserPlanFrag:BaseFragment()
{
    // Must be true for continue to proceed; only taps on the deposit row change it.
    private var isDepositChecked=false
    // Selected plan row; 0 is the pay-per-use row, the only one that shows the wallet top-up.
    private var positionData:Int=0
    private var subscriptionList=ArrayList<ResponseSubscription>()
    // A single payment fragment instance that receives new arguments on each continue.
    private val paymetDetailsFrag:PaymetDetailsFrag= PaymetDetailsFrag()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_first_time_user_plan, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: the pay-per-use entry is added before the fetch, so it sits at index 0,
        // which the adapter renders as the pay-per-use row.
        if(subscriptionList.isEmpty())
        {
            updateSecurityDepositData()
            getRentalPlanList()
        }
        else
        {
            // When the list is already loaded, the network call is skipped and the adapter
            // reselects positionData.
            setRentalPlanAdapter(subscriptionList)
        }

        clickListeners()

        if(positionData==0)
        {
            wallet_container.visibility= View.VISIBLE
        }
        else
        {
            wallet_container.visibility= View.GONE
        }

        // Restores the checked image when the view is rebuilt after the deposit was accepted.
        if(isDepositChecked)
            img_refundable.setImageResource(R.drawable.check_selected_plan)
    }

    /// set rental Plan list and its adapter
    private fun setRentalPlanAdapter(responseSubscription: ArrayList<ResponseSubscription>) {
        val rentalPlanAdapter = FirstTimeRentalPlanAdapter(responseSubscription, positionData) // created adapter
        plan_recycler.adapter = rentalPlanAdapter

        // item click
        rentalPlanAdapter.setRentalDataListener(object : FirstTimeRentalPlanAdapter.OnRentalDataListener {
            override fun onClick(position: Int) {
                // Keeps the fragment's selection in step with the adapter, so continue and later
                // view rebuilds use the tapped row.
                positionData = position
                if(positionData==0)
                    wallet_container.visibility= View.VISIBLE
                else
                    wallet_container.visibility= View.GONE
            }

        })

    }


    private fun clickListeners()
    {
        text_rental_add_one.setOnClickListener {
            // Takes the third space-separated word of the label as the preset amount; a label with
            // fewer words throws.
            addWalletValue(text_rental_add_one.text.toString().split(" ")[2])
        }

        text_rental_add_two.setOnClickListener {
            addWalletValue(text_rental_add_two.text.toString().split(" ")[2])
        }

        text_rental_add_three.setOnClickListener {
            addWalletValue(text_rental_add_three.text.toString().split(" ")[2])
        }

        img_close_first_time_user.setOnClickListener {

            activity?.onBackPressed()
        }

        btn_continue_plan.setOnClickListener {
            if(isDepositChecked==true)
            {
                val bundle= Bundle()
                // The pay-per-use row has no plan price: 0.0 there means deposit and recharge.
                bundle.putDouble("plan", subscriptionList.get(positionData).actualAmount ?: 0.0)
                // Only the pay-per-use row sends a wallet amount, passed as typed and possibly
                // empty.
                if(positionData==0)
                    bundle.putString("wallet",edt_rental_price.text.toString())
                bundle.putString("id",subscriptionList.get(positionData).id)
                paymetDetailsFrag.arguments=bundle
                ToastUtil.dismiss()
                // add keeps this fragment underneath the payment screen, and the back stack entry
                // lets back return here.
                activity?.supportFragmentManager!!
                    .beginTransaction()
                    .addToBackStack("")
                    .add(R.id.container_first_time_user, paymetDetailsFrag,"Tag").commit()
            }
            else
            {
                ToastUtil.errorSnackbar(getString(R.string.please_select_refundable_deposit) ,btn_continue_plan)
            }
        }
        deposit_container.setOnClickListener {
            // Each tap flips the flag and swaps the icon to match.
            isDepositChecked=!isDepositChecked
            if(isDepositChecked==true)
                img_refundable.setImageResource(R.drawable.check_selected_plan)
            else
                img_refundable.setImageResource(R.drawable.check_circle_black)
        }
    }

      fun addWalletValue(textValue:String){

        var typedAmount:Int
        // An empty field counts as 0. For example, a typed 150 plus a preset 200 writes back 350,
        // so repeated taps add up. Non-numeric text throws in toInt.
        if (edt_rental_price.text.toString().isNotEmpty())
            typedAmount= edt_rental_price.text.toString().toInt()
        else
            typedAmount=0
        var presetAmount:Int = textValue.toInt()

        var total:Int =typedAmount.plus(presetAmount)

        edt_rental_price.setText(total.toString())

    }

    //Adds the pay-per-use entry built from the tariff's hourly and daily base rates
    fun updateSecurityDepositData() {
        val responseSubscription = ResponseSubscription()
        val responseTariff: ResponseTariff? = myPrefs?.get(MyPrefs.Key.TARIFF,ResponseTariff::class.java)
        if(null != responseTariff){
            getDepositTextList(requireContext() , responseTariff)
            val baseRates = responseTariff.baseRates
            if(null != baseRates) {
                for(rate in baseRates) {
                    // Units are matched case-insensitively; if several rates share a unit, the
                    // last one wins.
                    if(rate.unit.equals("hour",true)) {
                        responseSubscription.description = rate.price.toString()
                    }  else if(rate.unit.equals("day",true)){
                        responseSubscription.interval = rate.price.toString()
                    }
                }
            }
        }

        // The entry is added even without a stored tariff, leaving it with no rates, so the
        // pay-per-use row still takes the first slot.
        subscriptionList.add(responseSubscription)
    }

    //This function use for get subscription list
    private fun getRentalPlanList() {
        progress_first_time_user?.visibility = View.VISIBLE
        if (isNetworkAvailable(requireContext())) {
            getApiClass(this).getSubscriptionList(object: OnApiResponseListener<JsonElement?> {
                override fun onResponseComplete(clsGson: JsonElement?, requestCode: Int) {
                    progress_first_time_user?.visibility = View.GONE
                    container.visibility = View.VISIBLE
                    // clsGson must be non-null here; the parsed plans are appended after the
                    // pay-per-use entry rather than replacing the list.
                    val responseSubscriptionList: ArrayList<ResponseSubscription> = getSubscriptionListFromResponse(requireContext() , clsGson!!)

                    for(subscription in responseSubscriptionList){
                        subscriptionList.add(subscription)
                    }

                    // The adapter is created only here, so on an error or with no network the
                    // recycler gets no adapter and shows no rows.
                    setRentalPlanAdapter(subscriptionList)
                }

                override fun onResponseError(errorMessage: String?, requestCode: Int, responseCode: Int) {
                    progress_first_time_user?.visibility = View.GONE
                    ToastUtil.errorSnackbar(errorMessage!!,container)
                }
            }, javaClass)
        } else {
            progress_first_time_user?.visibility = View.GONE
            ToastUtil.errorSnackbar(getString(R.string.no_internet_connection), container)
        }
    }
}
