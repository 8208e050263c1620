/*
 * Registration body that Gson serializes under the listed keys. Two setData overloads copy caller
 * input into the fields and skip any null or empty argument, so an earlier value survives. The
 * shorter overload touches only mobile, first name, email, password and referral code. Fields
 * never set stay null.
 */
package com.cyvazo.models.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ReqRegister: Serializable {
    @SerializedName("dateOfBirth")
    @Expose
    var dateOfBirth: String? = null
    @SerializedName("email")
    @Expose
    var email: String? = null
    @SerializedName("firstName")
    @Expose
    var firstName: String? = null
    @SerializedName("lastName")
    @Expose
    var lastName: String? = null
    @SerializedName("mobile")
    @Expose
    var mobile: String? = null
    @SerializedName("password")
    @Expose
    var password: String? = null
    @SerializedName("pincode")
    @Expose
    var pincode: String? = null

    /**
     * Sent as referredByCode and stays null when no non-empty referral code reaches setData.
     */
    @SerializedName("referredByCode")
    @Expose
    var referredByCode: String? = null


    /**
     * Full overload: each of the eight arguments is copied only when it is non-null and non-empty;
     * for example, setData("a", "", null, …) sets mobile only and leaves firstName and lastName as
     * they were.
     */
    fun setData(
        mobile: String?,
        firstname: String?,
        lastname: String?,
        email: String?,
        password: String?,
        pinCode: String?,
        dob: String?,
        referredByCode:String?
    ) {
        // The same guard repeats for every field, so a second call merges, overwriting only the
        // fields it supplies; a string of spaces counts as non-empty and is stored.
        if (mobile != null && mobile.isNotEmpty()) {
            this.mobile = mobile
        }
        if (firstname != null && firstname.isNotEmpty()) {
            this.firstName = firstname
        }
        if (lastname != null && lastname.isNotEmpty()) {
            this.lastName = lastname
        }
        if (email != null && email.isNotEmpty()) {
            this.email = email
        }

        if (password != null && password.isNotEmpty()) {
            this.password = password
        }

        if (pinCode != null && pinCode.isNotEmpty()) {
            this.pincode = pinCode
        }

        if (dob != null && dob.isNotEmpty()) {
            this.dateOfBirth = dob
        }
        if (referredByCode != null && referredByCode.isNotEmpty()) {
            this.referredByCode = referredByCode
        }
    }

    /**
     * Short overload: lastName, pincode and dateOfBirth are left untouched, so their values from
     * an earlier call, or null, remain.
     */
    fun setData(mobile: String?,
        firstname: String?,
        email: String?,
        password: String?,
        referredByCode:String?) {
        if (mobile != null && mobile.isNotEmpty()) {
            this.mobile = mobile
        }
        if (firstname != null && firstname.isNotEmpty()) {
            this.firstName = firstname
        }

        if (email != null && email.isNotEmpty()) {
            this.email = email
        }

        if (password != null && password.isNotEmpty()) {
            this.password = password
        }

        if (referredByCode != null && referredByCode.isNotEmpty()) {
            this.referredByCode = referredByCode
        }
    }
}
