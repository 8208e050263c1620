/*
 * Collects top-level helpers shared across the app: checks for phone numbers, emails, box IDs,
 * UUIDs and scanned QR strings; Gson-based parsing of subscription and coupon arrays into models;
 * Glide image loading with an optional bearer header and shape transforms; span styling on
 * TextViews; shortcuts for the keyboard, permissions, vibration and app settings; and money, time
 * and store-opening arithmetic. Nearly all functions work only on their arguments. The mutable
 * top-level wallet list, wallet-controller count and refer-code value are shared by any caller,
 * and isSelectPaymentDialogVisible reads that count. The small JSON readers getjsonString,
 * getBoolean, getDouble and getInt are what the list parsers and getUserFullName call for each
 * field.
 */
package com.cyvazo.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.cyvazo.R
import com.cyvazo.models.Coupon
import com.cyvazo.models.PlanOfferDescriptionModel
import com.cyvazo.models.ResponseSubscription
import com.cyvazo.models.ResponseTariff
import com.cyvazo.models.response.ResStoreObj
import com.cyvazo.models.response.ResWalletPaymentsModel
import com.cyvazo.retrofit.WebAPI

import java.io.File
import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

const val INVALID_COUPON = "INVALID_COUPON"
const val VALID_COUPON = "VALID_COUPON"
const val PAYMENT_CAPTURE_DISABLE = "0"
const val PAYMENT_CAPTURE_ENABLE = "1"
const val RENTAL_STARTED = "rental_started"
const val RENTAL_COMPLETED = "rental_completed"
const val RENTAL_FAILED = "rental_failed"
const val ADMIN_CHANNEL_ID = "com_cyvazo_channel"
/**
 * Matches the HTTP 403 Forbidden status code.
 */
const val UNAUTHORIZE_RESULT_CODE = 403
/**
 * Agrees with the ten-digit pattern in isMobileValid.
 */
const val MAX_NUMBER_LENGTH = 10
const val passwordLength = 5
const val QRCODECREATOR = "https://api.qrserver.com/v1/create-qr-code/?data="
const val DYNAMIC_URL_REFERCODE = "refercode"
/**
 * Used as the default duration of vibratePhone.
 */
const val VIBRATION_MILLISECONDS = 200L
const val SUBSCRIPTION_REMAINING_DAYS = 7
const val SECURITY_DEPOSIT_AMOUNT = 299
/**
 * Mutable global state with no synchronization, so any code can replace or change this list.
 */
var WALLET_CONTROLLER_LIST = ArrayList<ResWalletPaymentsModel>()
/**
 * Read by isSelectPaymentDialogVisible, which is true only while this count is above 1.
 */
var RES_PAYMENT_WALLET_CONTROLLER_COUNT = 0

// Catch exceptions by default in functions that parse different data formats
// -----------------------------------------------------------------------------------------------------------------------------//
var SHARED_REFERCODE_VALUE = ""

