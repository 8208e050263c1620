package com.cyvazo.utils

object DateTimeUtil {


    const val DF_DD_MMM_YYYY = "dd MMM yyyy"
    /**
     * Z writes the offset as digits, for example +0000 or +0530.
     */
    const val universalDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    /**
     * Zone used by convertDateFromStandardTimeZone and convertDateToStandardTimeZone.
     */
    const val standardTimeZone = "UTC"
    const val DF_HH = "HH"
    const val DF_MM = "mm"
    /**
     * 12-hour clock with AM/PM and no space, as in 09:05PM.
     */
    const val DF_HH_MM_AA ="hh:mmaa"
}
