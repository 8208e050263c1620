/*
 * Each one-line function here delegates straight to a same-named helper, moving the value between
 * receiver and parameter position, so results and exceptions are the helper's own.
 */
package com.cyvazo.utils

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cyvazo.models.response.ResStoreObj
import com.google.gson.JsonElement
import com.google.gson.JsonObject

// The callers use these helpers in the other form (extension or plain) than the one written beside them;
// each form here hands on to the one that does the work.

fun JsonElement.getjsonString(key: String): String = getjsonString(this, key)!!
fun JsonElement.getCouponList() = getCouponList(this)
/**
 * These four are internal, so only code in the same module sees them.
 */
internal fun jsonString(clsGson: JsonElement, key: String) = clsGson.jsonString(key)
internal fun jsonInt(clsGson: JsonElement, key: String) = clsGson.jsonInt(key)
internal fun jsonFloat(clsGson: JsonElement, key: String) = clsGson.jsonFloat(key)
internal fun jsonBoolean(clsGson: JsonElement, key: String) = clsGson.jsonBoolean(key)
/**
 * Any receiver can be logged; it is passed to the plain logd as is.
 */
internal fun Any.logd() = logd(this)
internal fun getStatusColor(status: String) = status.getStatusColor()
internal fun toFormat(value: Float) = value.toFormat()
fun <A, B> convert(a: A, t: Class<B>): B = a.convert(t)
/**
 * The receiver may be null and is passed on unchanged.
 */
fun Context?.isNetworkAvailable() = isNetworkAvailable(this)
/**
 * Two overloads by receiver type; each call resolves to the plain getStoreStatus taking that same
 * type.
 */
fun JsonObject.getStoreStatus() = getStoreStatus(this)
fun ResStoreObj.getStoreStatus() = getStoreStatus(this)
fun String.isCyvazoBox() = isCyvazoBox(this)
fun String.getCyvazoBoxIDFromString() = getCyvazoBoxIDFromString(this)
fun Int.convertToPaise() = convertToPaise(this)
fun changeDatePattern(date: String, inputPattern: String, outputPattern: String) = date.changeDatePattern(inputPattern, outputPattern)
fun convertDateFromStandardTimeZone(date: String, datePattern: String) = date.convertDateFromStandardTimeZone(datePattern)
fun getDateString(time: Long, datePattern: String) = time.getDateString(datePattern)
fun format2Dec(value: Float) = value.format2Dec()
fun to2Digit(value: Int) = value.to2Digit()
fun toSpannable(spans: List<Spannable.Span>) = spans.toSpannable()
fun highlightSubStrings(textView: TextView, subStringList: List<String>) = textView.highlightSubStrings(subStringList)
fun setFormattedNumber(textView: TextView, number: String) = textView.setFormattedNumber(number)
fun setDialPhoneOnClick(view: View, context: Fragment, number: String) = view.setDialPhoneOnClick(context, number)