// Mobile validation
fun isMobileValid(mobile: String): Boolean {
    // Only a leading "+91" is stripped, so "+919876543210" is checked as "9876543210", while
    // "09876543210" keeps 11 digits and fails.
    val number = mobile.removePrefix("+91")
    try {
        // The result depends on the match of exactly ten digits. An exception from compiling,
        // matching or phone parsing is caught and gives false.
        val pattern = Pattern.compile("\\d{10}", Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(number)
        val phoneUtil = PhoneNumberUtil.getInstance()
        phoneUtil.isValidNumber(phoneUtil.parse(number, "IN"))
        return matcher.matches()
    } catch (ignored: Exception) {
    }
    return false
}

// Email validation
fun isEmailValid(email: String): Boolean {
    val emailChecker =
        "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
    return Pattern.compile(emailChecker, Pattern.CASE_INSENSITIVE).matcher(email).matches()
}

/**
 * Deep-converts any value by serializing it to JSON and reading it back as type t, so fields are
 * matched by their JSON names. A fresh Gson is built on every call.
 */
fun <A : Any?, B : Any?> A.convert(t: Class<B>): B {
    val clsGson = Gson()
    return clsGson.fromJson(clsGson.toJson(this), t)
}

/**
 * Returns font markup with the color inserted unquoted. The caller must render it as HTML for the
 * color to apply.
 */
fun getColoredSpanned(text: String, color: String): String {
    return "<font color=$color>$text</font>"
}

fun isCyvazoBox(boxId: String): Boolean {
    // Accepts 6 to 17 ASCII letters or digits and nothing else, so a hyphen or space fails the
    // match.
    val pattern = "^[a-zA-Z0-9]{6,17}\$"
    return Pattern.compile(
        pattern,
        Pattern.CASE_INSENSITIVE
    ).matcher(boxId).matches()
}

fun isUUID(boxId: String): Boolean {
    return try {
        // The round trip accepts only the canonical lowercase 36-character form. An uppercase
        // UUID, or a short form such as "1-1-1-1-1" that fromString normalizes, compares unequal
        // and gives false.
        UUID.fromString(boxId).toString() == boxId

    } catch (e: Exception) {
        false
    }

}

/**
 * A null or empty path loads nothing, so the view keeps whatever it showed before.
 */
fun loadImage(
    imgPath: String?,
    view: ImageView,
    context: Context,
    token: String = "",
    isCircular: Boolean = false,
    isRoundedCorner: Boolean = false
) {
    var imgPathString = imgPath
    if (imgPathString != null && imgPathString.isNotEmpty()) {
        if (imgPathString.isNotEmpty() && !imgPathString.startsWith("http") && !imgPathString.startsWith(
                "content://"
            ) && !imgPathString.startsWith("file://") && !imgPathString.startsWith("/storage") && imgPathString.contains(
                ".com",
                ignoreCase = true
            )
        ) {
            imgPathString = "https://$imgPathString"
        }
        if (imgPathString.isNotEmpty()) {
            // With a token, the URL is wrapped so that Glide sends an Authorization bearer header.
            // Otherwise the plain string is loaded.
            val path = if (token.isNotEmpty()) getUrlWithHeaders(imgPathString, token) else {
                imgPathString
            }
            // Rounded corners take priority over the circular flag when both are set. Only the
            // circular branch sets no placeholder or error image.
            if (isRoundedCorner) {
                val requestOptions: RequestOptions =
                    RequestOptions().transforms(
                        CenterCrop(),
                        RoundedCorners(10)
                    )
                        .placeholder(R.drawable.ic_placeholder)
                        .error(R.drawable.ic_placeholder)

                Glide.with(context).load(path)
                    .apply(requestOptions)
                    .into(view)
            } else if (isCircular) {
                Glide.with(context)
                    .load(path)
                    .apply(RequestOptions.circleCropTransform()).into(view)
            } else {
                Glide.with(context).load(path)
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.ic_placeholder)
                            .error(R.drawable.ic_placeholder)
                    )
                    .into(view)
            }
        }
    }
}

fun getAssetLink(parent: String, pID: String, docID: String): String {
    // Each placeholder is replaced ignoring case, and docID fills both {DOC_ID} and {ID}.
    val assetString = WebAPI.getAssetString()
    return assetString.replace("{DOC_ID}", docID, true)
        .replace("{P_TYPE}", parent, true)
        .replace("{P_ID}", pID, true)
        .replace("{ID}", docID, true)
}

/**
 * LazyHeaders attaches the header to this request only, and GlideUrl uses it when Glide fetches
 * the image.
 */
fun getUrlWithHeaders(url: String, authToken: String): GlideUrl {
    return GlideUrl(
        url,
        LazyHeaders.Builder()
            .addHeader("Authorization", "Bearer $authToken")
            .build()
    )
}

fun loadLocalUri(path: String?, view: ImageView, context: Context) {
    // Unlike loadImage, the path is passed to Glide unchanged, with no scheme prefix and no auth
    // header.
    if (!path.isNullOrEmpty()) {
        Glide.with(context).load(path)
            .apply(
                RequestOptions().placeholder(R.drawable.ic_placeholder)
                    .error(R.drawable.ic_placeholder)
            )
            .into(view)
    }
}

