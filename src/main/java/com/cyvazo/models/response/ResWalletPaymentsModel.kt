/*
 * Describes one wallet payment option: the constructor fields identify and order it, while the
 * body properties hold display text plus link and OTP state, which the two checks below combine to
 * pick the action to show.
 */
package com.cyvazo.models.response

data class ResWalletPaymentsModel(
    var id: String? = null,
    var paymentWalletType: String? = null,
    var sequenceId: Int? = null,
    var isEnabled: Boolean? = null
)
{
    var paymentTitle: String? = ""
    var paymentDescription: String? = ""
    var isPaymentMethodAccountLinked: Boolean? = false
    var isPaymentMethodLinkable: Boolean? = false
    var isOTPSent: Boolean? = false
    var isProgressVisible: Boolean? = false
    var isAccountPresent: Boolean? = false
    var mobileNumber: String? = ""
    var otp: String? = ""

    /**
     * Returns false if any of the three flags is null, because both == true and == false fail on
     * null.
     */
    fun isShowLinkButton(): Boolean
    {
        return isPaymentMethodLinkable == true && isAccountPresent == true && isPaymentMethodAccountLinked == false
    }

    /**
     * Differs from the link check only in needing isAccountPresent to be exactly false, so a null
     * value makes both checks false.
     */
    fun isShowNoAccount(): Boolean
    {
        return isPaymentMethodLinkable == true && isAccountPresent == false && isPaymentMethodAccountLinked == false
    }

}
