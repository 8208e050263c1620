/*
 * Holds date pattern constants plus top-level helpers for parsing, formatting and converting date
 * strings between UTC and the device time zone, padding numbers and handling phone numbers. Every
 * date helper builds a new SimpleDateFormat with the device locale on each call. Most helpers
 * catch failures, print the stack trace and return null or an empty string. getMilliseconds
 * instead lets ParseException reach the caller. The phone helpers check a number against Android's
 * phone pattern before formatting it with libphonenumber.
 */
package com.cyvazo.utils

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.util.Patterns
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.i18n.phonenumbers.PhoneNumberUtil

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateTimeUtil {


    const val DF_DD_MMM_YYYY = "dd MMM yyyy"
    /**
     * The trailing Z reads and writes a numeric offset such as +0530.
     */
    const val universalDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    const val standardTimeZone = "UTC"
    const val DF_HH = "HH"
    const val DF_MM = "mm"
    const val DF_HH_MM_AA ="hh:mmaa"
}

/**
 * Parses in the device time zone and returns null when the text does not match the pattern.
 */
fun String.getDate(datePattern: String): Date? {
    var date: Date? = null
    @SuppressLint("SimpleDateFormat") val sdf =
        SimpleDateFormat(datePattern, Locale.getDefault())
    try {
        date = sdf.parse(this)
    } catch (e: ParseException) {
        e.printStackTrace()
    }
    return date
}


/**
 * Treats the receiver as epoch milliseconds and formats it in the device time zone and locale.
 */
fun Long.getDateString(datePattern: String): String {
    val sdf = SimpleDateFormat(datePattern, Locale.getDefault())
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = this
    return sdf.format(calendar.time)
}

/**
 * Parses the text as UTC and writes it in the device zone with the same pattern, returning "" on
 * any failure. For example, with "HH:mm" and a device zone of +05:30, "10:00" becomes "15:30".
 */
fun String.convertDateFromStandardTimeZone(datePattern: String): String {
    var fromFormatedDate = ""
    try {
        val fromFormat = SimpleDateFormat(datePattern, Locale.getDefault())
        fromFormat.timeZone = TimeZone.getTimeZone(DateTimeUtil.standardTimeZone)
        val toFormat = SimpleDateFormat(datePattern, Locale.getDefault())
        toFormat.timeZone = TimeZone.getDefault()
        val date = fromFormat.parse(this)
        date?.also {
            fromFormatedDate = toFormat.format(date)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return fromFormatedDate
}

/**
 * This is the inverse of convertDateFromStandardTimeZone: with "HH:mm" and a device zone of
 * +05:30, "15:30" becomes "10:00", and any failure gives "".
 */
fun String.convertDateToStandardTimeZone(datePattern: String): String {
    var fromFormatedDate = ""
    try {
        val fromFormat = SimpleDateFormat(datePattern, Locale.getDefault())
        fromFormat.timeZone = TimeZone.getDefault()
        val toFormat = SimpleDateFormat(datePattern, Locale.getDefault())
        toFormat.timeZone = TimeZone.getTimeZone(DateTimeUtil.standardTimeZone)
        val date = fromFormat.parse(this)
        date?.also {
            fromFormatedDate = toFormat.format(date)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return fromFormatedDate
}

/**
 * Values below 10 get one leading zero, so 7 gives "07" and 12 gives "12".
 */
fun Int.to2Digit(): String {
    var num = ""
    if (this < 10) {
        num = "0"
    }
    num += this
    return num
}

/**
 * The Fragment is used only to start the activity. ACTION_DIAL opens the dialler with the number
 * filled in but does not place the call.
 */
fun View.setDialPhoneOnClick(context: Fragment, number: String) {
    this.setOnClickListener {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$number")
        context.startActivity(intent)
    }
}

/**
 * Patterns.PHONE is a loose pattern of digits and common separators, so passing it does not mean
 * the number is real.
 */
fun isValidMobile(phone: String): Boolean {
    return Patterns.PHONE.matcher(phone).matches()
}


/**
 * Numbers that pass the pattern check are parsed with "IN" as the region for input without a
 * leading country code, then shown in international format; other input is shown unchanged.
 */
fun TextView.setFormattedNumber(number: String) {
    if (isValidMobile(number)) {
        val phoneNumberUtil = PhoneNumberUtil.getInstance()
        this.text = phoneNumberUtil.format(
            phoneNumberUtil.parse(number, "IN"),
            PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL
        )
    } else this.text = number
}


/**
 * Unlike the other parsers here, this one throws ParseException to the caller and parses in the
 * device time zone.
 */
@Throws(ParseException::class)
fun String.getMilliseconds(datePattern: String): Long {
    val formatter = SimpleDateFormat(datePattern, Locale.getDefault())
    val date: Date = formatter.parse(this)
    return date.time
}

/**
 * Uses the same check and formatting as TextView.setFormattedNumber but returns the text instead
 * of setting it.
 */
fun setFormattedNumber(number: String): String {
    return if (isValidMobile(number)) {
        val phoneNumberUtil = PhoneNumberUtil.getInstance();
        phoneNumberUtil.format(
            phoneNumberUtil.parse(number, "IN"),
            PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL
        )
    } else number
}


/**
 * Both formats use the device zone, so only the layout changes. For example, "05:07" from "HH:mm"
 * to "hh:mmaa" gives "05:07AM" in an English locale; a failed parse gives "".
 */
fun String.changeDatePattern(inputPattern: String, outputPattern: String): String {
    var fromFormatedDate = ""
    try {
        val fromFormat = SimpleDateFormat(inputPattern, Locale.getDefault())
        val toFormat = SimpleDateFormat(outputPattern, Locale.getDefault())
        val date = fromFormat.parse(this)
        date?.also {
            fromFormatedDate = toFormat.format(date)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return fromFormatedDate
}