fun isWebsiteValid(site: String): Boolean {
    // Uses the platform WEB_URL pattern, which also accepts hosts without a scheme.
    return Patterns.WEB_URL.matcher(site).matches()
}

fun isNetworkAvailable(context: Context?): Boolean {
    // A null context is treated as offline instead of throwing.
    if (context == null) return false
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = connectivityManager.activeNetworkInfo
    // True only when an active network exists and reports itself connected.
    return activeNetwork != null && activeNetwork.isConnected
}

fun getSubscriptionListFromResponse(
    context: Context,
    clsGson: JsonElement
): ArrayList<ResponseSubscription> {
    val list = ArrayList<ResponseSubscription>()
    // asJsonArray is outside the try, so input that is not an array throws to the caller. Inside
    // the loop, a failing element is skipped and the rest are still parsed.
    clsGson.asJsonArray.forEach { innerJsonElement ->
        try {

            //Instance new Model
            val subscriptionModel = ResponseSubscription()
            subscriptionModel.id = getjsonString(innerJsonElement, "id")
            Log.d("data", getjsonString(innerJsonElement, "id").toString())
            subscriptionModel.name = getjsonString(innerJsonElement, "name")
            Log.d("datax", getjsonString(innerJsonElement, "name").toString())
            subscriptionModel.description = getjsonString(innerJsonElement, "description")
            Log.d("datax", getjsonString(innerJsonElement, "description").toString())
            // getDouble already maps a missing or JSON-null amount to 0.0, so the elvis operator
            // only covers a null from an absent object.
            subscriptionModel.amount = getDouble(innerJsonElement, "amount") ?: 0.0
            Log.d("datax", (getDouble(innerJsonElement, "amount") ?: 0.0).toString())
            subscriptionModel.period = getjsonString(innerJsonElement, "period")
            Log.d("datax", getjsonString(innerJsonElement, "period").toString())
            subscriptionModel.interval = getjsonString(innerJsonElement, "interval")
            Log.d("datax", getjsonString(innerJsonElement, "interval").toString())
            // getBoolean gives false for a missing or JSON-null key, so absent flags read as
            // inactive.
            subscriptionModel.active = getBoolean(innerJsonElement, "active")

            //groupPlan
            subscriptionModel.groupPlan = getBoolean(innerJsonElement, "isGroupPlan")
            Log.d("datax", getBoolean(innerJsonElement, "isGroupPlan").toString())

            //discount
            subscriptionModel.discount = getInt(innerJsonElement, "discount")
            Log.d("datax", getInt(innerJsonElement, "discount").toString())

            //actualAmount
            subscriptionModel.actualAmount = getDouble(innerJsonElement, "actualAmount")
            Log.d(
                "dataxxxxxxxxx",
                getDouble(innerJsonElement, "actualAmount").toString()
            )

            //Add model in list
            list.add(subscriptionModel)
        } catch (ignored: Exception) {
        }

    }
    return list
}

fun getCouponList(clsGson: JsonElement): ArrayList<Coupon> {
    val list = ArrayList<Coupon>()
    // An element whose fields fail to read is dropped silently, so the returned list can be
    // shorter than the array.
    clsGson.asJsonArray.forEach {
        try {
            val coupon = Coupon()
            coupon.id = it.jsonString("id")
            coupon.type = it.jsonString("type")
            coupon.value = it.jsonInt("value")
            coupon.name = it.jsonString("name")
            coupon.description = it.jsonString("description")
            coupon.code = it.jsonString("code")
            coupon.expiredDate = it.jsonString("expiredDate")
            coupon.availableDuration = it.jsonInt("availableDuration")
            list.add(coupon)
        } catch (ignored: Exception) {
        }
    }
    return list
}

fun getjsonString(clsGson: JsonElement, key: String): String? {
    // Gson's asJsonObject throws if the element is not an object, so callers must pass an object
    // element.
    return clsGson.asJsonObject?.jsonString(key)
}

