/*
 * Declares the app's network operations as one interface. Each method takes its inputs plus an
 * OnApiResponseListener and a Class<?> tag, and returns a Retrofit Call whose body type matches
 * the listener's type parameter. Most replies stay as JsonElement for the caller to read; a few
 * are typed models, lists or raw ResponseBody. The int constants have the same type as the
 * requestCode that listener callbacks receive. cancelAllCall takes a String tag, while the calls
 * take a Class<?>.
 */
package com.cyvazo.retrofit;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cyvazo.models.ReqAddComment;
import com.cyvazo.models.ReqMerchantModel;
import com.cyvazo.models.ResponseConsolidationTransaction;
import com.cyvazo.models.ResponseTariff;
import com.cyvazo.models.request.ReqAddMember;
import com.cyvazo.models.request.ReqCreateOrder;
import com.cyvazo.models.request.ReqOrderVerify;
import com.cyvazo.models.request.ReqStoreReviewModel;
import com.cyvazo.models.request.RequestPaymentsWalletDetails;
import com.cyvazo.models.response.ResReviewStoreCheck;
import com.cyvazo.models.response.ResSelectedPlan;
import com.cyvazo.models.response.ResVerifySubscriptionCoupon;
import com.cyvazo.models.response.helpdesk.ResSupportConversation;

import java.io.File;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;

public interface APICall {

	/**
	 * Each code value is distinct: they run from 1 to 54, skip 55, then run from 56 to 78. A new
	 * code must not reuse a taken value, or a listener shared by several calls could not tell
	 * their callbacks apart.
	 */
	int REQUEST_CHECK = 1;
	int REQUEST_ONBOARD = 2;
	int REQUEST_OTP_VERIFY = 3;
	int REQUEST_REGISTER = 4;
	int REQUEST_LOGIN = 5;
	int REQUEST_LOGOUT = 6;
	int REQUEST_FORGOT = 7;
	int REQUEST_RESET = 8;
	int REQUEST_STORE_LIST = 9;
	int REQUEST_STORE_DETAIL = 10;
	int REQUEST_UPLOAD_FILE = 11;
	int REQUEST_UPLOAD_ASSETS = 12;
	int REQUEST_GET_ASSETS = 13;
	int REQUEST_DELETE_ASSETS = 14;
	int REQUEST_UPDATE_PROFILE = 15;
	int REQUEST_GET_PROFILE = 16;
	int REQUEST_POWERBOX_DETAIL = 17;
	int REQUEST_ACTIVE_SESSION = 18;
	int REQUEST_RESERVE_SESSION = 19;
	int REQUEST_RENT_SESSION = 20;
	int REQUEST_GET_ISSUES = 21;
	int REQUEST_GET_ISSUE = 22;
	int REQUEST_CREATE_ISSUE = 23;
	int REQUEST_UPDATE_ISSUE = 24;
	int REQUEST_DELETE_ISSUE = 25;
	int REQUEST_CREATE_USER = 26;
	int REQUEST_GET_USER = 27;
	int REQUEST_TRANSACTIONS_LIST = 28;
	int REQUEST_TRANSACTION = 29;
	int UPLOAD_FCM_KEY = 30;
	int GET_COUPON_LIST = 31;
	int VALIDATE_COUPON = 32;
	int GET_SUBSCRIPTION_LIST = 33;
	int GET_SUBSCRIBED_LIST = 34;
	int ADJUST_WALLET_AMOUNT = 35;
	int GET_POWER_BANK_DEVICE_ID = 36;
	int GET_TARIFF_CHARGES = 37;
	int ADD_COMMENTS = 38;
	int GET_AUTOCOMPLETE = 39;
	int GET_PLACE_DETAIL = 40;
	int REQ_MERCHANT = 41;
	int GET_TICKET_MACRO = 42;
	int UPDATE_TICKET_MACRO = 43;
	int REQ_CREATE_ORDER = 44;
	int ORDER_VERIFY = 45;
	int SUBSCRIPTION_COUPON_VERIFY = 46;
	int GET_CABLE_PLANS = 47;
	int GET_UNLOCK_CODE = 48;
	int GET_APP_VERSION = 49;
	int CHECK_REVIEW_STORE = 50;
	int APPLY_COUPON_ON_RENTAL = 51;
	int GET_MEMBER_LIST = 52;
	int ADD_MEMBER = 53;
	int DELETE_MEMBER = 54;
	int GET_APP_MESSAGE = 56;
	int SEARCH_ISSUE_QUERY = 57;
	int SIMPL_TOKEN_SAVE = 58;
	int SIMPL_TOKEN_CHECK_ELIGIBLE = 59;
	int SIMPL_CREATE_TRANSACTION = 60;
	int PAYMENT_WALLET_CONTROLLER = 61;
	int GET_DEFAULT_WALLET = 62;
	int PUT_DEFAULT_WALLET = 63;
	int MOBIKWIK_CONTROLLER = 64;
	int GET_NEARBY_STORES = 65;
	int INITIATE_SUPPORT_CONVERSATION = 66;
	int PROCESS_COMMAND_SUPPORT = 67;
	int TICKET_IMPORT_API = 68;
	int INITIATE_PAYTM_TRANSACTION = 69;
	int PAYTM_SEND_OTP = 70;
	int PAYTM_VERIFY_OTP = 71;
	int PAYTM_BALANCE = 72;
	int PAYTM_CREATE_TRANSACTION = 73;
	int OFFERS = 74;
	int CHECK_OFFERS = 75;
	int CHECK_IS_ACTIVE = 76;
	int CABLE_PLANS = 77;
	int CABLE_PASS_CODE = 78;

