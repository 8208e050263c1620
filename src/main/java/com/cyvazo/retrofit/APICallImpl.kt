/*
 * Implements the APICall interface by turning each request into a Retrofit Call, taken from
 * API.userAppData() or from ZenDeskAPI.issueAPI(). Each Call is started asynchronously with
 * enqueue and an APICallBack that carries the caller's listener and a request code. Most methods
 * then record the Call in the shared companion map calls, under the simple name of the caller's
 * tag class, and cancelAllCall later cancels what was recorded for one tag. getBody and getPart
 * build the small JSON and multipart bodies, while createIssue and createTicketImportAPI assemble
 * ticket objects; TicketDetail is the ticket type defined here. The listener hears results through
 * APICallBack, except when uploadIssueImage fails to read its file and reports the error to the
 * listener directly.
 */
package com.cyvazo.retrofit

import android.content.Context
import android.text.TextUtils
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.cyvazo.R
import com.cyvazo.models.ReqAddComment
import com.cyvazo.models.ReqMerchantModel
import com.cyvazo.models.ResponseConsolidationTransaction
import com.cyvazo.models.ResponseTariff
import com.cyvazo.models.request.ReqAddMember
import com.cyvazo.models.request.ReqCreateOrder
import com.cyvazo.models.request.ReqOrderVerify
import com.cyvazo.models.request.ReqPaytmObj
import com.cyvazo.models.request.ReqRegister
import com.cyvazo.models.request.ReqRentCyvazoBox
import com.cyvazo.models.request.ReqReviewModel
import com.cyvazo.models.request.ReqStoreReviewModel
import com.cyvazo.models.request.ReqSubscriptionAppliedCouponModel
import com.cyvazo.models.request.RequestPaymentsWalletDetails
import com.cyvazo.models.request.TicketMultipleCommentModel
import com.cyvazo.models.response.ResReviewStoreCheck
import com.cyvazo.models.response.ResSelectedPlan
import com.cyvazo.models.response.ResVerifySubscriptionCoupon
import com.cyvazo.models.response.helpdesk.ResSupportConversation
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call

/**
 * Most overrides follow the same three steps: get a Call, enqueue it with an APICallBack holding
 * the listener and a request code, then pass it to add under tag.simpleName before returning it.
 * The Call is returned so a caller can also cancel it directly. Because enqueue runs before add,
 * each Call that add records has already been executed by the time cancelAllCall looks at it. If
 * add ran first, cancelAllCall could skip a call whose isExecuted is still false.
 */
class APICallImpl : APICall {

    companion object {
        /**
         * Lives in the companion object, so every APICallImpl instance shares it. Keys are simple
         * class names, so two tag classes with the same simple name in different packages share
         * one list. Because the field is a nullable var, if it is set to null, add quietly drops
         * new calls and cancelAllCall does nothing.
         */
        var calls: MutableMap<String, ArrayList<Call<*>>>? = HashMap()
    }

    override fun check(
        mobile: String?,
        listener: OnApiResponseListener<ResponseBody>,
        tag: Class<*>
    ): Call<ResponseBody> {

        // A null mobile is sent as an empty string, so the body always holds the key, e.g.
        // {"mobile":""}. The third APICallBack argument, true, is also passed by onboard,
        // otp_verify, register, forgot, reset, login, getTariffCharges and getSimplToken.
        val call = API.userAppData().check(getBody("mobile", mobile ?: ""))
        call.enqueue(APICallBack(listener, APICall.REQUEST_CHECK, true))
        add(tag.simpleName, call)
        return call

    }

    override fun onboard(
        mobile: String?,
        listener: OnApiResponseListener<ResponseBody>,
        tag: Class<*>
    ): Call<ResponseBody> {
        // Same single-key body as check, sent to the onboard endpoint with its own request code.
        val call = API.userAppData().onboard(getBody("mobile", mobile ?: ""))
        call.enqueue(APICallBack(listener, APICall.REQUEST_ONBOARD, true))
        add(tag.simpleName, call)
        return call
    }

    override fun otp_verify(
        mobile: String?,
        otp: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // getBody gets four strings and reads them in pairs, giving {"mobile":…,"otp":…}; null
        // inputs become empty strings, not JSON nulls.
        val call = API.userAppData()
            .otp_verify(getBody("mobile", mobile ?: "", "otp", otp ?: ""))
        call.enqueue(APICallBack(listener, APICall.REQUEST_OTP_VERIFY, true))
        add(tag.simpleName, call)
        return call
    }

    override fun register(
        userId: String?,
        mobile: String?,
        firstname: String?,
        lastname: String?,
        email: String?,
        password: String?,
        pinCode: String?,
        dob: String?,
        referredByCode: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // The five-argument setData takes mobile, firstname, email, password and referredByCode in
        // that order; userId is passed to register as its own argument, not inside the body.
        val reqRegister = ReqRegister()
        reqRegister.setData(mobile, firstname, email, password, referredByCode)
        val call = API.userAppData().register(reqRegister, userId)
        call.enqueue(APICallBack(listener, APICall.REQUEST_REGISTER, true))
        add(tag.simpleName, call)
        return call
    }

    override fun forgot(
        mobile: String?,
        listener: OnApiResponseListener<ResponseBody>,
        tag: Class<*>
    ): Call<ResponseBody> {
        val call = API.userAppData().forgot(getBody("mobile", mobile ?: ""))
        call.enqueue(APICallBack(listener, APICall.REQUEST_FORGOT, true))
        add(tag.simpleName, call)
        return call
    }

    override fun reset(
        otp: String?,
        mobile: String?,
        password: String?,
        listener: OnApiResponseListener<ResponseBody>,
        tag: Class<*>
    ): Call<ResponseBody> {
        // Three pairs, six strings, keeping getBody's even-count rule; the order of keys in the
        // JSON follows HashMap iteration, not the order written here.
        val call = API.userAppData().reset(
            getBody(
                "otp",
                otp ?: "",
                "mobile",
                mobile ?: "",
                "password",
                password ?: ""
            )
        )
        call.enqueue(APICallBack(listener, APICall.REQUEST_RESET, true))
        add(tag.simpleName, call)
        return call
    }

    override fun login(
        mobile: String?,
        password: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // Two pairs, producing {"mobile":…,"password":…}, with empty strings in place of nulls.
        val call = API.userAppData().login(getBody("mobile", mobile ?: "", "password", password ?: ""))
        call.enqueue(APICallBack(listener, APICall.REQUEST_LOGIN, true))
        add(tag.simpleName, call)
        return call

    }

    override fun logout(listener: OnApiResponseListener<ResponseBody>,
                        tag: Class<*>): Call<ResponseBody> {
        // Sends no body and no user id, and unlike the account calls above passes no third
        // argument to APICallBack.
        val call = API.userAppData().logout()
        call.enqueue(APICallBack(listener, APICall.REQUEST_LOGOUT))
        add(tag.simpleName, call)
        return call
    }