fun getBoolean(clsGson: JsonElement, key: String): Boolean? {
    // A missing key gives a Kotlin null, whose toString() is "null", and a JSON null prints as
    // "null" too. Both cases therefore return false instead of throwing.
    return if (clsGson.asJsonObject?.get(key).toString() == "null") false else clsGson.asJsonObject?.get(
        key
    )!!.asBoolean
}

fun getDouble(clsGson: JsonElement, key: String): Double? {
    // A missing or JSON-null key returns 0.0 by the same "null" string check as getBoolean.
    return if (clsGson.asJsonObject?.get(key).toString() == "null") 0.0 else clsGson.asJsonObject?.get(
        key
    )?.asDouble
}

fun getInt(clsGson: JsonElement, key: String): Int? {
    return clsGson.asJsonObject?.jsonInt(key)
}

fun getCyvazoBoxIDFromString(cyvazoString: String): String {

    // A string that is not a URL is returned unchanged as the raw box ID.
    val isUrlRegEx = Patterns.WEB_URL.matcher(cyvazoString).matches()
    if (!isUrlRegEx) return cyvazoString
    val u = Uri.parse(cyvazoString)
    // A URL whose query has no "no" parameter, or an empty one, yields the marker "INVALID". For a
    // URL with query no=ABC123, the result is "ABC123".
    if (u?.getQueryParameter("no") == null || u.getQueryParameter("no")!!.isEmpty()) {
        return "INVALID"
    }
    return u.getQueryParameter("no")!!
}

fun getCyvazoDeviceIdFromString(cyvazoString: String): String {
    // Same rule as getCyvazoBoxIDFromString, but it reads the "deviceId" query parameter.
    val isUrlRegEx = Patterns.WEB_URL.matcher(cyvazoString).matches()
    if (!isUrlRegEx) return cyvazoString
    val u = Uri.parse(cyvazoString)
    return if (u?.getQueryParameter("deviceId") == null || u.getQueryParameter("deviceId")!!
            .isEmpty()
    ) {
        "INVALID"
    } else {
        (u.getQueryParameter("deviceId")!!)
    }
}

fun isValidCyvazoCable(cyvazoString: String): Boolean {
    // checking is Valid URL String
    val isUrlRegEx = Patterns.WEB_URL.matcher(cyvazoString).matches()
    // True only for a URL that carries a non-empty deviceId. A plain ID string is rejected here,
    // although getCyvazoDeviceIdFromString would return it unchanged.
    if (isUrlRegEx) {
        // if Valid Web URL
        val u = Uri.parse(cyvazoString)

        // check if not Cyvazo URL
        return if (u?.getQueryParameter("deviceId") == null || u.getQueryParameter("deviceId")!!
                .isEmpty()
        ) {
            false
        } else {
            // valid QR Code because of Cyvazo URL
            (u.getQueryParameter("deviceId")!!.isNotEmpty())
        }
    } else {
        // Not Valid Web Url .
        return false
    }
}

/**
 * Each matched substring is styled with the flags given. Spans pile up on one SpannableString, and
 * that string is reassigned to the text after each match, so the final text carries every span.
 */
