/*
 * Declares the app's backend calls as a Retrofit interface: each method pairs an HTTP verb and a
 * path built from WebAPI constants with a Call that the caller runs with execute or enqueue. Paths
 * are relative, so Retrofit joins them to the base URL of whichever Retrofit instance creates this
 * interface; the two place-lookup constants are full URLs instead. @Path values fill the matching
 * braces, @Query and @QueryMap values become query parameters, and @Body objects go through the
 * instance's converter. Most calls return a raw JsonElement or ResponseBody for the caller to
 * parse, and a few return typed models.
 */
package com.cyvazo.retrofit;

import com.google.gson.JsonElement;
import com.cyvazo.models.ReqMerchantModel;
import com.cyvazo.models.ResponseConsolidationTransaction;
import com.cyvazo.models.ResponseTariff;
import com.cyvazo.models.request.ReqAddMember;
import com.cyvazo.models.request.ReqCreateOrder;
import com.cyvazo.models.request.ReqOrderVerify;
import com.cyvazo.models.request.ReqPaytmObj;
import com.cyvazo.models.request.ReqRegister;
import com.cyvazo.models.request.ReqRentCyvazoBox;
import com.cyvazo.models.request.ReqReviewModel;
import com.cyvazo.models.request.ReqSubscriptionAppliedCouponModel;
import com.cyvazo.models.request.RequestPaymentsWalletDetails;
import com.cyvazo.models.response.ResReviewStoreCheck;
import com.cyvazo.models.response.ResSelectedPlan;
import com.cyvazo.models.response.helpdesk.ResSupportConversation;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface UserAppDataAPI {

    @POST(WebAPI.REGISTER_USER + "{id}")
    Call<JsonElement> register(@Body ReqRegister body, @Path("id") String id);

    /**
     * A RequestBody skips the converter and is sent with whatever content type the caller gave it.
     */
    @POST(WebAPI.LOGIN)
    Call<JsonElement> login(@Body RequestBody body);

    @POST(WebAPI.OTP_VERIFY)
    Call<JsonElement> otp_verify(@Body RequestBody body);

    /**
     * A ResponseBody result bypasses the converter, so the caller reads and closes the raw stream
     * itself.
     */
    @POST(WebAPI.ONBOARD)
    Call<ResponseBody> onboard(@Body RequestBody body);

    @POST(WebAPI.CHECK)
    Call<ResponseBody> check(@Body RequestBody body);

    @POST(WebAPI.FORGOT)
    Call<ResponseBody> forgot(@Body RequestBody body);

    @POST(WebAPI.RESET)
    Call<ResponseBody> reset(@Body RequestBody body);

    @GET(WebAPI.LOGOUT)
    Call<ResponseBody> logout();

    /**
     * PROFITE already ends in a slash, so no slash is added before {id}. updateProfile below sends
     * a PUT to the same path.
     */
    @GET(WebAPI.PROFITE + "{id}")
    Call<JsonElement> getProfile(@Path("id") String id);

    @PUT(WebAPI.PROFITE + "{id}")
    Call<JsonElement> updateProfile(@Body ReqRegister body, @Path("id") String id);

    /**
     * USERS has no trailing slash, so the slashes are written out here, giving users/{id}/fcm.
     */
    @POST(WebAPI.USERS + "/{id}" + "/" + WebAPI.FCM)
    Call<JsonElement> uploadFCMToken(@Path("id") String id, @Body RequestBody body);

    /**
     * Two overloads share the name stores. This one sends lat, lng and radius as query parameters,
     * and the one taking an ID puts it in the path as stores/{ID}. Retrofit leaves out any query
     * parameter whose value is null.
     */
    @GET(WebAPI.STORES)
    Call<JsonElement> stores(@Query("lat") String latitude, @Query("lng") String longitude, @Query("radius") String radius);

    @GET(WebAPI.GET_NEARBY_STORES)
    Call<JsonElement> getNearbyStoreFromLatLong(@Query("lat") String latitude, @Query("lng") String longitude);

    @GET(WebAPI.STORES + "/{ID}")
    Call<JsonElement> stores(@Path("ID") String id);

    /**
     * GET_PLACE_DETAIL and GET_AUTOCOMPLETE_API are full URLs, so Retrofit uses them as they are
     * rather than joining them to the base URL. Each map entry becomes one query parameter.
     */
    @GET(WebAPI.GET_PLACE_DETAIL)
    Call<JsonElement> getPlaceDetail(@QueryMap Map<String, String> options);

    @GET(WebAPI.GET_AUTOCOMPLETE_API)
    Call<JsonElement> getAutoCompleteAPI(@QueryMap Map<String, String> options);

    @GET(WebAPI.STORES + "/{ID}/stats")
    Call<JsonElement> stats(@Path("ID") String id);

    /**
     * The argument named userId fills the {ID} segment of stores/{ID}/boxes.
     */
    @GET(WebAPI.STORES + "/{ID}" + "/" + WebAPI.BOXES)
    Call<JsonElement> powerboxes(@Path("ID") String userId);

    @POST(WebAPI.USERS + "/{USERID}" + "/" + WebAPI.STORE + "/{STOREID}/" + WebAPI.RESERVE)
    Call<JsonElement> reservePowerbank(@Path("USERID") String userId, @Path("STOREID") String storeId);

    @DELETE(WebAPI.RENTALS + "/{RENTALID}" + "/" + WebAPI.RESERVE)
    Call<ResponseBody> cancelRentPowerbank(@Path("RENTALID") String rentId);

    /**
     * Expands to users/{USERID}/box/{DEVICEID}/rentals and sends ReqRentCyvazoBox through the
     * converter as the body.
     */
    @POST(WebAPI.USERS + "/{USERID}" + "/" + WebAPI.BOX + "/{DEVICEID}/" + WebAPI.RENTALS)
    Call<JsonElement> rentPowerbank(@Path("USERID") String userId, @Path("DEVICEID") String deviceId, @Body ReqRentCyvazoBox reqRentCyvazoBox);

    @DELETE(WebAPI.RENTALS + "/{ID}" + "/" + WebAPI.BOX + "/{DEVICEID}")
    Call<JsonElement> returnPowerbank(@Path("ID") String id, @Path("DEVICEID") String deviceId);

    /**
     * Query parameters follow the order of the arguments, so page 0 and size 20 give
     * rentals/history?page=0&size=20. transactions below lists size first, giving ?size=…&page=….
     */
    @GET(WebAPI.RENTALS + "/" + WebAPI.HISTORY)
    Call<JsonElement> sessionHistory(@Query("page") int page, @Query("size") int size);

    @GET(WebAPI.RENTALS + "/" + WebAPI.ACTIVE)
    Call<JsonElement> activeSession();

    @GET(WebAPI.USERS + "/{USERID}" + "/" + WebAPI.WALLETS)
    Call<JsonElement> wallet(@Path("USERID") String USERID);

    @GET(WebAPI.USERS + "/{USERID}" + "/" + WebAPI.TRANSACTIONS)
    Call<JsonElement> transactions(@Path("USERID") String userId, @Query("size") int size, @Query("page") int page);

    /**
     * Takes the same arguments as transactions but targets the consolidated path. Its response is
     * converted straight into a list of ResponseConsolidationTransaction rather than left as a
     * JsonElement.
     */
    @GET(WebAPI.USERS + "/{USERID}" + "/" + WebAPI.TRANSACTIONS_CONSOLIDATION)
    Call<ArrayList<ResponseConsolidationTransaction>> consolidatedTransactionList(@Path("USERID") String userId, @Query("size") int size, @Query("page") int page);

    @GET(WebAPI.USERS + "/{USERID}" + "/" + WebAPI.RENTALS + "/{RENTID}" + "/" + WebAPI.TRANSACTIONS)
    Call<JsonElement> transaction(@Path("USERID") String userId, @Path("RENTID") String rentId);

    @GET(WebAPI.GET_APP_MESSAGE)
    Call<JsonElement> getAppNewMessage();

    @GET(WebAPI.GET_APP_VERSION)
    Call<JsonElement> getApplicationVersion();

    /**
     * The literal "/{id}/" keeps a trailing slash, so an ID of ab1 gives powerbanks/deviceid/ab1/.
     */
    @GET(WebAPI.GETPOWERBANKID + "/{id}/")
    Call<JsonElement> getPowerBankID(@Path("id") String deviceID);

    /**
     * Three overloads named assets share one path and differ by verb. POST sends a body, GET
     * filters by parent type and ID, and DELETE appends the document ID.
     */
    @POST(WebAPI.ASSETS)
    Call<JsonElement> assets(@Body RequestBody body);

    @GET(WebAPI.ASSETS)
    Call<JsonElement> assets(@Query("parent") String parent_type, @Query("pid") String parentId);

    @DELETE(WebAPI.ASSETS + "/{ID}")
    Call<ResponseBody> assets(@Path("ID") String document_id);

    @GET(WebAPI.COUPON_LIST)
    Call<JsonElement> getCouponList();

    @GET(WebAPI.COUPON_LIST)
    Call<JsonElement> getCouponList(@Query("city") String city, @Query("pincode") String pincode);

    @Multipart
    @POST(WebAPI.UPLOADS)
    Call<JsonElement> uploads(@Part MultipartBody.Part file, @Query("title") String title, @Query("type") String type, @Query("parent") String parent, @Query("parentId") String parent_id);

    @GET(WebAPI.GET_TARIFF_CHARGES)
    Call<ResponseTariff> getTariffCharges();

    @GET(WebAPI.COUPON_VALIDATE)
    Call<JsonElement> validateCoupon(@Query("city") String city, @Query("pincode") String pincode, @Query("code") String code);

    /**
     * The coupon code becomes the last path segment after rentals/coupon/, and the raw
     * ResponseBody is returned.
     */
    @GET(WebAPI.APPLY_COUPON_CODE_RENTAL + "{couponCode}")
    Call<ResponseBody> applyCouponCodeOnRental(@Path("couponCode") String couponCode);

    @GET(WebAPI.SUBSCRIPTION_LIST)
    Call<JsonElement> getSubscriptionList();

    /**
     * This POST and getSharedCablePlans below use the same cable/plans path. Here the response is
     * converted into a list of ResSelectedPlan.
     */
    @POST(WebAPI.CABLE_PLANS)
    Call<ArrayList<ResSelectedPlan>> getAllCablePlans();

    @GET(WebAPI.USERS + "/{userId}/" + WebAPI.SUBSCRIBED_LIST)
    Call<JsonElement> getSubscribedList(@Path("userId") String userId);

    @GET(WebAPI.SUBSCRIPTION_COUPON_VERIFY)
    Call<JsonElement> verifySubscriptionCoupon(@Query("city") String city, @Query("pincode") String pincode, @Query("code") String code);

    @POST(WebAPI.ORDERS)
    Call<JsonElement> createPaymentOrder(@Body ReqCreateOrder reqCreateOrder);

    @POST(WebAPI.ORDERS_VERIFY)
    Call<JsonElement> orderPaymentVerify(@Body ReqOrderVerify reqCreateOrder);

    @POST(WebAPI.USERS + "/{userId}/" + WebAPI.ADJUST_SUBSCRIPTION_WALLET)
    Call<ResponseBody> adjustAmountSubscription(@Path("userId") String userId, @Body ReqSubscriptionAppliedCouponModel reqUserSubscriptionModel);

    @GET(WebAPI.CABLE_PLANS)
    Call<JsonElement> getSharedCablePlans();

    /**
     * getCablePassCode and unlockCablePasscode expand to the same cable/{deviceId}/{second} shape.
     * The two differ only in which value the caller puts in the second segment.
     */
    @GET(WebAPI.CABLE + "/{deviceId}/{planId}")
    Call<JsonElement> getCablePassCode(@Path("deviceId") String deviceId, @Path("planId") String planId);

    @GET(WebAPI.CABLE + "/{deviceId}/{duration}")
    Call<JsonElement> unlockCablePasscode(@Path("deviceId") String deviceId, @Path("duration") String duration);

    @GET(WebAPI.IS_ACTIVE)
    Call<JsonElement> checkIsActive();

    @POST(WebAPI.ADD_MEMBER)
    Call<JsonElement> addMemberToSubscription(@Path("accountId") String accountID, @Body ReqAddMember reqAddMember);

    @POST(WebAPI.RENTALS + "/{RENTALID}/" + WebAPI.REVIEWS)
    Call<JsonElement> rentalReview(@Path("RENTALID") String RENTALID, @Body ReqReviewModel reqReviewModel);

    @POST(WebAPI.CHECK_REVIEW_APPLICABLE)
    Call<ResReviewStoreCheck> checkReviewApplicable(@Path("rentalId") String rentalId);

    @GET(WebAPI.SUBSCRIBE_MEMBER)
    Call<JsonElement> getMemberFromAccount(@Path("accountId") String accountID);

    @DELETE(WebAPI.SUBSCRIBE_MEMBER + "/{memberId}")
    Call<JsonElement> deleteMemberFRomSubscription(@Path("accountId") String accountID, @Path("memberId") String memberID);

    @GET(WebAPI.INITIATE_PAYTM)
    Call<JsonElement> initiatePaytmTransaction(@Query("amount") String amount);

    @POST(WebAPI.SEND_OTP)
    Call<JsonElement> sendOtp(@Body ReqPaytmObj reqPaytmObj);

    @POST(WebAPI.VALIDATE_OTP)
    Call<JsonElement> validatePaytmOtp(@Body ReqPaytmObj reqPaytmObj);

    @POST(WebAPI.GET_PAYTM_BALANCE)
    Call<JsonElement> getPaytmBalance(@Body ReqPaytmObj reqPaytmObj);

    @POST(WebAPI.CREATE_TRANSACTION)
    Call<JsonElement> createTransactionPaytm(@Body ReqPaytmObj reqPaytmObj);

    @GET(WebAPI.GET_DEFAULT_WALLET)
    Call<JsonElement> getWalletDefault();

    /**
     * GET and PUT share the wallet-default path. The PUT sends the chosen code as the walletType
     * query parameter rather than as a body.
     */
    @PUT(WebAPI.GET_DEFAULT_WALLET)
    Call<JsonElement> saveWalletDefault(@Query("walletType") String defaultWalletCode);

    @GET(WebAPI.GET_PAYMENTS_WALLET_CONTROLLER)
    Call<JsonElement> getPaymentsWalletController();

    @POST(WebAPI.GET_MOBIKWIK_CONTROLLER)
    Call<JsonElement> getMobikwikWalletLogin(@Body RequestPaymentsWalletDetails walletDetails);

    @GET(WebAPI.SIMPL_CHECK_ELIGIBILITY)
    Call<JsonElement> simplCheckEligibility(@Query("amount") String amount, @Query("token") String token);

    @GET(WebAPI.SIMPL_SAVE_UPDATE_TOKEN)
    Call<JsonElement> getSimplToken();

    @PUT(WebAPI.SIMPL_SAVE_UPDATE_TOKEN)
    Call<JsonElement> simplSaveUpdateToken(@Query("token") String token);

    @POST(WebAPI.SIMPL_CREATE_TRANSACTION)
    Call<JsonElement> simplCreateTransaction(@Body RequestPaymentsWalletDetails reqPaytmObj);

    @GET(WebAPI.INITIALIZE_SESSION_SUPPORT)
    Call<ResSupportConversation> initializeConversationSupport();

    @GET(WebAPI.PROCESS_COMMAND_SUPPORT)
    Call<ResSupportConversation> processCommandSupport(@Query("id") String id, @Query("sessionId") String sessionId);

    @GET(WebAPI.GET_OFFER_ALL)
    Call<JsonElement> getOffers(@Path("id") String storeID);

    @GET(WebAPI.GET_OFFER)
    Call<JsonElement> checkOffers(@Path("id") String id);

    @POST(WebAPI.BE_A_MERCHANT)
    Call<JsonElement> beAMerchant(@Body ReqMerchantModel COUPON_LISTmerchantModel);
}
