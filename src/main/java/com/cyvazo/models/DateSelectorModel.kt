/*
 * Holds a picked day, month and year and builds a text form of them that is released only once the
 * date is flagged as edited.
 */
package com.cyvazo.models

class DateSelectorModel {
    private var selectedDate = ""
    var datePattern = "dd/MM/yyyy"
    var isDateEdited = false
    var mDay = 0
    var mMonth = 0
    var mYear = 0

    fun setDate(mDay: Int, mMonth: Int, mYear: Int) {
        this.mDay = mDay
        this.mMonth = mMonth
        this.mYear = mYear
        // mMonth is taken as zero-based, so it is shifted by one; month 0 with day 5 gives
        // "5/1/…", unpadded, unlike datePattern.
        this.selectedDate = "${this.mDay}/${this.mMonth + 1}/${this.mYear}"
    }

    fun getSelectedDate() = selectedDate

    /**
     * Returns null unless isDateEdited is set, so callers can skip dates the user never changed.
     */
    fun getUpdatedDate() = if (isDateEdited) selectedDate else null
}