fun TextView.highlightSubStrings(
    subStringList: List<String>,
    isBold: Boolean = false,
    isUnderline: Boolean = false,
    color: Int? = null,
    caseSensitive: Boolean = false,
    onclick: ((String) -> Unit)? = null
) {
    val essayDescriptionText = text.toString()
    val spannedString = SpannableString(essayDescriptionText)


    subStringList.forEach { subString ->
        if (essayDescriptionText.contains(subString, !caseSensitive)) {
            // The range runs from the first occurrence to the end of the last occurrence. In "a b
            // a", highlighting "a" styles all five characters, including the text between the
            // matches.
            val startIndex = essayDescriptionText.indexOf(subString, 0, !caseSensitive)
            val endIndex = essayDescriptionText.lastIndexOf(subString, ignoreCase = !caseSensitive) + subString.length

            // now define a span with the indices where it should start and end
            // in SPAN_INCLUSIVE_EXCLUSIVE, the start index is inclusive and the end index exclusive
            // SPAN_INCLUSIVE_INCLUSIVE "marks the text in between" to be included
            if (onclick != null) {
                spannedString.setSpan(
                    object : ClickableSpan() {
                        // An empty override keeps the clickable part from drawing the default link
                        // color and underline, leaving the look to the bold, underline and color
                        // spans.
                        override fun updateDrawState(ds: TextPaint) {
                        }

                        override fun onClick(view: View) {
                            onclick.invoke(subString)
                        }
                    },
                    startIndex,
                    endIndex,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                // Without LinkMovementMethod, the TextView would not send taps to
                // ClickableSpan.onClick.
                movementMethod = LinkMovementMethod.getInstance()
            }

            // now check if content has any ruppe symbol
            if (spannedString.contains("₹")) {
                var leastIndex = spannedString.indexOf("₹")

                // Every rupee sign gets a default-typeface span, one character wide. This loop
                // runs again for each matched substring, so the signs can receive duplicate spans.
                while (leastIndex >= 0) {
                    val myTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    spannedString.setSpan(
                        CustomTypefaceSpan("", myTypeface),
                        leastIndex, leastIndex + 1,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    // The search restarts one past the last hit, so the loop ends when indexOf
                    // returns -1.
                    leastIndex = spannedString.indexOf("₹", leastIndex + 1)
                }
            }

            // isBold check
            if (isBold) {
                spannedString.setSpan(
                    StyleSpan(Typeface.BOLD),
                    startIndex, endIndex,
                    0
                )
            }

            // isUnderline check
            if (isUnderline) {
                spannedString.setSpan(
                    UnderlineSpan(), startIndex, endIndex,
                    0
                )
            }

            // handle the color
            color?.let {
                // color is a color resource ID, resolved through the view's context, not a packed
                // ARGB value.
                spannedString.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, it)),
                    startIndex,
                    endIndex,
                    0
                )
            }

            // assign this spanned to the TextView
            text = spannedString
            // for the color transparency
            highlightColor = Color.TRANSPARENT
        }
    }
}


fun roundOffDecimal(number: Double): String {
    // Keeps at most two decimals and drops trailing zeros, so 3.14159 gives "3.14" and 2.0 gives
    // "2". The decimal separator follows the default locale.
    val df = DecimalFormat("#.##")
    return df.format(number)
}

fun Activity.hideKeyboard() {
    if (currentFocus != null) { // Check if no view has focus:
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The window token must come from the focused view, which is why the check above runs
        // first. Clearing focus afterwards stops the field from reopening the keyboard.
        inputManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        currentFocus!!.clearFocus()
    }
}

