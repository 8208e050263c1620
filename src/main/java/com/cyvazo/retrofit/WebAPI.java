/*
 * Holds the relative endpoint paths the Retrofit interfaces join to their base URLs, along with
 * mutable settings read at run time. Constructing a WebAPI calls four native methods from the
 * library loaded in the static block and stores their results in static fields. ZenDeskAPI reads
 * two of those fields, so a WebAPI must be constructed before the first helpdesk call. The path
 * constants are static final literals and therefore compile-time constants, which lets annotation
 * values in UserAppDataAPI concatenate them.
 */
package com.cyvazo.retrofit;

import com.cyvazo.BuildConfig;

@SuppressWarnings("ALL")
public class WebAPI {
    /**
     * These fields are package-private and rewritten by every constructor call, so all readers see
     * the values from the latest construction.
     */
    static String FRESHDESK_BASE_URL = "", FRESHDESK_CREDENTIALS = "", BASE_URL = "";
    public static String RAZORPAY_LIVE_KEY = "";

    /**
     * HEADER_VALUE ends with a space, so concatenating a token gives "Bearer " followed by the
     * token.
     */
    public static final String HEADER_KEY = "Authorization";
    public static final String HEADER_ID = "X-USER-ID";
    public static final String HEADER_VALUE = "Bearer ";
    public static final String MACRO_ID_REFUND_ISSUE = "360126670671";
    public static final String MACRO_ID_ALL_OTHER_ISSUE = "360128924691";

    public static final String MOBIKWIK_SUCCESS_URL = "mobikwik-wallet/response/success";
    public static final String MOBIKWIK_FAILURE_URL = "mobikwik-wallet/response/fail";