    override
    fun initializeSupportSession(listener: OnApiResponseListener<ResSupportConversation>?,
                                 tag: Class<*>): Call<ResSupportConversation> {
        // The reply is parsed into ResSupportConversation instead of a raw JsonElement;
        // performCommandOnSupport returns the same type. The listener may be null here.
        val call = API.userAppData().initializeConversationSupport()
        call.enqueue(APICallBack(listener, APICall.INITIATE_SUPPORT_CONVERSATION))
        add(tag.simpleName, call)
        return call
    }

    override fun updateProfile(
        userId: String?,
        firstname: String?,
        lastname: String?,
        email: String?,
        pinCode: String?,
        dob: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        val reqRegister = ReqRegister()
        // The eight-argument setData overload: only firstname, lastname and email come from the
        // parameters and the other five slots are null; userId again travels beside the body.
        reqRegister.setData(null, firstname, lastname, email, null, null, null,null)
        val call = API.userAppData().updateProfile(reqRegister, userId)
        call.enqueue(APICallBack(listener, APICall.REQUEST_UPDATE_PROFILE))
        add(tag.simpleName, call)
        return call
    }

    override fun createPaytmTransaction(
        txnToken: String?, orderId: String?,
        incomingRequest: RequestPaymentsWalletDetails?,
        listener: OnApiResponseListener<JsonElement>?,
        tag: Class<*>
    ): Call<JsonElement> {
        // ReqPaytmObj is built by position: txnToken and orderId first, then two nulls, then the
        // wallet details. verifyPaytmOTP uses the same five-argument form with otp in the fourth
        // slot, and sendOTP puts the mobile number third.
        val reqPaytmObj = ReqPaytmObj(txnToken, orderId, null, null, incomingRequest)
        val call = API.userAppData().createTransactionPaytm(reqPaytmObj)
        call.enqueue(APICallBack(listener, APICall.INITIATE_PAYTM_TRANSACTION))
        add(tag.simpleName, call)
        return call
    }

    override fun getProfile(
        userId: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        val call = API.userAppData().getProfile(userId)
        call.enqueue(APICallBack(listener, APICall.REQUEST_GET_PROFILE))
        add(tag.simpleName, call)
        return call
    }

    override fun storeList(
        lat: String?,
        lng: String?,
        radius: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // storeList and storeDetail both call a stores overload: this one takes latitude,
        // longitude and radius as strings, the other a single store id.
        val call = API.userAppData().stores(lat, lng, radius)
        call.enqueue(APICallBack(listener, APICall.REQUEST_STORE_LIST))
        add(tag.simpleName, call)
        return call
    }

    override fun getStats(storeId: String?, listener: OnApiResponseListener<JsonElement>,
                          tag: Class<*>): Call<JsonElement> {
        val call = API.userAppData().stats(storeId)
        // getStats, getPowerboxes and storeDetail all pass the same request code,
        // REQUEST_STORE_DETAIL, to APICallBack for three different endpoints.
        call.enqueue(APICallBack(listener, APICall.REQUEST_STORE_DETAIL))
        add(tag.simpleName, call)
        return call
    }

    override
    fun getPowerboxes(storeId: String?, listener: OnApiResponseListener<JsonElement>,
                      tag: Class<*>): Call<JsonElement> {
        val call = API.userAppData().powerboxes(storeId)
        call.enqueue(APICallBack(listener, APICall.REQUEST_STORE_DETAIL))
        add(tag.simpleName, call)
        return call
    }

    override fun storeDetail(storeId: String?, listener: OnApiResponseListener<JsonElement>,
                             tag: Class<*>): Call<JsonElement> {
        val call = API.userAppData().stores(storeId)
        call.enqueue(APICallBack(listener, APICall.REQUEST_STORE_DETAIL))
        add(tag.simpleName, call)
        return call
    }

    override fun activeSession(
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        val call = API.userAppData().activeSession()
        call.enqueue(APICallBack(listener, APICall.REQUEST_ACTIVE_SESSION))
        add(tag.simpleName, call)
        return call
    }

    override fun closeSession(
        id: String?,
        deviceid: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // Maps to the returnPowerbank endpoint with the id and device id; the literal 17 passed to
        // APICallBack is also used by getWallet and sessionHistory.
        val call = API.userAppData().returnPowerbank(id, deviceid)
        call.enqueue(APICallBack(listener, 17))
        add(tag.simpleName, call)
        return call
    }

    override fun getTransaction(
        userId: String?,
        rentId: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        val call = API.userAppData().transaction(userId, rentId)
        call.enqueue(APICallBack(listener, APICall.REQUEST_TRANSACTION))
        add(tag.simpleName, call)
        return call
    }

    override fun getTransactionsList(
        userId: String?,
        page: Int,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // Page size is fixed at 20 and the page number comes from the caller.
        // getConsolidationTransactionsList uses the same size and the same
        // REQUEST_TRANSACTIONS_LIST code; it differs in endpoint and in parsing the reply into a
        // list of ResponseConsolidationTransaction.
        val call = API.userAppData().transactions(userId, 20, page)
        call.enqueue(APICallBack(listener, APICall.REQUEST_TRANSACTIONS_LIST))
        add(tag.simpleName, call)
        return call
    }

    override fun getConsolidationTransactionsList(
        userId: String?,
        page: Int,
        listener: OnApiResponseListener<ArrayList<ResponseConsolidationTransaction>>,
        tag: Class<*>
    ): Call<ArrayList<ResponseConsolidationTransaction>> {
        val call = API.userAppData().consolidatedTransactionList(userId, 20, page)
        call.enqueue(APICallBack(listener, APICall.REQUEST_TRANSACTIONS_LIST))
        add(tag.simpleName, call)
        return call
    }

    override fun getWallet(
        userId: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        val call = API.userAppData().wallet(userId)
        // Shares the literal request code 17 with closeSession and sessionHistory.
        call.enqueue(APICallBack(listener, 17))
        add(tag.simpleName, call)
        return call
    }

    override fun rentPowerbank(
        userId: String?,
        deviceId: String?,
        couponCode: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        val reqRentCyvazoBox = ReqRentCyvazoBox()
        // An empty coupon code is treated the same as no code, so couponCode keeps its default in
        // ReqRentCyvazoBox.
        if (couponCode != null && couponCode.isNotEmpty()) {
            reqRentCyvazoBox.couponCode = couponCode
        }
        // userId and deviceId go in as separate arguments, and reqRentCyvazoBox is the request
        // body carrying the optional coupon.
        val call = API.userAppData().rentPowerbank(userId, deviceId, reqRentCyvazoBox)
        call.enqueue(APICallBack(listener, APICall.REQUEST_RENT_SESSION))
        add(tag.simpleName, call)
        return call
    }

