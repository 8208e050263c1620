/*
 * Integer request codes that tell apart the results returned to a caller. The values run from 2001
 * to 2019 without gaps or repeats, so a new code can take 2020 and stay unique.
 */
package com.cyvazo.utils

object RequestCode {

    const val RECHARGE_FRAGMENT = 2001
    const val SUBSCRIPTION_FRAG =2002
    const val SECURITY_DEPOSIT =2003
    const val POWER_ACT =2004
    const val ALLOW_PERMISISON_ACT =2005
    const val COUPON_ACT =2006
    const val PLANS_ACT =2007

    const val CYVAZO_SERVICES_GOODIES = 2008
    const val CYVAZO_SERVICES_GOODIES_FIRST_TIME = 2009
    const val CYVAZO_SERVICES_RECHARGE = 2010
    const val CYVAZO_SERVICES_REFUND = 2011
    const val CYVAZO_SERVICES_SCANNER = 2012
    const val CYVAZO_SERVICES_RENT = 2013
    const val CYVAZO_SERVICES_SUBSCRIPTION = 2014
    const val CYVAZO_SERVICES_RESERVE = 2015
    const val PICK_CONTACT = 2016
    const val ADD_MEMBER = 2017
    const val SELECT_PAYMENT_METHOD = 2018
    const val WEBVIEW_PAYMENT_ACT = 2019

}
