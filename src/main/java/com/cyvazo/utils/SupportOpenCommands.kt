/*
 * Holds one string constant, feedbackNotSatisfied, shared as a command value.
 */
package com.cyvazo.utils

object SupportOpenCommands {

    const val feedbackNotSatisfied = "FEEDBACK_NOT_SATISFIED_COMMAND"

}