	/**
	 * Takes no user, device or session id, only the listener and tag, so anything that identifies
	 * the session has to come from outside these parameters.
	 */
	Call<JsonElement> activeSession(OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * amount is a boxed Double, so null compiles. The coupon result object travels with the plan
	 * and payment fields. The reply is a raw OkHttp ResponseBody, which must be closed once it has
	 * been read.
	 */
	Call<ResponseBody> adjustAmountSubscription(String userId, Double amount, String paymentType, String planId, String type,
												String userState, ResVerifySubscriptionCoupon resSubscribed,
												OnApiResponseListener<ResponseBody> listener, Class<?> tag);


	Call<JsonElement> addMemberToAccount(String accountId, ReqAddMember reqAddMember,
										 OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<ResponseBody> applyCouponCodeOnRental(String couponCode, OnApiResponseListener<ResponseBody> listener, Class<?> tag);

	Call<ResponseBody> cancelReservePowerbank(String rentalId, OnApiResponseListener<ResponseBody> listener, Class<?> tag);

	Call<JsonElement> checkIsActiveCable(OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> checkOffers(String accountId, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * One of the few calls whose reply is a typed model, ResReviewStoreCheck, instead of a
	 * JsonElement.
	 */
	Call<ResReviewStoreCheck> checkReviewStore(String rentalId, OnApiResponseListener<ResReviewStoreCheck> listener, Class<?> tag);

	/**
	 * amount is a String, so the caller decides its formatting; the token comes after it.
	 */
	Call<JsonElement> checkSimplEligibility(String amount, String token, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> createPaytmTransaction(String txnToken, String orderId, RequestPaymentsWalletDetails incomingRequest, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> getSimplToken(OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * check, onboard and forgot each take only a mobile String and return a raw ResponseBody
	 * rather than parsed JSON.
	 */
	Call<ResponseBody> check(String mobile, OnApiResponseListener<ResponseBody> listener, Class<?> tag);

	/**
	 * id comes before deviceid, and both are Strings, so swapping them still compiles.
	 */
	Call<JsonElement> closeSession(String id, String deviceid, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> createPaymentOrder(ReqCreateOrder reqCreateOrder, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * Leaves the body as a JsonElement, while getCablePlans below deserializes its reply straight
	 * into an ArrayList<ResSelectedPlan>.
	 */
	Call<JsonElement> getSharedCablePlans(OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * id, name, mobile and email are four adjacent Strings, so the compiler cannot catch a wrong
	 * order. getUser below takes id, mobile and email without a name.
	 */
	Call<JsonElement> createUser(String id, String name, String mobile, String email, OnApiResponseListener<JsonElement> listener,
								 Class<?> tag);

	Call<ResponseBody> deleteAssets(String id, OnApiResponseListener<ResponseBody> listener, Class<?> tag);

	Call<JsonElement> deleteIssue(String id, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * accountId comes before memberID, as in addMemberToAccount and getMemberList, which are also
	 * keyed by accountId. Both ids are Strings, so a swap compiles.
	 */
	Call<JsonElement> deleteMemberFromAccount(String accountId, String memberID, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<ResponseBody> forgot(String mobile, OnApiResponseListener<ResponseBody> listener, Class<?> tag);

	Call<JsonElement> getAppVersion(OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> getAssetsList(String parentid, String type, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<ArrayList<ResSelectedPlan>> getCablePlans(OnApiResponseListener<ArrayList<ResSelectedPlan>> listener, Class<?> tag);

	/**
	 * deviceId comes before planId, and both are Strings.
	 */
	Call<JsonElement> getCablePassCode(String deviceId, String planId, OnApiResponseListener<JsonElement> listener, Class<?> tag);


	/**
	 * city and pincode come in this order here and in validateCoupon and verifySubscriptionCoupon,
	 * where couponCode is the third argument.
	 */
	Call<JsonElement> getCouponList(String city, String pincode, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * page is a boxed Integer here, so it may be null, unlike the primitive int in getIssueList.
	 */
	Call<JsonElement> getIssue(String id, Integer page, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> getIssueList(String id, int page, OnApiResponseListener<JsonElement> listener, Class<?> tag);


	/**
	 * The caller supplies the API key and the session token on each call. getPlaceDetail takes the
	 * same trailing pair in the same order.
	 */
	Call<JsonElement> getLocationAutoCompleted(String searchString, String googleAPIKey, String sessionToken, OnApiResponseListener<JsonElement> listener,
											   Class<?> tag);

	Call<JsonElement> getMemberList(String accountId, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * The coordinates are Strings, so this signature does no numeric or range check. storeList
	 * takes lat and lng in the same order and adds a radius String.
	 */
	Call<JsonElement> getNearbyStoreFromCoordinates(String latitude, String longitude, OnApiResponseListener<JsonElement> listener,
													Class<?> tag);

	Call<JsonElement> getOffers(String accountId, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * txnToken comes before orderId here, as in the OTP send, OTP verify and transaction calls
	 * that take the same pair.
	 */
	Call<JsonElement> getPaytmBalance(String txnToken, String orderId, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> getPlaceDetail(String placeID, String googleAPIKey, String sessionToken, OnApiResponseListener<JsonElement> listener,
									 Class<?> tag);

	Call<JsonElement> getPowerBankDeviceID(String uuid, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> getPowerboxes(String storeId, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> getProfile(String userId, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> getStats(String storeId, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> getSubscribedList(String id, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> getSubscriptionList(OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * The reply is the typed ResponseTariff model rather than a JsonElement.
	 */
	Call<ResponseTariff> getTariffCharges(OnApiResponseListener<ResponseTariff> listener, Class<?> tag);

	Call<JsonElement> getTicketFromMacro(String ticketID, String query, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * userId comes before rentId, and both are Strings.
	 */
	Call<JsonElement> getTransaction(String userId, String rentId, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * page is an int here, as in getConsolidationTransactionsList.
	 */
	Call<JsonElement> getTransactionsList(String userId, int page, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * duration is a String, not a number, so the caller chooses how it is formatted.
	 */
	Call<JsonElement> getUnlockCode(String deviceId, String duration, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> getUser(String id, String mobile, String email, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> getWallet(String userId, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> initiatePaytmTransaction(String amount, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * mobile and password are adjacent Strings, so a swap compiles.
	 */
	Call<JsonElement> login(String mobile, String password, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<ResponseBody> logout(OnApiResponseListener<ResponseBody> listener, Class<?> tag);

	Call<ResponseBody> onboard(String mobile, OnApiResponseListener<ResponseBody> listener, Class<?> tag);

	Call<JsonElement> orderPaymentVerify(ReqOrderVerify reqOrderVerify, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * Takes mobile before otp, while reset below takes otp before mobile, so arguments copied from
	 * one call to the other land in the wrong slots.
	 */
	Call<JsonElement> otp_verify(String mobile, String otp, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> addComment(String id, ReqAddComment reqAddComment, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * Nine adjacent String parameters, with pinCode and dob also Strings, so any two can be
	 * swapped without a compile error.
	 */
	Call<JsonElement> register(String userId, String mobile, String firstname, String lastname,
									  String email, String password, String pinCode, String dob, String referredByCode,
									  OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> beAMerchant(ReqMerchantModel reqMerchantModel, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * couponCode is the third String, after userId and deviceId.
	 */
	Call<JsonElement> rentPowerbank(String userId, String deviceId, String couponCode, OnApiResponseListener<JsonElement> listener,
									Class<?> tag);

	/**
	 * rate is a primitive int, so it always carries a value. reviewTags is a single String, and
	 * the store review model is passed alongside the rental fields.
	 */
	Call<JsonElement> rentalReview(String rentalId, String feedback, int rate, String reviewTags, ReqStoreReviewModel reqStoreReview,
								   OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> reservePowerbank(String userId, String storeId, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<ResponseBody> reset(String otp, String mobile, String password, OnApiResponseListener<ResponseBody> listener, Class<?> tag);

	Call<JsonElement> saveUpdateSimplToken(String token, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> searchRefundIssue(String id, String issueSubject, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> sendOTP(String txnToken, String orderId, String mobileNumber,
							  OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * Takes only a page number; no user id is passed.
	 */
	Call<JsonElement> sessionHistory(int page, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> storeDetail(String storeId, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> storeList(String lat, String lng, String radius, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> uploadAssets(String title, String type, String url, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * Takes the same RequestPaymentsWalletDetails model as the wallet link call below and the
	 * transaction call that also takes a token and an order id.
	 */
	Call<JsonElement> createNewTransaction(RequestPaymentsWalletDetails requestPaymentsWallet,
											 OnApiResponseListener<JsonElement> listener, Class<?> tag);
	Call<JsonElement> getPaymentWalletList(OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> getMobikwikControllerLink(RequestPaymentsWalletDetails requestPaymentsWallet,
											 OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> getDefaultWalletController(OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * walletType is a plain String, so nothing in this signature limits it to a fixed set of
	 * wallets.
	 */
	Call<JsonElement> putDefaultWalletController(String walletType, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * Unlike most calls, this one needs a Context. requester_id and responder_id are adjacent longs, so
	 * swapping them compiles silently.
	 */
	Call<JsonElement> createIssue(Context context, String id, String name, String email, String mobile, String deviceId,
								  String issueType, String issue, String desc, long requester_id, long responder_id,
								  ArrayList<String> tokens, String storeID, OnApiResponseListener<JsonElement> listener,
								  Class<?> tag);
	Call<JsonElement> uploadFCMToken(String id, String token, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> uploadIssueImage(File image, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * Unlike uploadIssueImage above, which takes only the File, this call also takes the issue id.
	 */
	Call<JsonElement> updateIssue(String id, File image, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> updateProfile(String userId, String firstname, String lastname, String email, String pinCode,
									  String dob, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * This overload takes a ProgressRequestBody.UploadCallbacks, the interface that
	 * ProgressRequestBody posts upload percentages to. The overload below has no progress
	 * parameter.
	 */
	Call<JsonElement> uploadFile(String title,String type, String parentId, ProgressRequestBody.UploadCallbacks mListener, File file,
							   OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> uploadFile(String title,String type, String parentId, File file,
								 OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * The JsonObject payload is built by the caller, and nothing in this signature checks its
	 * shape.
	 */
	Call<JsonElement> uploadTicketMacro(String id, JsonObject payload, OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> validateCoupon(String city, String pincode, String couponCode, OnApiResponseListener<JsonElement> listener,
									 Class<?> tag);

	/**
	 * otp comes last, after the same txnToken and orderId pair that sendOTP takes.
	 */
	Call<JsonElement> verifyPaytmOTP(String txnToken, String orderId, String otp,
									 OnApiResponseListener<JsonElement> listener, Class<?> tag);

	Call<JsonElement> verifySubscriptionCoupon(String city, String pinCode, String couponCode,
											   OnApiResponseListener<JsonElement> listener, Class<?> tag);


	// Used to cancel outstanding API calls
	public void cancelAllCall(String tag);

	/**
	 * Like createIssue, this takes a Context. requester_id/responder_id are adjacent longs, and tokens
	 * and extraComments are both ArrayList<String>, so swapping either pair compiles.
	 */
	Call<JsonElement> createTicketImportAPI(Context context, String id, String name, String email, String mobile,
											String deviceId, String issueType, String issue, String desc, long requester_id,
											long responder_id, ArrayList<String> tokens, String storeID, ArrayList<String> extraComments,
											OnApiResponseListener<JsonElement> listener, Class<?> tag);

	/**
	 * Returns the same typed ResSupportConversation as initializeSupportSession below. id comes
	 * before sessionId, and both are Strings.
	 */
	Call<ResSupportConversation> performCommandOnSupport(String id, String sessionId,
														 OnApiResponseListener<ResSupportConversation> listener, Class<?> tag);

	Call<ResSupportConversation> initializeSupportSession(OnApiResponseListener<ResSupportConversation> listener, Class<?> tag);

	/**
	 * The body is a JSON array of ResponseConsolidationTransaction.
	 */
	Call<ArrayList<ResponseConsolidationTransaction>> getConsolidationTransactionsList(String userId, int page,
					 OnApiResponseListener<ArrayList<ResponseConsolidationTransaction>> listener, Class<?> tag);

	Call<JsonElement> getAppNewMessages(OnApiResponseListener<JsonElement> listener, Class<?> tag);
}