    override fun rentalReview(
        rentalId: String?,
        feedback: String?,
        rate: Int,
        reviewTags: String?,
        reqStoreReview: ReqStoreReviewModel?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // As with the coupon in rentPowerbank, empty feedback or reviewTags leave ReqReviewModel's
        // defaults in place. rating is always set, and storeReview is assigned even when it is
        // null.
        val reqRentCyvazoBox = ReqReviewModel()
        if (feedback != null && feedback.isNotEmpty()) {
            reqRentCyvazoBox.feedback = feedback
        }
        reqRentCyvazoBox.rating = rate

        if (reviewTags != null && reviewTags.isNotEmpty()) {
            reqRentCyvazoBox.reviewTags = reviewTags
        }
        reqRentCyvazoBox.storeReview = reqStoreReview
        // Every double-quote character is removed from the id, so an id held with its quote marks
        // around r1 is sent as r1; a null rentalId stays null.
        val cleanRentalId = rentalId?.replace(Regex("\""), "")
        val call = API.userAppData().rentalReview(cleanRentalId, reqRentCyvazoBox)
        // rentalReview and cancelReservePowerbank pass the same literal 20 to APICallBack.
        call.enqueue(APICallBack(listener, 20))
        add(tag.simpleName, call)
        return call
    }

    override fun cancelReservePowerbank(rentalId: String?,
                                        listener: OnApiResponseListener<ResponseBody>,
                                        tag: Class<*>): Call<ResponseBody> {
        val call = API.userAppData().cancelRentPowerbank(rentalId)
        call.enqueue(APICallBack(listener, 20))
        add(tag.simpleName, call)
        return call
    }

    override fun reservePowerbank(
        userId: String?,
        storeId: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // userId and storeId are passed straight through; the reply reports with
        // REQUEST_RESERVE_SESSION.
        val call = API.userAppData().reservePowerbank(userId, storeId)
        call.enqueue(APICallBack(listener, APICall.REQUEST_RESERVE_SESSION))
        add(tag.simpleName, call)
        return call
    }

    override fun initiatePaytmTransaction(
        amount: String?,
        listener: OnApiResponseListener<JsonElement>?,
        tag: Class<*>
    ): Call<JsonElement> {

        // The amount is passed through as a string with no formatting or checks, and shares
        // INITIATE_PAYTM_TRANSACTION with createPaytmTransaction.
        val call = API.userAppData().initiatePaytmTransaction(amount)
        call.enqueue(APICallBack(listener, APICall.INITIATE_PAYTM_TRANSACTION))
        add(tag.simpleName, call)
        return call

    }

    override fun sessionHistory(
        page: Int,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // Here the page comes before the page size, the reverse of transactions(userId, 20, page);
        // the size is again 20.
        val call = API.userAppData().sessionHistory(page, 20)
        call.enqueue(APICallBack(listener, 17))
        add(tag.simpleName, call)
        return call
    }

    override fun uploadFile(
        title: String?,
        type: String?,
        parentId: String?,
        mListener: ProgressRequestBody.UploadCallbacks,
        file: File,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // ProgressRequestBody is built from mListener and the file and becomes the form part named
        // file, carrying the file's own name. The literal USER and parentId follow title and type.
        // The overload below sends the same fields through getPart without mListener.
        val fileBody = ProgressRequestBody(mListener, file)
        val filePart = MultipartBody.Part.createFormData("file", file.name, fileBody)
        val call = API.userAppData()
            .uploads(filePart, title, type, "USER", parentId)
        call.enqueue(APICallBack(listener, APICall.REQUEST_UPLOAD_FILE))
        add(tag.simpleName, call)
        return call
    }

    override fun uploadFile(
        title: String?,
        type: String?,
        parentId: String?,
        file: File,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // getPart builds the part named file from a plain file RequestBody; both overloads report
        // with REQUEST_UPLOAD_FILE.
        val call = API.userAppData().uploads(getPart(file, "file"), title, type, "USER", parentId)
        call.enqueue(APICallBack(listener, APICall.REQUEST_UPLOAD_FILE))
        add(tag.simpleName, call)
        return call
    }

    override fun uploadAssets(
        title: String?,
        type: String?,
        url: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // Three key pairs in one JSON body; a null title, type or url becomes an empty string.
        val call = API.userAppData().assets(getBody("title", title ?: "", "type", type ?: "", "url", url ?: ""))
        call.enqueue(APICallBack(listener, APICall.REQUEST_UPLOAD_ASSETS))
        add(tag.simpleName, call)
        return call
    }

    override fun getAssetsList(
        parentid: String?,
        type: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // assets is overloaded: a JSON body in uploadAssets, type plus parent id here, and a
        // single id in deleteAssets. Note that type is passed before parentid, the reverse of this
        // method's parameter order.
        val call = API.userAppData().assets(type, parentid)
        call.enqueue(APICallBack(listener, APICall.REQUEST_GET_ASSETS))
        add(tag.simpleName, call)
        return call
    }

    override fun deleteAssets(
        id: String?,
        listener: OnApiResponseListener<ResponseBody>,
        tag: Class<*>
    ): Call<ResponseBody> {
        val call = API.userAppData().assets(id)
        call.enqueue(APICallBack(listener, APICall.REQUEST_DELETE_ASSETS))
        add(tag.simpleName, call)
        return call
    }

    override fun updateIssue(
        id: String?,
        image: File,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // The image goes out through getPart as a multipart part whose field name is
        // attachments[], alongside the issue id.
        val call = ZenDeskAPI.issueAPI().updateIssue(id, getPart(image, "attachments[]"))
        call.enqueue(APICallBack(listener, APICall.REQUEST_UPDATE_ISSUE))
        add(tag.simpleName, call)
        return call
    }

    override fun uploadIssueImage(image: File, listener: OnApiResponseListener<JsonElement>,
                                  tag: Class<*>): Call<JsonElement>? {
        // Stays null if opening or reading the file throws, which is why this override alone may
        // return null.
        var call: Call<JsonElement>? = null
        try {
            val `in`: InputStream = FileInputStream(image)
            val buf: ByteArray
            // The buffer is sized from available() and filled to its end by readFully. The whole
            // image is held in memory before it is sent as application/octet-stream.
            buf = ByteArray(`in`.available())
            DataInputStream(`in`).readFully(buf)
            val requestFile =
                RequestBody.create(
                    okhttp3.MediaType.parse("application/octet-stream"),
                    buf
                )
            // Unlike updateIssue, the bytes go as a raw octet-stream body with the file name as a
            // separate argument, not as a multipart part.
            call = ZenDeskAPI.issueAPI().updateIssueFile(image.name, requestFile)
            call.enqueue(APICallBack(listener, APICall.REQUEST_UPDATE_ISSUE))
            add(tag.simpleName, call)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            // Reports the exception message, or its toString when the message is null, with the
            // literal 24 and 0 as the other arguments; the IOException branch does the same.
            listener.onResponseError(e.message ?: e.toString(), 24, 0)
        } catch (e: IOException) {
            e.printStackTrace()
            listener.onResponseError(e.message ?: e.toString(), 24, 0)
        }
        // If opening or reading the file throws, the listener gets the error and no call is made.
        return call
    }