    static {
        // This block runs once, when the class is initialised, so the native methods are linked
        // before any constructor can call them. An Exception thrown during loading is printed and
        // initialisation carries on.
        try {
            /*
             * Looks for: libnative-api.so
             * The lib prefix and .so suffix are added automatically.
             */
            System.loadLibrary("native-api");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Class initialisation, and with it the library load, always completes before this body runs.
     * The two native methods that take a boolean receive BuildConfig.IS_PRODUCTION, so the build
     * type selects their results.
     */
    public WebAPI() {
        BASE_URL = baseURL(BuildConfig.IS_PRODUCTION);
        FRESHDESK_BASE_URL = freshdeskBaseURL();
        FRESHDESK_CREDENTIALS = freshdeskCredentials();
        RAZORPAY_LIVE_KEY = razorPayCredentials(BuildConfig.IS_PRODUCTION);
    }

    /**
     * Paths have no leading slash, so Retrofit resolves them under the base URL's path. A few,
     * like this one, end in a slash because the interface appends a placeholder right after them.
     */
    static final String REGISTER_USER = "auth/register/";
    static final String LOGIN = "auth/login";
    static final String OTP_VERIFY = "auth/otp/verify";
    static final String ONBOARD = "auth/onboard";
    static final String CHECK = "auth/check";
    static final String FORGOT = "auth/forgot-password";
    static final String RESET = "auth/reset-password";
    static final String LOGOUT = "users/logout";
    static final String PROFITE = "users/";
    static final String FCM = "fcm";
    static final String STATS = "stats";
    static final String STORE = "store";
    static final String RESERVE = "reserve";
    static final String BOX = "box";
    static final String RENTALS = "rentals";
    static final String WALLETS = "wallets";
    static final String TRANSACTIONS = "transactions";
    static final String TICKETS = "tickets";
    static final String BOXES = "boxes";
    static final String ASSETS = "assets";
    static final String UPLOADS = "uploads";
    static final String USERS = "users";
    static final String COUPON_LIST = "coupons/valid";

    static final String STORES = "stores";

    static final String HISTORY = "history";

    static final String ACTIVE = "active";

    static final String GETPOWERBANKID = "powerbanks/deviceid";

    static final String GET_APP_MESSAGE = "app/message";
    static final String GET_APP_VERSION = "app/version";

    static final String COUPON_VALIDATE = "coupons/validate";

    static final String GET_TARIFF_CHARGES = "tariffcharges";

    static final String APPLY_COUPON_CODE_RENTAL = "rentals/coupon/";

    static final String SUBSCRIPTION_COUPON_VERIFY = "coupons/validate/subscription";

    static final String SUBSCRIPTION_LIST = "subscriptionplans";

    static final String ORDERS = "orders";
    static final String ORDERS_VERIFY = "orders/verify";
    static final String SUBSCRIBED_LIST = "subscriptions";
    static final String ADJUST_SUBSCRIPTION_WALLET = "wallet";
    static final String CABLE_PLANS = "cable/plans";
    static final String SHARED_CABLE_PLAN = "plans";
    static final String CABLE = "cable";
    static final String SHARED_CABLE_IS_ACTIVE = "cable//cable/users/is-active";
    static final String IS_ACTIVE = "cable/users/is-active";

    static final String ADD_MEMBER = "accounts/{accountId}/member";

    public static final String GET_OFFERS = "all/offer/";

    static final String REVIEWS = "reviews";

    static final String CHECK_REVIEW_APPLICABLE = "rentals/{rentalId}/store/review";

    static final String SUBSCRIBE_MEMBER = "accounts/{accountId}/members";

    static final String INITIATE_PAYTM = "paytm";

    static final String SEND_OTP = "paytm/otp";

    static final String VALIDATE_OTP = "paytm/otp/validate";
    static final String GET_PAYTM_BALANCE = "paytm/balance";

    static final String CREATE_TRANSACTION = "paytm/transaction";

    static final String TRANSACTIONS_CONSOLIDATION = "transactions/consolidated";

    static final String GET_DEFAULT_WALLET = "wallet-default";
    static final String GET_PAYMENTS_WALLET_CONTROLLER = "payment-wallet";

    static final String GET_MOBIKWIK_CONTROLLER = "mobikwik-wallet";

    static final String SIMPL_CHECK_ELIGIBILITY = "simpl/check-eligibility";
    static final String SIMPL_SAVE_UPDATE_TOKEN = "simpl/token";
    static final String SIMPL_CREATE_TRANSACTION = "simpl/transactions";

    static final String INITIALIZE_SESSION_SUPPORT = "scs/session";
    static final String PROCESS_COMMAND_SUPPORT = "scs/session/process-command";
    public static final String GET_NEARBY_STORES = "stores/coordinates";
    /**
     * These are full URLs, so Retrofit sends them as given and ignores the base URL.
     */
    static final String GET_PLACE_DETAIL = "https://maps.googleapis.com/maps/api/place/details/json";
    static final String GET_AUTOCOMPLETE_API = "https://maps.googleapis.com/maps/api/place/autocomplete/json";

    static final String GET_OFFER_ALL = "krampus/all/offer/{id}";
    static final String GET_OFFER = "krampus/offer/{id}";
    static final String BE_A_MERCHANT = "partners/request";
    public native String baseURL(boolean production);

    public native String freshdeskBaseURL();

    public native String freshdeskCredentials();

    public native String razorPayCredentials(boolean production);

    /**
     * Reads BASE_URL at call time, so the result reflects the last constructor run. The braces are
     * plain text, not Retrofit placeholders, and the caller must replace them; for example, a
     * DOC_ID of 7 gives BASE_URL followed by assets/7?parent=….
     */
    public static String getAssetString() {
        return BASE_URL + "assets/{DOC_ID}?parent={P_TYPE}&pid={P_ID}&id={ID}";
    }

    /**
     * TOKEN and USERID are plain mutable statics that nothing in this class sets. Any assignment
     * elsewhere changes them for every reader in the process.
     */
    public static String TOKEN = "";

    public static String USERID = "";
}
