/*
 * Single callback that reports a new pager position as an integer.
 */
package com.cyvazo.interfaces

interface OnPagerChangeListener {
    fun onPagerChange(position: Int)
}