    override fun createIssue(
        context: Context?,
        id: String?,
        name: String?,
        email: String?,
        mobile: String?,
        deviceId: String?,
        issueType: String?,
        issue: String?,
        desc: String?,
        requester_id: Long,
        responder_id: Long,
        tokens: ArrayList<String>?,
        storeID: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // With no context, refundActivationFees is null, so the swap below happens only when
        // issueType is also null, and then the value does not change.
        val refundActivationFees = context?.getString(R.string.issue_type_refund_activation_fees)
        // When issueType equals the refund-activation-fees string, the ticket is filed under the
        // delete-account type instead. Every later use (subject, custom field, slug) reads
        // ticketType, not issueType.
        var ticketType = issueType
        if (issueType == refundActivationFees) {
            ticketType = context?.getString(R.string.issue_type_delete_account)
        }

        val obj = TicketDetail()
        obj.ticket = obj.Ticket()
        // A null or empty desc is replaced by issue, so the description is null only when desc is
        // null or empty and issue is null.
        obj.ticket!!.description = if (desc == null || desc.isEmpty()) issue else desc
        if (issue != null && issue.isNotEmpty()) {
           // The subject is type:issue, e.g. Battery:Not charging; with a null ticketType the
           // string template writes the word null, giving null:Not charging.
           obj.ticket!!.subject = "$ticketType:$issue"
        } else {
            obj.ticket!!.subject = ticketType
        }



        // createUser and getUser also use external_id for the app's user id.
        obj.ticket!!.requester_id = requester_id
        obj.ticket!!.external_id = id
        // When tokens are given, they are attached to the ticket's single comment with the fixed
        // body See images; otherwise the comment keeps its empty body and empty uploads list.
        if (tokens != null && !tokens.isEmpty()) {
            obj.ticket!!.comment.body = "See images"
            obj.ticket!!.comment.uploads.addAll(tokens)
        }

        // custom_fields starts as null in Ticket, so it must be created here before any add. The
        // six fixed entries below plus the slug entry make seven fields, with null inputs sent as
        // empty strings and the last fixed field always set to India.
        obj.ticket!!.custom_fields = ArrayList()

        // Zendesk custom field ids
        obj.ticket!!.custom_fields!!.add(obj.ticket!!.CustomFields(360015156852L, deviceId ?: ""))
        obj.ticket!!.custom_fields!!.add(obj.ticket!!.CustomFields(360015159272L, issue ?: ""))
        obj.ticket!!.custom_fields!!.add(obj.ticket!!.CustomFields(360015216131L, ticketType ?: ""))
        obj.ticket!!.custom_fields!!.add(obj.ticket!!.CustomFields(360020504552L, storeID ?: ""))
        obj.ticket!!.custom_fields!!.add(obj.ticket!!.CustomFields(360021042192L, mobile ?: ""))
        obj.ticket!!.custom_fields!!.add(obj.ticket!!.CustomFields(900002755206L, "India"))

        var issueSlug = ""
        // For the other and delete-account types, the slug is just the type, e.g. Delete account
        // becomes delete_account. For every other type it joins type and issue, e.g. Battery and
        // Not charging become battery_not_charging. Both branches trim, turn each space into an
        // underscore and lowercase. With a null context, both equals calls compare against null,
        // which with ignoreCase matches only a null ticketType and gives an empty slug. A null
        // issue in the second branch yields text such as battery_null.
        issueSlug = if (ticketType.equals(context?.getString(R.string.issue_type_other), true) ||
            ticketType.equals(context?.getString(R.string.issue_type_delete_account), true)
        ) {
            ticketType?.trim { it <= ' ' }?.replace(" ", "_")?.toLowerCase() ?: ""
        } else {
            "${ticketType?.trim { it <= ' ' }} ${issue?.trim { it <= ' ' }}".replace(" ", "_").toLowerCase()
        }
        obj.ticket!!.custom_fields!!.add(obj.ticket!!.CustomFields(360026823691L, issueSlug))

        // The finished TicketDetail is sent through ZenDeskAPI.issueAPI().createIssue and reports
        // with REQUEST_CREATE_ISSUE, the same code createTicketImportAPI uses.
        val call = ZenDeskAPI.issueAPI().createIssue(obj)
        call.enqueue(APICallBack(listener, APICall.REQUEST_CREATE_ISSUE))
        add(tag.simpleName, call)
        return call

    }

    /**
     * Builds the same subject, description, requester, external id and seven custom fields as
     * createIssue, with the same type swap and slug rule. The difference is that it uses
     * TicketMultipleCommentModel, whose ticket holds a list of comments, and sends through
     * createTicketWithMultipleComments. A change to a field id or to the slug rule has to be made
     * in both methods to keep tickets from the two paths alike.
     */
    override fun createTicketImportAPI(context: Context?,
                                       id: String?,
                                       name: String?,
                                       email: String?,
                                       mobile: String?,
                                       deviceId: String?,
                                       issueType: String?,
                                       issue: String?,
                                       desc: String?,
                                       requester_id: Long,
                                       responder_id: Long,
                                       tokens: ArrayList<String>?,
                                       storeID: String?,
                                       extraComments: ArrayList<String>?,
                                       listener: OnApiResponseListener<JsonElement>,
                                       tag: Class<*>): Call<JsonElement> {

        val refundActivationFees = context?.getString(R.string.issue_type_refund_activation_fees)
        var ticketType = issueType
        if (issueType == refundActivationFees) {
            ticketType = context?.getString(R.string.issue_type_delete_account)
        }

        val ticketModel = TicketMultipleCommentModel()
        ticketModel.ticket = ticketModel.Ticket()
        ticketModel.ticket!!.description = if (desc == null || desc.isEmpty()) issue else desc
        if (issue != null && issue.isNotEmpty()) {
            ticketModel.ticket!!.subject = "$ticketType:$issue"
        } else {
            ticketModel.ticket!!.subject = ticketType
        }
        ticketModel.ticket!!.requester_id = requester_id
        ticketModel.ticket!!.external_id = id
        if (tokens != null && !tokens.isEmpty()) {
            // dummyModel and dummyTicket serve only to construct a Comment, and only the comment
            // is attached. Because of the ?. chain, nothing is added if ticket or its comments
            // list is null. authorId is the requester id as text, e.g. 42 becomes "42".
            val dummyModel = TicketMultipleCommentModel()
            val dummyTicket = dummyModel.Ticket()
            val dummyTicketComment = dummyTicket.Comment()
            dummyTicketComment.body = "See images"
            dummyTicketComment.uploads.addAll(tokens)
            dummyTicketComment.authorId="$requester_id"
            ticketModel.ticket?.comments?.add(dummyTicketComment)

        }

        ticketModel.ticket!!.custom_fields = ArrayList()

        // Zendesk custom field ids
        ticketModel.ticket!!.custom_fields!!.add(ticketModel.ticket!!.CustomFields(360015156852L, deviceId ?: ""))
        ticketModel.ticket!!.custom_fields!!.add(ticketModel.ticket!!.CustomFields(360015159272L, issue ?: ""))
        ticketModel.ticket!!.custom_fields!!.add(ticketModel.ticket!!.CustomFields(360015216131L, ticketType ?: ""))
        ticketModel.ticket!!.custom_fields!!.add(ticketModel.ticket!!.CustomFields(360020504552L, storeID ?: ""))
        ticketModel.ticket!!.custom_fields!!.add(ticketModel.ticket!!.CustomFields(360021042192L, mobile ?: ""))
        ticketModel.ticket!!.custom_fields!!.add(ticketModel.ticket!!.CustomFields(900002755206L, "India"))
        var issueSlug = ""

        // Same rule as createIssue: the type alone for other and delete-account, type and issue
        // joined otherwise, trimmed, underscored and lowercased.
        if (ticketType.equals(context?.getString(R.string.issue_type_other), true) ||
            ticketType.equals(context?.getString(R.string.issue_type_delete_account), true)
        ) {
            issueSlug = ticketType?.trim { it <= ' ' }?.replace(" ", "_")?.toLowerCase() ?: ""
        } else {
            issueSlug = "${ticketType?.trim { it <= ' ' }} ${issue?.trim { it <= ' ' }}".replace(" ", "_").toLowerCase()
        }
        ticketModel.ticket!!.custom_fields!!.add(ticketModel.ticket!!.CustomFields(360026823691L, issueSlug))



        // Extra comments are appended after the image comment in list order, each written as the
        // requester; a null extraComments adds none.
        extraComments?.forEach{comment->
            val dummyModel = TicketMultipleCommentModel()
            val dummyTicket = dummyModel.Ticket()
            val dummyTicketComment = dummyTicket.Comment()
            dummyTicketComment.body = comment ?: ""
            dummyTicketComment.authorId="$requester_id"
            ticketModel.ticket?.comments?.add(dummyTicketComment)
        }

        val call = ZenDeskAPI.issueAPI().createTicketWithMultipleComments(ticketModel)
        call.enqueue(APICallBack(listener, APICall.REQUEST_CREATE_ISSUE))
        add(tag.simpleName, call)
        return call

    }

