/*
 * Collects small helpers: log levels and a debug shortcut, null-tolerant Gson field readers,
 * two-decimal float text, capitalizing and a status-to-color map. Each JSON reader returns its
 * type's default when the key is absent or holds JSON null. The JsonElement versions also return
 * the default when the receiver is not an object. Present values go through Gson's asX
 * conversions, which can throw on a mismatched type.
 */
package com.cyvazo.utils

import android.graphics.Color
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.text.DecimalFormat
import java.util.Locale

private const val TAG = "LogHelper"

// Logging
const val VERBOSE: Int = 0x02
/**
 * Together with VERBOSE, the levels run from 2 to 7, the same numbers android.util.Log uses for
 * its priorities.
 */
const val DEBUG: Int = 0x03
const val INFO: Int = 0x04
const val WARN: Int = 0x05
const val ERROR: Int = 0x06
const val WTF: Int = 0x07 //What a Terrible Failure


internal fun logd(o: Any, throwable: Throwable? = null) {
    log(DEBUG, o.toString(), throwable)
}

/**
 * The pattern always prints two decimals and at least one integer digit, so 3.456f gives "3.46"
 * and 0.5f gives "0.50".
 */
internal fun Float.toFormat(): String = DecimalFormat("0.00").format(this)

/**
 * A missing key, a JSON null and a stored empty string all give the same empty result, so callers
 * cannot tell them apart.
 */
internal fun JsonObject.jsonString(key: String): String {
    return if (get(key) != null && get(key) != JsonNull.INSTANCE) get(key).asString else ""
}

internal fun JsonObject.jsonInt(key: String): Int {
    return if (get(key) != null && get(key) != JsonNull.INSTANCE) get(key).asInt else 0
}

internal fun JsonObject.jsonFloat(key: String): Float {
    return if (get(key) != null && get(key) != JsonNull.INSTANCE) get(key).asFloat else 0f
}

/**
 * The fallback is a fresh array that is not attached to the receiver, and a present value that is
 * not an array throws.
 */
internal fun JsonElement.jsonArray(key: String): JsonArray {
    return if (this.isJsonObject && this.asJsonObject.get(key) != null && this.asJsonObject.get(key) != JsonNull.INSTANCE) this.asJsonObject.get(
        key
    ).asJsonArray
    else JsonArray()
}

internal fun JsonElement.jsonString(key: String): String {
    return if (this.isJsonObject && this.asJsonObject.get(key) != null && this.asJsonObject.get(key) != JsonNull.INSTANCE) this.asJsonObject.get(key).asString else ""
}

internal fun JsonElement.jsonInt(key: String): Int {
    return if (this.isJsonObject && this.asJsonObject.get(key) != null && this.asJsonObject.get(key) != JsonNull.INSTANCE) this.asJsonObject.get(key).asInt else 0
}

internal fun JsonElement.jsonFloat(key: String): Float {
    return if (this.isJsonObject && this.asJsonObject.get(key) != null && this.asJsonObject.get(key) != JsonNull.INSTANCE) this.asJsonObject.get(key).asFloat else 0f
}

internal fun JsonElement.jsonDouble(key: String): Double {
    return if (this.isJsonObject && this.asJsonObject.get(key) != null && this.asJsonObject.get(key) != JsonNull.INSTANCE) this.asJsonObject.get(key).asDouble else 0.0
}

internal fun JsonElement.jsonLong(key: String): Long {
    return if (this.isJsonObject && this.asJsonObject.get(key) != null && this.asJsonObject.get(key) != JsonNull.INSTANCE) this.asJsonObject.get(key).asLong else 0L
}

/**
 * A string value counts as true only if it reads "true" in any letter case.
 */
internal fun JsonElement.jsonBoolean(key: String): Boolean {
    return if (this.isJsonObject && this.asJsonObject.get(key) != null && this.asJsonObject.get(key) != JsonNull.INSTANCE) this.asJsonObject.get(key).asBoolean else false
}

/**
 * Only the very first character is upper-cased, so "hELLO wORLD" becomes "Hello world", and the
 * receiver must be non-empty.
 */
internal fun String.toCamelCase(): String = "${this.toCharArray()[0].uppercaseChar()}${this.subSequence(1, this.length).toString().lowercase(Locale.getDefault())}"

internal fun Any.jsonString(): String {
    return if (this == JsonNull.INSTANCE) "" else (this as JsonElement).asString
}

// Log output is disabled; calls are accepted and ignored.
internal fun log(level: Int, msg: String, throwable: Throwable?) {
}


/**
 * Matching is case-sensitive, so "Open" gets the same grey as "unknown" and every other unmatched
 * status.
 */
internal fun String.getStatusColor(): Int = when (this) {
    "new" -> Color.parseColor("#0470FF")

    "open" -> Color.parseColor("#FF164C")

    "pending" -> Color.parseColor("#F5A623")

    "hold" -> Color.parseColor("#02EDFC")

    "resolved" -> Color.parseColor("#00D06A")

    "closed" -> Color.parseColor("#9013FE")

    "unknown" -> Color.parseColor("#9B9B9B")

    else -> Color.parseColor("#9B9B9B")
}
