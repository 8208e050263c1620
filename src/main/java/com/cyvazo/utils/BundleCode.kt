/*
 * Keys for putting extras into and reading them from bundles or intents. Each key is a distinct
 * numeric string from "1" to "25", so the side that writes an extra and the side that reads it
 * must use the same constant. A new key needs an unused value, such as "26", or it would overwrite
 * another extra.
 */
package com.cyvazo.utils

object BundleCode {
    const val USER_ID = "1"
    const val IS_SESSION_ONGOING = "2"
    const val PRODUCT_ID = "3"
    const val DEVICE_ID = "4"
    const val PASS_CODE = "5"
    const val DURATION = "6"
    const val IS_RATIONALIZE = "7"
    const val STORE_REVIEW_MODEL = "8"
    const val IS_FROM_ONGOING_SESSION = "9"
    const val COUPON_CODE = "10"
    const val SUBSCRIPTION_MODEL = "11"
    const val DIFFERENCE_AMOUNT = "12"
    const val IS_DEPOSIT_PLAN = "13"
    const val IS_FROM_PLAN_ACT = "14"
    const val IS_NEW_USER = "15"
    const val ACCOUNT_ID = "16"
    const val RES_ALERT = "17"
    const val AMOUNT = "18"
    const val PAYMENT_TYPE = "19"
    const val PAYMENT_ENABLE_STATUS= "20"
    const val SUBSCRIPTION_ID="21"
    const val RES_VERIFY_SUBSCRIPTION = "22"
    const val WEBVIEW_URL = "23"
    const val WEBVIEW_TITLE = "24"
    const val EXTRA_COMMENT = "25"
}