    override fun getIssueList(id: String?, page: Int, listener: OnApiResponseListener<JsonElement>,
                              tag: Class<*>): Call<JsonElement> {
        // The search query limits results to tickets of this requester, 20 per page, newest first
        // by created_at; a null id is written into the query as the text null.
        val call = ZenDeskAPI.issueAPI().getList(id,"type:ticket requester_id:$id", 20, page, "created_at", "desc")
        call.enqueue(APICallBack(listener, APICall.REQUEST_GET_ISSUES))
        add(tag.simpleName, call)
        return call

    }

    override fun searchRefundIssue(id: String?, issueSubject: String?, listener: OnApiResponseListener<JsonElement>?,
                                   tag: Class<*>): Call<JsonElement> {
       // Finds this requester's tickets whose status is below solved and whose subject matches
       // issueSubject, which is put into the query as given, with no quoting.
       val call = ZenDeskAPI.issueAPI().searchByQuery("type:ticket requester_id:$id status<solved subject:$issueSubject")
        call.enqueue(APICallBack(listener, APICall.SEARCH_ISSUE_QUERY))
        add(tag.simpleName, call)
        return call

    }

    override fun getIssue(id: String?, page: Int, listener: OnApiResponseListener<JsonElement>,
                          tag: Class<*>): Call<JsonElement> {
        // Comments are read 50 per page, while getIssueList lists tickets 20 per page.
        val call = ZenDeskAPI.issueAPI().getComments(id, page, 50)
        call.enqueue(APICallBack(listener, APICall.REQUEST_GET_ISSUE))
        add(tag.simpleName, call)
        return call

    }

    override fun deleteIssue(
        id: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        val call = ZenDeskAPI.issueAPI().deleteIssue(id)
        call.enqueue(APICallBack(listener, APICall.REQUEST_DELETE_ISSUE))
        add(tag.simpleName, call)
        return call

    }

    override fun createUser(
        id: String?,
        name: String?,
        mobile: String?,
        email: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // JSONObject wraps the nested user map, producing
        // {"user":{"name":…,"phone":…,"role":"end-user","external_id":…}}; nulls become empty
        // strings and the role is always end-user.
        val params = HashMap<String, Any>()

        val user = HashMap<String, String>()
        user["name"] = name ?: ""
        user["phone"] = mobile ?: ""
        user["role"] = "end-user"
        user["external_id"] = id ?: ""

        params["user"] = user

        val body = RequestBody.create(
            okhttp3.MediaType.parse("application/json"),
            JSONObject(params).toString()
        )

        val call = ZenDeskAPI.issueAPI().createContact(body)
        call.enqueue(APICallBack(listener, APICall.REQUEST_CREATE_USER))
        add(tag.simpleName, call)
        return call

    }

    override fun getUser(
        id: String?,
        mobile: String?,
        email: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // The user is found by searching on external_id, the key that createUser writes.
        val call = ZenDeskAPI.issueAPI().getContact("type:user external_id:$id")
        call.enqueue(APICallBack(listener, APICall.REQUEST_GET_USER))
        add(tag.simpleName, call)
        return call
    }

    override fun addComment(
        id: String?,
        reqAddComment: ReqAddComment?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        val call = ZenDeskAPI.issueAPI().addComment(id, reqAddComment)
        call.enqueue(APICallBack(listener, APICall.ADD_COMMENTS))
        add(tag.simpleName, call)
        return call
    }

    override fun uploadFCMToken(
        id: String?,
        token: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        // Only the token is in the JSON body; id is passed as its own argument.
        val call = API.userAppData().uploadFCMToken(id, getBody("token", token ?: ""))
        call.enqueue(APICallBack(listener, APICall.UPLOAD_FCM_KEY))
        add(tag.simpleName, call)
        return call
    }

    override fun getCouponList(
        city: String?,
        pincode: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {

        // The filtered overload is used only when both city and pincode are non-empty; if either
        // is null or empty, TextUtils.isEmpty sends the request with no location at all.
        val couponList =
            if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(pincode)) {
                API.userAppData().getCouponList(city, pincode)
            } else {
                API.userAppData().getCouponList()
            }
        couponList.enqueue(APICallBack(listener, APICall.GET_COUPON_LIST))
        add(tag.simpleName, couponList)
        return couponList
    }

    override fun getMemberList(
        accountId: String?,
        listener: OnApiResponseListener<JsonElement>?,
        tag: Class<*>
    ): Call<JsonElement> {

        val memberFromAccount = API.userAppData().getMemberFromAccount(accountId)
        memberFromAccount.enqueue(APICallBack(listener, APICall.GET_MEMBER_LIST))
        add(tag.simpleName, memberFromAccount)
        return memberFromAccount
    }

    override fun addMemberToAccount(
        accountId: String?,
        reqAddMember: ReqAddMember,
        listener: OnApiResponseListener<JsonElement>?,
        tag: Class<*>
    ): Call<JsonElement> {
        val call = API.userAppData().addMemberToSubscription(accountId, reqAddMember)
        call.enqueue(APICallBack(listener, APICall.ADD_MEMBER))
        add(tag.simpleName, call)
        return call
    }

    override
    fun getDefaultWalletController(
        listener: OnApiResponseListener<JsonElement>?,
        tag: Class<*>?
    ): Call<JsonElement> {
        val call = API.userAppData().getWalletDefault()
        call.enqueue(APICallBack(listener, APICall.GET_DEFAULT_WALLET))
        // With a null tag, add is skipped, so cancelAllCall cannot reach this call;
        // putDefaultWalletController, getPaymentWalletList and getNearbyStoreFromCoordinates do
        // the same.
        if (tag != null)
            add(tag.simpleName, call)
        return call
    }