fun View.showKeyboard() {
    // Focus is requested first so that the keyboard opened next targets this view.
    this.requestFocus()
    val imm: InputMethodManager =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.toggleSoftInputFromWindow(this.applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
}

fun getUserFullName(profile: JsonElement): String {
    var fullFirstName: String = ""
    // A missing first name leaves a leading space, as in " B". Missing both names gives "". With
    // firstName "A" and lastName "B", the result is "A B".
    getjsonString(profile, "firstName")
        ?.let {
            fullFirstName += it
        }
    val lastName = getjsonString(profile, "lastName")
    lastName?.let {
        fullFirstName += " $it"
    }
    return fullFirstName
}

fun isAmountDebited(type: String): Int {
    // The lists are matched by substring ignoring case, not by exact token. So "gst" and "debit"
    // both give NEGATIVE, and an empty type is contained in any string and also gives NEGATIVE.
    // Debit types are checked before credit types.
    val debitedTypes = "CGST+SGST+IGST+DEBIT+SUBSCRIPTION+UPGRADE_SUBSCRIPTION+UpgradeSubscription+LOST_DEVICE_CHARGES+VAT"
    val creditTypes = "CREDIT+COUPON+DISCOUNT+INCOMING"

    return if (debitedTypes.contains(type, true)) TransactionType.NEGATIVE
    else if (creditTypes.contains(type, true)) TransactionType.POSITIVE
    else TransactionType.NEUTRAL
}

fun getSessionInvoiceType(type: String): Int {
    val debitedTypes = "CGST+SGST+IGST+DEBIT+SUBSCRIPTION+UPGRADE_SUBSCRIPTION+UpgradeSubscription+LOST_DEVICE_CHARGES+VAT"
    // Same substring matching as isAmountDebited, but INCOMING is not in the credit list, so it
    // maps to 3.
    val creditTypes = "CREDIT+COUPON+DISCOUNT"

    return if (debitedTypes.contains(type, true)) 1
    else if (creditTypes.contains(type, true)) 2
    else 3
}

/** A copy of the picked image at [uri] in the app's cache, for a provider that names no file (the photo picker's). */
fun Context.copyToCache(uri: Uri): String = File.createTempFile("picked", ".jpg", cacheDir).apply {
    // openInputStream returning null makes the !! throw. The use blocks close both streams even
    // when copying fails.
    contentResolver.openInputStream(uri)!!.use { input -> outputStream().use { input.copyTo(it) } }
}.path

fun String.format2Dec(): String {
    // Throws NumberFormatException for non-numeric text. The pattern drops trailing zeros, so
    // "12.50" gives "12.5".
    return DecimalFormat("###.##").format(this.toDouble())
}

fun Float.format2Dec(): String {
    // Always two decimals, rounded, with the default locale's separator. For example, 2.5 gives
    // "2.50".
    return String.format("%.2f", this)
}

fun Double.format2Dec(): String {
    return String.format("%.2f", this)
}

fun checkSelfPermissions(context: Context, array: Array<String>): Boolean {
    // Below API 23, permissions are granted at install time, so the function returns true without
    // checking. An empty array also returns true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        for (permission in array) {
            if (ContextCompat.checkSelfPermission(context, permission) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
    }
    return true
}

fun openCurrentAppSettingsPage(context: Context?) {
    if (context == null) return
    val intent = Intent().apply {
        // This action string opens the system's app-details page for the package in data.
        action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        addCategory(Intent.CATEGORY_DEFAULT)
        data = Uri.parse("package:" + context.packageName)
        // NEW_TASK lets a non-Activity context start the screen. NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep it out of the back stack and recents.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
    }
    context.startActivity(intent)
}

fun getDepositTextList(context: Context, responseTariff: ResponseTariff?): ArrayList<PlanOfferDescriptionModel> {
    val depositTextList = arrayListOf<PlanOfferDescriptionModel>()
    // A null tariff or null baseRates returns an empty list.
    responseTariff?.let { tariff ->
        tariff.baseRates?.let { baseRates ->
            val modelHour = PlanOfferDescriptionModel()
            val modelDay = PlanOfferDescriptionModel()
            val modelDayNext = PlanOfferDescriptionModel()

            // map is used only for its side effects. If a unit appears more than once, the last
            // matching rate wins, and units other than hour and day are ignored.
            baseRates.map { baseRate ->
                if (baseRate.unit.equals("hour", true)) {
                    modelHour.offer_description = context.getString(R.string.tariff_rs_plus_taxes, baseRate.price.toString()) + " " +
                            context.getString(R.string.for_first_hour)
                    modelHour.capital_text = listOf(context.getString(R.string.tariff_rs_plus_taxes, baseRate.price.toString()))
                } else if (baseRate.unit.equals("day", true)) {
                    modelDay.offer_description = context.getString(R.string.tariff_rs_plus_taxes, baseRate.price.toString()) + " " +
                            context.getString(R.string.plans_text_for_first_to_day)
                    modelDay.capital_text =  listOf(context.getString(R.string.tariff_rs_plus_taxes, baseRate.price.toString()))

                    // The second day row reuses the same day price with the every-day wording.
                    modelDayNext.offer_description = context.getString(R.string.tariff_rs_plus_taxes, baseRate.price.toString()) + " " +
                            context.getString(R.string.plans_text_for_every_day)
                    modelDayNext.capital_text =  listOf(context.getString(R.string.tariff_rs_plus_taxes, baseRate.price.toString()))
                }
            }

            // Once baseRates exists, the result is always three entries in the order hour, day,
            // next day. A model whose unit was absent keeps its default fields.
            depositTextList.apply {
                add(modelHour)
                add(modelDay)
                add(modelDayNext)
            }
        }
    }
    return depositTextList
}

fun getStoreStatus(clsjson: JsonObject): Boolean {
    val calendar: Calendar = Calendar.getInstance()
    // getting the WeekDay for Store Timing.
    var dayStatus: Boolean = false
    // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 compares against dayOfWeek values
    // 0 to 6, where 0 is Sunday.
    clsjson.jsonArray("operatingHours").forEach { json ->
        if (json.jsonString("dayOfWeek")
                .toInt() == calendar.get(Calendar.DAY_OF_WEEK) - 1
        ) {
            // The opening time starts as a copy of now, with only hour and minute replaced.
            // Seconds and milliseconds stay those of now.
            val calendarFrom: Calendar = Calendar.getInstance()
            try {
                val mStartTime = json.jsonString("startTime").lowercase()
                // The hour and minute come from changeDatePattern output parsed as Int. If parsing
                // fails, the exception is printed and calendarFrom stays at the current time.
                calendarFrom[Calendar.HOUR_OF_DAY] =
                    changeDatePattern(mStartTime, DateTimeUtil.DF_HH_MM_AA, DateTimeUtil.DF_HH).toInt()
                calendarFrom[Calendar.MINUTE] =
                    changeDatePattern(mStartTime, DateTimeUtil.DF_HH_MM_AA, DateTimeUtil.DF_MM).toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val calendarTo: Calendar =
                Calendar.getInstance()

            try {
                val mEndTime = json.jsonString("endTime").lowercase()
                calendarTo[Calendar.HOUR_OF_DAY] =
                    changeDatePattern(mEndTime, DateTimeUtil.DF_HH_MM_AA, DateTimeUtil.DF_HH).toInt()
                calendarTo[Calendar.MINUTE] =
                    changeDatePattern(mEndTime, DateTimeUtil.DF_HH_MM_AA, DateTimeUtil.DF_MM).toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // compareTo greater than -1 means "at or after", so the store is open when from ≤ now
            // ≤ to and at least one powerbank is available. A missing totalAvailablePowerbanks key
            // throws here.
            if (calendar.compareTo(calendarFrom) > -1 &&
                calendarTo.compareTo(calendar) > -1 && clsjson["totalAvailablePowerbanks"].asInt > 0
            ) {
                dayStatus = true
            }
        }
    }
    return dayStatus
}


fun getStoreStatus(storeObj: ResStoreObj): Boolean {
    val calendar: Calendar = Calendar.getInstance()
    // getting the WeekDay for Store Timing.
    var dayStatus: Boolean = false
    // A null operatingHours list leaves the result false.
    storeObj.operatingHours?.forEach { operatingHour ->
        if ((operatingHour.dayOfWeek == (calendar.get(Calendar.DAY_OF_WEEK) - 1))) {
            val calendarFrom: Calendar = Calendar.getInstance()
            val calendarTo: Calendar = Calendar.getInstance()

            // Unlike the JsonObject overload, the comparison is inside the try. A failed time
            // parse therefore skips the day instead of comparing against a partly set calendar.
            try {
                val mStartTime = operatingHour.startTime?.lowercase()
                val mEndTime = operatingHour.endTime?.lowercase()
                if (mStartTime != null) {
                    calendarFrom[Calendar.HOUR_OF_DAY] =
                        changeDatePattern(mStartTime, DateTimeUtil.DF_HH_MM_AA, DateTimeUtil.DF_HH).toInt()
                    calendarFrom[Calendar.MINUTE] =
                        changeDatePattern(mStartTime, DateTimeUtil.DF_HH_MM_AA, DateTimeUtil.DF_MM).toInt()
                }
                if (mEndTime != null) {
                    calendarTo[Calendar.HOUR_OF_DAY] =
                        changeDatePattern(mEndTime, DateTimeUtil.DF_HH_MM_AA, DateTimeUtil.DF_HH).toInt()
                    calendarTo[Calendar.MINUTE] =
                        changeDatePattern(mEndTime, DateTimeUtil.DF_HH_MM_AA, DateTimeUtil.DF_MM).toInt()
                }
                // A null powerbank count counts as 0, so the store is open only within the hours
                // and with at least one available.
                if (calendar.compareTo(calendarFrom) > -1 &&
                    calendarTo.compareTo(calendar) > -1 && (storeObj.totalAvailablePowerbanks ?: 0) > 0
                ) {
                    dayStatus = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    return dayStatus
}

fun isUnderRemainingDays(givenTimeValue: Long, expectedDays: Int): Boolean {
    // A time at or before now counts as within range. Otherwise whole days are compared after
    // truncation, so 7 days and 23 hours left with expectedDays 7 gives true, while 8 days gives
    // false.
    val isDaysGreaterThan: Long = givenTimeValue - System.currentTimeMillis()
    return if (isDaysGreaterThan <= 0) true
    else TimeUnit.MILLISECONDS.toDays(isDaysGreaterThan) <= expectedDays
}

fun getTimeRemainingString(givenTimeValue: Long): String {
    val timesInSec = mapOf(
        "now" to 1,
        "Mins" to 60,
        "Hours" to 60 * 60,
        "Days" to 24 * 60 * 60,
    )

    var fluctuate = "Mins"

    // Whole seconds remaining. Under 60, or negative, selects "now"; 60 to 3599 selects Mins; 3600
    // to 86399 selects Hours; anything larger selects Days.
    val timeDelta = (givenTimeValue - System.currentTimeMillis()) / 1000
    if (timeDelta < 60) fluctuate = "now"
    else if (timeDelta >= 60 * 60) {
        fluctuate = if (timeDelta < 24 * 60 * 60) "Hours"
        else "Days"
    }

    // Integer division truncates. For example, 5400 s gives 1 hour and "Expire in 1 Hour", since
    // dropLast removes the plural "s", while 7200 s gives "Expire in 2 Hours".
    val timeValue = timeDelta / (timesInSec[fluctuate] ?: 0)

    return if (fluctuate == "now") "Expired"
    else "Expire in $timeValue ${if (timeValue <= 1) fluctuate.dropLast(1) else fluctuate}"
}

fun vibratePhone(context: Context, milliseconds: Long = VIBRATION_MILLISECONDS) {
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    // API 26 and above use VibrationEffect with the default amplitude. Older versions take the
    // duration directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(
            VibrationEffect.createOneShot(
                milliseconds,
                VibrationEffect.DEFAULT_AMPLITUDE
            )
        )
    } else {
        //deprecated in API 26
        vibrator.vibrate(milliseconds)
    }
}

// To check select payment dialog should visible or not
fun isSelectPaymentDialogVisible(): Boolean {
    return RES_PAYMENT_WALLET_CONTROLLER_COUNT > 1
}

fun getWalletAmount(totalCredit: Float, totalDiscount: Float, totalDebit: Float): Float {
    // Each Float goes through its decimal string before the BigDecimal arithmetic, so 0.1f enters
    // as exactly 0.1. The result is credit plus discount minus debit.
    return BigDecimal(totalCredit.toString()).add(BigDecimal(totalDiscount.toString())).subtract(BigDecimal(totalDebit.toString())).toFloat()
}

fun convertToPaise(amount: Int): Int {
    // Whole rupees times 100, so 5 gives 500. Int arithmetic overflows above about 21 million
    // rupees.
    return (amount.toInt() * 100)
}

fun paiseToRs(amount: Double): Double {
    // The reverse scale with a fractional result, so 250.0 paise gives 2.5.
    return (amount / 100)
}
