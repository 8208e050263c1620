package com.cyvazo.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One row of the consolidated transaction list, with the transactions it sums up.
 */
class ResponseConsolidationTransaction {
    @SerializedName("createdDate")
    @Expose
    var createdDate: String = ""

    @SerializedName("type")
    @Expose
    var type: String = ""

    @SerializedName("amount")
    @Expose
    var amount: String = ""

    @SerializedName("description")
    @Expose
    var description: String = ""

    @SerializedName("rentalId")
    @Expose
    var rentalId: String = ""

    @SerializedName("transactionList")
    @Expose
    var transactionList: ArrayList<TransactionSubModel> = arrayListOf()

    /**
     * Set on the device while the row shows its transactions.
     */
    var consolidationVisible: Boolean = false

    /**
     * True when the row sums up more than one transaction, which is when it can expand.
     */
    val moreVisible: Boolean
        get() = transactionList.size > 1
}