    override fun deleteMemberFromAccount(
        accountId: String?,
        memberID: String?,
        listener: OnApiResponseListener<JsonElement>?,
        tag: Class<*>
    ): Call<JsonElement> {
        val call = API.userAppData().deleteMemberFRomSubscription(accountId, memberID)
        call.enqueue(APICallBack(listener, APICall.DELETE_MEMBER))
        add(tag.simpleName, call)
        return call

    }

    override
    fun getAppNewMessages(
        listener: OnApiResponseListener<JsonElement>?,
        tag: Class<*>
    ): Call<JsonElement> {
        // Kotlin property syntax for the interface getter; subscriptionList, allCablePlans,
        // applicationVersion and paymentsWalletController are read the same way.
        val call = API.userAppData().appNewMessage
        call.enqueue(APICallBack(listener, APICall.GET_APP_MESSAGE))
        add(tag.simpleName, call)
        return call

    }


    override fun validateCoupon(
        city: String?,
        pincode: String?,
        couponCode: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        val call = API.userAppData().validateCoupon(city, pincode, couponCode)
        call.enqueue(APICallBack(listener, APICall.VALIDATE_COUPON))
        add(tag.simpleName, call)

        return call
    }

    override fun sendOTP(
        txnToken: String?, orderId: String?, mobileNumber: String?,
        listener: OnApiResponseListener<JsonElement>?,
        tag: Class<*>
    ): Call<JsonElement> {
        // The three-argument ReqPaytmObj carries the mobile number after the token and order id;
        // getPaytmBalance uses the two-argument form with neither mobile nor otp.
        val reqPaytmObj = ReqPaytmObj(txnToken, orderId, mobileNumber)
        val call = API.userAppData().sendOtp(reqPaytmObj)
        call.enqueue(APICallBack(listener, APICall.PAYTM_SEND_OTP))
        add(tag.simpleName, call)

        return call
    }

    override fun getPaytmBalance(
        txnToken: String?,
        orderId: String?,
        listener: OnApiResponseListener<JsonElement>?,
        tag: Class<*>
    ): Call<JsonElement> {
        val reqPaytmObj = ReqPaytmObj(txnToken, orderId)
        val paytmBalance = API.userAppData().getPaytmBalance(reqPaytmObj)
        paytmBalance.enqueue(APICallBack(listener, APICall.PAYTM_BALANCE))
        add(tag.simpleName, paytmBalance)
        return paytmBalance
    }

    override fun getSubscriptionList(
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        val call = API.userAppData().subscriptionList
        call.enqueue(APICallBack(listener, APICall.GET_SUBSCRIPTION_LIST))
        add(tag.simpleName, call)
        return call
    }

    override fun getSubscribedList(
        id:String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {

        val call = API.userAppData().getSubscribedList(id)
        call.enqueue(APICallBack(listener, APICall.GET_SUBSCRIBED_LIST))
        add(tag.simpleName, call)
        return call

    }

    override fun getPowerBankDeviceID(
        uuid: String?,
        listener: OnApiResponseListener<JsonElement>,
        tag: Class<*>
    ): Call<JsonElement> {
        val call = API.userAppData().getPowerBankID(uuid)
        call.enqueue(APICallBack(listener, APICall.GET_POWER_BANK_DEVICE_ID))
        add(tag.simpleName, call)
        return call
    }

    override fun getMobikwikControllerLink(
        requestPaymentsWallet: RequestPaymentsWalletDetails?,
        listener: OnApiResponseListener<JsonElement>?,
        tag: Class<*>
    ): Call<JsonElement> {
        val call = API.userAppData().getMobikwikWalletLogin(requestPaymentsWallet)
        call.enqueue(APICallBack(listener, APICall.MOBIKWIK_CONTROLLER))
        add(tag.simpleName, call)
        return call
    }


    override fun adjustAmountSubscription(
        userId: String?, amount: Double?, paymentType: String?, planId: String?,
        type: String?, userState: String?, resSubscribed: ResVerifySubscriptionCoupon?, listener: OnApiResponseListener<ResponseBody>,
        tag: Class<*>
    ): Call<ResponseBody> {
        val reqSubscriptionAppliedCoupon = ReqSubscriptionAppliedCouponModel()
        // amount.toString() on a null Double gives the text null, not an empty value.
        reqSubscriptionAppliedCoupon.amount = amount.toString()
        reqSubscriptionAppliedCoupon.paymentType = paymentType
        reqSubscriptionAppliedCoupon.planId = planId
        reqSubscriptionAppliedCoupon.type = type
        reqSubscriptionAppliedCoupon.userId = userId
        reqSubscriptionAppliedCoupon.userState = userState

        if (resSubscribed?.couponModel != null) {
            if (resSubscribed.couponModel!!.code != null)
                reqSubscriptionAppliedCoupon.couponCode = resSubscribed.couponModel!!.code
            if (resSubscribed.couponModel!!.type != null)
                reqSubscriptionAppliedCoupon.couponType = resSubscribed.couponModel!!.type
            if (resSubscribed.couponModel!!.value != null)
                reqSubscriptionAppliedCoupon.couponValue = resSubscribed.couponModel!!.value!!.toDouble()
        }
        val call =
            API.userAppData().adjustAmountSubscription(userId, reqSubscriptionAppliedCoupon)
        call.enqueue(APICallBack(listener, APICall.ADJUST_WALLET_AMOUNT))
        add(tag.simpleName, call)
        return call

    }

    override fun getTariffCharges(
        listener: OnApiResponseListener<ResponseTariff>,
        tag: Class<*>
    ): Call<ResponseTariff> {
        val call = API.userAppData().getTariffCharges()
        call.enqueue(APICallBack(listener, APICall.GET_TARIFF_CHARGES, true))
        add(tag.simpleName, call)
        return call
    }

    override fun getSimplToken(
        listener: OnApiResponseListener<JsonElement>?,
        tag: Class<*>
    ): Call<JsonElement>{
        val call = API.userAppData().getSimplToken()
        // Passes the literal 37 with the same true third argument as the account calls; the
        // listener may be null.
        call.enqueue(APICallBack(listener, 37, true))
        add(tag.simpleName, call)
        return call
    }

    override
    fun putDefaultWalletController(
        walletType: String?, listener: OnApiResponseListener<JsonElement>?,
        tag: Class<*>?
    ): Call<JsonElement> {
        val call = API.userAppData().saveWalletDefault(walletType)
        call.enqueue(APICallBack(listener, APICall.PUT_DEFAULT_WALLET))
        if (tag != null)
            add(tag.simpleName, call)
        return call
    }

    override fun getLocationAutoCompleted(searchString: String?, googleAPIKey: String?,
                                          sessionToken: String?,
                                          listener: OnApiResponseListener<JsonElement>,
                                          tag: Class<*>): Call<JsonElement> {
        // components country:in limits suggestions to the country code in. A null sessionToken or
        // googleAPIKey is sent as an empty string here, while getPlaceDetail leaves the
        // sessiontoken key out when the token is null.
        val params = HashMap<String, String>()
        params["input"] = searchString ?: ""
        params["key"] = googleAPIKey ?: ""
        params["components"] = "country:in"
        params["sessiontoken"] = sessionToken ?: ""
        val call = API.userAppData().getAutoCompleteAPI(params)
        call.enqueue(APICallBack(listener, APICall.GET_AUTOCOMPLETE))
        add(tag.simpleName, call)
        return call

    }

    override fun performCommandOnSupport(id: String?, sessionId: String?,
                                         listener: OnApiResponseListener<ResSupportConversation>?,
                                         tag: Class<*>): Call<ResSupportConversation> {
        val call = API.userAppData().processCommandSupport(id, sessionId)
        call.enqueue(APICallBack(listener, APICall.PROCESS_COMMAND_SUPPORT))
        add(tag.simpleName, call)
        return call
    }

    override fun getPlaceDetail(placeID: String?, googleAPIKey: String?,
                                sessionToken: String?,
                                listener: OnApiResponseListener<JsonElement>,
                                tag: Class<*>): Call<JsonElement> {
        val params = HashMap<String, String>()
        params["place_id"] = placeID ?: ""
        params["key"] = googleAPIKey ?: ""
        // The fields parameter asks only for geometry/location, the place's coordinates.
        params["fields"] = "geometry/location"
        if (sessionToken!=null)
            params["sessiontoken"] = sessionToken
        val call = API.userAppData().getPlaceDetail(params)
        call.enqueue(APICallBack(listener, APICall.GET_PLACE_DETAIL))
        add(tag.simpleName, call)
        return call

    }

    override fun beAMerchant(reqMerchantModel: ReqMerchantModel?,
                             listener: OnApiResponseListener<JsonElement>,
                             tag: Class<*>): Call<JsonElement> {
        val call = API.userAppData().beAMerchant(reqMerchantModel)
        call.enqueue(APICallBack(listener, APICall.REQ_MERCHANT))
        add(tag.simpleName, call)
        return call
    }

    override fun createPaymentOrder(reqCreateOrder: ReqCreateOrder?,
                                    listener: OnApiResponseListener<JsonElement>,
                                    tag: Class<*>): Call<JsonElement> {
        val call = API.userAppData().createPaymentOrder(reqCreateOrder)
        call.enqueue(APICallBack(listener, APICall.REQ_CREATE_ORDER))
        add(tag.simpleName, call)
        return call
    }

    override fun orderPaymentVerify(reqOrderVerify: ReqOrderVerify?,
                                    listener: OnApiResponseListener<JsonElement>,
                                    tag: Class<*>): Call<JsonElement> {
        val call = API.userAppData().orderPaymentVerify(reqOrderVerify)
        call.enqueue(APICallBack(listener, APICall.ORDER_VERIFY))
        add(tag.simpleName, call)
        return call
    }

    override fun verifySubscriptionCoupon(city: String?, pinCode: String?, couponCode: String?,
                                          listener: OnApiResponseListener<JsonElement>,
                                          tag: Class<*>): Call<JsonElement> {
        val call = API.userAppData().verifySubscriptionCoupon(city, pinCode, couponCode)
        call.enqueue(APICallBack(listener, APICall.SUBSCRIPTION_COUPON_VERIFY))
        add(tag.simpleName, call)
        return call
    }

    override fun getCablePlans(listener: OnApiResponseListener<ArrayList<ResSelectedPlan>>,
                               tag: Class<*>): Call<ArrayList<ResSelectedPlan>> {
        val call = API.userAppData().allCablePlans
        call.enqueue(APICallBack(listener, APICall.GET_CABLE_PLANS))
        add(tag.simpleName, call)
        return call
    }

    override fun getUnlockCode(deviceId: String?, duration: String?,
                               listener: OnApiResponseListener<JsonElement>,
                               tag: Class<*>): Call<JsonElement> {
        val call = API.userAppData().unlockCablePasscode(deviceId,duration)
        call.enqueue(APICallBack(listener, APICall.GET_UNLOCK_CODE))
        add(tag.simpleName, call)
        return call
    }

    override fun getAppVersion(listener: OnApiResponseListener<JsonElement>,
                               tag: Class<*>): Call<JsonElement>{
        val call = API.userAppData().applicationVersion
        call.enqueue(APICallBack(listener, APICall.GET_APP_VERSION))
        add(tag.simpleName, call)
        return call
    }

    override fun verifyPaytmOTP(txnToken: String?, orderId: String?,
                                otp: String?,
                                listener: OnApiResponseListener<JsonElement>?,
                                tag: Class<*>): Call<JsonElement> {
        // Same positional layout as createPaytmTransaction, with otp in the fourth slot and no
        // mobile or wallet details.
        val reqPaytmObj = ReqPaytmObj(txnToken, orderId, null, otp, null)
        val call = API.userAppData().validatePaytmOtp(reqPaytmObj)
        call.enqueue(APICallBack(listener, APICall.PAYTM_VERIFY_OTP))
        add(tag.simpleName, call)
        return call
    }

    override fun checkReviewStore(rentalId: String?,
                                  listener: OnApiResponseListener<ResReviewStoreCheck>,
                                  tag: Class<*>): Call<ResReviewStoreCheck> {
        val call = API.userAppData().checkReviewApplicable(rentalId)
        call.enqueue(APICallBack(listener, APICall.CHECK_REVIEW_STORE))
        add(tag.simpleName, call)
        return call
    }

    override fun getPaymentWalletList(listener: OnApiResponseListener<JsonElement>?,
                                      tag: Class<*>?): Call<JsonElement> {
        val call = API.userAppData().paymentsWalletController
        call.enqueue(APICallBack(listener, APICall.PAYMENT_WALLET_CONTROLLER))
        if (tag!=null) {
            add(tag.simpleName, call)
        }
        return call
    }

    override fun getNearbyStoreFromCoordinates(latitude: String?, longitude: String?,
                                                listener: OnApiResponseListener<JsonElement>?,
                                                tag: Class<*>?): Call<JsonElement> {
        val call = API.userAppData().getNearbyStoreFromLatLong(latitude, longitude)
        call.enqueue(APICallBack(listener, APICall.GET_NEARBY_STORES))
        if (tag!=null) {
            add(tag.simpleName, call)
        }
        return call
    }

    override fun getTicketFromMacro(ticketID: String?,query: String?,
                                    listener: OnApiResponseListener<JsonElement>,
                                    tag: Class<*>): Call<JsonElement> {
        val call = ZenDeskAPI.issueAPI().getTicketFromMacroID(ticketID, query)
        call.enqueue(APICallBack(listener, APICall.GET_TICKET_MACRO))
        add(tag.simpleName, call)
        return call
    }

    override fun applyCouponCodeOnRental(couponCode: String?,
                                         listener: OnApiResponseListener<ResponseBody>,
                                         tag: Class<*>): Call<ResponseBody> {
        val call = API.userAppData().applyCouponCodeOnRental(couponCode)
        call.enqueue(APICallBack(listener, APICall.APPLY_COUPON_ON_RENTAL))
        add(tag.simpleName, call)
        return call
    }

    override fun uploadTicketMacro(id: String?, payload: JsonObject?,
                                   listener: OnApiResponseListener<JsonElement>,
                                   tag: Class<*>): Call<JsonElement> {
        val call = ZenDeskAPI.issueAPI().updateTicketMacro(id, payload)
        call.enqueue(APICallBack(listener, APICall.UPDATE_TICKET_MACRO))
        return call
    }

    override
    fun saveUpdateSimplToken(token: String?,
                             listener: OnApiResponseListener<JsonElement>?,
                             tag: Class<*>): Call<JsonElement> {
        val call = API.userAppData().simplSaveUpdateToken(token)
        call.enqueue(APICallBack(listener, APICall.SIMPL_TOKEN_SAVE))
        add(tag.simpleName, call)
        return call
    }

    override
    fun getOffers(accountId:String?,
                  listener: OnApiResponseListener<JsonElement>?,
                             tag: Class<*>): Call<JsonElement> {
        val call = API.userAppData().getOffers(accountId)
        call.enqueue(APICallBack(listener, APICall.OFFERS))
        add(tag.simpleName, call)
        return call
    }

    override
    fun checkOffers(accountId:String?,
                             listener: OnApiResponseListener<JsonElement>?,
                             tag: Class<*>): Call<JsonElement> {
        val call = API.userAppData().checkOffers(accountId)
        call.enqueue(APICallBack(listener, APICall.CHECK_OFFERS))
        add(tag.simpleName, call)
        return call
    }

    override fun checkIsActiveCable(listener: OnApiResponseListener<JsonElement>?,
                                    tag: Class<*>): Call<JsonElement> {
        val call = API.userAppData().checkIsActive()
        call.enqueue(APICallBack(listener, 77))
        add(tag.simpleName, call)
        return call
    }

    override fun getCablePassCode(deviceId: String?,planId: String?,
                                         listener: OnApiResponseListener<JsonElement>?,
                                         tag: Class<*>): Call<JsonElement> {
        val call = API.userAppData().getCablePassCode(deviceId,planId)
        call.enqueue(APICallBack(listener, APICall.CABLE_PASS_CODE))
        add(tag.simpleName, call)
        return call
    }

    override fun getSharedCablePlans(listener: OnApiResponseListener<JsonElement>?,
                                             tag: Class<*>): Call<JsonElement> {
        val call = API.userAppData().getSharedCablePlans()
        call.enqueue(APICallBack(listener, 76))
        add(tag.simpleName, call)
        return call
    }

    override fun createNewTransaction(requestPaymentsWallet: RequestPaymentsWalletDetails?,
                                      listener: OnApiResponseListener<JsonElement>?,
                                      tag: Class<*>): Call<JsonElement> {
        val call = API.userAppData().simplCreateTransaction(requestPaymentsWallet)
        call.enqueue(APICallBack(listener, APICall.SIMPL_CREATE_TRANSACTION))
        add(tag.simpleName, call)
        return call
    }

    override fun checkSimplEligibility(amount: String?, token: String?,
                                       listener: OnApiResponseListener<JsonElement>?,
                                       tag: Class<*>): Call<JsonElement> {
        val call = API.userAppData().simplCheckEligibility(amount,token)
        call.enqueue(APICallBack(listener, APICall.SIMPL_TOKEN_CHECK_ELIGIBLE))
        add(tag.simpleName, call)
        return call
    }

    // Builds a JSON body from alternating key/value arguments.
    private fun getBody(vararg param: String): RequestBody {
        // Reads param[x] as a key and param[x + 1] as its value, so the argument count must be
        // even: an odd count makes the last key read past the array and throws
        // ArrayIndexOutOfBoundsException. A repeated key keeps its last value. Example:
        // getBody("a","1","b","2") gives {"a":"1","b":"2"}, in HashMap key order.
        val map = HashMap<String, String>()

        var x = 0
        while (x < param.size) {
            map[param[x]] = param[x + 1]
            x += 2
        }

        // Declares utf-8 JSON; getPart uses multipart/form-data and uploadIssueImage uses
        // application/octet-stream instead.
        return RequestBody.create(
            okhttp3.MediaType.parse("application/json; charset=utf-8"),
            JSONObject(map).toString()
        )
    }

    private fun getPart(file: File, filename: String): MultipartBody.Part {
        // The second argument becomes the form field name, e.g. file or attachments[], and the
        // file's own name becomes the part's file name.
        val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        return MultipartBody.Part.createFormData(filename, file.name, requestFile)
    }

    /**
     * Looks up the list recorded for tag, which must be a class simple name to match what add
     * stored. Only calls that are executed and not yet canceled are canceled. The tag's entry is
     * removed the first time such a call is found, while the loop goes on over the list it already
     * holds, so the rest are still checked. An unknown tag does nothing, and any exception is
     * printed and swallowed.
     */
    override fun cancelAllCall(tag: String) {

        try {

            if (calls != null) {

                val conCalls = calls!![tag]
                if (conCalls != null) {
                    for (c in conCalls) {
                        // enqueue has already set isExecuted on every call that add recorded, so
                        // in practice this test passes over only calls that are already canceled.
                        if (c.isExecuted && !c.isCanceled) {
                            c.cancel()
                            calls!!.remove(tag)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Remembers the call under the caller's tag so cancelAllCall can cancel it later.
    private fun add(key: String, call: Call<*>) {
        // The first call under a key gets a new list and later calls are appended to it. Within
        // this class only cancelAllCall removes an entry, so a tag's list keeps every call added
        // under it until then.
        val value = if (calls != null) calls!![key] else null
        if (value == null) {
            val list = java.util.ArrayList<Call<*>>()
            list.add(call)
            calls?.put(key, list)
        } else {
            value.add(call)
        }
    }


    /**
     * Request shape used by createIssue. Ticket, Comment and CustomFields are inner classes, so
     * each is created from its parent instance, as in obj.Ticket() and
     * obj.ticket!!.CustomFields(…).
     */
    inner class TicketDetail {

        var ticket: Ticket? = null

        inner class Ticket {
            var subject: String? = null
            var description: String? = null
            var external_id: String? = null
            /**
             * createIssue never changes these three, so every ticket it builds is a problem, open,
             * at normal priority.
             */
            var type = "problem"
            var status = "open"
            var priority = "normal"
            /**
             * Starts non-null with an empty body and uploads list, which lets createIssue fill it
             * in place without creating it.
             */
            var comment: Comment = Comment()
            var custom_fields: ArrayList<CustomFields>? = null
            /**
             * Stays 0 until createIssue copies the caller's requester_id in.
             */
            var requester_id : Long = 0
            inner class Comment {
                var body = ""
                var uploads = ArrayList<String>()
                @Expose
                @SerializedName("public")
                private val isPublic = true
            }

            /**
             * Pairs a numeric custom field id with a string value; createIssue always supplies
             * strings, even for the fixed India field.
             */
            inner class CustomFields(var id: Long, var value: String)
        }
    }
}
